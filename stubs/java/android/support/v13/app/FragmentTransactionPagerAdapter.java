// Part of the stand-ins for android.support.v13.app's pager adapters (Android support library
// v13): what FragmentPagerAdapter and FragmentStatePagerAdapter share. Page changes are gathered in
// one FragmentTransaction, committed when the pager finishes its update; the primary page's
// fragment alone shows its menu.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

abstract class FragmentTransactionPagerAdapter extends PagerAdapter {
    final FragmentManager _fragmentManager;
    Fragment _primary;
    private FragmentTransaction _transaction;

    FragmentTransactionPagerAdapter(FragmentManager fm) {
        _fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    FragmentTransaction transaction() {
        if (_transaction == null) {
            _transaction = _fragmentManager.beginTransaction();
        }
        return _transaction;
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
