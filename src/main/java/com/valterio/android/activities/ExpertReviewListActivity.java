/*
 * Loads and lists the expert reviews of one product, then opens a tapped review's link in
 * WebActivity. onCreate reads the serialized "product" extra and closes the screen when that extra
 * is missing. When it is present, onCreate starts getExpertReviews with the spinner on. The task
 * fills the shared _expertReviews list off the main thread; back on the main thread it builds the
 * adapter only when reviews came back. Each row shows the title, the source name and a star image
 * whose width is set from the review's normalized score.
 */
package com.valterio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valterio.android.R;
import com.valterio.android.objects.ProductData;
import com.valterio.android.objects.ProductReviewsData;
import com.valterio.android.searching.ReviewsSearch;

import java.util.ArrayList;

/**
 * Lists expert reviews for the product passed as the "product" extra. A tap opens the review's
 * link in WebActivity.
 */
public class ExpertReviewListActivity extends BaseActivity {
    /**
     * Set once in onCreate. The background task reads its category ID and product ID.
     */
    private ProductData _currentProduct;
    /**
     * Written by getExpertReviews on a worker thread. It stays null until the task ends, and it
     * may be null or empty afterwards.
     */
    private ArrayList<ProductReviewsData> _expertReviews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_view);
        Bundle extras = getIntent().getExtras();

        // With no extras at all, no task starts and the screen stays open with an empty list.
        if (extras != null) {
            _currentProduct = (ProductData) extras.getSerializable("product");

            if (_currentProduct != null) {
                Log.d("ExpertReviewListActivity", "Product data successfully transferred!");
                setLoading(true);
                new getExpertReviews().execute();
            } else {
                Log.d("ExpertReviewListActivity", "Product data IS NULL!");
                finish();
            }
        }
    }

    /**
     * Creates the adapter on the first call and only notifies it afterwards. The click listener is
     * attached once.
     */
    private void updateView() {
        ListView lv = (ListView) findViewById(R.id.listView);
        BaseAdapter ba = (BaseAdapter) lv.getAdapter();

        if (ba != null) {
            ba.notifyDataSetChanged();
        } else {
            ba = new ExpertReviewAdapter(this);
            lv.setAdapter(ba);
        }

        if (lv.getOnItemClickListener() == null) {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openReviewForIndex(position);
                }
            });
        }
    }

    /**
     * Hands the review's link and name to WebActivity as its "url" and "title" extras. The
     * position indexes _expertReviews directly.
     */
    private void openReviewForIndex(int i) {
        ProductReviewsData review = _expertReviews.get(i);
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", review.getLink());
        intent.putExtra("title", review.getName());
        startActivity(intent);
    }

    private class ExpertReviewAdapter extends BaseAdapter {
        private Context mContext;

        public ExpertReviewAdapter(Context c) {
            mContext = c;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            // This adapter is created only after onPostExecute has checked that the list is
            // non-null and non-empty, so size() has a list to read here.
            return _expertReviews.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A new row is inflated only when no recycled one is given. Every field is then
            // refilled below, so reused rows show no stale data.
            if (convertView == null) {
                row = ((Activity) mContext).getLayoutInflater()
                        .inflate(R.layout.cell_user_review_list_row, null);
            }
            ProductReviewsData data = _expertReviews.get(position);

            TextView reviewTitle = (TextView) row.findViewById(R.id.userReviewTitle);
            reviewTitle.setText(data.getTitle());

            // The source (the expert site's name) takes the user name's place.
            TextView reviewSource = (TextView) row.findViewById(R.id.userReviewUsername);
            reviewSource.setText(data.getName());

            ImageView reviewStars = (ImageView) row.findViewById(R.id.userReviewStars);
            // 50 per full score, scaled by _screenDensity, as on the other star rows.
            int newStarWidth = (int) (_screenDensity * 50 * data.getNormalizedAveragePopularityAsFloat());
            RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) reviewStars.getLayoutParams();
            rel.width = newStarWidth;
            reviewStars.setLayoutParams(rel);

            return (row);
        }
    }

    private class getExpertReviews extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ReviewsSearch reviewsSearch = new ReviewsSearch();
            _expertReviews = reviewsSearch.searchReview(_currentProduct.getCategoryId(),
                    _currentProduct.getId(), 70);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no reviews, no adapter is set and the list stays empty. The spinner is hidden
            // in both cases.
            if (_expertReviews != null && _expertReviews.size() > 0) {
                updateView();
            }
            setLoading(false);
        }
    }
}
