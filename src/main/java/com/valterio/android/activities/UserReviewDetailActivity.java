/*
 * Shows one user review, passed as the "review" extra, with the reviewer's name as the action bar
 * title. Its title, summary, pros and cons go into text views. The rating sets the width of a star
 * image.
 */
package com.valterio.android.activities;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valterio.android.R;
import com.valterio.android.objects.UserReviewData;

public class UserReviewDetailActivity extends BaseActivity {
    private UserReviewData _userReview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_review_detail);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            _userReview = (UserReviewData) extras.getSerializable("review");

            if (_userReview != null) {
                updateView();
            }
        }
    }

    /**
     * Called only once onCreate has a non-null review; only the title line checks for null.
     */
    private void updateView() {
        if (_userReview != null) {
            getActionBar().setTitle(_userReview.userName);
        }

        TextView titleLabel = (TextView) findViewById(R.id.userReviewTitle);
        titleLabel.setText(_userReview.title());

        ImageView ratingStars = (ImageView) findViewById(R.id.userReviewRatingStars);
        // The star image is 50 dp wide per rating point: at density 2 a rating of 3.5 gives 2 × 50
        // × 3.5 = 350 pixels.
        int newStarWidth = (int) (_screenDensity * 50 * _userReview.rating());
        RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) ratingStars.getLayoutParams();
        rel.width = newStarWidth;
        ratingStars.setLayoutParams(rel);

        TextView summaryLabel = (TextView) findViewById(R.id.userSummaryBody);
        summaryLabel.setText(_userReview.summary());

        TextView positiveLabel = (TextView) findViewById(R.id.userPositiveBody);
        positiveLabel.setText(_userReview.pros());

        TextView negativeLabel = (TextView) findViewById(R.id.userNegativeBody);
        negativeLabel.setText(_userReview.cons());
    }
}
