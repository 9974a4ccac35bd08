/*
 * Drives settings, account creation and login, favourite lists and the web screen against the stub
 * server, through the activities' public press handlers and Robolectric shadows. Where the app
 * starts a screen for a result, the tests peek the outgoing intent, build the target with
 * startNext, act in it, and pass its result code and intent back to the caller with receiveResult.
 * Dialogs are answered through confirm, which presses the latest alert's positive button and then
 * calls idle. Checks also read shared state: GlobalVariables, the SearchManager and MemberManager
 * shared managers, the member requests StubServer records, and private fields read by reflection.
 */
package com.valterio.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valterio.android.activities.FavoriteListActivity;
import com.valterio.android.activities.FeedSelectActivity;
import com.valterio.android.activities.HomeActivity;
import com.valterio.android.activities.IntroductionActivity;
import com.valterio.android.activities.LoginActivity;
import com.valterio.android.activities.SettingsActivity;
import com.valterio.android.activities.WebActivity;
import com.valterio.android.data.GlobalVariables;
import com.valterio.android.managers.MemberManager;
import com.valterio.android.managers.SearchManager;
import com.valterio.android.objects.FavoriteList;
import com.valterio.android.objects.ProductData;
import com.valterio.android.wordpress.WPData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings, account, favourite lists and the in-app browser. */
public class SettingsAccountTest extends AppTestBase {

	@Test
	public void settingsCountryHistoryHelpContactIntroduction() {
		ActivityController<HomeActivity> controller = startHome();
		HomeActivity home = controller.get();
		// Page 2 is the popular page, and its first product's currency shows which country feed is
		// loaded.
		waitUntil("popular page", () -> currency(home, 2) != null);
		assertEquals("GBP", currency(home, 2));
		home.openSettings(null);
		SettingsActivity settings = startNext(home, SettingsActivity.class).get();
		assertEquals("United Kingdom", text(settings, R.id.settingsSearchSiteLabel));

		settings.searchSitePressed(null);
		// peekNextStartedActivity leaves the intent queued, so startNext can still open it, and
		// keeps a copy that receiveResult needs as the original request.
		Intent toCountries = shadowOf(settings).peekNextStartedActivity();
		FeedSelectActivity countries = startNext(settings, FeedSelectActivity.class).get();
		((ListView) countries.findViewById(R.id.listView)).performItemClick(null, 3, 0);
		shadowOf(settings).receiveResult(toCountries, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
		assertEquals("Germany", text(settings, R.id.settingsSearchSiteLabel));
		// Choosing a country rewrites these static values, which later requests and checks read.
		assertEquals("http://member.valterio.de/api/", GlobalVariables.globalMember);
		assertEquals("de", GlobalVariables.globalAbbreviation);
		// The pause and resume cycle comes before the loop, which waits until pages 2 to 4 carry
		// euro prices.
		controller.pause().resume();
		for (int page = 2; page <= 4; page++) {
			// The loop variable is copied into an effectively final local so the lambda can
			// capture it.
			int p = page;
			waitUntil("page " + p + " from the German feed", () -> "EUR".equals(currency(home, p)));
		}

		// A search text is added first so clearing the history has something to remove; once
		// confirmed, a lookup for an empty text returns null.
		SearchManager.sharedManager().addSearchText("nova");
		settings.clearHistoryPressed(null);
		confirm();
		assertNull(SearchManager.sharedManager().searchResultForSearchText(""));

		settings.helpPressed(null);
		Intent help = shadowOf(settings).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), help.getComponent().getClassName());
		assertEquals("http://www.valterio.de/help", help.getStringExtra("url"));
		settings.aboutPressed(null);
		assertEquals("http://www.valterio.de/about", shadowOf(settings).getNextStartedActivity().getStringExtra("url"));
		settings.contactPressed(null);
		// The started intent wraps the mail intent in its EXTRA_INTENT extra, as a chooser does.
		Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"infode@valterio.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		settings.introductionPressed(null);
		assertEquals(IntroductionActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void createAccountLogInAndLogOut() {
		// The helper returns the settings screen after the login result has been passed back to
		// it.
		SettingsActivity settings = createAccountAndLogIn(startHome().get(), "Ada");
		assertEquals("Account", text(settings, R.id.loginCreateLabel));
		assertEquals("Ada", text(settings, R.id.usernameLabel));
		assertEquals("Ada", WPData.getPreferenceForKey(settings, "member-service.dat", "userName"));
		MemberManager member = MemberManager.sharedManager();
		assertEquals("Favorites", member.favoriteListName());
		assertNotNull(member.favoriteListId());
		// The member service gets each request's signature, never the key it is made with.
		assertTrue(StubServer.memberRequests.stream().anyMatch(request -> request.containsKey("password") && request.containsKey("ss")));
		assertTrue(StubServer.memberRequests.stream().noneMatch(request -> request.containsKey("securityKey")));

		// While logged in, the same button logs out behind a confirmation dialog.
		settings.loginCreatePressed(null);
		confirm();
		assertEquals("Log in / Create account", text(settings, R.id.loginCreateLabel));
		assertEquals("", text(settings, R.id.usernameLabel));
		assertFalse(member.loggedIn());
		assertNull(WPData.getPreferenceForKey(settings, "member-service.dat", "userName"));
		// The next user gets his own favourites list.
		assertNull(member.favoriteListId());
		assertNull(WPData.getPreferenceForKey(settings, "member-service.dat", "favorite-list-id"));
	}

	@Test
	public void favoriteLists() {
		ActivityController<HomeActivity> controller = startHome();
		HomeActivity home = controller.get();
		createAccountAndLogIn(home, "Bo");
		// Window focus is given here and again after a list is chosen, before the tab row is used.
		controller.windowFocusChanged(true);
		// The view tagged "0" is the tab for page 0, the page that later shows the chosen list's
		// products.
		home.getWindow().getDecorView().findViewWithTag("0").performClick();
		View listsButton = home.findViewById(R.id.showFavoriteListsButton);
		assertEquals(View.VISIBLE, listsButton.getVisibility());

		listsButton.performClick();
		FavoriteListActivity lists = startNext(home, FavoriteListActivity.class).get();
		// rows returns 0 while the adapter is unset, so this one wait covers both the load and the
		// count.
		waitUntil("the member's lists", () -> rows(lists) == 1);
		assertEquals("Favorites", row(lists, 0));
		// The create action opens an alert whose view is an EditText; the name typed there goes
		// out when confirm presses the positive button.
		shadowOf(lists).clickMenuItem(R.id.action_createlist);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Summer");
		confirm();
		waitUntil("the new list", () -> rows(lists) == 2);
		// The new list comes first, so Favorites moves to row 1.
		assertEquals("Summer", row(lists, 0));
		ListView listView = (ListView) lists.findViewById(R.id.listView);
		// A long press on row 1, Favorites, asks for removal, and confirm accepts it.
		listView.getOnItemLongClickListener().onItemLongClick(listView, null, 1, 0);
		confirm();
		waitUntil("the removal", () -> rows(lists) == 1);
		assertEquals("Summer", row(lists, 0));
		// The private _lists field gives the remaining list's id, so the product can be added
		// through the manager instead of the screen.
		ArrayList<FavoriteList> shown = ReflectionHelpers.getField(lists, "_lists");
		ProductData product = new ProductData();
		product.setId(101);
		product.setCategoryId(1);
		MemberManager.sharedManager().addProductToList(product, shown.get(0).id);
		// The lists screen is finished before the button is pressed again, which opens a fresh
		// one.
		lists.finish();

		listsButton.performClick();
		Intent toLists = shadowOf(home).peekNextStartedActivity();
		FavoriteListActivity again = startNext(home, FavoriteListActivity.class).get();
		waitUntil("the lists again", () -> rows(again) == 1);
		((ListView) again.findViewById(R.id.listView)).performItemClick(null, 0, 0);
		// Choosing row 0 sets the result that, passed back, makes home show that list on page 0
		// and name its tab after it.
		shadowOf(home).receiveResult(toLists, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
		controller.windowFocusChanged(true);
		waitUntil("the list's products on the favourites page", () -> currency(home, 0) != null);
		assertEquals(1, products(home, 0).size());
		assertEquals("Acme Nova 5", products(home, 0).get(0).getName());
		View tab = home.findViewById(R.id.linearButtonLayout).findViewWithTag("0");
		// The tab's child at index 1 holds the list name.
		assertEquals("Summer", ((TextView) ((android.view.ViewGroup) tab).getChildAt(1)).getText().toString());
	}

	@Test
	public void webPageButtons() {
		String first = "http://www.valterio.co.uk/go/12-101/", second = "http://www.valterio.co.uk/go/12-101/page2";
		Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), WebActivity.class)
				.putExtra("url", first).putExtra("title", "Tech Corner");
		// setup takes the activity through its start-up steps, so the first URL is already loaded
		// when the test begins.
		WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
		WebView view = (WebView) web.findViewById(R.id.webView);
		ShadowWebView page = shadowOf(view);
		assertEquals(first, page.getLastLoadedUrl());
		// The web engine's part: a link on the page was followed and starts loading.
		page.pushEntryToHistory(first);
		page.pushEntryToHistory(second);
		// onPageStarted switches the button to the stop icon, drawn as R.drawable.x.
		page.getWebViewClient().onPageStarted(view, second, null);
		assertEquals(R.drawable.x, icon(web));
		// While a page loads, the button stops it and shows reload; pressed again it reloads once
		// and is back to stop; onPageFinished restores reload.
		web.findViewById(R.id.reloadStopButton).performClick();
		assertEquals(R.drawable.reload, icon(web));
		web.findViewById(R.id.reloadStopButton).performClick();
		assertEquals(1, page.getReloadInvocations());
		assertEquals(R.drawable.x, icon(web));
		page.getWebViewClient().onPageFinished(view, second);
		assertEquals(R.drawable.reload, icon(web));

		// Back and forward move between the two history entries pushed above.
		web.findViewById(R.id.backButton).performClick();
		assertEquals(first, view.getUrl());
		web.findViewById(R.id.forwardButton).performClick();
		assertEquals(second, view.getUrl());
		// Opening the page outside asks first and shows the current URL; the VIEW intent only
		// starts after confirm.
		web.findViewById(R.id.safariButton).performClick();
		assertEquals(second, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		Intent browser = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(second, browser.getDataString());
	}

	/** Opens Settings and LoginActivity as the app does, creates an account, logs in and hands the result to Settings. */
	private static SettingsActivity createAccountAndLogIn(HomeActivity home, String name) {
		home.openSettings(null);
		SettingsActivity settings = startNext(home, SettingsActivity.class).get();
		settings.loginCreatePressed(null);
		Intent toLogin = shadowOf(settings).peekNextStartedActivity();
		LoginActivity login = startNext(settings, LoginActivity.class).get();
		shadowOf(login).clickMenuItem(R.id.action_createAccount);
		// System.nanoTime makes the email unique, so each run registers a new address.
		type(login, R.id.emailEditText, name + System.nanoTime() + "@valterio.test");
		type(login, R.id.passwordEditText, "secret");
		type(login, R.id.repeatPasswordEditText, "secret");
		type(login, R.id.usernameEditText, name);
		login.findViewById(R.id.registerButton).performClick();
		// Registration answers with an activation alert; the test then logs in with the same
		// fields and waits until the login screen finishes.
		waitUntil("the activation message", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(login.getString(R.string.youneedtoactivateyouraccountcheckyouremailinboxforanactivationmail),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		login.findViewById(R.id.loginButton).performClick();
		waitUntil("the login", login::isFinishing);
		// The login result has to be passed back by hand for settings to show the logged-in state.
		shadowOf(settings).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		return settings;
	}

	private static void confirm() {
		// idle runs after the press so the dialog's effect is in place before the caller checks
		// it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The list's rows; none until the screen has set its adapter. */
	private static int rows(Activity activity) {
		// A null adapter counts as zero rows, so waits can poll before the screen has set one.
		ListAdapter adapter = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
		return adapter == null ? 0 : adapter.getCount();
	}

	private static String row(Activity activity, int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// A fresh row is inflated each time, and its titleLabel text is returned.
		View cell = list.getAdapter().getView(position, null, list);
		return ((TextView) cell.findViewById(R.id.titleLabel)).getText().toString();
	}

	private static int icon(WebActivity web) {
		// getCreatedFromResId gives the drawable resource the button shows, so icons can be
		// compared as resource ids.
		return shadowOf(((ImageView) web.findViewById(R.id.reloadStopButton)).getDrawable()).getCreatedFromResId();
	}

	private static ArrayList<ProductData> products(HomeActivity home, int page) {
		// The page object's private _products field is read by reflection and may still be null
		// while the page holds nothing.
		return ReflectionHelpers.getField(page(home, page), "_products");
	}

	/** The currency of the first product a page holds, or null while it holds none. */
	private static String currency(HomeActivity home, int page) {
		ArrayList<ProductData> list = products(home, page);
		// A null or empty product list yields null, which the waits read as not loaded yet.
		return list == null || list.isEmpty() ? null : list.get(0).getLowestPrice().getCurrency().getCurrencyCode();
	}
}
