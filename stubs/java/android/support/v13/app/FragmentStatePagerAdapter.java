// Stand-in for android.support.v13.app.FragmentStatePagerAdapter (Android support library v13),
// written from the app's calls (HomeActivity.SectionsPagerAdapter, which overrides saveState()).
// A PagerAdapter for support-v4's ViewPager whose pages are framework fragments
// (android.app.Fragment): a page's fragment is added when the page enters the pager and removed
// when it leaves, keeping the removed fragment's saved state to hand back when the page returns.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class FragmentStatePagerAdapter extends FragmentTransactionPagerAdapter {
    // Indexed by position: the fragment showing the page, and the state saved when it was removed.
    private final ArrayList<Fragment> _fragments = new ArrayList<Fragment>();
    private final ArrayList<Fragment.SavedState> _states = new ArrayList<Fragment.SavedState>();

    public FragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    private static <T> void put(ArrayList<T> list, int position, T value) {
        while (list.size() <= position) {
            list.add(null);
        }
        list.set(position, value);
    }

    private static <T> T get(ArrayList<T> list, int position) {
        return position < list.size() ? list.get(position) : null;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = get(_fragments, position);
        if (fragment != null) {
            return fragment;
        }

        fragment = getItem(position);
        Fragment.SavedState state = get(_states, position);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        if (fragment != _primary) {
            fragment.setMenuVisibility(false);
        }
        put(_fragments, position, fragment);
        transaction().add(container.getId(), fragment,
                "android:switcher:" + container.getId() + ":" + position);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        // Only a fragment the manager holds has state to save.
        put(_states, position, fragment.isAdded()
                ? _fragmentManager.saveFragmentInstanceState(fragment) : null);
        put(_fragments, position, null);
        transaction().remove(fragment);
    }
}
