/*
 * Loads up to the user reviews of the product in the "product" extra on a background task, then
 * lists them and opens a detail screen for the tapped row. A null product finishes the screen at
 * once. The list and the adapter share _userReviews, so the adapter is only created after the
 * search returns a non-empty list.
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
import com.valterio.android.objects.UserReviewData;
import com.valterio.android.searching.ReviewsSearch;

import java.util.ArrayList;

public class UserReviewListActivity extends BaseActivity {
    private ProductData _currentProduct;
    private ArrayList<UserReviewData> _userReviews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_view);
        Bundle extras = getIntent().getExtras();

        // With no extras at all the screen stays open, with no search and no loading indicator.
        if (extras != null) {
            _currentProduct = (ProductData) extras.getSerializable("product");

            if (_currentProduct != null) {
                Log.d("UserReviewListActivity", "Product data successfully transferred!");
                setLoading(true);
                new getUserReviews().execute();
            } else {
                Log.d("UserReviewListActivity", "Product data IS NULL!");
                finish();
            }
        }
    }

    /**
     * Creates the adapter on the first call and refreshes it on later ones; the row click listener
     * is also attached only once.
     */
    private void updateView() {
        ListView lv = (ListView) findViewById(R.id.listView);
        BaseAdapter ba = (BaseAdapter) lv.getAdapter();

        if (ba != null) {
            ba.notifyDataSetChanged();
        } else {
            ba = new UserReviewAdapter(this);
            lv.setAdapter(ba);
        }

        if (lv.getOnItemClickListener() == null) {
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    openReviewDetailsForIndex(position);
                }
            });
        }
    }

    /**
     * The list position is used directly as the index into _userReviews, which matches because the
     * adapter draws rows in list order.
     */
    private void openReviewDetailsForIndex(int i) {
        UserReviewData review = _userReviews.get(i);
        Intent intent = new Intent(this, UserReviewDetailActivity.class);
        intent.putExtra("review", review);
        startActivity(intent);
    }

    private class UserReviewAdapter extends BaseAdapter {
        private Context mContext;

        public UserReviewAdapter(Context c) {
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
            // Reads the shared list, so it depends on updateView only being called with a non-null
            // list.
            return _userReviews.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Reuses a recycled row when the list passes one in, and inflates a new row only
            // otherwise.
            if (convertView == null) {
                row = ((Activity) mContext).getLayoutInflater()
                        .inflate(R.layout.cell_user_review_list_row, null);
            }
            UserReviewData data = _userReviews.get(position);

            String title = data.title();

            // Reviews without a title show the reviewer's name in the title slot as well.
            if (title == null) {
                title = data.userName;
            }

            TextView userReviewTitle = (TextView) row.findViewById(R.id.userReviewTitle);
            userReviewTitle.setText(title);

            TextView userReviewUsername = (TextView) row.findViewById(R.id.userReviewUsername);
            userReviewUsername.setText(data.userName);

            ImageView userReviewStars = (ImageView) row.findViewById(R.id.userReviewStars);
            // Same sizing as the detail screen: 50 dp of star image per rating point.
            int newStarWidth = (int) (_screenDensity * 50 * data.rating());
            RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) userReviewStars.getLayoutParams();
            rel.width = newStarWidth;
            userReviewStars.setLayoutParams(rel);

            return (row);
        }
    }

    private class getUserReviews extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ReviewsSearch reviewsSearch = new ReviewsSearch();
            // Runs off the main thread; 70 is passed along with the product's category id and id.
            _userReviews = reviewsSearch.searchUserReview(_currentProduct.getCategoryId(),
                    _currentProduct.getId(), 70);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // An empty or null result leaves the list without an adapter, but the loading
            // indicator is cleared in every case.
            if (_userReviews != null && _userReviews.size() > 0) {
                updateView();
            }
            setLoading(false);
        }
    }
}
