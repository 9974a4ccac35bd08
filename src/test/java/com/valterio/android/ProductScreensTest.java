/*
 * Checks each screen opened from the detail rows of the first popular product, from what the
 * screen shows to the activity it starts next. Each test calls openRow to walk home, detail and
 * target screen in turn. List contents are read by inflating single adapter rows through text, and
 * web hand-offs are checked by assertOpensWeb against the next started intent. Screens that fill
 * their lists after a load are polled with waitUntil before any row is read.
 */
package com.valterio.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.valterio.android.activities.ExpertReviewListActivity;
import com.valterio.android.activities.PriceHistoryActivity;
import com.valterio.android.activities.ProductDetailActivity;
import com.valterio.android.activities.ProductInformationActivity;
import com.valterio.android.activities.StoreDetailActivity;
import com.valterio.android.activities.StoreListActivity;
import com.valterio.android.activities.StoreMapActivity;
import com.valterio.android.activities.UserReviewDetailActivity;
import com.valterio.android.activities.UserReviewListActivity;
import com.valterio.android.activities.WebActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.List;

import lecho.lib.hellocharts.view.LineChartView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens the product detail rows open, for the first product of the popular page. */
public class ProductScreensTest extends AppTestBase {

	/** Opens the first popular product and taps its row with the given title. */
	private <T extends Activity> T openRow(int title, Class<T> type) {
		// Popular product index 0 is used every time, so all tests here see the same product.
		ProductDetailActivity detail = ProductDetailTest.openDetail(startHome().get(), 0);
		// The tap has to come before startNext, which is given the detail activity and the
		// expected type of the screen the tap opens.
		ProductDetailTest.tapRow(detail, title);
		return startNext(detail, type).get();
	}

	/** The text of a view in row `position` of a list. */
	private static String text(ListView list, int position, int id) {
		// getView gets a null convertView, so each call inflates a fresh row; an id of a view that
		// is not a TextView fails with ClassCastException.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so two calls in a row check two
	 * successive starts.
	 */
	private static void assertOpensWeb(Activity from, String url) {
		Intent web = shadowOf(from).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, web.getStringExtra("url"));
	}

	@Test
	public void comparePricesSortsByPriceAndOpensRetailer() {
		StoreListActivity stores = openRow(R.string.compareprices, StoreListActivity.class);
		ListView list = (ListView) stores.findViewById(R.id.listView);
		// The adapter stays null until the offers are in, so reading a row before this wait would
		// throw.
		waitUntil("offers", () -> list.getAdapter() != null);
		// Row 0 carries the sort control, so the first offer is row 1, which shows a different
		// store before and after sorting.
		assertEquals("Tech Corner", text(list, 1, R.id.storeTitle));
		((RadioGroup) list.getAdapter().getView(0, null, list).findViewById(R.id.sortSegmentControl)).check(R.id.sortPriceButton);
		// Polled rather than asserted, so the check only passes once row 1 has changed to the
		// cheapest store.
		waitUntil("sorted by price", () -> text(list, 1, R.id.storeTitle).equals("Budget Box"));
		assertEquals("169.15 £", text(list, 1, R.id.storePrice));
		assertEquals("Out of stock", text(list, 1, R.id.stockStatus));
		// A null view and position 1 click the same offer row whose price and stock were just
		// checked.
		list.performItemClick(null, 1, 0);
		assertOpensWeb(stores, "http://www.valterio.co.uk/go/13-101/");
	}

	@Test
	public void priceHistoryDrawsChartWithLabels() {
		PriceHistoryActivity history = openRow(R.string.pricehistory, PriceHistoryActivity.class);
		// Both date labels are compared through the default locale's short format, so the test
		// does not rest on one locale; months are zero-based, so 0 is January and 5 is June.
		DateFormat date = DateFormat.getDateInstance(DateFormat.SHORT);
		assertEquals(date.format(new GregorianCalendar(2024, 0, 1).getTime()), ((TextView) history.findViewById(R.id.fromDateLabel)).getText().toString());
		assertEquals(date.format(new GregorianCalendar(2024, 5, 1).getTime()), ((TextView) history.findViewById(R.id.dateLabel)).getText().toString());
		assertEquals("169.15 £", ((TextView) history.findViewById(R.id.priceLabel)).getText().toString());
		assertEquals("Max: 203.15 £", ((TextView) history.findViewById(R.id.maxPriceLabel)).getText().toString());
		// The first line of the chart must carry exactly six points.
		assertEquals(6, ((LineChartView) history.findViewById(R.id.chart)).getLineChartData().getLines().get(0).getValues().size());
	}

	@Test
	public void nearbyStoresOnMapOpenStoreDetail() {
		// The last known GPS location is set before openRow creates the map screen, so the
		// location is in place when that screen starts.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.51);
		here.setLongitude(0.1);
		LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		StoreMapActivity map = openRow(R.string.nearbystores, StoreMapActivity.class);
		GoogleMap google = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.mapView)).getMap();
		// The markers only appear once the stores have loaded, so the count and titles are read
		// after this wait.
		waitUntil("store markers", () -> !google.getMarkers().isEmpty());
		List<Marker> markers = google.getMarkers();
		assertEquals(7, markers.size());
		assertEquals("MegaMart", markers.get(0).getTitle());
		// The framed bounds must cover both the user's position and the first marker's store,
		// whose coordinates are the destination in the directions link below.
		LatLngBounds framed = google.getCameraUpdate().getBounds();
		assertTrue(framed.contains(new LatLng(51.51, 0.1)) && framed.contains(new LatLng(51.575, 0.183)));

		// A click on the info window, not on the marker, is what opens the store detail.
		google.clickInfoWindow(markers.get(0));
		StoreDetailActivity store = startNext(map, StoreDetailActivity.class).get();
		assertEquals("South Street 8", ((TextView) store.findViewById(R.id.storeDetailAddressLabel)).getText().toString());
		TextView phone = (TextView) store.findViewById(R.id.storeDetailPhoneNumberLabel);
		Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+44 1708 123456"));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dialer";
		// The package manager only resolves the dial intent once this ResolveInfo is registered
		// for it; the click is then judged by the started intent's data, not its component.
		shadowOf(store.getPackageManager()).addResolveInfoForIntent(dial, dialer);
		phone.performClick();
		assertEquals(dial.getData(), shadowOf(store).getNextStartedActivity().getData());
		((ViewGroup) phone.getParent()).getChildAt(3).performClick();
		// Child 3 of the phone label's parent opens directions, with both coordinates written to
		// six decimals, so 51.51 becomes 51.510000.
		assertOpensWeb(store, "http://maps.google.com/maps?saddr=51.510000,0.100000&daddr=51.575000,0.183000");
		store.findViewById(R.id.storeDetailLink).performClick();
		assertOpensWeb(store, "http://www.valterio.co.uk/go/11-101/");

		// The second closest store lies west of Greenwich and gets no marker; the next marker still
		// opens its own store.
		google.clickInfoWindow(markers.get(1));
		// The second marker must open a store with its own address, not the first marker's store.
		assertEquals("Rue de Rivoli 50", ((TextView) startNext(map, StoreDetailActivity.class).get().findViewById(R.id.storeDetailAddressLabel)).getText().toString());
	}

	@Test
	public void informationListsGroupsAndValues() {
		ProductInformationActivity info = openRow(R.string.productinformation, ProductInformationActivity.class);
		ListView list = (ListView) info.findViewById(R.id.listView);
		// Seven rows count group headers too: row 0 is the GENERAL title, while rows 1 and 6 carry
		// values.
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("GENERAL", text(list, 0, R.id.titleLabel));
		assertEquals("Andro", text(list, 1, R.id.valueLabel));
		assertEquals("128 GB", text(list, 6, R.id.valueLabel));
	}

	@Test
	public void userReviewListThenDetail() {
		UserReviewListActivity reviews = openRow(R.string.userreviews, UserReviewListActivity.class);
		ListView list = (ListView) reviews.findViewById(R.id.listView);
		waitUntil("user reviews", () -> list.getAdapter() != null);
		assertEquals("Love it", text(list, 0, R.id.userReviewTitle));
		assertEquals("Anna", text(list, 0, R.id.userReviewUsername));
		// Row 0 opens the review detail, whose action bar title is the reviewer's name.
		list.performItemClick(null, 0, 0);
		UserReviewDetailActivity review = startNext(reviews, UserReviewDetailActivity.class).get();
		assertEquals("Anna", review.getActionBar().getTitle().toString());
		assertEquals("Fast and the battery lasts two days.", ((TextView) review.findViewById(R.id.userSummaryBody)).getText().toString());
	}

	@Test
	public void expertReviewsListAndOpenLink() {
		ExpertReviewListActivity reviews = openRow(R.string.expertreviews, ExpertReviewListActivity.class);
		ListView list = (ListView) reviews.findViewById(R.id.listView);
		waitUntil("expert reviews", () -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Acme Nova 5 review", text(list, 0, R.id.userReviewTitle));
		assertEquals("Gadget Weekly", text(list, 0, R.id.userReviewUsername));
		assertEquals("Mobile Tests & Reviews", text(list, 1, R.id.userReviewUsername));
		// 8 of 10 and 4 of 5 both fill four of five stars.
		int fourStars = (int) (reviews.getResources().getDisplayMetrics().density * 50 * 0.8f);
		// Both rows must get the same star width although their scores use different scales.
		for (int position = 0; position < 2; position++)
			assertEquals(fourStars, list.getAdapter().getView(position, null, list).findViewById(R.id.userReviewStars).getLayoutParams().width);
		list.performItemClick(null, 0, 0);
		assertOpensWeb(reviews, "http://www.valterio.co.uk/expert-review/101-1/");
	}
}
