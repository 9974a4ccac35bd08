/*
 * Robolectric tests of the product detail screen: its rows, related products, favourites, sharing,
 * the full-screen image and review writing. openDetail taps a product on the popular page, builds
 * ProductDetailActivity from the intent that was started for a result, and waits until the rows
 * are filled. The helpers rows and tapRow use the list's wrapped adapter, whose positions sit one
 * below the list's own because of the header. logIn registers a new account and logs in through
 * LoginActivity, so the member-service paths run for a logged-in user. Results from child screens
 * reach the detail or home screen through receiveResult, so the tests can check what each screen
 * keeps from the details handed back.
 */
package com.valterio.android;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.jess.ui.TwoWayGridView;
import com.valterio.android.activities.FullscreenImageActivity;
import com.valterio.android.activities.HomeActivity;
import com.valterio.android.activities.LoginActivity;
import com.valterio.android.activities.ProductDetailActivity;
import com.valterio.android.activities.WriteReviewActivity;
import com.valterio.android.data.GlobalVariables;
import com.valterio.android.managers.FavoriteManager;
import com.valterio.android.managers.MemberManager;
import com.valterio.android.managers.ReviewManager;
import com.valterio.android.objects.ProductData;
import com.valterio.android.objects.UserReviewData;
import com.valterio.android.searching.ReviewsSearch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product detail screen, opened from the popular page. */
public class ProductDetailTest extends AppTestBase {

	/** Taps product `index` on the popular page and builds the detail screen with the intent the app started, once its rows are filled. */
	static ProductDetailActivity openDetail(HomeActivity home, int index) {
		HeaderGridView grid = grid(page(home, 2));
		waitUntil("popular page", () -> grid.getAdapter() != null && ((HeaderGridView.HeaderViewGridAdapter) grid.getAdapter()).getWrappedAdapter().getCount() > index);
		ListAdapter cells = grid.getAdapter();
		// The total count minus the wrapped count is the number of header cells, so adding index
		// turns a product index into a grid position.
		int position = cells.getCount() - ((HeaderGridView.HeaderViewGridAdapter) cells).getWrappedAdapter().getCount() + index;
		grid.performItemClick(cells.getView(position, null, grid), position, 0);
		Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
		ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		// The price history row is used as the sign that the rows are filled.
		waitUntil("detail rows", () -> rows(detail).contains(detail.getString(R.string.pricehistory)));
		return detail;
	}

	/** The titles of the detail screen's rows. */
	static ArrayList<String> rows(ProductDetailActivity detail) {
		ArrayList<String> titles = new ArrayList<>();
		ListView list = (ListView) detail.findViewById(R.id.listView);
		// Unwrapping the header adapter leaves only the titled rows, so index 0 here is list
		// position 1.
		ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			titles.add(((TextView) rows.getView(i, null, list).findViewById(R.id.productDetailTitle)).getText().toString());
		return titles;
	}

	/** Taps the row with the given title. */
	static void tapRow(ProductDetailActivity detail, int title) {
		ListView list = (ListView) detail.findViewById(R.id.listView);
		// The +1 turns an index in the wrapped adapter into a list position, skipping the header.
		list.performItemClick(null, rows(detail).indexOf(detail.getString(title)) + 1, 0);
	}

	static ProductData product(Activity activity) {
		return (ProductData) activity.getIntent().getSerializableExtra("product");
	}

	/** Creates an account and logs in through LoginActivity, as a user does from Settings. */
	static void logIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.emailEditText)).setText("product" + System.nanoTime() + "@valterio.test");
		((EditText) login.findViewById(R.id.passwordEditText)).setText("secret1");
		((EditText) login.findViewById(R.id.repeatPasswordEditText)).setText("secret1");
		((EditText) login.findViewById(R.id.usernameEditText)).setText("Tester");
		login.registerPressed(null);
		// The dialog marks the end of registration. Login starts only after it, and the login
		// screen finishes once logged in.
		waitUntil("account created", () -> ShadowDialog.getLatestDialog() != null);
		login.loginPressed(null);
		waitUntil("logged in", login::isFinishing);
		assertTrue(MemberManager.sharedManager().loggedIn());
	}

	@Test
	public void detailFillsRowsAndRelatedProducts() {
		HomeActivity home = startHome().get();
		ProductDetailActivity detail = openDetail(home, 0);
		assertEquals("Acme Nova 5", product(detail).getName());
		assertEquals(Arrays.asList("Compare prices", "Price history", "Nearby stores", "Product information", "User reviews", "Expert reviews"),
				rows(detail).subList(1, 7));
		ListView list = (ListView) detail.findViewById(R.id.listView);
		// The related products arrive after the rows and are shown in a single footer.
		waitUntil("related products", () -> list.getFooterViewsCount() == 1);
		TwoWayGridView related = (TwoWayGridView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.relatedProductsGridView);
		assertEquals(2, related.getAdapter().getCount());
		assertEquals("Acme Nova 5 Mini", ((TextView) related.getAdapter().getView(1, null, related).findViewById(R.id.productThumbTitleLabel)).getText().toString());
		// The footer row around the grid opens nothing.
		Intent last = shadowOf(detail).peekNextStartedActivity();
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		assertSame(last, shadowOf(detail).peekNextStartedActivity());

		related.performItemClick(null, 1, 0);
		ShadowActivity.IntentForResult opened = shadowOf(detail).getNextStartedActivityForResult();
		assertTrue(opened.intent.getBooleanExtra("related", false));
		// A related product is opened with the related flag set and with no price history yet.
		assertTrue(((ProductData) opened.intent.getSerializableExtra("product")).historyPrices.isEmpty());
		ProductDetailActivity child = Robolectric.buildActivity(ProductDetailActivity.class, opened.intent).setup().get();
		// The child screen sets RESULT_OK once it has loaded, and its result carries the details
		// it fetched.
		waitUntil("child detail", () -> shadowOf(child).getResultCode() == Activity.RESULT_OK);
		shadowOf(detail).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(child).getResultIntent());

		// The handed-back details are kept: opening the same product again carries its price history.
		related.performItemClick(null, 1, 0);
		Intent again = shadowOf(detail).getNextStartedActivityForResult().intent;
		// After the child's result, the same product opens with the 6 history prices it handed
		// back.
		assertEquals(6, ((ProductData) again.getSerializableExtra("product")).historyPrices.size());
	}

	@Test
	public void favouriteOnDeviceThenThroughMemberService() {
		HomeActivity home = startHome().get();
		ProductDetailActivity detail = openDetail(home, 0);
		FavoriteManager favorites = FavoriteManager.sharedManager();
		// Without a login, adding and removing a favourite only change the list on the device.
		shadowOf(detail).clickMenuItem(R.id.action_product_add_favorite);
		assertTrue(favorites.isFavoriteProduct(product(detail)));
		shadowOf(detail).clickMenuItem(R.id.action_product_remove_favorite);
		assertFalse(favorites.isFavoriteProduct(product(detail)));

		// Logged in, the device follows the member service: the remove succeeds only for an item the list holds.
		logIn();
		shadowOf(detail).clickMenuItem(R.id.action_product_add_favorite);
		waitUntil("added to the list", () -> favorites.isFavoriteProduct(product(detail)));
		shadowOf(detail).clickMenuItem(R.id.action_product_remove_favorite);
		waitUntil("removed from the list", () -> !favorites.isFavoriteProduct(product(detail)));
	}

	@Test
	public void shareSendsNameDescriptionAndAddress() {
		ProductDetailActivity detail = openDetail(startHome().get(), 0);
		shadowOf(detail).clickMenuItem(R.id.action_product_share);
		// The share is started as a chooser, and its EXTRA_INTENT holds the ACTION_SEND intent.
		Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text is the name, a blank line, the description, a blank line and the
		// product's web address.
		assertEquals("Acme Nova 5\n\nSmartphone with a 6.1 inch screen, dual camera and all-day battery.\n\nhttp://www.valterio.co.uk/pl/1-101",
				send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void imageOpensFullScreen() {
		HomeActivity home = startHome().get();
		ProductDetailActivity detail = openDetail(home, 0);
		ListView list = (ListView) detail.findViewById(R.id.listView);
		// Position 0 is the header row, which holds the product image.
		list.getAdapter().getView(0, null, list).findViewById(R.id.productDetailImageView).performClick();
		FullscreenImageActivity full = startNext(detail, FullscreenImageActivity.class).get();
		assertEquals("http://img.valterio.com/product/101.png", full.getIntent().getStringExtra("url"));
		// The full-screen screen puts its image as the first child of the content view.
		ImageView image = (ImageView) ((android.view.ViewGroup) full.findViewById(android.R.id.content)).getChildAt(0);
		waitUntil("full-screen image", () -> image.getDrawable() != null);

		// Reopened with the details it handed back, while the feed can't be reached for related
		// products, the image still loads.
		shadowOf(home).receiveResult(detail.getIntent(), Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		GlobalVariables.globalFeed = "localhost:1";
		ProductDetailActivity again = openDetail(home, 0);
		ListView rows = (ListView) again.findViewById(R.id.listView);
		ImageView header = (ImageView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.productDetailImageView);
		waitUntil("the product image after the related fetch failed", () -> header.getDrawable() != null);
	}

	@Test
	public void writeReviewKeepsDraftSubmitsAndLocks() {
		HomeActivity home = startHome().get();
		logIn();
		// Logging in comes first, so the review row leads to the review form.
		ProductDetailActivity detail = openDetail(home, 2);
		ProductData product = product(detail);
		tapRow(detail, R.string.writereview);
		ShadowActivity.IntentForResult opened = shadowOf(detail).getNextStartedActivityForResult();

		ActivityController<WriteReviewActivity> first = Robolectric.buildActivity(WriteReviewActivity.class, opened.intent).setup();
		RatingBar rating = (RatingBar) first.get().findViewById(R.id.reviewRatingBar);
		rating.setRating(4);
		((EditText) first.get().findViewById(R.id.titleEditText)).setText("Small and quick " + System.nanoTime());
		// An empty summary, then a zero rating, keep the form: the summary takes the focus and no spinner stays on.
		shadowOf(first.get()).clickMenuItem(R.id.action_submit);
		// A submit with an empty summary keeps the form and moves the focus to the summary.
		assertTrue(first.get().findViewById(R.id.summaryEditText).isFocused());
		((EditText) first.get().findViewById(R.id.summaryEditText)).setText("Fits every pocket.");
		rating.setRating(0);
		shadowOf(first.get()).clickMenuItem(R.id.action_submit);
		// A zero rating also keeps the form, and no spinner is left showing.
		assertFalse(loading(first.get()));
		rating.setRating(4);
		String title = ((EditText) first.get().findViewById(R.id.titleEditText)).getText().toString();
		// The first form is destroyed. The second, built from the same intent, must show the draft
		// title and rating.
		first.pause().stop().destroy();

		WriteReviewActivity second = Robolectric.buildActivity(WriteReviewActivity.class, opened.intent).setup().get();
		assertEquals(title, ((EditText) second.findViewById(R.id.titleEditText)).getText().toString());
		assertEquals(4f, ((RatingBar) second.findViewById(R.id.reviewRatingBar)).getRating(), 0f);
		shadowOf(second).clickMenuItem(R.id.action_submit);
		waitUntil("review submitted", () -> ReviewManager.sharedManager().reviewSubmitted(product));
		boolean onServer = false;
		for (UserReviewData review : new ReviewsSearch().searchUserReview(product.getCategoryId(), product.getId(), 70))
			onServer |= title.equals(review.title());
		assertTrue(onServer);

		WriteReviewActivity third = Robolectric.buildActivity(WriteReviewActivity.class, opened.intent).setup().get();
		// After submission the form is locked: the title field can no longer take focus.
		assertFalse(third.findViewById(R.id.titleEditText).isFocusable());
		shadowOf(detail).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		ListView list = (ListView) detail.findViewById(R.id.listView);
		View row = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getView(rows(detail).indexOf(detail.getString(R.string.writereview)), null, list);
		// Even after a cancelled result, the write-review row shows the filled star once a review
		// has been submitted.
		assertEquals(R.drawable.star_filled, shadowOf(((ImageView) row.findViewById(R.id.productDetailThumbnail)).getDrawable()).getCreatedFromResId());
	}
}
