/*
 * Robolectric tests of the home screen's page tools and of the rules behind them: sort buttons,
 * next-page loading, the list/grid toggle, the filter screens, barcode search and the favourites
 * page. The tool tests click real views on pages built by startHome and wait for the asynchronous
 * reloads with assertShows or waitUntil. Screens started for a result are built from the intent
 * the shadow recorded, and their result is fed back with receiveResult. The rule tests call
 * private methods through ReflectionHelpers, or build FilterActivity straight from an intent
 * assembled here. They check the filter query string, paging limits and the price slider bounds.
 */
package com.valterio.android;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.valterio.android.activities.FilterActivity;
import com.valterio.android.activities.FilterSelectActivity;
import com.valterio.android.activities.HomeActivity;
import com.valterio.android.activities.RedLaserActivity;
import com.valterio.android.data.GlobalVariables;
import com.valterio.android.fragments.ProductGridFragment;
import com.valterio.android.managers.FavoriteManager;
import com.valterio.android.objects.FilterCollection;
import com.valterio.android.objects.FilterData;
import com.valterio.android.objects.FilterSetData;
import com.valterio.android.objects.ProductData;
import com.valterio.android.searching.ProductsSearching;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's tools (sort, paging, list/grid, filter, barcode, favourites) and their rules. */
public class HomePageToolsTest extends AppTestBase {

	/**
	 * These are the expected orders of the page 3 phones category: by popularity, which is the
	 * default, and by price after the price sort.
	 */
	private static final String[] PHONES_BY_POPULARITY = {"Acme Nova 5", "Nordline Fjord X", "Acme Nova 5 Mini", "Zentek Z8 Pro", "Nordline Fjord Lite", "Orbis One"};
	private static final String[] PHONES_BY_PRICE = {"Orbis One", "Nordline Fjord Lite", "Acme Nova 5 Mini", "Acme Nova 5", "Zentek Z8 Pro", "Nordline Fjord X"};

	private static void assertShows(ProductGridFragment f, String... expected) {
		List<String> want = Arrays.asList(expected);
		// When the wait times out, assertEquals reports the list actually shown instead of a bare
		// timeout. If the lists have become equal in the meantime, the original timeout is thrown
		// again.
		try {
			waitUntil("page " + f._viewPage + " showing " + want, () -> names(f).equals(want));
		} catch (AssertionError e) {
			assertEquals(want, names(f));
			throw e;
		}
	}

	/** Texts of the list's rows (a view id per row; the header at position 0 is left out). */
	private static List<String> rows(ListView list, int textId) {
		List<String> rows = new ArrayList<>();
		// Position 0 is the header row, so the loop starts at 1 and the result's index 0 is the
		// first real row.
		for (int i = 1; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString());
		return rows;
	}

	private static View filterHeader(Activity filter) {
		ListView list = (ListView) filter.findViewById(R.id.listView);
		// The header holds the price seek bars and the switch to the filter list.
		return list.getAdapter().getView(0, null, list);
	}

	private static Intent done(Activity activity) {
		// The done menu item must finish the activity. Its result intent is returned for bounds()
		// or receiveResult.
		shadowOf(activity).clickMenuItem(R.id.action_done);
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultIntent();
	}

	/** FilterActivity with the extras filterButtonPressed passes for category 1 holding a filter list. */
	private static FilterActivity openFilter(String site, int min, int max, FilterCollection filters) {
		// Site and currency are global, so each call sets them before the activity is built and
		// reads them.
		GlobalVariables.globalSite = site;
		GlobalVariables.globalCurrency = "EUR";
		Intent intent = new Intent().putExtra("category", "1").putExtra("min", min).putExtra("max", max).putExtra("filters", filters);
		return Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
	}

	private static String bounds(Intent result) {
		// -1 marks an extra that is missing from the result.
		return result.getIntExtra("min", -1) + "-" + result.getIntExtra("max", -1);
	}

	private static FilterData filter(String value, boolean selected) {
		FilterData filter = new FilterData();
		filter.value = value;
		filter.selected = selected;
		// A selected filter also gets a selectedFilter carrying the same value. An unselected one
		// keeps it null, so filterString skips it.
		if (selected) {
			filter.selectedFilter = new FilterSetData();
			filter.selectedFilter.value = value;
		}
		return filter;
	}

	private static FilterCollection collection(FilterData... filters) {
		FilterCollection collection = new FilterCollection();
		collection._filters = new ArrayList<>(Arrays.asList(filters));
		// Both the graphical list and the plain list point at the same ArrayList.
		collection._graphicalFilters = collection._filters;
		return collection;
	}

	private static SeekBar bar(Activity filter, int id) {
		return (SeekBar) filterHeader(filter).findViewById(id);
	}

	// ---- Tools ---------------------------------------------------------------------------------

	@Test
	public void sortControlReloadsPageInThatOrder() {
		ProductGridFragment phones = page(startHome().get(), 3);
		assertShows(phones, PHONES_BY_POPULARITY);
		View sort = grid(phones).getHeaderView();
		// Each sort button reloads the page, and assertShows waits for the new order to appear.
		sort.findViewById(R.id.sortPriceButton).performClick();
		assertShows(phones, PHONES_BY_PRICE);
		sort.findViewById(R.id.sortNameButton).performClick();
		assertShows(phones, "Acme Nova 5", "Acme Nova 5 Mini", "Nordline Fjord Lite", "Nordline Fjord X", "Orbis One", "Zentek Z8 Pro");
		sort.findViewById(R.id.sortRatingButton).performClick();
		assertShows(phones, "Nordline Fjord X", "Acme Nova 5", "Zentek Z8 Pro", "Acme Nova 5 Mini", "Nordline Fjord Lite", "Orbis One");
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPage() {
		ProductGridFragment popular = page(startHome().get(), 2);
		// More than 18 products must be shown before the end of the grid may start a next-page
		// load.
		waitUntil("popular list", () -> names(popular).size() > 18);
		List<String> firstPage = names(popular);
		HeaderGridView grid = grid(popular);
		// Selecting the last cell scrolls the grid to its end. That starts the load of page 1,
		// counted from 0.
		grid.setSelection(grid.getCount() - 1);
		idle();
		assertEquals(1, (int) popular._pageNum);
		waitUntil("next page", () -> !popular._refreshing);
		// A page holds 36 products; the catalogue's 37th is appended after them.
		List<String> both = names(popular);
		assertEquals(37, both.size());
		assertEquals(firstPage, both.subList(0, 36));
		assertEquals("Kettlex K17", both.get(36));
	}

	@Test
	public void footerToggleSwitchesEveryPageBetweenRowsAndGrid() {
		HomeActivity home = startHome().get();
		ProductGridFragment popular = page(home, 2);
		waitUntil("popular list", () -> names(popular).size() > 0);
		View toggle = home.findViewById(R.id.showAsListButton);
		// One tap on the footer toggle switches all five pages. The popular grid goes from 2
		// columns to 1, and back again on the second tap.
		toggle.performClick();
		idle();
		for (int i = 0; i < 5; i++)
			assertTrue("page " + i + " in rows", page(home, i)._showAsList);
		assertEquals(1, grid(popular).getNumColumns());
		toggle.performClick();
		idle();
		for (int i = 0; i < 5; i++)
			assertFalse("page " + i + " in grid", page(home, i)._showAsList);
		assertEquals(2, grid(popular).getNumColumns());
	}

	@Test
	public void filterNarrowsThenPageReloadsWithFilterAndPrice() {
		HomeActivity home = startHome().get();
		ProductGridFragment phones = page(home, 3);
		assertShows(phones, PHONES_BY_POPULARITY);
		// Page 3 is chosen through its header tag, because the filter button works only on a
		// category page.
		home.findViewById(R.id.linearButtonLayout).findViewWithTag("3").performClick();
		View filterButton = home.findViewById(R.id.filterButton);
		assertTrue(filterButton.isEnabled());
		filterButton.performClick();
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, started.intent).setup().get();
		ListView list = (ListView) filter.findViewById(R.id.listView);

		// Guide: choosing a brand narrows the other questions' thumbnails.
		waitUntil("guide", () -> rows(list, R.id.titleRow).size() == 3);
		assertEquals(Arrays.asList("Brand, 4 values", "Operating system, 2 values", "Colour, 4 values"), rows(list, R.id.titleRow));
		// Child 0 of the thumbnail row is the question's first value, Acme.
		View acme = ((ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.thumbnailRow)).getChildAt(0);
		assertEquals("Acme", ((TextView) acme.findViewById(R.id.filterDisplay)).getText().toString());
		acme.findViewById(R.id.filterImage).performClick();
		// After Acme is chosen, Operating system drops from 2 values to 1 and Colour from 4 to 2.
		waitUntil("narrowed guide", () -> rows(list, R.id.titleRow).equals(Arrays.asList("Brand, 4 values", "Operating system, 1 values", "Colour, 2 values")));

		// Filter list: FilterSelectActivity picks a value for "Operating system".
		filterHeader(filter).findViewById(R.id.filterTypeList).performClick();
		waitUntil("filter list", () -> rows(list, R.id.titleLabel).equals(Arrays.asList("Brand", "Operating system", "Colour", "Storage")));
		// Position 2 is Operating system, because the header takes position 0.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
		IntentForResult pick = shadowOf(filter).getNextStartedActivityForResult();
		FilterSelectActivity select = Robolectric.buildActivity(FilterSelectActivity.class, pick.intent).setup().get();
		ListView options = (ListView) select.findViewById(R.id.listView);
		// Option position 1 is picked. The row below then shows it as "Zen OS".
		options.performItemClick(null, 1, 0);
		// The picker's done result goes back to the filter screen, which shows the chosen value
		// and keeps the same four rows.
		shadowOf(filter).receiveResult(pick.intent, Activity.RESULT_OK, done(select));
		assertEquals(Arrays.asList("Brand", "Operating system", "Colour", "Storage"), rows(list, R.id.titleLabel));
		assertEquals("Zen OS", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.valueLabel)).getText().toString());

		// Together with the Zen OS choice, the lowered highest price leaves only Orbis One on the
		// reloaded page.
		bar(filter, R.id.filterHighestPriceSeekBar).setProgress(20);
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, done(filter));
		assertShows(phones, "Orbis One");
	}

	@Test
	public void scannedBarcodeBecomesSearchKeyword() {
		HomeActivity home = startHome().get();
		ArrayList<View> buttons = new ArrayList<>();
		// The scan button is matched by its content description, in the string resource's wording.
		home.getWindow().getDecorView().findViewsWithText(buttons, home.getString(R.string.scanbarcode), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		buttons.get(0).performClick();
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		RedLaserActivity scanner = Robolectric.buildActivity(RedLaserActivity.class, started.intent).setup().get();
		// The scan result is passed in directly, and the scanner screen must finish with it.
		scanner.foundBarcode("4000000001039");
		assertTrue(scanner.isFinishing());
		shadowOf(home).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
		// The scanned code is searched like a keyword, so home moves to page 1, the search page.
		assertEquals(1, ((ViewPager) home.findViewById(R.id.productPager)).getCurrentItem());
		assertShows(page(home, 1), "Nordline Fjord X");
	}

	@Test
	public void favouritesPageLoadsStoredFavouritesOrShowsNone() {
		ActivityController<HomeActivity> controller = startHome();
		HomeActivity home = controller.get();
		home.findViewById(R.id.linearButtonLayout).findViewWithTag("0").performClick();
		ProductGridFragment favourites = page(home, 0);
		// The page counts as loaded once its grid exists and it no longer needs a product update.
		waitUntil("favourites page", () -> grid(favourites) != null && !favourites._needsProductUpdate);
		// With no favourites the grid is hidden and the no-results label shows the no-favourites
		// text.
		assertEquals(View.INVISIBLE, grid(favourites).getVisibility());
		assertEquals(home.getString(R.string.youhavenofavorites),
				((TextView) favourites.getView().findViewById(R.id.productGridNoResultLabel)).getText().toString());

		// A product with only an id and a category id is enough to store it as a favourite.
		ProductData fjord = new ProductData();
		fjord.setId(103);
		fjord.setCategoryId(1);
		assertTrue(FavoriteManager.sharedManager().addFavoriteProduct(fjord));
		// Toggling window focus makes the favourites page load again and pick up the new entry.
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertShows(favourites, "Nordline Fjord X");

		// More than 18 favourites come in one load, so the end of the page loads nothing more.
		ProductGridFragment popular = page(home, 2);
		waitUntil("popular list", () -> names(popular).size() > 18);
		// _products is private, so it is read by reflection.
		ArrayList<ProductData> shown = ReflectionHelpers.getField(popular, "_products");
		// subList(2, 20) adds 18 products. With Nordline Fjord X that makes 19 favourites, one
		// more than the 18 a page load needs.
		for (ProductData product : shown.subList(2, 20)) // the one before is Nordline Fjord X
			FavoriteManager.sharedManager().addFavoriteProduct(product);
		controller.windowFocusChanged(false).windowFocusChanged(true);
		waitUntil("19 favourites", () -> names(favourites).size() == 19);
		grid(favourites).setSelection(grid(favourites).getCount() - 1);
		idle();
		// Scrolling to the end must not start another load, since all 19 came at once.
		assertFalse(favourites._refreshing);
		assertEquals(19, names(favourites).size());
	}

	// ---- Rules ---------------------------------------------------------------------------------

	@Test
	public void filterString_guideByQuestionIndexListByFilterIndexWithPrices() {
		ProductGridFragment f = new ProductGridFragment();
		// With no filters and no prices set, the string is empty.
		assertEquals("", ReflectionHelpers.callInstanceMethod(f, "filterString"));
		f._graphicalFilterCollection = new ArrayList<>(Arrays.asList(collection(filter("brand-orbis", false), filter("brand-acme", true)), collection(filter("colour-black", true))));
		f._filterCollection = collection(filter("os-zen-os", true), filter("brand-acme", false), filter("storage-64-gb", true));
		f._minPrice = 100;
		f._maxPrice = 300;
		f.useGraphicalFilter = true;
		// In guide mode N is the question's index: brand-acme is in collection 0 and colour-black
		// in collection 1. The unselected brand-orbis is left out, and the prices follow.
		assertEquals("&filter_0=brand-acme&filter_1=colour-black&price_min=100&price_max=300", ReflectionHelpers.callInstanceMethod(f, "filterString"));
		f.useGraphicalFilter = false;
		// In list mode N is the filter's index in the one list. The unselected brand-acme at index
		// 1 is skipped, which leaves filter_0 and filter_2.
		assertEquals("&filter_0=os-zen-os&filter_2=storage-64-gb&price_min=100&price_max=300", ReflectionHelpers.callInstanceMethod(f, "filterString"));
		f._minPrice = 0;
		// A minimum of 0 leaves price_min out but keeps price_max.
		assertEquals("&filter_0=os-zen-os&filter_2=storage-64-gb&price_max=300", ReflectionHelpers.callInstanceMethod(f, "filterString"));
	}

	@Test
	public void guide_aRefetchWithoutAnAnswerKeepsTheGuideAndEndsTheSpinner() {
		startHome();
		GlobalVariables.globalCurrency = "GBP";
		ProductsSearching search = new ProductsSearching();
		FilterCollection list = new FilterCollection();
		list._filters = search.filterSearch("1");
		Intent intent = new Intent().putExtra("category", "1").putExtra("useGraphicalFilter", true)
				.putExtra("graphicalfilters", search.graphicalFilterSearch("1", null)).putExtra("filters", list);
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
		ListView rows = (ListView) filter.findViewById(R.id.listView);
		// The feed is pointed at an address that cannot be reached, so the refetch started by the
		// tap below gets no answer.
		GlobalVariables.globalFeed = "localhost:1";
		((ViewGroup) rows.getAdapter().getView(1, null, rows).findViewById(R.id.thumbnailRow)).getChildAt(0).findViewById(R.id.filterImage).performClick();
		waitUntil("the refetch to end", () -> !loading(filter));
		// The guide must keep its first counts, and loading() must turn false even though the
		// refetch failed.
		assertEquals(Arrays.asList("Brand, 4 values", "Operating system, 2 values", "Colour, 4 values"), rows(rows, R.id.titleRow));
	}

	@Test
	public void paging_onlyPastEighteenProductsAndANewSortStartsAtTheFirstPage() {
		ProductGridFragment phones = page(startHome().get(), 3);
		assertShows(phones, PHONES_BY_POPULARITY);
		HeaderGridView grid = grid(phones);
		grid.setSelection(grid.getCount() - 1);
		idle();
		// The grid is scrolled to its last cell, yet the six phones are not past 18, so the page
		// number stays 0.
		assertTrue(grid.getFirstVisiblePosition() > 0 && grid.getLastVisiblePosition() == grid.getCount() - 1);
		assertEquals(0, (int) phones._pageNum);
		phones._pageNum = 2; // as after two more pages of a long list
		// A new sort starts again at the first page. The six phones are shown once, in price
		// order, and not appended to the old list.
		grid.getHeaderView().findViewById(R.id.sortPriceButton).performClick();
		assertShows(phones, PHONES_BY_PRICE);
	}

	@Test
	public void priceSliders_keepTheBoundsTheyOpenWithAndResetClearsAll() {
		// The bounds the screen opens with, 0-0 and 0-300, come back unchanged from done.
		assertEquals("0-0", bounds(done(openFilter("www.valterio.at", 0, 0, collection()))));
		assertEquals("0-300", bounds(done(openFilter("www.valterio.at", 0, 300, collection()))));
		FilterActivity filter = openFilter("www.valterio.at", 300, 600, collection(filter("os-zen-os", true)));
		// Resetting clears the price bounds to 0-0 and removes every selectedFilter.
		shadowOf(filter).clickMenuItem(R.id.action_reset_all_filters);
		Intent result = done(filter);
		assertEquals("0-0", bounds(result));
		assertNull(((FilterCollection) result.getSerializableExtra("filters"))._filters.get(0).selectedFilter);
	}

	@Test
	public void priceSliders_keepMinimumBelowMaximumOnTheSitesScale() {
		FilterActivity filter = openFilter("www.valterio.se", 0, 0, collection());
		bar(filter, R.id.filterLowestPriceSeekBar).setProgress(30);
		bar(filter, R.id.filterHighestPriceSeekBar).setProgress(50);
		// On the .se site the bars' progress is turned into the site's own price values rather
		// than returned as it is.
		assertEquals("7350-7500", bounds(done(filter)));
		// Moving the lowest bar after the highest still returns a minimum below the maximum.
		bar(filter, R.id.filterLowestPriceSeekBar).setProgress(10);
		assertEquals("13500-13650", bounds(done(filter)));
	}
}
