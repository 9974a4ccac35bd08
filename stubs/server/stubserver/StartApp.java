package stubserver;

import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.valterio.android.R;
import com.valterio.android.activities.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under its host here: starts the stub server, launches HomeActivity under
 * Robolectric, waits until the popular page has loaded and prints what it shows.
 * Run with the README's start command (mvn test -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws InterruptedException {
		StubServer.ensureStarted();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().windowFocusChanged(true).get();
		PagerAdapter pages = ((ViewPager) home.findViewById(R.id.productPager)).getAdapter();
		HeaderGridView grid = null;
		ListAdapter products = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			View popular = ((HomeActivity.SectionsPagerAdapter) pages).getItem(2).getView();
			grid = popular == null ? null : (HeaderGridView) popular.findViewById(R.id.productGridView);
			products = grid == null ? null : ((HeaderGridView.HeaderViewGridAdapter) grid.getAdapter()).getWrappedAdapter();
			if (products != null && products.getCount() > 0)
				break;
		}
		if (products == null || products.getCount() == 0)
			throw new AssertionError("the popular page did not load");
		System.out.println("Popular (page 2 of HomeActivity):");
		for (int i = 0; i < products.getCount(); i++) {
			View cell = products.getView(i, null, grid);
			System.out.println(String.format("%3s. %-40s %s",
					((TextView) cell.findViewById(R.id.productThumbNumberLabel)).getText(),
					((TextView) cell.findViewById(R.id.productThumbTitleLabel)).getText(),
					((TextView) cell.findViewById(R.id.productThumbPriceLabel)).getText()));
		}
	}
}
