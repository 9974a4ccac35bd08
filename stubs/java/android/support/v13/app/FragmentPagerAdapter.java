// Stand-in for android.support.v13.app.FragmentPagerAdapter (Android support library v13),
// written from the app's calls (IntroductionActivity.IntroductionPagerAdapter). A PagerAdapter for
// support-v4's ViewPager whose pages are framework fragments (android.app.Fragment): each page's
// fragment is added to the pager once under a tag per container and position, then detached when
// the page leaves the pager and attached again when it comes back.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager _fragmentManager;
    private FragmentTransaction _transaction;
    private Fragment _primary;

    public FragmentPagerAdapter(FragmentManager fm) {
        _fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    private static String tagFor(int containerId, int position) {
        return "android:switcher:" + containerId + ":" + position;
    }

    private FragmentTransaction transaction() {
        if (_transaction == null) {
            _transaction = _fragmentManager.beginTransaction();
        }
        return _transaction;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = tagFor(container.getId(), position);
        Fragment fragment = _fragmentManager.findFragmentByTag(tag);

        if (fragment != null) {
            transaction().attach(fragment);
        } else {
            fragment = getItem(position);
            transaction().add(container.getId(), fragment, tag);
        }

        if (fragment != _primary) {
            fragment.setMenuVisibility(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        transaction().detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != _primary) {
            if (_primary != null) {
                _primary.setMenuVisibility(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            _primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (_transaction != null) {
            FragmentTransaction transaction = _transaction;
            _transaction = null;
            // Runs now so the pages' views exist in the pager before it lays them out.
            transaction.commitNowAllowingStateLoss();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
