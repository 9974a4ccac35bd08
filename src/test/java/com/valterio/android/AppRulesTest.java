/*
 * Checks, against a fresh database and the stub server from AppTestBase, the rules the screens
 * depend on. These cover the query builder and its statement runner, the country fallback, and
 * price formatting per site. They also cover the counting, history, favourites and review-draft
 * managers, the member service's replies, and the parsers for each feed shape. Managers and member
 * calls run in the same process. Asynchronous replies are captured by the Replies delegate and
 * awaited with waitUntil, so each wait resumes only once the matching field is set.
 */
package com.valterio.android;

import android.app.Application;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.valterio.android.activities.LoginActivity;
import com.valterio.android.data.CountryDomains;
import com.valterio.android.data.GlobalVariables;
import com.valterio.android.interfaces.MemberServiceDelegate;
import com.valterio.android.managers.FavoriteManager;
import com.valterio.android.managers.MemberManager;
import com.valterio.android.managers.ReviewManager;
import com.valterio.android.managers.SearchManager;
import com.valterio.android.managers.StatisticManager;
import com.valterio.android.managers.StatisticManager.StatisticType;
import com.valterio.android.objects.CategoryData;
import com.valterio.android.objects.FavoriteList;
import com.valterio.android.objects.FilterCollection;
import com.valterio.android.objects.FilterData;
import com.valterio.android.objects.OfferData;
import com.valterio.android.objects.PriceData;
import com.valterio.android.objects.ProductData;
import com.valterio.android.objects.ProductReviewsData;
import com.valterio.android.objects.UserReviewData;
import com.valterio.android.searching.CategorySearch;
import com.valterio.android.searching.DeepProductSearch;
import com.valterio.android.searching.ProductsSearching;
import com.valterio.android.searching.ReviewsSearch;
import com.valterio.android.searching.SuggestionSearch;
import com.valterio.android.wordpress.WPData;
import com.valterio.android.wordpress.WPQuery;
import com.valterio.android.wordpress.WPQuery.WPQueryWhere;
import com.valterio.android.xml.DataXMLProductsParser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the app's screens rest on: the database layer, country and price rules, the managers, the member service and the parsers. */
public class AppRulesTest extends AppTestBase {

	/**
	 * The Robolectric application, used for the database and for shared preferences.
	 */
	private Application app;

	/**
	 * JUnit runs AppTestBase's reset first, which closes the previous handle. Each test therefore
	 * opens the "rules" database anew.
	 */
	@Before
	public void openDatabase() {
		app = RuntimeEnvironment.getApplication();
		WPData.setupDatabase("rules", app);
	}

	@Test
	public void wpQueryStatementsRunInWPData() {
		WPQuery table = new WPQuery();
		// The table has a text key column and an integer column; the three rows below are its
		// whole content.
		assertTrue(table.createTable("t", new String[] {"k", "n"}, new String[] {"TEXT", "INTEGER"}, false));
		// The apostrophe in "it's" checks that values are quoted in the built statements, both on
		// insert and in the WHERE clause below.
		for (String[] row : new String[][] {{"it's", "5"}, {"b", "12"}, {"c", "7"}}) {
			WPQuery insert = new WPQuery();
			insert.insertValueIntoColumn(row[0], "k");
			insert.insertValueIntoColumn(row[1], "n");
			assertTrue(insert.insertIntoTable("t"));
		}
		WPQuery quoted = new WPQuery();
		quoted.whereColumnComparesToValue("k", WPQueryWhere.WPQueryWhereEqualTo, "it's");
		quoted.selectColumn("n");
		// The column is read back as "N", so this also expects the row's column lookup to match
		// regardless of case.
		assertEquals("5", quoted.selectFromTable("t").get(0).valueForColumn("N"));

		WPQuery range = new WPQuery();
		// Worked example: n > 5 keeps b (12) and c (7) and drops it's (5); k != c then leaves only
		// b, so the limit of 1 is met exactly.
		range.whereColumnComparesToValue("n", WPQueryWhere.WPQueryWhereGreaterThan, "5");
		range.whereColumnComparesToValue("k", WPQueryWhere.WPQueryWhereNotEqualTo, "c");
		range.orderByColumn("n", false);
		range.limitResult(1);
		ArrayList<WPData.ColumnDictionary> rows = range.selectFromTable("t");
		assertEquals(1, rows.size());
		assertEquals("b", rows.get(0).valueForColumn("k"));

		WPQuery update = new WPQuery();
		update.updateColumnWithValue("n", "20");
		// The LIKE pattern matches only "it's", whose n becomes 20. The delete then removes c (7),
		// leaving it's at 20 and b at 12, so descending order puts it's first.
		update.whereColumnComparesToValue("k", WPQueryWhere.WPQueryWhereIsLike, "%'s");
		assertTrue(update.updateIntoTable("t"));
		WPQuery delete = new WPQuery();
		delete.whereColumnComparesToValue("n", WPQueryWhere.WPQueryWhereLessThanOrEqualTo, "7");
		assertTrue(delete.deleteFromTable("t"));
		WPQuery left = new WPQuery();
		left.orderByColumn("n", false);
		rows = left.selectFromTable("t");
		assertEquals(2, rows.size());
		assertEquals("it's", rows.get(0).valueForColumn("k"));
		WPQuery none = new WPQuery();
		none.whereColumnComparesToValue("k", WPQueryWhere.WPQueryWhereEqualTo, "x");
		// A select that matches no rows returns null rather than an empty list.
		assertNull(none.selectFromTable("t"));
		// A statement against a table that does not exist reports false instead of throwing.
		assertFalse(WPData.createInsertDelete("INSERT INTO missing VALUES (1);"));
	}

	@Test
	public void countryFallsBackFromStoredIntToStoredStringToLocaleToFive() {
		// With nothing stored and the default locale, the preference falls back to 5. A stored int
		// is then used, then a stored string parsed as a number, and after clearing, a German
		// locale yields 3.
		assertEquals(5, CountryDomains.countryPreference(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("settings_countries", 2).commit();
		assertEquals(2, CountryDomains.countryPreference(app));
		assertEquals("www.valterio.fr", CountryDomains.getSiteDomain(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_countries", "4").commit();
		assertEquals(4, CountryDomains.countryPreference(app));
		PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
		RuntimeEnvironment.setQualifiers("de-rDE");
		assertEquals(3, CountryDomains.countryPreference(app));
		assertEquals("feed.valterio.de", CountryDomains.getFeedDomain(app));
	}

	@Test
	public void priceDataFormatsPerSite() {
		GlobalVariables.globalSite = "www.valterio.se";
		// Worked example: 12345.60 on the Swedish site rounds to 12 346, uses a space as the
		// grouping separator and puts "kr" after the amount.
		assertEquals("12 346 kr", new PriceData(new BigDecimal("12345.60"), "SEK").toLocalizedString(Locale.US, false));
		GlobalVariables.globalSite = "www.valterio.dk";
		assertEquals("1.234 kr", new PriceData(new BigDecimal("1234.00"), "DKK").toLocalizedString(Locale.US, false));
		GlobalVariables.globalSite = "www.valterio.de";
		assertEquals("12,50 €", new PriceData(new BigDecimal("12.50"), "EUR").toLocalizedString(Locale.US, true));
		// Although the second argument is true here, 1234.50 comes out as the whole 1.235, while
		// 12.50 above keeps its decimals.
		assertEquals("1.235 €", new PriceData(new BigDecimal("1234.50"), "EUR").toLocalizedString(Locale.US, true));
		GlobalVariables.globalCurrency = "EUR";
		// With no currency on the price, the global currency set just above supplies the euro
		// sign.
		PriceData noCurrency = new PriceData();
		noCurrency.amount = new BigDecimal("99.00");
		assertEquals("99,00 €", noCurrency.toLocalizedString(Locale.US, true));
		GlobalVariables.globalSite = "www.valterio.co.uk";
		assertEquals("12.50 £", new PriceData(new BigDecimal("12.50"), "GBP").toLocalizedString(Locale.US, true));
	}

	@Test
	public void statisticsCountPerKeyAndTypeAndRankTheMostChosen() {
		StatisticManager stats = StatisticManager.sharedManager();
		// Eleven additions for one key, ten for a second and one for a third. The assertions
		// expect a count of 10 for the first key and only two keys in the ranking.
		for (int i = 0; i < 11; i++)
			stats.addStatisticForKeyWithExtra(StatisticType.StatisticTypeSelectCategory, "354", "Sportswear");
		for (int i = 0; i < 10; i++)
			stats.addStatisticForKeyWithExtra(StatisticType.StatisticTypeSelectCategory, "2", "Tablets");
		stats.addStatisticForKeyWithExtra(StatisticType.StatisticTypeSelectCategory, "1", "Mobile phones");
		stats.addStatisticForKeyWithExtra(StatisticType.StatisticTypeViewProduct, "354", "");
		assertEquals(10, (int) stats.valueOfStatisticForKey(StatisticType.StatisticTypeSelectCategory, "354"));
		// Counts are kept per type, so the view of the same key is not counted as a category
		// choice.
		assertEquals(0, (int) stats.valueOfStatisticForKey(StatisticType.StatisticTypeViewProduct, "354"));
		ArrayList<WPData.ColumnDictionary> top = stats.sortedKeysForStatistic(StatisticType.StatisticTypeSelectCategory);
		assertEquals(2, top.size());
		assertEquals("354", top.get(0).valueForColumn("key"));
		assertEquals("Sportswear", top.get(0).valueForColumn("extra"));
		assertEquals("2", top.get(1).valueForColumn("key"));
	}

	@Test
	public void searchHistoryKeepsOneLowerCaseKeywordNewestFirst() throws InterruptedException {
		SearchManager search = SearchManager.sharedManager();
		for (String keyword : new String[] {"TV", "Phone", "tv"}) {
			assertTrue(search.addSearchText(keyword));
			// Keeps the three additions apart in time before the newest-first order is checked.
			Thread.sleep(5);
		}
		// "TV" and "tv" collapse into a single lower-case entry, which the later addition moves to
		// the front. The filter "ho" matches inside "phone".
		assertEquals(Arrays.asList("tv", "phone"), search.searchResultForSearchText(""));
		assertEquals(Arrays.asList("phone"), search.searchResultForSearchText("ho"));
		assertTrue(search.clearSearchHistory());
		assertNull(search.searchResultForSearchText(""));
	}

	@Test
	public void favoritesAndReviewDraftsOnTheDevice() {
		FavoriteManager favorites = FavoriteManager.sharedManager();
		ProductData phone = product(101, 1), jacket = product(203, 354);
		favorites.addFavoriteProduct(phone);
		favorites.addFavoriteProduct(jacket);
		assertTrue(favorites.isFavoriteProduct(jacket));
		favorites.removeFavoriteProduct(jacket);
		assertFalse(favorites.isFavoriteProduct(jacket));
		FavoriteList list = new FavoriteList();
		list.products = new ArrayList<>(Arrays.asList(product(111, 2)));
		favorites.setFavoriteList(list);
		// Replacing the whole list marks it for update. Reading it back with getFavorites clears
		// that mark, as the last assertion checks.
		assertTrue(favorites.shouldUpdate());
		ArrayList<ProductData> stored = favorites.getFavorites();
		assertEquals(1, stored.size());
		assertEquals(111, (int) stored.get(0).getId());
		assertEquals(2, (int) stored.get(0).getCategoryId());
		assertFalse(favorites.shouldUpdate());

		ReviewManager reviews = ReviewManager.sharedManager();
		reviews.saveReview("101", "1", "4", "Good", "Fast", "Battery", "None");
		assertTrue(reviews.hasReview(phone));
		// A draft belongs to a product ID together with its category, so the same ID in another
		// category has no draft.
		assertFalse(reviews.hasReview(product(101, 2)));
		assertFalse(reviews.reviewSubmitted(phone));
		reviews.submitReview("101", "1", true);
		assertTrue(reviews.reviewSubmitted(phone));
		assertEquals("Good", reviews.reviewForProduct(phone).valueForColumn("title"));
	}

	@Test
	public void memberManagerRepliesSuccessRefusalAndNoAnswer() {
		// Home is started as the launcher would start it, before any member-service calls.
		startHome();
		MemberManager member = MemberManager.sharedManager();
		// Its reply fields are Booleans, so null means "no reply yet". Each is reset to null
		// before the next call so that waitUntil waits for the new reply.
		Replies replies = new Replies();
		member.setDelegate(replies);
		// The nanosecond suffix gives every run a new account, so registration is expected to
		// succeed.
		String email = "rules" + System.nanoTime() + "@valterio.test";
		member.createAccount(email, "pw", "Rule");
		waitUntil("registration", () -> replies.account != null);
		assertTrue(replies.account);
		replies.login = null;
		member.login(email, "wrong");
		waitUntil("refused login", () -> replies.login != null);
		assertFalse(replies.login);
		assertFalse(member.loggedIn());
		replies.login = null;
		member.login(email, "pw");
		waitUntil("login", () -> replies.login != null);
		assertTrue(replies.login);
		assertEquals("Rule", member.userName());
		member.createListWithName("Trips");
		waitUntil("list", () -> replies.listCreated != null);
		assertTrue(replies.listCreated);
		replies.listCreated = null;
		// Creating a second list with the same name is expected to be refused.
		member.createListWithName("Trips");
		waitUntil("refused list", () -> replies.listCreated != null);
		assertFalse(replies.listCreated);

		// Pointing the member service where nothing answers checks that login and list fetching
		// still reply, with failure.
		GlobalVariables.globalMember = "http://localhost:1/";
		replies.login = null;
		member.login(email, "pw");
		waitUntil("login without answer", () -> replies.login != null);
		assertFalse(replies.login);
		member.fetchFavoriteLists();
		waitUntil("lists without answer", () -> replies.listsReplied);
		assertFalse(replies.listsOk);
	}

	@Test
	public void loginFindsAnExistingFavoritesListAmongTheLists() {
		startHome();
		MemberManager member = MemberManager.sharedManager();
		Replies replies = new Replies();
		member.setDelegate(replies);
		String email = "found" + System.nanoTime() + "@valterio.test";
		member.createAccount(email, "pw", "Found");
		waitUntil("registration", () -> replies.account != null);
		member.login(email, "pw");
		waitUntil("login", () -> replies.login != null);
		member.createListWithName("Favorites");
		waitUntil("list", () -> replies.listCreated != null);
		// Another device: no favourites list stored, so LoginActivity's create is refused and it looks the list up.
		ReflectionHelpers.setStaticField(MemberManager.class, "_sharedManager", null);
		// The activity goes through create, start and resume, so its views exist before the fields
		// are filled and the button is clicked.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.emailEditText)).setText(email);
		((EditText) login.findViewById(R.id.passwordEditText)).setText("pw");
		login.findViewById(R.id.loginButton).performClick();
		waitUntil("login", login::isFinishing);
		// listId was captured when the list was created above, and Replies keeps it through any
		// later refusals.
		assertEquals(replies.listId, MemberManager.sharedManager().favoriteListId());
	}

	@Test
	public void productParserReadsTheDetailShape() throws Exception {
		startHome();
		// The detail request goes to the stub server for product 101 in category 1.
		ProductData detail = new DeepProductSearch().getProductDetailInfo(product(101, 1));
		assertEquals("Acme Nova 5", detail.getName());
		assertEquals("Acme", detail.getManufacturer());
		assertEquals(new BigDecimal("169.15"), detail.getLowestPrice().getAmount());
		assertEquals("GBP", detail.getLowestPrice().getCurrency().getCurrencyCode());
		assertEquals(3, detail.getOffers().size());
		assertEquals("Tech Corner", detail.getOffers().get(0).retailerName);
		assertEquals(2, (int) detail.getNumberOfUserReviewsAsInteger());
		assertEquals(2, (int) detail.getNumberOfExpertReviewsAsInteger());
		assertEquals(3, detail.infoSet.size());
		assertEquals("Display", detail.infoSet.get(1).groupName);
		assertEquals("Screen size", detail.infoSet.get(1).listOfData.get(0).nameProp);
		assertEquals("6.1 in", detail.infoSet.get(1).listOfData.get(0).valueProp);
		assertEquals(6, detail.historyPrices.size());

		// An offer whose price is not a number is left out.
		DataXMLProductsParser parser = new DataXMLProductsParser();
		// The parser's private flags are set directly so that it treats this inline document as a
		// product search with retailer entries.
		ReflectionHelpers.setField(parser, "inProductsSearch", true);
		ReflectionHelpers.setField(parser, "inRetailerSearch", true);
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader("<products><product><id>101</id>"
				+ "<retailer><id>11</id><name>MegaMart</name><price currency=\"GBP\">n/a</price></retailer>"
				+ "<retailer><id>12</id><name>Tech Corner</name><price currency=\"GBP\">179.00</price></retailer></product></products>")), parser);
		ArrayList<OfferData> offers = parser.getResultSet().get(0).getOffers();
		assertEquals(1, offers.size());
		assertEquals("Tech Corner", offers.get(0).retailerName);
	}

	@Test
	public void categorySuggestionFilterAndReviewParsersReadTheFeedShapes() {
		startHome();
		CategorySearch categories = new CategorySearch();
		ArrayList<CategoryData> top = categories.getTopCategories();
		// The top level has three categories, and the first has children. Its children include
		// one, ID "1", with none, which the category screen opens as a product category.
		assertEquals(3, top.size());
		assertEquals("Electronics", top.get(0).getName());
		assertTrue(top.get(0).getSubCateg());
		ArrayList<CategoryData> children = categories.getChildCategories("110", "110");
		assertEquals("1", children.get(0).getID());
		assertFalse(children.get(0).getSubCateg());
		assertEquals("Mobile phones", new ProductsSearching().matchesCategorySearch("nova").get(0).getName());
		assertTrue(new SuggestionSearch().suggestionSearch("acme").contains("Acme Nova 5"));

		ArrayList<FilterData> filters = new ProductsSearching().filterSearch("1");
		assertEquals("Brand", filters.get(0).getType());
		assertEquals("brand-acme", filters.get(0).data.get(0).getValue());
		// Passing a chosen filter value marks both its collection as chosen and that filter as
		// selected.
		ArrayList<FilterCollection> guide = new ProductsSearching().graphicalFilterSearch("1", "brand-acme");
		assertTrue(guide.get(0).chosen);
		assertTrue(guide.get(0)._graphicalFilters.get(0).selected);

		ArrayList<ProductReviewsData> experts = new ReviewsSearch().searchReview(1, 101, 80);
		assertEquals(2, experts.size());
		assertEquals("Gadget Weekly", experts.get(0).getName());
		assertEquals("101-1", experts.get(0).getID());
		ArrayList<UserReviewData> users = new ReviewsSearch().searchUserReview(1, 101, 80);
		assertEquals("Anna", users.get(0).userName);
		assertEquals(1.0f, users.get(0).rating(), 0.001f);
		assertEquals("Love it", users.get(0).title());
	}

	/**
	 * Builds a product with only its ID and category set, which is what the managers and the
	 * detail search use here.
	 */
	private static ProductData product(int id, int categoryId) {
		ProductData product = new ProductData();
		product.setId(id);
		product.setCategoryId(categoryId);
		return product;
	}

	/** Records the member service's replies as MemberManager hands them on. */
	private static class Replies implements MemberServiceDelegate {
		Boolean account, login, listCreated;
		String listId;
		boolean listsReplied, listsOk;

		public void didCreateAccount(boolean success) { account = success; }
		public void didLogin(boolean success) { login = success; }
		/**
		 * The ID is replaced only on success, so a refused create keeps the ID of the list made
		 * earlier.
		 */
		public void didCreateList(boolean success, String id) { listCreated = success; listId = success ? id : listId; }
		public void didGetLists(boolean success, ArrayList<FavoriteList> lists) { listsOk = success; listsReplied = true; }
		public void didRemoveList(boolean success) {}
		public void didAddProduct(boolean success) {}
		public void didRemoveProduct(boolean success) {}
		public void didSubmitReviewWithSuccess(boolean success) {}
	}
}
