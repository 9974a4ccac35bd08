/*
 * Shows a review form for a product passed in the launching intent, fills it from a locally stored
 * review and makes it read-only once that review has been submitted. Whatever is on screen is
 * saved through the shared ReviewManager each time the screen pauses. The submit menu action saves
 * the review and then sends it through MemberManager, with this activity as the delegate. The
 * outcome arrives in didSubmitReviewWithSuccess, which records it with ReviewManager and shows a
 * dialog. _currentProduct is set in onCreate and read by every later step.
 */
package com.valterio.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.RatingBar;

import com.valterio.android.R;
import com.valterio.android.interfaces.MemberServiceDelegate;
import com.valterio.android.managers.MemberManager;
import com.valterio.android.managers.ReviewManager;
import com.valterio.android.objects.FavoriteList;
import com.valterio.android.objects.ProductData;
import com.valterio.android.wordpress.WPData;

import java.util.ArrayList;

public class WriteReviewActivity extends BaseActivity implements MemberServiceDelegate {
	
	/**
	 * Product under review, read from the "product" extra; stays null if the intent has no extras
	 * or no such entry, and then nothing is prefilled and nothing is saved on pause.
	 */
	private ProductData _currentProduct;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_write_review);
		
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			_currentProduct = (ProductData)bundle.getSerializable("product");
			
			if (_currentProduct != null) {
				ReviewManager reviewManager = ReviewManager.sharedManager();
				// The stored review for this product, or null when there is none, in which case
				// the form keeps its layout defaults.
				WPData.ColumnDictionary savedReview = reviewManager.reviewForProduct(_currentProduct);
				if (savedReview != null) {
					RatingBar ratingBar = (RatingBar)findViewById(R.id.reviewRatingBar);
					try {
						String rating = savedReview.valueForColumn("rating");
						// The rating is stored as text; a non-numeric value is caught below and
						// leaves the bar as it was, while the text fields are still filled.
						Integer iRating = Integer.parseInt(rating);
						Log.d("WriteReviewActivity","Rating for review: "+iRating);
						ratingBar.setRating(iRating.intValue());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
					
					EditText editText = (EditText)findViewById(R.id.titleEditText);
					String title = savedReview.valueForColumn("title");
					// A missing column becomes empty text, so each field is always set, never left
					// with stale content.
					if (title == null) {
						title = new String();
					}
					editText.setText(title);
					
					editText = (EditText)findViewById(R.id.summaryEditText);
					String summary = savedReview.valueForColumn("summary");
					if (summary == null) {
						summary = new String();
					}
					editText.setText(summary);
					
					editText = (EditText)findViewById(R.id.positiveEditText);
					String positive = savedReview.valueForColumn("strengths");
					if (positive == null) {
						positive = new String();
					}
					editText.setText(positive);
					
					editText = (EditText)findViewById(R.id.negativeEditText);
					String negative = savedReview.valueForColumn("weaknesses");
					if (negative == null) {
						negative = new String();
					}
					editText.setText(negative);
					
					// After submission the bar becomes indicator-only and the text fields stop
					// taking focus, so the review can be read but not edited.
					if (reviewManager.reviewSubmitted(_currentProduct)) {
						ratingBar.setIsIndicator(true);
						findViewById(R.id.titleEditText).setFocusable(false);
						findViewById(R.id.summaryEditText).setFocusable(false);
						findViewById(R.id.positiveEditText).setFocusable(false);
						findViewById(R.id.negativeEditText).setFocusable(false);
					}
				}
			}
		}
	}
	
	
	@Override
	public void onPause() {
		ReviewManager reviewManager = ReviewManager.sharedManager();
		// A submitted review is not overwritten with what is on screen.
		if (!reviewManager.reviewSubmitted(_currentProduct)) {
			RatingBar ratingBar = (RatingBar)findViewById(R.id.reviewRatingBar);
			Float fRating = ratingBar.getRating();
			// The float rating is truncated, so 3.5 stars is stored as 3.
			Integer iRating = (int)fRating.floatValue();
			Log.d("WriteReviewActivity","Rating for review: "+iRating);
			
			EditText editText = (EditText)findViewById(R.id.titleEditText);
			String title = editText.getText().toString();
			
			editText = (EditText)findViewById(R.id.summaryEditText);
			String summary = editText.getText().toString();
			
			editText = (EditText)findViewById(R.id.positiveEditText);
			String positive = editText.getText().toString();
			
			editText = (EditText)findViewById(R.id.negativeEditText);
			String negative = editText.getText().toString();
			
			// Skips an untouched form: rating 3 with all four fields empty is not stored, while
			// rating 4 with empty fields, or rating 3 with only a title, is stored.
			if (_currentProduct != null && (iRating != 3 || title.length() > 0 || summary.length() > 0 || positive.length() > 0 || negative.length() > 0)) {
				Log.d("WriteReviewActivity","Will save review onPause...");
				reviewManager.saveReview(_currentProduct.getId().toString(), _currentProduct.getCategoryId().toString(), iRating.toString(), title, summary, positive, negative);
			}
		}
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ReviewManager reviewManager = ReviewManager.sharedManager();
		// Without this menu there is no submit action, so a submitted review cannot be sent a
		// second time.
		if (!reviewManager.reviewSubmitted(_currentProduct)) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.menu_submit_review, menu);
		}
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_submit:

			RatingBar ratingBar = (RatingBar)findViewById(R.id.reviewRatingBar);
			Float fRating = ratingBar.getRating();
			Integer iRating = (int)fRating.floatValue();
			
			EditText editText = (EditText)findViewById(R.id.titleEditText);
			String title = editText.getText().toString();
			
			editText = (EditText)findViewById(R.id.summaryEditText);
			String summary = editText.getText().toString();
			
			editText = (EditText)findViewById(R.id.positiveEditText);
			String positive = editText.getText().toString();
			
			editText = (EditText)findViewById(R.id.negativeEditText);
			String negative = editText.getText().toString();
			
			// Submission needs at least one star plus a title and a summary; strengths and
			// weaknesses may be empty.
			if (_currentProduct != null && iRating > 0 && title.length() > 0 && summary.length() > 0) {
				Log.d("WriteReviewActivity","Will save review...");
				ReviewManager reviewManager = ReviewManager.sharedManager();
				// Stored locally before sending, so the text is kept even if the network
				// submission fails.
				reviewManager.saveReview(_currentProduct.getId().toString(), _currentProduct.getCategoryId().toString(), iRating.toString(), title, summary, positive, negative);
		
				setLoading(true);
				
				Log.d("WriteReviewActivity","Will submit review...");
				MemberManager memberManager = MemberManager.sharedManager();
				// The delegate has to be set before submitReview so the completion callback
				// reaches this activity.
				memberManager.setDelegate(this);
				memberManager.submitReview(_currentProduct, iRating, title, summary, positive, negative);
			}
			else {
				// Focus goes to the first empty required field, title before summary; if both are
				// filled and only the rating is zero, no field is focused.
				editText = (EditText)findViewById(R.id.titleEditText);
				if (editText.getText().length() == 0) {
					editText.requestFocus();
				}
				else {
					editText = (EditText)findViewById(R.id.summaryEditText);
					if (editText.getText().length() == 0) {
						editText.requestFocus();
					}
				}
			}
			
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	//MemberServiceDelegate methods, not used here
	@Override
	public void didLogin(boolean success) {
	}

	@Override
	public void didCreateAccount(boolean success) {
	}

	@Override
	public void didGetLists(boolean success, ArrayList<FavoriteList> lists) {
	}

	@Override
	public void didCreateList(boolean success, String listId) {
	}

	@Override
	public void didRemoveList(boolean success) {
	}

	@Override
	public void didAddProduct(boolean success) {
	}

	@Override
	public void didRemoveProduct(boolean success) {
	}

	
	//MemberServiceDelegate methods, used
	@Override
	public void didSubmitReviewWithSuccess(boolean success) {
		// Ends the loading state started before submission, on both outcomes.
		setLoading(false);
		
		ReviewManager reviewManager = ReviewManager.sharedManager();
		// Passes the success flag so ReviewManager records whether this product's review went
		// through.
		reviewManager.submitReview(_currentProduct.getId().toString(), _currentProduct.getCategoryId().toString(), success);
		
		if (success) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.reviewsubmited);
			alert.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Closing the success dialog also closes this screen.
					WriteReviewActivity.this.finish();
				}
			});
			alert.show();
		}
		else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.failedtosubmittreview);
			// On failure the form stays open with its contents, so the user can try again.
			alert.setNegativeButton(R.string.close, null);
			alert.show();
		}
	}
}
