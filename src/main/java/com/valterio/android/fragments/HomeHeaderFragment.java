/*
 * Header fragment with a search field, a logo row and a horizontally scrolling row of items with
 * an underline. Search text changes, submits and focus changes go to the host activity, which
 * onAttach requires to implement HeaderSearchQueryListener. The host drives everything else:
 * toggleOtherViews hides or shows the logo and item row, setItemIndex moves the selection,
 * underline and scroll position, and setTitleForIndex relabels one item. Screen metrics are read
 * in onCreate and again on configuration changes, and setItemIndex uses the width to decide
 * whether the row must scroll.
 */
package com.valterio.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.valterio.android.R;

/**
 * A simple {@link android.app.Fragment} subclass.
 */
public class HomeHeaderFragment extends Fragment {

    /**
     * Set in onAttach to the host activity; each search callback checks it for null before use.
     */
    private HeaderSearchQueryListener _mListener;
    private LinearLayout _logoLayout;
    private SearchView _searchView;
    private boolean _otherViewsVisible = true;
    private float _screenDensity;
    /**
     * Compared by setItemIndex with the item row width to decide whether scrolling is needed.
     */
    private float _screenWidthPixels;
    private float _screenHeightPixels;

    private HorizontalScrollView _buttonScrollView;
    /**
     * Index of the selected item; it starts at 0, so a first setItemIndex(0) returns early and
     * leaves the selection as laid out.
     */
    private int _currentPage;
    private View _underLineView;

    public static HomeHeaderFragment newInstance() {
        HomeHeaderFragment fragment = new HomeHeaderFragment();

        return fragment;
    }

    public HomeHeaderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Re-read so that, after a rotation, setItemIndex compares against the new width.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        _screenDensity = metrics.density;
        _screenWidthPixels = metrics.widthPixels;
        _screenHeightPixels = metrics.heightPixels;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        _screenDensity = metrics.density;
        _screenWidthPixels = metrics.widthPixels;
        _screenHeightPixels = metrics.heightPixels;

        _otherViewsVisible = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home_header, container, false);

        _logoLayout = (LinearLayout) rootView.findViewById(R.id.logoLayout);
        _buttonScrollView = (HorizontalScrollView) rootView.findViewById(R.id.buttonLayout);
        _underLineView = rootView.findViewById(R.id.underLineView);

        _searchView = (SearchView) rootView.findViewById(R.id.searchView);
        _searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (_mListener != null) {
                    _mListener.onSearchButtonPressed(query);
                }

                // Returning true marks the submit as handled, so SearchView does not run its
                // default search action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (_mListener != null) {
                    _mListener.onSearchTextChanged(newText);
                }

                return true;
            }
        });
        _searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (_mListener != null) {
                    _mListener.onSearchFocusChanged(hasFocus);
                }
            }
        });

        // Change the text size of the text field
        AutoCompleteTextView search_text = null;
        // The platform SearchView's inner text field is looked up by its resource name; if it is
        // not found, no view comes back and the size change is skipped.
        int id = _searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        search_text = (AutoCompleteTextView) _searchView.findViewById(id);
        if (search_text  != null) {
            // The size is in scaled pixels, the unit setTextSize uses by default.
            search_text.setTextSize(14.0f);
        }

        return rootView;
    }

    public boolean otherViewsVisible() {
        return _otherViewsVisible;
    }

    public boolean hasFocus() {
        return _searchView.hasFocus();
    }

    /*
     * Toggles whether or not the non-searchbar views are visible
     */
    public void toggleOtherViews(boolean isVisible)
    {
        Log.d("HomeHeaderFragment", "Will toggle other views...");

        // Only a change of state touches the views, so repeated calls with the same value do
        // nothing; the search view itself is never hidden here.
        if ((!isVisible) && (_otherViewsVisible)) {
            _otherViewsVisible = false;

            _logoLayout.setVisibility(View.GONE);
            _buttonScrollView.setVisibility(View.GONE);
        } else if ((isVisible) && (!_otherViewsVisible)) {
            _otherViewsVisible = true;

            _logoLayout.setVisibility(View.VISIBLE);
            _buttonScrollView.setVisibility(View.VISIBLE);

        }
    }

    public void endSearchFocus() {
        _searchView.clearFocus();
    }

    public void setQueryText(String text) {
        // Null or empty text is ignored, so the current query is not cleared; false sets the text
        // without submitting it.
        if ((text != null) && (text.length() > 0)) {
            _searchView.setQuery(text, false);
        }
    }

    public void setTitleForIndex(Integer itemIndex, String title) {
        if (_buttonScrollView!=null){
            // Each child of this row is expected to be a LinearLayout holding an icon at position
            // 0 and a label at position 1.
            LinearLayout linearButtonLayout = (LinearLayout) _buttonScrollView.findViewById(R.id.linearButtonLayout);

            int nbrItems = linearButtonLayout.getChildCount();
            // Indexes outside the row, and rows with fewer than two items, are ignored.
            if ((linearButtonLayout == null) || (itemIndex < 0) || (itemIndex >= nbrItems) || (nbrItems <= 1)) return;
            LinearLayout highlightItem = (LinearLayout)linearButtonLayout.getChildAt(itemIndex);
            TextView label = (TextView)highlightItem.getChildAt(1);
            Log.d("HeaderFragment", "Will set header title " + itemIndex + " to \"" + title + "\".");
            label.setText(title);
        }
    }


    /**
     * Widths come from getWidth, which is 0 before layout, so the underline and scroll positions
     * are only meaningful once the row has been measured.
     */
    public void setItemIndex(Integer itemIndex, boolean animated)
    {
        if ((_buttonScrollView == null) || (itemIndex == _currentPage)) return;

        LinearLayout linearButtonLayout = (LinearLayout) _buttonScrollView.findViewById(R.id.linearButtonLayout);

        int nbrItems = linearButtonLayout.getChildCount();
        if ((linearButtonLayout == null) || (itemIndex < 0) || (itemIndex >= nbrItems) || (nbrItems <= 1)) return;

        _currentPage = itemIndex;

        for (int i = 0; i < nbrItems; i++) {

            // Icon and label both get the selected state, so selector drawables and text colors
            // switch together.
            boolean selected = (i == itemIndex);

            LinearLayout unhighlightItem = (LinearLayout)linearButtonLayout.getChildAt(i);
            ImageView icon = (ImageView)unhighlightItem.getChildAt(0);
            icon.setSelected(selected);

            TextView label = (TextView)unhighlightItem.getChildAt(1);
            label.setSelected(selected);
        }

        float scrollViewWidth = linearButtonLayout.getWidth();
        RelativeLayout.LayoutParams underlineLayout = (RelativeLayout.LayoutParams) _underLineView.getLayoutParams();
        int underLineWidth = _underLineView.getWidth();
        // The underline's left margin steps evenly from 0 to the row width minus its own width;
        // the difference is cast to int before integer division, so with a 1000 px row, a 200 px
        // underline and 5 items, 800 / 4 = 200 and index 3 gives 600.
        int underLineX = (int)(scrollViewWidth - underLineWidth) / (nbrItems - 1) * itemIndex;
        underlineLayout.setMargins(underLineX, 0, 0, 0);
        _underLineView.setLayoutParams(underlineLayout);

        // Scrolling is only needed when the row is wider than the screen.
        if (scrollViewWidth > _screenWidthPixels) {

            float scrollOffset = scrollViewWidth - _screenWidthPixels;
            // The overflow is stepped the same way: a 1000 px row on a 720 px screen with 5 items
            // gives 280 / 4 = 70 per step, so index 3 scrolls to 210 and the last index to the far
            // end.
            int scrollX = (int)(scrollOffset / (nbrItems - 1) * itemIndex);
            // Animate the scroll position only when requested
            if ((animated)) {
                _buttonScrollView.smoothScrollTo(scrollX, 0);
            } else {
                _buttonScrollView.setScrollX(scrollX);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        
        // The cast fails when the fragment is attached rather than at the first search event, and
        // the rethrown exception names the activity.
        try {
            _mListener = (HeaderSearchQueryListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement HeaderSearchQueryListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Host callbacks: text changes on every edit, button press on submit with the full query, and
     * focus gain or loss of the search field.
     */
    public interface HeaderSearchQueryListener {

        void onSearchTextChanged(String text);
        void onSearchButtonPressed(String text);
        void onSearchFocusChanged(boolean inFocus);
    }

}
