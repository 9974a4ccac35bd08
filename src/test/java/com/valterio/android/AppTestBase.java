package com.valterio.android;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.valterio.android.activities.HomeActivity;
import com.valterio.android.data.GlobalVariables;
import com.valterio.android.fragments.ProductGridFragment;
import com.valterio.android.managers.FavoriteManager;
import com.valterio.android.managers.MemberManager;
import com.valterio.android.managers.ReviewManager;
import com.valterio.android.managers.SearchManager;
import com.valterio.android.managers.StatisticManager;
import com.valterio.android.wordpress.WPData;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: the stub server runs, and the app's process-wide state (the
 * database handle, the managers, GlobalVariables) starts fresh for each test, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void resetAppState() {
		StubServer.ensureStarted();
		SQLiteDatabase db = ReflectionHelpers.getStaticField(WPData.class, "db");
		if (db != null)
			db.close();
		ReflectionHelpers.setStaticField(WPData.class, "db", null);
		ReflectionHelpers.setStaticField(FavoriteManager.class, "_sharedManager", null);
		ReflectionHelpers.setStaticField(MemberManager.class, "_sharedManager", null);
		ReflectionHelpers.setStaticField(ReviewManager.class, "_sharedInstance", null);
		ReflectionHelpers.setStaticField(SearchManager.class, "_staticManager", null);
		ReflectionHelpers.setStaticField(StatisticManager.class, "_sharedManager", null);
		GlobalVariables.firstLaunch = true;
		GlobalVariables.feedChangedNeedUpdate = false;
		GlobalVariables.homeData = null;
		GlobalVariables.favoritesData = new ArrayList<>();
		GlobalVariables.localStoreSetData = null;
	}

	/** Starts HomeActivity as the launcher does, with the window focused. */
	protected ActivityController<HomeActivity> startHome() {
		ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
		controller.windowFocusChanged(true);
		idle();
		return controller;
	}

	/** Runs what the main looper holds. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background tasks and the main looper run until the condition holds (at most 20 s). */
	protected static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Page i of HomeActivity's pager. */
	protected static ProductGridFragment page(HomeActivity home, int i) {
		return (ProductGridFragment) ((HomeActivity.SectionsPagerAdapter) ((ViewPager) home.findViewById(R.id.productPager)).getAdapter()).getItem(i);
	}

	protected static HeaderGridView grid(ProductGridFragment f) {
		return f.getView() == null ? null : (HeaderGridView) f.getView().findViewById(R.id.productGridView);
	}

	/** The product names the page's grid shows (none while the grid is hidden). */
	protected static List<String> names(ProductGridFragment f) {
		List<String> names = new ArrayList<>();
		HeaderGridView grid = grid(f);
		if (grid == null || grid.getVisibility() != View.VISIBLE || grid.getAdapter() == null)
			return names;
		ListAdapter cells = ((HeaderGridView.HeaderViewGridAdapter) grid.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < cells.getCount(); i++)
			names.add(((TextView) cells.getView(i, null, grid).findViewById(R.id.productThumbTitleLabel)).getText().toString());
		return names;
	}

	/** Whether a spinner shows over the screen's content. */
	protected static boolean loading(Activity activity) {
		android.view.ViewGroup content = (android.view.ViewGroup) activity.findViewById(android.R.id.content);
		for (int i = 0; i < content.getChildCount(); i++)
			if (content.getChildAt(i) instanceof android.widget.ProgressBar && content.getChildAt(i).getVisibility() == View.VISIBLE)
				return true;
		return false;
	}

	/** The activity the given one started last, created and resumed with its intent. */
	protected static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> type) {
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no activity started", intent != null);
		return Robolectric.buildActivity(type, intent).setup();
	}
}
