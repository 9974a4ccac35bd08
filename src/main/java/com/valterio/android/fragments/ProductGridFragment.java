/*
 * Shows one page of a product catalogue in a header-topped grid and fetches products in the
 * background from favorites, a top-ten list or a category/keyword search. Creation settings go
 * into the fragment arguments and are read back in onCreate. onCreateView builds the grid and
 * header, sets an adapter through updateProductGridView, then starts a load through
 * updateProducts. Each AsyncTask writes _products on the main thread and then either rebuilds the
 * adapter or notifies it. Scrolling to the bottom increments _pageNum and appends the next page.
 * The host activity must implement ProductFragmentInteractionListener, which receives loading,
 * scrolling and selection events.
 */
package com.valterio.android.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.photos.views.HeaderGridView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valterio.android.R;
import com.valterio.android.activities.BaseActivity;
import com.valterio.android.data.GlobalVariables;
import com.valterio.android.managers.FavoriteManager;
import com.valterio.android.objects.CategoryData;
import com.valterio.android.objects.FilterCollection;
import com.valterio.android.objects.FilterData;
import com.valterio.android.objects.ProductData;
import com.valterio.android.searching.CategorySearch;
import com.valterio.android.searching.DeepProductSearch;
import com.valterio.android.searching.ProductsSearching;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Holds both the configuration fields set by the host and the list state shared by the adapter,
 * the scroll listener and the three loading tasks, all of which read and replace _products.
 */
public class ProductGridFragment extends Fragment {

    /**
     * Grid column count chosen in updateProductGridView; the click handler also uses it as the
     * number of header positions to skip.
     */
    private int _numberOfColumns;
    /**
     * Cell width in pixels, computed from screen width, padding and spacing; getView uses it for
     * cell size.
     */
    private int _columnWidth;
    private float _screenDensity;
    private float _screenWidthPixels;
    private float _screenHeightPixels;
    private boolean _isTablet;
    private ProductFragmentInteractionListener _mListener;

    private RelativeLayout _rootView;
    private HeaderGridView _productGridView;
    private SegmentedGroup _segmentHeader;
    /**
     * True from the start of a touch scroll until the grid goes idle, so direction is reported
     * only for user-driven movement.
     */
    private boolean _scrolling;
    /**
     * Set around programmatic scroll calls so onScroll does not report them as user scrolling.
     */
    private boolean _autoScrolling;
    /**
     * First visible position from the previous onScroll call, compared with the current one to
     * detect direction.
     */
    private int _lastVisibleItem;

    /**
     * Null and empty both hide the grid; null also means "not loaded" after a keyword or category
     * reset.
     */
    private ArrayList<ProductData> _products = new ArrayList<>();
    private DisplayImageOptions _options;

    public int _minPrice;
    public int _maxPrice;
    public String _searchString;
    public CategoryData _category;
    public FilterCollection _filterCollection;
    public ArrayList<FilterCollection> _graphicalFilterCollection;
    public int _startingScrollOffset;
    /**
     * Zero-based page index sent to the search and top-ten requests; reset to 0 whenever the
     * query, category or sort changes.
     */
    public Integer _pageNum = 0;
    /**
     * True while a next-page load is in flight; it both blocks further bottom-hit loads and makes
     * the tasks append instead of replace.
     */
    public boolean _refreshing;
    public Integer _viewPage = -1;
    public boolean _hidePlacement;
    public boolean _showTopTen;
    public boolean _showFilter;
    public boolean _showSearch;
    public boolean _showSortSegmentControl;
    public boolean _showFavorites;
    public boolean _hideTopBar;
    public boolean useGraphicalFilter;
    public boolean _showAsList;
    /**
     * When false, updateProducts only updates grid visibility instead of starting a non-favorites
     * load.
     */
    public boolean _needsProductUpdate = true;
    public int _noResultImageResourceId, _noResultTextResourceId;

    private int _selectedSegmentId = -1;
    private boolean _didScrollPastHeader = false;
    /**
     * Holds a child index of the sort segment control, which onCheckedChanged maps one-to-one to
     * the PRODUCT_SORT constants.
     */
    private int _currentSorting = PRODUCT_SORT_POPULARITY;
    /**
     * Index into _products of the last clicked cell, or -1; updateProductData uses it to replace
     * that product in place.
     */
    private int _selectedProductIndex = -1;
    public String _title;

    // PRODUCT SORTING OPTIONS
    public final static int PRODUCT_SORT_POPULARITY = 0;
    /**
     * These values double as the child positions of the radio buttons in the sort segment control,
     * so their order must match the layout.
     */
    public final static int PRODUCT_SORT_PRICE = 1;
    public final static int PRODUCT_SORT_AZ = 2;
    public final static int PRODUCT_SORT_RATING = 3;

    // FACTORY STUFF
    private static final String bundle_viewPage = "bundle_viewPage";
    /**
     * Argument keys under which saveSettings stores the creation settings and onCreate reads them
     * back.
     */
    private static final String bundle_title = "bundle_title";
    private static final String bundle_noResultImageResourceId = "bundle_noResultImageResourceId";
    private static final String bundle_noResultTextResourceId = "bundle_noResultTextResourceId";
    private static final String bundle_searchString = "bundle_searchString";
    private static final String bundle_category = "bundle_category";
    private static final String bundle_showTopTen = "bundle_showTopTen";
    private static final String bundle_showFilter = "bundle_showFilter";
    private static final String bundle_showSearch = "bundle_showSearch";
    private static final String bundle_hidePlacement = "bundle_hidePlacement";
    private static final String bundle_showSortSegmentControl = "bundle_showSortSegmentControl";
    private static final String bundle_showFavorites = "bundle_showFavorites";

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param viewPage
     * @param title
     * @param noResultImageResourceId
     * @param noResultTextResourceId
     * @return A new instance of fragment ProductGridFragment.
     */
    public static ProductGridFragment newInstance(Integer viewPage, String title, int noResultImageResourceId, int noResultTextResourceId, String searchString, CategoryData category, boolean showTopTen,
                                                  boolean showFilter, boolean showSearch, boolean hidePlacement, boolean showSortSegmentControl, boolean showFavorites) {
        Log.d("ProductGridFragment", "Creating new fragment with index: " + viewPage + "...");
        ProductGridFragment fragment = new ProductGridFragment();

        fragment._viewPage = viewPage;
        fragment._title = title;
        fragment._noResultImageResourceId = noResultImageResourceId;
        fragment._noResultTextResourceId = noResultTextResourceId;
        fragment._searchString = searchString;
        fragment._category = category;
        fragment._showTopTen = showTopTen;
        fragment._showFilter = showFilter;
        fragment._showSearch = showSearch;
        fragment._hidePlacement = hidePlacement;
        fragment._showSortSegmentControl = showSortSegmentControl;
        fragment._showFavorites = showFavorites;

        // Only the twelve values assigned above go into the arguments. Filters, prices and list
        // mode are left out, so they are not restored when the framework recreates the fragment.
        fragment.saveSettings();

        return fragment;
    }

    /**
     * Copies the current settings into the arguments bundle, which outlives the instance and is
     * handed back when the framework recreates the fragment through the empty constructor.
     */
    private void saveSettings() {
        boolean shouldSetArguments = false;

        // An existing bundle is written in place. setArguments is called only when there is none,
        // because the framework refuses new arguments once the fragment is active.
        Bundle bundle = getArguments();

        if(bundle == null) {
            bundle = new Bundle();
            shouldSetArguments = true;
        }

        bundle.putInt(bundle_viewPage, _viewPage);
        bundle.putString(bundle_title, _title);
        bundle.putInt(bundle_noResultImageResourceId, _noResultImageResourceId);
        bundle.putInt(bundle_noResultTextResourceId, _noResultTextResourceId);
        bundle.putString(bundle_searchString, _searchString);
        bundle.putSerializable(bundle_category, _category);
        bundle.putBoolean(bundle_showTopTen, _showTopTen);
        bundle.putBoolean(bundle_showFilter, _showFilter);
        bundle.putBoolean(bundle_showSearch, _showSearch);
        bundle.putBoolean(bundle_hidePlacement, _hidePlacement);
        bundle.putBoolean(bundle_showSortSegmentControl, _showSortSegmentControl);
        bundle.putBoolean(bundle_showFavorites, _showFavorites);

        if(shouldSetArguments)
            this.setArguments(bundle);
    }

    public ProductGridFragment() {
        // Required empty public constructor
    }

    /**
     * Rebuilds the settings from the arguments, caches screen metrics and device type, and
     * prepares the image options used by every cell.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();

        // Without arguments, the fields keep whatever values were assigned directly.
        if(bundle != null) {
            _viewPage = bundle.getInt(bundle_viewPage);
            _title = bundle.getString(bundle_title);
            _noResultImageResourceId = bundle.getInt(bundle_noResultImageResourceId);
            _noResultTextResourceId = bundle.getInt(bundle_noResultTextResourceId);
            _searchString = bundle.getString(bundle_searchString);
            _category = (CategoryData)bundle.getSerializable(bundle_category);
            _showTopTen = bundle.getBoolean(bundle_showTopTen);
            _showFilter = bundle.getBoolean(bundle_showFilter);
            _showSearch = bundle.getBoolean(bundle_showSearch);
            _hidePlacement = bundle.getBoolean(bundle_hidePlacement);
            _showSortSegmentControl = bundle.getBoolean(bundle_showSortSegmentControl);
            _showFavorites = bundle.getBoolean(bundle_showFavorites);
        }

        // A null keyword becomes empty so that updateSearchKeyword can call equalsIgnoreCase on it
        // without a null check.
        if(_searchString == null)
            _searchString = "";

        _isTablet = BaseActivity.isTabletDevice(getActivity());

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        _screenDensity = metrics.density;
        _screenWidthPixels = metrics.widthPixels;
        _screenHeightPixels = metrics.heightPixels;

        // Every cell shows the stub image while its image loads and the stop image on failure or a
        // null address, and results are cached in memory and on disk.
        _options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.progress_stub)
                .showImageForEmptyUri(R.drawable.progress_stop)
                .showImageOnFail(R.drawable.progress_stop)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
    }

    /**
     * Builds the grid, adds the sort header, and wires the click and scroll listeners. It then
     * sets the adapter and column metrics before starting the load, so the grid already has its
     * shape when results arrive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        Log.d("ProductGridFragment", "Will create view with index: " + _viewPage + "...");
        // The layout is inflated without a parent, so the root's own layout parameters are not
        // applied from a container.
        _rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_product_grid, null);

        // Grab the grid view
        _productGridView = (HeaderGridView) _rootView.findViewById(R.id.productGridView);

        // Create header and segment picker
        if(_productGridView.getHeaderViewCount() == 0) {
            Log.d("ProductGridFragment", "Will add header view...");

            // Headerview is what enables anchored scroll / paralax scrolling
            View segmentLayout = inflater.inflate(R.layout.view_sort_product_segment, null);
            // _segmentHeader is assigned only in this branch, and setSegmentIndex dereferences it,
            // so any later call expects this header to exist.
            _segmentHeader = (SegmentedGroup) segmentLayout.findViewById(R.id.sortSegmentControl);
            _segmentHeader.setTintColor(getResources().getColor(R.color.pr_blue));
            // The stored sort is applied before the listener is attached, so restoring the
            // selection does not start a second load.
            setSegmentIndex(_currentSorting);
            _segmentHeader.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                    Log.d("ProductGridFragment", "Selected sorting: " + checkedId + ", will refresh...");

                    _selectedSegmentId = checkedId;

                    // Finds the checked button's child position; for example, checking the third
                    // button gives j = 2, which is PRODUCT_SORT_AZ.
                    for(int j = 0; j < radioGroup.getChildCount(); j++) {
                        RadioButton radioButton = (RadioButton)radioGroup.getChildAt(j);

                        if(radioButton.getId() == checkedId) {
                            _currentSorting = j;
                            break;
                        }
                    }

                    // A new order starts again from its first page.
                    _pageNum = 0;
                    // forceUpdateProducts sets _needsProductUpdate so that updateProducts starts a
                    // new request with the chosen sort.
                    forceUpdateProducts();
                }
            });

            if(!_showSortSegmentControl) {
                _segmentHeader.setVisibility(View.GONE);
            }

            _productGridView.addHeaderView(segmentLayout);
        }

        // Set click listener for grid items
        _productGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The header row takes up the first _numberOfColumns positions
                int i = position - _numberOfColumns;
                // For example, with 2 columns, position 5 maps to product index 3, and positions 0
                // and 1 (the header) map to negative indices that the bounds check drops.
                Log.d("ProductGridFragment", "Grid item " + i + " clicked, will msg HomeActivity...");

                // The listener receives the product object itself, and the stored index lets
                // updateProductData later swap in a refreshed copy.
                if(_products != null && i >= 0 && i < _products.size()) {
                    _selectedProductIndex = i;

                    ProductData productData = _products.get(i);
                    _mListener.onProductSelected(productData);
                }
            }
        });

        // Add scroll listener to hide / show header
        _productGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Log.d("ProductGridFragment", "Did change scroll state to: " + scrollState);

                // Only a touch scroll starts a gesture; the fling state changes nothing, so
                // direction keeps being reported through a fling until the grid goes idle.
                if(scrollState == SCROLL_STATE_TOUCH_SCROLL && !_scrolling) {
                    _scrolling = true;

                    // Check if we're beeing touched at the top
                    if(absListView.getFirstVisiblePosition() == 0 && _mListener != null) {
                        _mListener.topSideScrollStart();
                    }
                }
                else if(scrollState == SCROLL_STATE_IDLE && _scrolling) {
                    _scrolling = false;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Downward needs firstVisibleItem above 1, so movement within the first positions
                // is never reported as scrolling down, while upward is reported from any position.
                if (firstVisibleItem > 1 && firstVisibleItem > _lastVisibleItem && _scrolling && !_autoScrolling) {
                    Log.d("ProductGridFragment", "Scroll direction is down");
                    _mListener.didScroll(true);
                }
                else if (firstVisibleItem < _lastVisibleItem && _scrolling && !_autoScrolling) {
                    Log.d("ProductGridFragment", "Scroll direction is up");
                    _mListener.didScroll(false);
                }

                _lastVisibleItem = firstVisibleItem;

                // Loads the next page only when the last cell is on screen, no page load is in
                // flight, and more than 18 products are already shown. Favorites come in one load,
                // so they have no next page. _refreshing is set here and cleared in the top-ten and
                // search tasks' onPostExecute. While it is true, those tasks append results
                // instead of replacing the list.
                if (firstVisibleItem > 0 && (firstVisibleItem + visibleItemCount == totalItemCount) && !_refreshing && !_showFavorites && _products != null && _products.size() > 18) {
                    // The flag is raised before the request starts, so the further onScroll calls
                    // that arrive while the bottom is still on screen do not queue duplicate
                    // pages.
                    _refreshing = true;
                    Log.d("ProductGridFragment", "Hit bottom, will load more products...");

                    _pageNum++;
                    forceUpdateProducts();
                }
            }
        });

        // Activate "No-result" label
        if(_noResultTextResourceId > 0 && _noResultImageResourceId > 0) {
            // The no-result image and text are set only when both resource ids are positive;
            // otherwise the layout's own content stays.
            ImageView noResultImage = (ImageView) _rootView.findViewById(R.id.productGridNoResultImage);
            noResultImage.setImageResource(_noResultImageResourceId);

            TextView noResultText = (TextView) _rootView.findViewById(R.id.productGridNoResultLabel);
            noResultText.setText(_noResultTextResourceId);
        }

        // If _needsProductUpdate is false (for example, when the view is recreated after a
        // finished load), updateProducts starts no request and the kept _products is shown through
        // the new adapter.
        updateProductGridView();
        updateProducts();

        return _rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only the cached metrics are refreshed; columns and cell width change the next time
        // updateProductGridView runs.
        DisplayMetrics metrics = getResources().getDisplayMetrics();

        _screenDensity = metrics.density;
        _screenWidthPixels = metrics.widthPixels;
        _screenHeightPixels = metrics.heightPixels;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a message
            // naming the activity.
            _mListener = (ProductFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ProductFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The loading tasks check the listener for null before calling it, so a task that finishes
        // after detach still updates the list without notifying anyone.
        _mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface ProductFragmentInteractionListener {
        /**
         * didStartLoading and didFinishLoading are called in pairs by each loading task, from
         * onPreExecute and onPostExecute.
         */
        public void didStartLoading();
        public void didFinishLoading();
        public void topSideScrollStart();
        public void didScroll(boolean down);
        public void onProductSelected(ProductData product);
    }
    /**
     * Binds _products of the outer fragment directly, so replacing or appending to that list is
     * what changes the grid's content.
     */
    public class ProductGridCellAdapter extends BaseAdapter {
        private Context mContext;

        public ProductGridCellAdapter(Context c) {
            mContext = c;
        }

        @Override
        public int getCount() {
            // A null list gives zero cells, matching the hidden grid state.
            return _products != null ? _products.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // Items are not exposed through the adapter; the click handler reads _products by
            // index.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            // The row or grid layout is chosen only when a new cell is inflated, and recycled
            // cells keep their layout. toggleRows therefore installs a new adapter rather than
            // notifying this one.
            if (convertView == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

                if(_showAsList) {
                    v = inflater.inflate(R.layout.cell_product_row, null);
                    // With one column in list mode, _columnWidth is the full usable width and the
                    // height follows the content; grid cells are square.
                    v.setLayoutParams(new AbsListView.LayoutParams(_columnWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                else {
                    v = inflater.inflate(R.layout.cell_product_grid, null);
                    v.setLayoutParams(new AbsListView.LayoutParams(_columnWidth, _columnWidth));
                }
            } else {
                v = convertView;
                // A recycled cell is asked to lay out again because its star width and texts
                // change below.
                v.forceLayout();
            }

            ProductData product = _products.get(position);

            // Image
            ImageView imageView = (ImageView) v.findViewById(R.id.productThumbImage);

            if(product.getImageUrl() != null) {
                // Every binding issues a display call, including a null address, so a recycled
                // view never keeps the previous product's image.
                ImageLoader.getInstance().displayImage(product.getImageUrl().toString(), imageView, _options);
            }
            else {
                // A recycled cell drops the previous product's image for the empty-address one.
                ImageLoader.getInstance().displayImage(null, imageView, _options);
            }

            // Label
            TextView titleTextView = (TextView) v.findViewById(R.id.productThumbTitleLabel);
            titleTextView.setText(product.getName());

            // Number
            TextView numberLabel = (TextView) v.findViewById(R.id.productThumbNumberLabel);

            if(_hidePlacement)
                numberLabel.setVisibility(View.INVISIBLE);
            else {
                numberLabel.setVisibility(View.VISIBLE);
                // The number is a one-based rank within the loaded list, so the first product
                // shows 1 and appended pages continue the count.
                numberLabel.setText(String.format("%d", position+1));
            }

            // Stars
            ImageView starImage = (ImageView) v.findViewById(R.id.productThumbStars);
            float rating = product.getNormalizedAveragePopularityAsFloat();
            // The star strip is cropped by width. For example, a rating of 0.5 at density 2 gives
            // 50 × 2 × 0.5 = 50 pixels.
            int newStarWidth = (int) (50 * _screenDensity * rating);
            RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) starImage.getLayoutParams();
            rel.width = newStarWidth;
            starImage.setLayoutParams(rel);

            // Price
            TextView priceLabel = (TextView) v.findViewById(R.id.productThumbPriceLabel);
            // The price text needs the context passed to the constructor, which is also cast to
            // Activity when inflating.
            priceLabel.setText(product.getPriceRange(mContext));

            return v;
        }
    }

    /**
     * Loads the stored favorites with full product details and always replaces the list; favorites
     * never page, and _refreshing is left untouched.
     */
    private class getFavoriteProduct extends AsyncTask<Void, Void, Void> {
        ArrayList<ProductData> result;

        @Override
        protected void onPreExecute() {
            if (_mListener != null)
                _mListener.didStartLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            FavoriteManager favoriteManager = FavoriteManager.sharedManager();

            // Find list of favs
            ArrayList<ProductData> favorites = favoriteManager.getFavorites();

            // With no favorites list, the result is null and the grid is hidden after the swap.
            if (favorites != null) {
                DeepProductSearch search = new DeepProductSearch();
                result = search.getProducts(favorites);
            } else {
                result = null;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d("ProductGridFragment", "Product Favorites complete, will update product grid view...");

            // The list is swapped here on the main thread, where the grid's adapter reads it.
            _products = result;

            // The global currency is updated only when the new list is non-empty; otherwise the
            // previous code stays.
            setGlobalCurrencyCode();
            _needsProductUpdate = false;

            updateProductGridView();

            if (_mListener != null)
                _mListener.didFinishLoading();

        }
    }

    /**
     * Fetches one page of the top-ten list for the current _pageNum, either replacing the list or
     * appending to it depending on _refreshing.
     */
    private class getTopTen extends AsyncTask<Void, Void, Void> {
        boolean shouldRefreshGridView = false;
        ArrayList<ProductData> result;

        @Override
        protected void onPreExecute() {
            if (_mListener != null)
                _mListener.didStartLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            CategorySearch search = new CategorySearch();
            // _pageNum is read on the background thread, so it is the value current when the task
            // runs, not when it was created.
            result = search.getTop10(_pageNum);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d("ProductGridFragment", "Product Top Ten complete, will update product grid view...");

            // The list is swapped here on the main thread, where the grid's adapter reads it.
            // Page loads append, and a null page is ignored. A first load replaces the list even
            // with null, which hides the grid.
            if(_refreshing) {
                // Appending mutates the list the current adapter already holds, so a notify is
                // enough and the scroll position is kept.
                if(result != null) {
                    _products.addAll(result);
                    shouldRefreshGridView = true;
                }
            }
            else
                _products = result;

            setGlobalCurrencyCode();
            _needsProductUpdate = false;

            // A first load installs a fresh adapter and recomputes columns, which starts the grid
            // from the top. A page load that added nothing causes neither.
            if(_refreshing && shouldRefreshGridView) {
                refreshGridView();
            }
            else if(!_refreshing)
                updateProductGridView();

            // Clearing the flag only after the update lets the next bottom hit request the
            // following page.
            _refreshing = false;

            if (_mListener != null)
                _mListener.didFinishLoading();
        }
    }

    /**
     * Runs the keyword or category search with the current sort, page and filters, merging the
     * result the same way as the top-ten task.
     */
    private class searchProducts extends AsyncTask<Void, Void, Void> {
        boolean shouldRefreshGridView = false;
        ArrayList<ProductData> result;

        @Override
        protected void onPreExecute() {
            if (_mListener != null)
                _mListener.didStartLoading();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ProductsSearching search = new ProductsSearching();

            try {
                // The keyword may have been reset to null by direct field assignment, and the
                // request expects a string.
                if (_searchString == null)
                    _searchString = "";

                String sortString = "";

                // Maps the sort index to the request's sort field name; an index outside the four
                // constants leaves it empty.
                switch (_currentSorting) {
                    case PRODUCT_SORT_AZ:
                        sortString = "name";
                        break;
                    case PRODUCT_SORT_PRICE:
                        sortString = "price";
                        break;
                    case PRODUCT_SORT_POPULARITY:
                        sortString = "popularity";
                        break;
                    case PRODUCT_SORT_RATING:
                        sortString = "score";
                        break;
                }

                // For each of the four constants the string is non-empty, so sorting is turned off
                // only for an unknown index.
                boolean sort = (sortString.length() > 0);

                Log.d("ProductGridFragment", "Will perform search in fragment no. " + _viewPage +  " for category with id: " + _category.getID() +  " and name: " + _category.getName());
                // updateProducts starts this task only when _category is non-null, which this call
                // relies on. filterString is built here on the background thread from the current
                // filter fields.
                result = search.productSearch(_searchString, _category.getID(), sort, sortString, _pageNum, filterString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            Log.d("ProductGridFragment", "Product Search complete, will update product grid view...");

            // The list is swapped here on the main thread, where the grid's adapter reads it.
            // During a page load a null result leaves the list untouched. On a first load a
            // null result replaces the list, which hides the grid.
            if(_refreshing && result != null) {
                _products.addAll(result);
                shouldRefreshGridView = true;
            }
            else if(!_refreshing)
                _products = result;

            setGlobalCurrencyCode();
            _needsProductUpdate = false;

            if(_refreshing && shouldRefreshGridView) {
                refreshGridView();
            }
            else if(!_refreshing)
                updateProductGridView();

            _refreshing = false;

            if (_mListener != null)
                _mListener.didFinishLoading();

        }
    }

    /**
     * Replaces the clicked product with a newer copy of it, matched by id, so the cell shows the
     * new data the next time it is bound.
     */
    public void updateProductData(ProductData productData) {
        // Check if product is current
        if(_products != null && _selectedProductIndex >= 0 && _selectedProductIndex < _products.size()) {
            ProductData selectedProduct = _products.get(_selectedProductIndex);

            // The id check prevents overwriting a different product if the list was reloaded after
            // the click.
            if(selectedProduct.getId().equals(productData.getId())) {
                _products.set(_selectedProductIndex, productData);
                // The index is cleared so that one click accepts at most one update.
                _selectedProductIndex = -1;

                Log.d("ProductGridFragment", "Product info updated!");
            }
        }
    }

    /**
     * Scrolls so the sort header leaves the screen, only while the first row is visible and the
     * sort control is shown.
     */
    public void scrollPastHeader(boolean animated) {
        if(_showSortSegmentControl && _productGridView != null) {
            int position = _productGridView.getFirstVisiblePosition();

            if(position == 0) {
                View v = _productGridView.getHeaderView();

                Log.d("ProductGridFragment", "Will try and scroll past header...");

                if(v != null) {
                    int vh = v.getHeight();
                    Log.d("ProductGridFragment", "Header height is: " + vh);

                    // Because the outer condition already requires _showSortSegmentControl, the
                    // scroll distance here is twice the header height, for example 44 pixels
                    // becomes 88.
                    if(_showSortSegmentControl) {
                        vh *= (1/0.5f);
                    }
                    else
                        vh /= 0.6666667f;

                    Log.d("ProductGridFragment", "Will scroll header: " + vh);

                    // The flag is set only for the duration of the call, so onScroll ignores
                    // direction for callbacks that arrive while it is set.
                    _autoScrolling = true;

                    if(animated) {
                        _productGridView.smoothScrollBy(vh, 1);
                    }
                    else {
                        _productGridView.scrollTo(0, vh);
                    }

                    _autoScrolling = false;
                }
                else {
                    Log.e("ProductGridFragment", "Couldn't find header?");
                }
            }
        }
    }

    /**
     * Smoothly scrolls the grid back to position 0 from anywhere.
     */
    public void scrollToStart() {
        if(_productGridView != null) {
            Log.d("ProductGridFragment", "scrollToStart");
            _autoScrolling = true;
            _productGridView.smoothScrollToPosition(0);
            _autoScrolling = false;
        }
    }

    /**
     * Acts only when position 0 is already the first visible item, so it settles a partly scrolled
     * first row without jumping from deeper in the list.
     */
    public void scrollToTop() {
        if(_productGridView != null) {
            int position = _productGridView.getFirstVisiblePosition();

            Log.d("ProductGridFragment", "scrollToTop - First visible item: " + position);

            // Elsewhere in the list this does nothing; scrollToStart handles the general case.
            if(position == 0) {
                _autoScrolling = true;
                _productGridView.smoothScrollToPosition(0);
                _autoScrolling = false;
            }
        }
    }

    /**
     * When the grid sits exactly at its top, scrolls down by a fixed distance scaled by screen
     * density.
     */
    public void scrollToFirst() {
        if(_productGridView != null) {
            int position = _productGridView.getFirstVisiblePosition();

            Log.d("ProductGridFragment", "scrollToFirst - First visible item: " + position);

            if(position == 0) {
                // Check if the grid is scrolled to the very top
                View c = _productGridView.getChildAt(0);

                if(c != null) {
                    // With position 0 the second term is zero, so scrollY is how far the first
                    // child has moved above the top; 0 means the grid rests at the very top.
                    int scrollY = (-c.getTop()) + (_productGridView.getFirstVisiblePosition() * c.getHeight());

                    Log.d("ProductGridFragment", "scrollY: " + scrollY);

                    // Scroll it past
                    if(scrollY == 0) {
                        _autoScrolling = true;
                        // For example, at density 2 this scrolls 88 × 2 = 176 pixels.
                        _productGridView.smoothScrollBy((int) (88 * _screenDensity), 1);
                        _autoScrolling = false;
                    }
                }
            }
        }
    }

    /**
     * Builds the query-string suffix of filters and price bounds appended to the search request;
     * it is empty when nothing is selected.
     */
    private String filterString() {
        String filterString = "";

        // The graphical filters are used only when the flag is set and the list exists; otherwise
        // the plain collection is used, never both.
        if(_graphicalFilterCollection != null && useGraphicalFilter) {
            for(int i = 0; i < _graphicalFilterCollection.size(); i++) {
                FilterCollection filterCollection = _graphicalFilterCollection.get(i);

                if(filterCollection._graphicalFilters != null) {
                    for(int j = 0; j < filterCollection._graphicalFilters.size(); j++) {
                        FilterData filter = filterCollection._graphicalFilters.get(j);

                        if(filter.selected) {
                            // Here the number is the collection's index. For example, a selected
                            // value "red" in the second collection adds "&filter_1=red", and
                            // several selected values in one collection repeat the same key.
                            filterString += String.format("&filter_%d=%s", i, filter.value);
                        }
                    }
                }
            }
        }
        else {
            // In plain mode the number is the filter's own index, and each filter contributes at
            // most its single selected value.
            if(_filterCollection != null && _filterCollection._filters != null) {
                for(int i = 0; i < _filterCollection._filters.size(); i++) {
                    FilterData filter = _filterCollection._filters.get(i);

                    if(filter.selectedFilter != null) {
                        // For example, filter 0 with selected value "x" and _minPrice 10 give
                        // "&filter_0=x&price_min=10".
                        filterString += String.format("&filter_%d=%s", i, filter.selectedFilter.getValue());
                    }
                }
            }
        }

        // Price bounds apply in both modes; 0 means no bound.
        if(_minPrice > 0)
            filterString += "&price_min=" + _minPrice;

        if(_maxPrice > 0)
            filterString += "&price_max=" + _maxPrice;

        return filterString;
    }

    /**
     * Selects the sort button at the given child index and records it as the current sort;
     * out-of-range indices are ignored.
     */
    public void setSegmentIndex(int index) {
        if(index >= 0 && index < _segmentHeader.getChildCount()) {
            _currentSorting = index;

            RadioButton radio = (RadioButton) _segmentHeader.getChildAt(index);
            _selectedSegmentId = radio.getId();
            // Once the listener from onCreateView is attached, check fires it, and that listener
            // resets paging and reloads.
            _segmentHeader.check(_selectedSegmentId);
        }
    }

    /**
     * Returns true only for a non-null keyword that differs, ignoring case, from the current one,
     * for example "Shoes" versus "shoes" gives false. It relies on _searchString being non-null,
     * which onCreate ensures.
     */
    public boolean updateSearchKeyword(String keyword) {
        boolean changed = true;

        if(keyword != null) {
            // A changed keyword clears results, paging and filters, but it does not start a load;
            // the caller must trigger one, for example with forceUpdateProducts.
            if(!_searchString.equalsIgnoreCase(keyword)) {
                Log.d("ProductGridFragment", "Will set search keyword to " + keyword);

                _searchString = keyword;
                _title = _searchString;

                // Makes the next updateProducts call issue a request instead of only setting
                // visibility.
                _needsProductUpdate = true;

                // We need to reset some stuff here; a page load still running no longer appends
                _pageNum = 0;
                _refreshing = false;
                _products = null;
                _filterCollection = null;
                _graphicalFilterCollection = null;

                // Writes the new keyword and title into the arguments so a recreated fragment
                // searches for it.
                saveSettings();
            }
            else {
                changed = false;
            }
        }
        else
            changed = false;

        return changed;
    }

    /**
     * Switches to a different category, compared by id ignoring case, clears results, filters and
     * keyword, and reloads at once; it returns whether anything changed.
     */
    public boolean updateCategory(CategoryData category) {
        boolean changed = false;

        if(category != null) {
            boolean update = false;

            // A first category always counts as a change; a null argument is ignored and returns
            // false.
            if(_category == null) {
                update = true;
            }
            else if(!_category.getID().equalsIgnoreCase(category.getID())) {
                update = true;
            }

            if(update) {
                Log.d("ProductGridFragment", "Will set category with id: " + category.getID() +  " and name: " + category.getName() +  " for fragment no. " + _viewPage);

                _title = category.getName();
                _category = category;
                _pageNum = 0;
                // A page load still running no longer appends to the cleared list.
                _refreshing = false;
                _products = null;
                _filterCollection = null;
                _graphicalFilterCollection = null;
                _searchString = "";
                saveSettings();

                // Unlike updateSearchKeyword, this starts the new request itself.
                forceUpdateProducts();

                changed = true;
            }
        }

        return changed;
    }

    /**
     * Publishes the currency of the first product's lowest price as the global currency; an empty
     * or null list leaves the value as it was.
     */
    private void setGlobalCurrencyCode() {
        if(_products != null && _products.size() > 0) {
            GlobalVariables.globalCurrency = _products.get(0).getLowestPrice().getCurrency().getCurrencyCode();
        }
    }

    /**
     * Hides the grid for a null or empty list so the no-result views behind it can be seen.
     */
    private void setGridViewVisibleState() {
        int visibility = View.VISIBLE;

        if(_products == null) {
            // INVISIBLE rather than GONE keeps the grid's layout space.
            visibility = View.INVISIBLE;
            Log.d("ProductGridFragment", "Visibility: INVISIBLE");
        }
        else {
            if(_products.size() == 0) {
                visibility = View.INVISIBLE;
                Log.d("ProductGridFragment", "Visibility: INVISIBLE");
            }
            else
                Log.d("ProductGridFragment", "Visibility: VISIBLE");
        }

        if(_productGridView != null) {
            Log.d("ProductGridFragment", "Will set visibility for productGridView...");
            _productGridView.setVisibility(visibility);
        }
        else
            Log.e("ProductGridFragment", "_productGridView is NULL, can't set visibility!");
    }

    /**
     * Forces the next load regardless of the previous state; favorites reload either way.
     */
    public void forceUpdateProducts() {
        Log.d("ProductGridFragment", "Will force update...");
        _needsProductUpdate = true;
        updateProducts();
    }

    /**
     * Chooses the data source in a fixed priority order: favorites, then top ten, then search,
     * then category browsing.
     */
    private void updateProducts() {
        // Favorites reload on every call and ignore _needsProductUpdate.
        if(_showFavorites) {
            Log.d("ProductGridFragment", "Will show favorites...");
            new getFavoriteProduct().execute();
        }
        else if(_needsProductUpdate) {
            // Top ten takes precedence over any keyword or category that is also set.
            if(_showTopTen) {
                Log.d("ProductGridFragment", "Will show top ten...");
                new getTopTen().execute();
            }
            else if(_showSearch && _searchString != null && _category != null) {
                Log.d("ProductGridFragment", "Will show search results...");
                new searchProducts().execute();
            }
            else if(_category != null) {
                // A category without _showSearch uses the same search task, typically with the
                // empty keyword that onCreate or updateCategory leaves.
                Log.d("ProductGridFragment", "Will show category results...");
                new searchProducts().execute();
            }
            else {
                Log.d("ProductGridFragment", "Missing search string or category, aborting product update.");
                updateProductGridView();
            }
        }
        else {
            // Reached when nothing is pending, for example on view recreation after a finished
            // load; the existing list stays and only visibility is refreshed.
            Log.d("ProductGridFragment", "Couldn't figure out what to do, will set visible state.");
            setGridViewVisibleState();
        }
    }

    /**
     * Switches between one-column list rows and the multi-column grid by rebuilding the adapter
     * and column metrics.
     */
    public void toggleRows(boolean showAsList) {
        _showAsList = showAsList;

        updateProductGridView();
    }

    /**
     * Redraws the current cells after _products was appended to, keeping the scroll position.
     */
    public void refreshGridView() {
        // The grid wraps the adapter in its header adapter, so the inner one set by
        // updateProductGridView is unwrapped before notifying; this needs that adapter to be in
        // place.
        HeaderGridView.HeaderViewGridAdapter headerAdapter = (HeaderGridView.HeaderViewGridAdapter) _productGridView.getAdapter();
        BaseAdapter baseAdapter = (BaseAdapter) headerAdapter.getWrappedAdapter();
        baseAdapter.notifyDataSetChanged();
    }

    /**
     * Installs a fresh adapter over the current _products and recomputes the column count and
     * width from the screen metrics.
     */
    public void updateProductGridView() {

        Log.d("ProductGridFragment", "Will update product grid view...");

        // Visibility is set first, so an empty result hides the grid even when the view is
        // missing.
        setGridViewVisibleState();

        if(_productGridView != null) {
            // Prepare adapter
            ProductGridCellAdapter productGridCellAdapter = new ProductGridCellAdapter(getActivity());
            // A new adapter drops any recycled cells, so the row or grid layout chosen in getView
            // matches _showAsList.
            _productGridView.setAdapter(productGridCellAdapter);

            // Calculate metrics
            int orientation = Configuration.ORIENTATION_PORTRAIT;

            // Resources are read only while attached, because getResources throws otherwise;
            // portrait is the fallback.
            if (isAdded())
                orientation = getResources().getConfiguration().orientation;

            // Check if users set a force on list mode
            if(_showAsList)
                _numberOfColumns = 1;
            else {
                // Check if we're running on a tablet
                if(_isTablet) {
                    // Check if landscape and set columns manually
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                        _numberOfColumns = 6;
                    else
                        _numberOfColumns = 4;
                } else {
                    _numberOfColumns = 2;
                }
            }

            // Columns are 1 in list mode, 6 on a tablet in landscape, 4 on a tablet in portrait,
            // and 2 otherwise, with 10 dp between neighbouring columns.
            int columnSpacing = 10 * (_numberOfColumns-1);
            int screenPaddings = 20;
            int screenWidthMinusPadding = (int) ((_screenWidthPixels) - ((screenPaddings + columnSpacing) * _screenDensity));
            // For example, on a phone 1080 pixels wide at density 3: 1080 − (20 + 10) × 3 = 990,
            // and 990 / 2 = 495 pixels per column.
            _columnWidth = screenWidthMinusPadding / _numberOfColumns;

            Log.d("ProductGridFragment", "Orientation: " + orientation + " - Columns: " + _numberOfColumns + " - Width: " + _columnWidth);

            _productGridView.setColumnWidth(_columnWidth);

            // The new adapter starts at the top, so direction detection restarts from position 0.
            _lastVisibleItem = 0;
        }
        else
            Log.e("ProductGridFragment", "_productGridView is NULL, can't update adapter!");
    }
}
