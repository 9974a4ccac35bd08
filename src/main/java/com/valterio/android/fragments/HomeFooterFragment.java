/*
 * Footer bar fragment that finds a list-mode icon, a favorite-lists icon, a filter button and a
 * progress bar once in onCreateView, and lets the host change how they look afterward. The list
 * mode is kept in _showingRows, which starts false and changes only through toggleShowAsList. The
 * view fields stay null until onCreateView runs, so the setters must be called after the view
 * exists or they throw NullPointerException. Whether the favorite-lists icon shows follows the
 * shared MemberManager login state each time it is refreshed.
 */
package com.valterio.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valterio.android.R;
import com.valterio.android.managers.MemberManager;

/**
 * A simple {@link android.app.Fragment} subclass.
 */
public class HomeFooterFragment extends Fragment {

    /**
     * Current list mode; the icon is swapped only when a requested mode differs from this value.
     */
    private boolean _showingRows = false;

    private ImageView _showAsListButton = null;
    private ImageView _showFavoriteListsButton = null;
    private Button _filterButton = null;
    private ProgressBar _loadingProgress = null;

    public static HomeFooterFragment newInstance(String param1, String param2) {
        HomeFooterFragment fragment = new HomeFooterFragment();

        return fragment;
    }
    public HomeFooterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_home_footer, container, false);

        // Should only show the "show favorite lists" list if logged in
        _showAsListButton = (ImageView) rootView.findViewById(R.id.showAsListButton);
        _showFavoriteListsButton = (ImageView)rootView.findViewById(R.id.showFavoriteListsButton);

        _filterButton = (Button) rootView.findViewById(R.id.filterButton);
        _loadingProgress = (ProgressBar)rootView.findViewById(R.id.footerProgressBar);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public boolean isShowingList() {
        return _showingRows;
    }

    public void toggleShowAsList(boolean showingAsList) {
        if (showingAsList != _showingRows) {
            _showingRows = showingAsList;

            // Rows shown selects image_view, otherwise list_view; because of the equality check
            // above, calling with the current mode (false at first) leaves the icon as the layout
            // or an earlier call set it.
            int drawable = (_showingRows) ? R.drawable.image_view : R.drawable.list_view;
            _showAsListButton.setImageResource(drawable);
        }
    }

    public void setLoading(boolean isLoading) {
        // GONE rather than INVISIBLE, so the hidden progress bar also gives up its layout space.
        int visibility = (isLoading) ? View.VISIBLE : View.GONE;
        _loadingProgress.setVisibility(visibility);
    }

    public void refreshFavoriteListButton() {

        MemberManager mm = MemberManager.sharedManager();

        // Login state is read at call time, so this must be called again after a login or logout
        // to keep the icon in step.
        int visibility = (mm.loggedIn()) ? View.VISIBLE : View.GONE;
        _showFavoriteListsButton.setVisibility(visibility);
    }

    public void toggleFilterButton(boolean isOn)
    {
        // getResources needs the fragment to be attached to an activity, otherwise it throws
        // IllegalStateException.
        int filterColor = (isOn)? getResources().getColor(R.color.pr_blue): getResources().getColor(R.color.pr_gray);

        _filterButton.setTextColor(filterColor);
        // Color and enabled state change together, so a gray filter button cannot be pressed.
        _filterButton.setEnabled(isOn);
    }
}
