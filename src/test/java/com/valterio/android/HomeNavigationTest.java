/*
 * Robolectric tests that drive the home screen, the introduction and the category picker through
 * their real views, the way a user's clicks and swipes would. Small helpers find the header
 * fragment's buttons, labels and search field, read the text of every cell an adapter builds, and
 * click list rows by title. The test case, startHome, page, names, grid, waitUntil, idle and
 * startNext come from AppTestBase. Loads run off the main thread, so each check that needs loaded
 * data polls with waitUntil rather than reading once. A started activity is taken from the
 * shadow's queue of started intents and built by hand, and its result is fed back with
 * receiveResult.
 */
package com.valterio.android;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.valterio.android.activities.CategoryActivity;
import com.valterio.android.activities.HomeActivity;
import com.valterio.android.activities.IntroductionActivity;
import com.valterio.android.managers.SearchManager;
import com.valterio.android.managers.StatisticManager;
import com.valterio.android.managers.StatisticManager.StatisticType;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** HomeActivity's pages, introduction, search and categories, and HomeActivity's own rules. */
public class HomeNavigationTest extends AppTestBase {

	/** Runs a pager's smooth scroll to its end, as the frames of a second would (nothing draws here). */
	private static void settle(ViewPager pager) {
		// Idling for a second moves the main looper's clock past the length of the smooth scroll,
		// so the computeScroll calls that follow can carry the pager to its target page. The
		// second idle then runs whatever those calls post.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		pager.computeScroll();
		pager.computeScroll();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static ViewPager pager(HomeActivity home) {
		return (ViewPager) home.findViewById(R.id.productPager);
	}

	/** The text of the given label in every cell the adapter makes. */
	private static List<String> texts(ViewGroup parent, ListAdapter adapter, int label) {
		// Each cell is built fresh, with a null convertView. A null adapter gives an empty list
		// instead of throwing, because the loop's condition tests for it.
		List<String> texts = new ArrayList<>();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			texts.add(((TextView) adapter.getView(i, null, parent).findViewById(label)).getText().toString());
		return texts;
	}

	private static List<String> rows(ListView list) {
		// Titles come from titleLabel. The rows are the adapter's raw positions, with no header
		// offset.
		return texts(list, list.getAdapter(), R.id.titleLabel);
	}

	private static void clickRow(ListView list, String title) {
		// indexOf gives -1 for a missing title, and the assertion's message then lists the titles
		// that are shown.
		int i = rows(list).indexOf(title);
		assertTrue(title + " not in " + rows(list), i >= 0);
		// The click passes a newly built row view with id 0. idle then runs what the click posts,
		// such as a new list load.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
		idle();
	}

	private static View header(HomeActivity home) {
		// The header is a separate fragment, so its views are looked up in the fragment's view and
		// not in the activity's root view.
		return home.getFragmentManager().findFragmentById(R.id.headerFragment).getView();
	}

	/** The header button label of page i, selected when the header shows page i. */
	private static TextView headerLabel(HomeActivity home, int i) {
		// Each header button is a group whose child at index 1 is its text label. Button i stands
		// for pager page i, so headerLabel(home, 2) is the popular page's label.
		LinearLayout buttons = (LinearLayout) header(home).findViewById(R.id.linearButtonLayout);
		return (TextView) ((ViewGroup) buttons.getChildAt(i)).getChildAt(1);
	}

	private static SearchView searchView(HomeActivity home) {
		return (SearchView) header(home).findViewById(R.id.searchView);
	}

	@Test
	public void startShowsPopularListAndIntroductionOnce() {
		ActivityController<HomeActivity> controller = startHome();
		HomeActivity home = controller.get();
		// The pager opens on page 2, the popular list, and the header marks the same page as
		// selected.
		assertEquals(2, pager(home).getCurrentItem());
		assertTrue(headerLabel(home, 2).isSelected());
		assertNotNull(home.getFragmentManager().findFragmentById(R.id.footerFragment).getView());
		waitUntil("popular list", () -> names(page(home, 2)).size() > 0);
		assertEquals(List.of("Acme Nova 5", "Nordline Fjord X", "Acme Nova 5 Mini"), names(page(home, 2)).subList(0, 3));

		HeaderGridView grid = grid(page(home, 2));
		// The grid's adapter wraps the product adapter to add header cells, so unwrapping it makes
		// position 0 the first product.
		View cell = ((HeaderGridView.HeaderViewGridAdapter) grid.getAdapter()).getWrappedAdapter().getView(0, null, grid);
		assertEquals("1", ((TextView) cell.findViewById(R.id.productThumbNumberLabel)).getText().toString());
		float density = home.getResources().getDisplayMetrics().density;
		// The star strip's width is 50 dp scaled by density and by the rating out of 5. At density
		// 1 and rating 4.3 that is 50 × 4.3 / 5 = 43 pixels, truncated by the int cast.
		assertEquals((int) (50 * density * 4.3f / 5), cell.findViewById(R.id.productThumbStars).getLayoutParams().width);
		String price = ((TextView) cell.findViewById(R.id.productThumbPriceLabel)).getText().toString();
		assertTrue(price, price.contains("169.15") && price.contains("186.15")); // 199 and 219 EUR in GBP

		// Taking the intent from the queue removes it, so the null check below sees only intents
		// started after this point.
		Intent intro = shadowOf(home).getNextStartedActivity();
		assertEquals(IntroductionActivity.class.getName(), intro.getComponent().getClassName());
		// Losing and regaining window focus must not open the introduction a second time.
		controller.windowFocusChanged(false).windowFocusChanged(true);
		assertNull("introduction opened twice", shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void introductionPagesFollowRadioButtonsAndCloseFinishes() {
		// setup runs the whole start-up sequence, create through visible, so the pager and the
		// radio group are laid out before any page change.
		ActivityController<IntroductionActivity> controller = Robolectric.buildActivity(IntroductionActivity.class).setup();
		IntroductionActivity intro = controller.get();
		idle();
		ViewPager pager = (ViewPager) intro.findViewById(R.id.imagePager);
		RadioGroup radios = (RadioGroup) intro.findViewById(R.id.introPageIndicator);
		// The radio button ids are listed in page order, so buttons[i] must be checked while page
		// i shows.
		int[] buttons = {R.id.radioButton0, R.id.radioButton1, R.id.radioButton2, R.id.radioButton3, R.id.radioButton4, R.id.radioButton5};
		assertEquals(6, pager.getAdapter().getCount());
		// The pages are visited out of order, so the test checks jumps across pages as well as
		// single steps.
		for (int i : new int[] {3, 5, 1, 4}) {
			pager.setCurrentItem(i);
			settle(pager);
			assertEquals(buttons[i], radios.getCheckedRadioButtonId());
		}
		pager.setCurrentItem(5);
		settle(pager);
		View close = ((android.support.v13.app.FragmentPagerAdapter) pager.getAdapter()).getItem(5).getView().findViewById(R.id.introCloseButton);
		assertEquals(View.VISIBLE, close.getVisibility());

		// A page the system recreates, as after a rotation, keeps its content and close button.
		controller.recreate();
		idle();
		intro = controller.get();
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// after recreation the restored last page is found by that tag.
		View last = intro.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.imagePager + ":5").getView();
		assertEquals(intro.getString(R.string.favorites), ((TextView) last.findViewById(R.id.introTitle)).getText().toString());
		close = last.findViewById(R.id.introCloseButton);
		assertEquals(View.VISIBLE, close.getVisibility());
		close.performClick();
		// The close button ends the introduction by finishing the activity.
		assertTrue(intro.isFinishing());
	}

	@Test
	public void headerButtonsAndSwipeSwitchPagesAndCategoryPagesLoad() {
		HomeActivity home = startHome().get();
		// The header buttons carry the string tags "0" to "4", one for each pager page.
		for (int tag = 0; tag < 5; tag++) {
			header(home).findViewWithTag(String.valueOf(tag)).performClick();
			settle(pager(home));
			assertEquals(tag, pager(home).getCurrentItem());
			assertTrue("header shows page " + tag, headerLabel(home, tag).isSelected());
		}
		assertEquals("Mobile phones", headerLabel(home, 3).getText().toString());
		assertEquals("Sportswear", headerLabel(home, 4).getText().toString());
		// A category page loads on its own. waitUntil polls until the expected count appears: 6
		// mobile phones on page 3 and 5 sportswear items on page 4.
		waitUntil("page 3 mobile phones", () -> names(page(home, 3)).size() == 6);
		assertEquals("Acme Nova 5", names(page(home, 3)).get(0));
		waitUntil("page 4 sportswear", () -> names(page(home, 4)).size() == 5);
		assertEquals("Peakform Storm Jacket", names(page(home, 4)).get(0));

		// A swipe ends in the pager settling on the next page.
		pager(home).setCurrentItem(3, true);
		settle(pager(home));
		assertTrue(headerLabel(home, 3).isSelected());
		// The filter button is enabled only while a category page shows. The popular page turns it
		// off again, as checked below.
		assertTrue("filter on for a category page", home.findViewById(R.id.filterButton).isEnabled());
		pager(home).setCurrentItem(2, true);
		settle(pager(home));
		assertTrue(headerLabel(home, 2).isSelected());
		assertFalse("no filter on popular", home.findViewById(R.id.filterButton).isEnabled());
	}

	@Test
	public void suggestionsJoinSiteAndHistoryAndEmptyFocusShowsHistory() {
		HomeActivity home = startHome().get();
		// The history entries are added before the field takes focus, so that the first suggestion
		// list can show them.
		SearchManager.sharedManager().addSearchText("Acme deals");
		SearchManager.sharedManager().addSearchText("tv");
		ListView results = (ListView) home.findViewById(R.id.searchResults);
		searchView(home).requestFocus();
		idle();
		assertEquals(View.VISIBLE, results.getVisibility());
		// Suggestions are shown in lower case, and a set comparison leaves their order unchecked.
		assertEquals(Set.of("acme deals", "tv"), Set.copyOf(rows(results)));

		// Passing false changes the query text without submitting it, which starts a suggestion
		// lookup.
		searchView(home).setQuery("acm", false);
		// The site's list shows first; the history joins it when the task ends.
		waitUntil("suggestions joined with history", () -> rows(results).containsAll(List.of("acme nova 5", "acme deals")));
		List<String> shown = rows(results);
		assertTrue(shown.toString(), shown.containsAll(List.of("acme deals", "acme", "acme slate 10")));
		// "tv" does not match "acm", so the joined list leaves it out.
		assertFalse(shown.contains("tv"));
	}

	/** Types a keyword, waits for its suggestions and submits it. */
	private static void submitKeyword(HomeActivity home, String keyword) {
		ListView results = (ListView) home.findViewById(R.id.searchResults);
		searchView(home).requestFocus();
		// Typing first, and waiting for suggestions, follows a user's path. The call with true
		// then submits the same text.
		searchView(home).setQuery(keyword, false);
		waitUntil("suggestions for " + keyword, () -> rows(results).size() > 0);
		searchView(home).setQuery(keyword, true);
		idle();
	}

	@Test
	public void keywordSearchChoosesMatchingCategoryAndShowsItsProducts() {
		HomeActivity home = startHome().get();
		// The introduction's intent is taken off the queue, so the next started intent is the one
		// the search starts.
		shadowOf(home).getNextStartedActivity(); // the introduction
		submitKeyword(home, "acme");
		// A submitted keyword is counted under the suggestion statistic, and it is also stored as
		// history for its prefix.
		assertEquals("acme", StatisticManager.sharedManager().sortedKeysForStatistic(StatisticType.StatisticTypeSelectSuggestion).get(0).valueForColumn("key"));
		assertEquals(List.of("acme"), SearchManager.sharedManager().searchResultForSearchText("acm"));

		// peek leaves the intent in the queue for startNext, and the same intent is needed later
		// for receiveResult.
		Intent request = shadowOf(home).peekNextStartedActivity();
		assertEquals("acme", request.getStringExtra("keyword"));
		CategoryActivity categories = startNext(home, CategoryActivity.class).get();
		ListView list = (ListView) categories.findViewById(R.id.listView);
		waitUntil("matching categories", () -> rows(list).size() > 0);
		assertEquals(Set.of("Mobile phones", "Tablets", "Sportswear"), Set.copyOf(rows(list)));
		clickRow(list, "Sportswear");
		assertTrue(categories.isFinishing());
		// The chosen category's id is recorded under the category statistic.
		assertEquals("354", StatisticManager.sharedManager().sortedKeysForStatistic(StatisticType.StatisticTypeSelectCategory).get(0).valueForColumn("key"));

		// The picker's result code and intent are handed back to home, which moves to page 1, the
		// search page, and loads the keyword there.
		shadowOf(home).receiveResult(request, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
		assertEquals(1, pager(home).getCurrentItem());
		waitUntil("sportswear for acme", () -> names(page(home, 1)).equals(List.of("Acme Sport Hoodie")));
	}

	@Test
	public void browseCategoriesShowsProductCategoryAndChosenCategoriesBecomePages() {
		ActivityController<HomeActivity> controller = startHome();
		HomeActivity home = controller.get();
		shadowOf(home).getNextStartedActivity(); // the introduction
		ArrayList<View> button = new ArrayList<>();
		// The Categories button has no text of its own, so it is matched by its content
		// description.
		header(home).findViewsWithText(button, "Categories", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		button.get(0).performClick();
		// The activity is paused and stopped as it is when the picker covers it. That makes the
		// restart and resume below follow a real lifecycle order.
		controller.pause().stop();
		Intent request = shadowOf(home).peekNextStartedActivity();
		// Browsing opens the picker without a keyword extra, unlike a search.
		assertNull(request.getStringExtra("keyword"));
		CategoryActivity categories = startNext(home, CategoryActivity.class).get();
		ListView list = (ListView) categories.findViewById(R.id.listView);
		waitUntil("top categories", () -> rows(list).size() > 0);
		// The top level is compared as a list, so its order is checked too.
		assertEquals(List.of("Electronics", "Sports and outdoors", "Home"), rows(list));
		clickRow(list, "Electronics");
		waitUntil("children of Electronics", () -> rows(list).contains("Audio"));
		clickRow(list, "Phones and tablets");
		waitUntil("children of Phones and tablets", () -> rows(list).contains("Tablets"));
		// Tablets has no children, so tapping it ends the picker and starts HomeActivity instead
		// of showing another level.
		clickRow(list, "Tablets");

		Intent back = shadowOf(categories).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(categories.isFinishing());
		// As if a next-page load of the search page were still running.
		page(home, 1)._refreshing = true;
		// The new intent reaches home before it restarts and resumes. Page 1 must load the tablets
		// even though its refreshing flag is set.
		controller.newIntent(back).restart().resume();
		assertEquals(1, pager(home).getCurrentItem());
		waitUntil("tablets on the search page", () -> names(page(home, 1)).equals(List.of("Acme Slate 10", "Zentek Tab S")));

		assertEquals("2", page(home, 3)._category.getID());
		// The header label of page 3 must follow whichever category that page now holds.
		assertEquals(page(home, 3)._category.getName(), headerLabel(home, 3).getText().toString());
	}

	@Test
	public void pagesThreeAndFourFollowTheMostChosenCategories() {
		// Only create runs here, so the statistic exists before start and resume choose the
		// category pages.
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).create();
		// One chosen category: it becomes page 3, and page 4 falls back to mobile phones.
		StatisticManager sm = StatisticManager.sharedManager();
		sm.addStatisticForKeyWithExtra(StatisticType.StatisticTypeSelectCategory, "401", "Coffee makers");
		controller.start().resume().visible().windowFocusChanged(true);
		idle();
		HomeActivity home = controller.get();
		assertEquals("401", page(home, 3)._category.getID());
		assertEquals("1", page(home, 4)._category.getID());
		assertEquals("Coffee makers", headerLabel(home, 3).getText().toString());

		// A category chosen more often moves ahead on the next resume.
		sm.addStatisticForKeyWithExtra(StatisticType.StatisticTypeSelectCategory, "355", "Running shoes");
		sm.addStatisticForKeyWithExtra(StatisticType.StatisticTypeSelectCategory, "355", "Running shoes");
		// Resuming again recounts the statistics: "355", chosen twice, takes page 3 ahead of
		// "401", chosen once, which moves to page 4.
		controller.pause().resume();
		assertEquals("355", page(home, 3)._category.getID());
		assertEquals("401", page(home, 4)._category.getID());
		assertEquals("Running shoes", headerLabel(home, 3).getText().toString());
		waitUntil("running shoes on page 3", () -> names(page(home, 3)).size() == 2);
	}

	@Test
	public void backClosesSearchFieldBeforeLeaving() {
		HomeActivity home = startHome().get();
		searchView(home).requestFocus();
		idle();
		assertEquals(View.VISIBLE, home.findViewById(R.id.searchResults).getVisibility());
		// The first back press only closes the open search list. The second one leaves the screen.
		home.onBackPressed();
		assertEquals(View.GONE, home.findViewById(R.id.searchResults).getVisibility());
		assertFalse(home.isFinishing());
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}
}
