// Stand-in for android.support.v13.app.FragmentPagerAdapter (Android support library v13),
// written from the app's calls (IntroductionActivity.IntroductionPagerAdapter). A PagerAdapter for
// support-v4's ViewPager whose pages are framework fragments (android.app.Fragment): each page's
// fragment is added to the pager once under a tag per container and position, then detached when
// the page leaves the pager and attached again when it comes back.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends FragmentTransactionPagerAdapter {
    public FragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    private static String tagFor(int containerId, int position) {
        return "android:switcher:" + containerId + ":" + position;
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
}
