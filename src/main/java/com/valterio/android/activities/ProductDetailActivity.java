/*
 * Shows one product's details: a header image, a list of rows whose kinds depend on the product's
 * data and the login state, and, unless the caller hides it, a footer grid of related products.
 * onCreate reads the product from the launching intent and, if its details are not yet fetched,
 * runs ProductDetailTask, which then starts RelatedProductsTask; both refresh the screen through
 * updateView, which rebuilds _propertyKeys and wires the list, header, footer and adapters the
 * first time each is needed. The two adapters and the click handlers all read the shared fields
 * _propertyKeys, _relatedProducts and _currentProduct. Favorite changes go through MemberManager
 * when logged in, with the outcome arriving in the delegate callbacks, and straight to
 * FavoriteManager otherwise.
 */
package com.valterio.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jess.ui.TwoWayAbsListView;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.valterio.android.R;
import com.valterio.android.data.GlobalVariables;
import com.valterio.android.interfaces.MemberServiceDelegate;
import com.valterio.android.managers.FavoriteManager;
import com.valterio.android.managers.MemberManager;
import com.valterio.android.managers.ReviewManager;
import com.valterio.android.objects.FavoriteList;
import com.valterio.android.objects.ProductData;
import com.valterio.android.searching.DeepProductSearch;
import com.valterio.android.searching.ProductsSearching;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Implements MemberServiceDelegate so that the results of remote add and remove calls on the
 * favorite list come back here; only didAddProduct and didRemoveProduct act on their callback.
 */
public class ProductDetailActivity extends BaseActivity implements MemberServiceDelegate
{
    /**
     * Header and footer are inflated once and then reused, so repeated updateView calls never
     * inflate a second copy.
     */
    private View _headerView;
    private View _footerView;
    private ListView _productPropertiesListView;
    private ImageView _productImageView;
    /**
     * Shared display options for both the header image and the related-product thumbnails: a stub
     * while loading, a stop image for an empty URL or a failed load, and caching in memory and on
     * disk.
     */
    private DisplayImageOptions _options;
    /**
     * Comes from the intent extras and is replaced by the fuller record that ProductDetailTask
     * fetches.
     */
    private ProductData _currentProduct;
    /**
     * True while either background task runs; updateView skips loading the header image while it
     * is set.
     */
    private boolean _isUpdating;
    /**
     * One PROPERTY_ key per list row, in display order, rebuilt by constructPropertyList on every
     * updateView; list row i after the header shows key i.
     */
    private ArrayList<Integer> _propertyKeys;
    private TwoWayGridView _relatedProductGridView;
    /**
     * Stays null until RelatedProductsTask stores a search result; while it is null no related
     * title row, footer or grid adapter is set up.
     */
    private ArrayList<ProductData> _relatedProducts;
    /**
     * Read from the "related" extra, which openNewProductWithIndex sets to true, so a detail
     * screen opened from the related grid neither fetches nor shows related products of its own.
     */
    private boolean _hideRelated;
    /**
     * Null until onCreateOptionsMenu runs; before then refreshButtonsInActionBar leaves the
     * buttons alone.
     */
    private Menu _actionBarMenu;

    /**
     * Row kinds for the property list: constructPropertyList decides which appear, PropertyAdapter
     * draws each kind, and openIntentWithIndex maps each kind to the screen it opens.
     */
    private final int PROPERTY_DESCRIPTION = 0;
    private final int PROPERTY_RESELLERS = 1;
    private final int PROPERTY_PRICE_HISTORY = 2;
    private final int PROPERTY_NEARBY_STORES = 3;
    private final int PROPERTY_INFORMATION = 4;
    private final int PROPERTY_WRITE_REVIEW = 5;
    private final int PROPERTY_USER_REVIEWS = 6;
    private final int PROPERTY_EXPERT_REVIEWS = 7;
    private final int PROPERTY_RELATED_TITLE = 8;

    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a returning
     * related-product screen from a returning review screen.
     */
    private final int REQUEST_CODE_RELATED = 0;
    private final int REQUEST_CODE_REVIEW = 1;

    /**
     * Index in _relatedProducts of the product last opened from the grid, or -1 when none is
     * pending; updateProductData uses it to put the returned, fuller product back in its place.
     */
    private int _selectedProductIndex = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_view);

        // The image loader is a process-wide singleton, so only the first screen that gets here
        // configures it; later instances reuse that setup.
        if(!ImageLoader.getInstance().isInited())
        {
            // Disk cache file names are MD5 hashes of the image URI, the cache is capped at 50 *
            // 1024 * 1024 = 52,428,800 bytes, and the most recently queued requests load first.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024) // 50 Mb
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            ImageLoader.getInstance().init(config);
        }

        _options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.progress_stub)
                .showImageForEmptyUri(R.drawable.progress_stop)
                .showImageOnFail(R.drawable.progress_stop)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();

        // Reads the product and the hide-related flag from the launching intent.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            _currentProduct = (ProductData)extras.getSerializable("product");
            _hideRelated = extras.getBoolean("related");
            if(_currentProduct != null)
            {
                Log.d("ProductDetailActivity", "Product data successfully transferred!");
                getActionBar().setTitle(_currentProduct.getName());

                // A product with no lowest history price is taken as not yet fully fetched;
                // ProductDetailTask then loads the details and starts the related search itself
                // afterwards, so at most one task is started here.
                if(_currentProduct.getLowestPriceInHistory() == null)
                {
                    Log.d("ProductDetailActivity", "Will get detailed product info...");
                    // Product details not parsed yet, will do it now:
                    new ProductDetailTask().execute();
                }
                else if(!_hideRelated && _relatedProducts == null)
                {
                    Log.d("ProductDetailActivity", "Will get related products...");

                    new RelatedProductsTask().execute();
                }
            }
            else
            {
                Log.d("ProductDetailActivity", "Product data IS NULL!");

                // Product data not transferred for some reason, exit activity to get to main view:
                finish();
                // Returning here skips updateView, which needs _currentProduct.
                return;
            }
        }

        // When a task was just started, execute has already run onPreExecute on this thread, so
        // _isUpdating is true and the header image is not loaded until the task's onPostExecute
        // calls updateView again.
        updateView();
    }

    /**
     * Builds or refreshes the whole screen and may run many times: views are looked up or inflated
     * only while their field is still null, header, footer and adapters are attached only once,
     * and later calls just notify the adapters so they redraw from the rebuilt _propertyKeys and
     * the current _relatedProducts.
     */
    private void updateView()
    {
        // First construct property list:
        constructPropertyList();

        if(_productPropertiesListView == null)
        {
            _productPropertiesListView = (ListView)findViewById(R.id.listView);
        }

        if(_headerView == null)
        {
            _headerView = View.inflate(this, R.layout.view_product_detail_header, null);
        }

        if(_productImageView == null)
        {
            _productImageView = (ImageView)_headerView.findViewById(R.id.productDetailImageView);
        }

        // On tablets the header image is made 300 dp tall, e.g. 450 pixels at a screen density of
        // 1.5.
        if(_isTablet)
        {
            LinearLayout.LayoutParams ll = (LinearLayout.LayoutParams) _productImageView.getLayoutParams();
            ll.height = (int)(300.0f * _screenDensity);

            _productImageView.setLayoutParams(ll);
        }

        // Checking the header count keeps repeated calls from stacking headers; the header takes
        // list position 0, which is why the row click handler subtracts one.
        if(_productPropertiesListView.getHeaderViewsCount() == 0)
        {
            _productPropertiesListView.addHeaderView(_headerView);
        }

        // With related products hidden, no footer is inflated and the grid field stays null.
        if(!_hideRelated)
        {
            if (_footerView == null)
            {
                _footerView = View.inflate(this, R.layout.view_product_detail_footer, null);
            }

            if (_relatedProductGridView == null)
            {
                _relatedProductGridView = (TwoWayGridView) _footerView.findViewById(R.id.relatedProductsGridView);
            }

            // The footer is attached only once a related search has stored a list, so a pending or
            // failed search leaves no footer.
            if(_productPropertiesListView.getFooterViewsCount() == 0 && _relatedProducts != null)
            {
                _productPropertiesListView.addFooterView(_footerView);
            }

            // The first call that sees related products creates the grid adapter; later calls take
            // the else branch, which redraws the grid and hides it when the list is null or empty.
            if (_relatedProductGridView.getAdapter() == null && _relatedProducts != null)
            {
                _relatedProductGridView.setAdapter(new ProductGridCellAdapter(this));
                _relatedProductGridView.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id)
                    {
                        // Grid positions index _relatedProducts directly, because the grid has no
                        // header.
                        openNewProductWithIndex(position);
                    }
                });
            }
            else
            {
                int visibility = View.VISIBLE;
                if (_relatedProducts == null)
                {
                    visibility = View.GONE;
                }
                else if (_relatedProducts.size() == 0)
                {
                    visibility = View.GONE;
                }

                if (_relatedProductGridView.getAdapter() != null)
                {
                    ((BaseAdapter) _relatedProductGridView.getAdapter()).notifyDataSetChanged();
                    _relatedProductGridView.setVisibility(visibility);
                }
            }
        }

        // Once a header is added the list wraps PropertyAdapter in a HeaderViewListAdapter, so
        // later refreshes unwrap it to tell PropertyAdapter that _propertyKeys changed.
        if(_productPropertiesListView.getAdapter() == null)
        {
            _productPropertiesListView.setAdapter(new PropertyAdapter(this));

            _productPropertiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
                {
                    // Position 0 is the header, so a header tap passes -1 and the first row passes
                    // 0; e.g. list position 3 maps to _propertyKeys index 2.
                    openIntentWithIndex(position - 1);
                }
            });
        }
        else
        {
            ((BaseAdapter)((HeaderViewListAdapter) _productPropertiesListView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
        }

        // The image is loaded and its tap listener set only when no task is running; the running
        // task's final updateView call does it instead.
        if(_currentProduct.getImageUrl() != null && !_isUpdating)
        {
            ImageLoader.getInstance().displayImage(_currentProduct.getImageUrl().toString(), _productImageView, _options);
            _productImageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openFullscreenImage();
                }
            });
        }
    }

    /**
     * Opens the product image full screen by passing its URL as the "url" extra; with no image URL
     * nothing happens.
     */
    private void openFullscreenImage()
    {
        if(_currentProduct.getImageUrl() == null)
        {
            return;
        }

        Intent intent = new Intent(this, FullscreenImageActivity.class);
        intent.putExtra("url", _currentProduct.getImageUrl().toString());
        startActivity(intent);
    }

    /**
     * Opens a related product in a new detail screen with the related flag set, remembering its
     * index so the returned data can be put back; a missing list or an out-of-range index does
     * nothing.
     */
    private void openNewProductWithIndex(int index)
    {
        if(_relatedProducts != null && index >= 0 && index < _relatedProducts.size())
        {
            _selectedProductIndex = index;

            Intent intent = new Intent(this, ProductDetailActivity.class);
            intent.putExtra("product", _relatedProducts.get(index));
            intent.putExtra("related", true);
            startActivityForResult(intent, REQUEST_CODE_RELATED);
        }
    }

    /**
     * A related screen returns RESULT_OK with its product only when its ProductDetailTask got a
     * fuller record, which then replaces the stale grid entry. A return from the review screen
     * refreshes the view whatever the result, so the write-review icon follows the review state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_CODE_RELATED)
        {
            Log.d("ProductDetailActivity", "Request code RELATED");
            if(resultCode == Activity.RESULT_OK)
            {
                if(data != null)
                {
                    Bundle extras = data.getExtras();
                    if(extras != null)
                    {
                        Log.d("ProductDetailActivity", "Bundle contains extras, will update product array...");
                        ProductData updatedProduct = (ProductData)extras.getSerializable("product");
                        if(updatedProduct != null)
                        {
                            updateProductData(updatedProduct);
                        }
                    }
                }
            }
        }
        else if(requestCode == REQUEST_CODE_REVIEW)
        {
            Log.d("ProductDetailActivity", "Request code REVIEW");
            updateView();
        }
    }

    /**
     * Replaces the remembered related product only when its id matches the incoming one, then
     * clears the index so one result is applied once; otherwise nothing changes. It does not
     * redraw the grid itself.
     */
    public void updateProductData(ProductData productData)
    {
        if(_relatedProducts != null && _selectedProductIndex >= 0 && _selectedProductIndex < _relatedProducts.size())
        {
            ProductData selectedProduct = _relatedProducts.get(_selectedProductIndex);
            if(selectedProduct.getId().equals(productData.getId()))
            {
                _relatedProducts.set(_selectedProductIndex, productData);

                _selectedProductIndex = -1;
                Log.d("ProductDetailActivity", "Product info updated!");
            }
        }
    }

    /**
     * Maps a row index, already shifted past the header, to the screen that row opens; a negative
     * index means the header image was tapped. Each opened screen gets the current product as the
     * "product" extra, and only the write-review screen is started for a result.
     */
    private void openIntentWithIndex(int i)
    {
        Intent intent = null;
        int request = -1;
        if(i >= 0)
        {
            // The description and related-title rows are disabled in PropertyAdapter.isEnabled,
            // and they fall to default here anyway, so intent stays null.
            // The footer below the rows holds the related grid and, like its title row, opens
            // nothing.
            Integer propertyKey = i < _propertyKeys.size() ? _propertyKeys.get(i) : PROPERTY_RELATED_TITLE;
            // With keys [DESCRIPTION, RESELLERS, NEARBY_STORES], index 1 opens StoreListActivity,
            // index 2 opens StoreMapActivity, and index 0 opens nothing.
            switch (propertyKey)
            {
                case PROPERTY_RESELLERS:
                    intent = new Intent(this, StoreListActivity.class);
                    break;
                case PROPERTY_PRICE_HISTORY:
                    intent = new Intent(this, PriceHistoryActivity.class);
                    break;
                case PROPERTY_NEARBY_STORES:
                    intent = new Intent(this, StoreMapActivity.class);
                    break;
                case PROPERTY_INFORMATION:
                    intent = new Intent(this, ProductInformationActivity.class);
                    break;
                case PROPERTY_WRITE_REVIEW:
                    intent = new Intent(this, WriteReviewActivity.class);
                    request = REQUEST_CODE_REVIEW;
                    break;
                case PROPERTY_USER_REVIEWS:
                    intent = new Intent(this, UserReviewListActivity.class);
                    break;
                case PROPERTY_EXPERT_REVIEWS:
                    intent = new Intent(this, ExpertReviewListActivity.class);
                    break;
                default:
                    break;
            }
        }
        else
        {
            openFullscreenImage();
        }

        if (intent != null)
        {
            intent.putExtra("product", _currentProduct);
            if(request >= 0)
            {
                startActivityForResult(intent, request);
            }
            else
            {
                startActivity(intent);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_product_detail, menu);

        // The menu is kept so the favorite buttons can be toggled later, after a favorite change.
        _actionBarMenu = menu;

        refreshButtonsInActionBar();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case R.id.action_product_add_favorite:
                // Add product favorite:
                addProductFavorite();
                break;
            case R.id.action_product_remove_favorite:
                // Remove product favorite:
                removeFavoriteProduct();
                break;
            case R.id.action_product_share:
                showShareMenu();
                break;
            default:
                break;
        }

        // Every selection, handled here or not, is still passed to the base class.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logged in, the removal goes to the server with this screen as delegate and the loading state
     * shown, and local favorites change only later in didRemoveProduct. Logged out, only local
     * favorites change, and the toast and button refresh follow only when the local removal
     * reports success.
     */
    private void removeFavoriteProduct()
    {
        MemberManager member = MemberManager.sharedManager();
        FavoriteManager favorites = FavoriteManager.sharedManager();

        if (member.loggedIn())
        {
            setLoading(true);
            member.setDelegate(this);

            member.removeProductFromList(_currentProduct, member.favoriteListId());
        }
        else
        {
            if(favorites.removeFavoriteProduct(_currentProduct))
            {
                // Without a list name the generic message is used; otherwise the list name is
                // formatted into the message.
                String message = member.favoriteListName() == null ?
                        getResources().getString(R.string.removedfromfavorites) :
                        String.format(getResources().getString(R.string.removedfrom), member.favoriteListName());
                showToast(message);
                refreshButtonsInActionBar();
            }
        }
    }

    /**
     * Mirrors removeFavoriteProduct: a remote add with the outcome in didAddProduct when logged
     * in, a local add with a toast when not.
     */
    private void addProductFavorite()
    {
        MemberManager member = MemberManager.sharedManager();
        FavoriteManager favorites = FavoriteManager.sharedManager();

        if (member.loggedIn())
        {
            setLoading(true);
            member.setDelegate(this);

            member.addProductToList(_currentProduct, member.favoriteListId());
        }
        else
        {
            if(favorites.addFavoriteProduct(_currentProduct))
            {
                String message = member.favoriteListName() == null ?
                        getResources().getString(R.string.addedtofavorites) :
                        String.format(getResources().getString(R.string.addedto), member.favoriteListName());
                showToast(message);
                refreshButtonsInActionBar();
            }
        }
    }

    private void showToast(String text)
    {
        Toast toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Shares the product as plain text through the system chooser: the name as subject, and the
     * name, description and a product link separated by blank lines as the text.
     */
    private void showShareMenu()
    {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");

        String shareSubject = _currentProduct.getName();
        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
        // The link ends in the category id and product id joined by a hyphen, e.g. category 12 and
        // id 345 give a path ending in 12-345.
        String url = "http://" + GlobalVariables.globalSite + "/pl/" + _currentProduct.getCategoryId() + "-" + _currentProduct.getId();
        String shareText = _currentProduct.getName() + "\n\n" + _currentProduct.getDescription() + "\n\n" + url;
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
        startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share)));
    }

    /**
     * Shows exactly one of the add and remove favorite buttons, depending on whether local
     * favorites hold the product.
     */
    private void refreshButtonsInActionBar()
    {
        Log.d("ProductDetailActivity", "Will refresh action bar...");

        FavoriteManager favorites = FavoriteManager.sharedManager();
        boolean shouldHideAddButton = favorites.isFavoriteProduct(_currentProduct);

        if(_actionBarMenu != null)
        {
            // Buttons are taken by position: the first menu item is treated as add and the second
            // as remove, so the menu layout must keep that order.
            MenuItem addItem = _actionBarMenu.getItem(0);
            if(addItem != null)
            {
                addItem.setVisible(!shouldHideAddButton);
            }

            MenuItem removeItem = _actionBarMenu.getItem(1);
            if(removeItem != null)
            {
                removeItem.setVisible(shouldHideAddButton);
            }
        }
    }

    /**
     * Rebuilds the row list from scratch each time; description and nearby stores always appear,
     * the rest only when the product has data for them or the user is logged in. E.g. 3 retailers,
     * no price history, no properties, logged out, no reviews and a stored related list give
     * [DESCRIPTION, RESELLERS, NEARBY_STORES, RELATED_TITLE].
     */
    private void constructPropertyList()
    {
        _propertyKeys = new ArrayList<>();

        _propertyKeys.add(PROPERTY_DESCRIPTION);

        if(_currentProduct.getNumberOfRetailersAsInteger().intValue() > 0)
        {
            _propertyKeys.add(PROPERTY_RESELLERS);
        }

        if(_currentProduct.historyPrices != null && _currentProduct.historyPrices.size() > 0)
        {
            _propertyKeys.add(PROPERTY_PRICE_HISTORY);
        }

        _propertyKeys.add(PROPERTY_NEARBY_STORES);

        if(_currentProduct.getListOfProperties().size() > 0)
        {
            _propertyKeys.add(PROPERTY_INFORMATION);
        }

        // Login state is read at each rebuild, so the write-review row appears or disappears on
        // the next updateView.
        MemberManager memberManager = MemberManager.sharedManager();
        if(memberManager.loggedIn())
        {

            _propertyKeys.add(PROPERTY_WRITE_REVIEW);
        }

        if(_currentProduct.getNumberOfUserReviewsAsInteger().intValue() > 0)
        {
            _propertyKeys.add(PROPERTY_USER_REVIEWS);
        }

        if(_currentProduct.getNumberOfExpertReviewsAsInteger().intValue() > 0)
        {
            _propertyKeys.add(PROPERTY_EXPERT_REVIEWS);
        }

        // The related title row appears under the same condition as the footer, once a related
        // search has stored a list.
        if(_relatedProducts != null)
        {
            _propertyKeys.add(PROPERTY_RELATED_TITLE);
        }
    }

    /**
     * Fetches the fuller product record off the main thread and, when one comes back, both swaps
     * it into _currentProduct and sets it as this screen's result, so a parent detail screen can
     * update its related grid.
     */
    private class ProductDetailTask extends AsyncTask<Void, Void, Void>
    {
        /**
         * Set on the background thread and read in onPostExecute.
         */
        boolean shouldUpdate = false;

        @Override
        protected void onPreExecute()
        {
            _isUpdating = true;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            final DeepProductSearch deepProductSearch = new DeepProductSearch();

            // A null result leaves the original product in place and sets no result.
            ProductData tmpProduct = deepProductSearch.getProductDetailInfo(_currentProduct);

            if(tmpProduct != null)
            {
                _currentProduct = tmpProduct;
                shouldUpdate = true;
            }

            return null;
        }

        protected void onPostExecute(Void result)
        {
            _isUpdating = false;
            if(shouldUpdate)
            {
                Log.d("ProductDetailActivity", "Did get product detail, will update view...");

                Intent returnIntent = new Intent();
                returnIntent.putExtra("product", _currentProduct);
                setResult(Activity.RESULT_OK, returnIntent);
            }

            // Refreshed with the flag cleared either way, so the product image loads.
            updateView();

            // Related products are fetched only after the details, so the search uses the fuller
            // product's manufacturer and category.
            if(!_hideRelated && _relatedProducts == null)
            {
                Log.d("ProductDetailActivity", "Will get related products...");
                // Also get related products here:
                new RelatedProductsTask().execute();
            }
        }
    }

    /**
     * Runs the product search with the current product's manufacturer and category id and stores
     * the returned list; either caught exception leaves _relatedProducts as it was, which is null
     * whenever this task is started.
     */
    private class RelatedProductsTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute()
        {
            _isUpdating = true;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            ProductsSearching search = new ProductsSearching();
            try
            {
                _relatedProducts = search.productSearch(
                        _currentProduct.manufacturer, _currentProduct.getCategoryId().toString(),
                        false, "", 0, "");
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // The flag is cleared before updateView so that call loads the header image.
            _isUpdating = false;

            // A null list means the fetch failed; the view is still refreshed with the flag
            // cleared, so the product image loads.
            if(_relatedProducts != null)
            {
                Log.d("ProductDetailActivity", "Related products size: " + _relatedProducts.size());
            }
            updateView();
        }
    }

    /**
     * Only logs; full-screen opening is done by the listener set in updateView and by a tap on the
     * header row.
     */
    public void productImagePressed(View view)
    {
        Log.d("ProductDetailActivity", "Image pressed, will open in fullscreen...");
    }

    /**
     * Draws one row per entry of _propertyKeys and reads the screen's fields directly, so
     * rebuilding _propertyKeys and calling notifyDataSetChanged is all a refresh needs.
     */
    public class PropertyAdapter extends BaseAdapter
    {
        private Context mContext;

        public PropertyAdapter(Context c)
        {
            mContext = c;
        }

        public int getCount()
        {
            return _propertyKeys != null ? _propertyKeys.size() : 0;
        }

        /**
         * Items and ids are not used; clicks are resolved by position through _propertyKeys.
         */
        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * The description and related title rows report as disabled, so the list treats them as
         * not clickable.
         */
        @Override
        public boolean isEnabled(int position)
        {
            Integer propertyKey = _propertyKeys.get(position);
            return propertyKey != PROPERTY_DESCRIPTION && propertyKey != PROPERTY_RELATED_TITLE;
        }

        /**
         * Rows are recycled, so each sub-view's visibility is first reset to the common layout:
         * icon, title, bubble and count shown; bold title, stars and price hidden. Each case then
         * changes only what differs, so a row that last showed the description does not keep its
         * stars or price.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View rowView;

            if (convertView == null)
            {
                LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
                rowView = inflater.inflate(R.layout.cell_product_detail_row, null);
            }
            else
            {
                rowView = convertView;
            }

            ImageView iconImage = (ImageView)rowView.findViewById(R.id.productDetailThumbnail);
            iconImage.setVisibility(View.VISIBLE);

            TextView productTitleLabel = (TextView)rowView.findViewById(R.id.productDetailTitleFat);
            productTitleLabel.setVisibility(View.GONE);

            TextView titleLabel = (TextView)rowView.findViewById(R.id.productDetailTitle);
            ImageView grayBubble = (ImageView)rowView.findViewById(R.id.grayBubbleIcon);
            grayBubble.setVisibility(View.VISIBLE);

            TextView countLabel = (TextView)rowView.findViewById(R.id.productDetailCount);
            countLabel.setVisibility(View.VISIBLE);

            RelativeLayout starsLayout = (RelativeLayout)rowView.findViewById(R.id.productDetailRatingLayout);
            starsLayout.setVisibility(View.GONE);

            TextView priceLabel = (TextView)rowView.findViewById(R.id.productDetailPriceLabel);
            priceLabel.setVisibility(View.GONE);

            Integer propertyKey = _propertyKeys.get(position);

            switch (propertyKey)
            {
                case PROPERTY_DESCRIPTION:
                    iconImage.setVisibility(View.GONE);
                    productTitleLabel.setVisibility(View.VISIBLE);
                    productTitleLabel.setText(_currentProduct.getName());

                    titleLabel.setText(_currentProduct.getDescription());
                    grayBubble.setVisibility(View.GONE);
                    countLabel.setVisibility(View.GONE);

                    starsLayout.setVisibility(View.VISIBLE);
                    float rating = _currentProduct.getNormalizedAveragePopularityAsFloat();
                    // The star image width scales a 50 dp base by the rating, e.g. a rating of 0.6
                    // at density 2.0 gives 60 pixels.
                    int newStarWidth = (int) (50.0f * _screenDensity * rating);
                    ImageView starImage = (ImageView)rowView.findViewById(R.id.productDetailStars);
                    RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams)starImage.getLayoutParams();
                    rel.width = newStarWidth;
                    starImage.setLayoutParams(rel);

                    priceLabel.setVisibility(View.VISIBLE);
                    priceLabel.setText(_currentProduct.getPriceRange(mContext));
                    break;
                case PROPERTY_RESELLERS:
                    iconImage.setImageResource(R.drawable.valterio);
                    titleLabel.setText(getResources().getString(R.string.compareprices));
                    // Counts above 99 are capped, e.g. 150 shows "99+" while 42 shows the
                    // product's own count string.
                    countLabel.setText(_currentProduct.getNumberOfRetailersAsInteger().intValue() > 99 ? "99+" : _currentProduct.numberOfRetailers);
                    break;
                case PROPERTY_PRICE_HISTORY:
                    iconImage.setImageResource(R.drawable.graph);
                    titleLabel.setText(getResources().getString(R.string.pricehistory));
                    grayBubble.setVisibility(View.GONE);
                    countLabel.setVisibility(View.GONE);
                    break;
                case PROPERTY_NEARBY_STORES:
                    iconImage.setImageResource(R.drawable.location);
                    titleLabel.setText(getResources().getString(R.string.nearbystores));
                    grayBubble.setVisibility(View.GONE);
                    countLabel.setVisibility(View.GONE);
                    break;
                case PROPERTY_INFORMATION:
                    iconImage.setImageResource(R.drawable.info);
                    titleLabel.setText(getResources().getString(R.string.productinformation));
                    grayBubble.setVisibility(View.GONE);
                    countLabel.setVisibility(View.GONE);
                    break;
                case PROPERTY_WRITE_REVIEW:
                    // The icon is filled when reviewSubmitted is true, half when only hasReview is
                    // true, and empty otherwise.
                    ReviewManager reviewManager = ReviewManager.sharedManager();
                    if(reviewManager.reviewSubmitted(_currentProduct))
                    {
                        iconImage.setImageResource(R.drawable.star_filled);
                    }
                    else if(reviewManager.hasReview(_currentProduct))
                    {
                        iconImage.setImageResource(R.drawable.star_half);
                    }
                    else
                    {
                        iconImage.setImageResource(R.drawable.star);
                    }

                    titleLabel.setText(getResources().getString(R.string.writereview));
                    grayBubble.setVisibility(View.GONE);
                    countLabel.setVisibility(View.GONE);
                    break;
                case PROPERTY_USER_REVIEWS:
                    iconImage.setImageResource(R.drawable.user_review);
                    titleLabel.setText(getResources().getString(R.string.userreviews));
                    countLabel.setText(_currentProduct.getNumberOfUserReviewsAsInteger().intValue() > 99 ? "99+" : _currentProduct.numberOfUserReviews);
                    break;
                case PROPERTY_EXPERT_REVIEWS:
                    iconImage.setImageResource(R.drawable.expert_review);
                    titleLabel.setText(getResources().getString(R.string.expertreviews));
                    countLabel.setText(_currentProduct.getNumberOfExpertReviewsAsInteger().intValue() > 99 ? "99+" : _currentProduct.numberOfExpertReviews);
                    break;
                case PROPERTY_RELATED_TITLE:
                    iconImage.setVisibility(View.GONE);
                    titleLabel.setText(getResources().getString(R.string.similarproducts));
                    grayBubble.setVisibility(View.GONE);
                    countLabel.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }

            return rowView;
        }
    }

    /**
     * Draws the related products as square cells in the footer grid, one per entry of
     * _relatedProducts.
     */
    public class ProductGridCellAdapter extends BaseAdapter
    {
        private Context mContext;

        public ProductGridCellAdapter(Context c)
        {
            mContext = c;
        }

        public int getCount()
        {
            return _relatedProducts != null ? _relatedProducts.size() : 0;
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            View gridView;

            if (convertView == null)
            {
                gridView = ((Activity)mContext).getLayoutInflater().inflate(R.layout.cell_product_grid, null);

                // New cells are 140 dp square, e.g. 280 by 280 pixels at density 2.0; recycled
                // cells keep the size they were given.
                int cellSize = (int)(140.0f * _screenDensity);

                gridView.setLayoutParams(new TwoWayAbsListView.LayoutParams(cellSize, cellSize));
            }
            else
            {
                gridView = convertView;
            }

            ProductData product = _relatedProducts.get(position);

            ImageView imageView = (ImageView)gridView.findViewById(R.id.productThumbImage);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // No load is started for a product without an image URL.
            if(product.getImageUrl() != null)
            {
                ImageLoader.getInstance().displayImage(product.getImageUrl().toString(), imageView, _options);
            }

            TextView titleTextView = (TextView)gridView.findViewById(R.id.productThumbTitleLabel);
            titleTextView.setText(product.getName());
            // Titles are limited to one line so every cell keeps the same layout.
            titleTextView.setMaxLines(1);

            TextView numberTextView = (TextView)gridView.findViewById(R.id.productThumbNumberLabel);
            numberTextView.setVisibility(View.GONE);

            // Same star sizing as the description row: 50 dp times the rating.
            float rating = product.getNormalizedAveragePopularityAsFloat();
            int newStarWidth = (int)(50.0f * _screenDensity * rating);
            ImageView starImage = (ImageView)gridView.findViewById(R.id.productThumbStars);
            RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams)starImage.getLayoutParams();
            rel.width = newStarWidth;
            starImage.setLayoutParams(rel);

            TextView priceLabel = (TextView)gridView.findViewById(R.id.productThumbPriceLabel);
            priceLabel.setText(product.getPriceRange(mContext));

            return gridView;
        }
    }

    /**
     * Login, account, list and review callbacks come with the delegate interface, but this screen
     * does nothing with them.
     */
    @Override
    public void didLogin(boolean success)
    {
    }

    @Override
    public void didCreateAccount(boolean success)
    {
    }

    @Override
    public void didGetLists(boolean success, ArrayList<FavoriteList> lists)
    {
    }

    @Override
    public void didCreateList(boolean success, String listId)
    {
    }

    @Override
    public void didRemoveList(boolean success)
    {
    }

    /**
     * Outcome of the remote add started in addProductFavorite. A remote success is then applied to
     * local favorites; if that local add fails, the case counts as a failure, and any failure
     * shows a dialog naming the list, or the generic favorites label when no list name is set.
     */
    @Override
    public void didAddProduct(boolean success)
    {
        // The loading state is cleared first, whatever the outcome.
        setLoading(false);

        MemberManager member = MemberManager.sharedManager();
        FavoriteManager favorites = FavoriteManager.sharedManager();

        if(success)
        {
            if(favorites.addFavoriteProduct(_currentProduct))
            {
                String message = member.favoriteListName() == null ?
                        getResources().getString(R.string.addedtofavorites) :
                        String.format(getResources().getString(R.string.addedto), member.favoriteListName());
                showToast(message);
                refreshButtonsInActionBar();
            }
            else
            {
                Log.d("ProductDetailActivity", "Failed to add product locally!");

                success = false;
            }
        }

        if(!success)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            String favoriteName = member.favoriteListName() == null ? getResources().getString(R.string.favorites) : member.favoriteListName();
            String title = String.format(getResources().getString(R.string.couldnotaddproductto), favoriteName);
            alert.setTitle(title);

            alert.setNegativeButton(R.string.close, null);

            alert.show();
        }
    }

    /**
     * Counterpart of didAddProduct for the remote removal, with the same local follow-up and the
     * same failure dialog.
     */
    @Override
    public void didRemoveProduct(boolean success)
    {
        setLoading(false);

        MemberManager member = MemberManager.sharedManager();
        FavoriteManager favorites = FavoriteManager.sharedManager();

        if(success)
        {
            if(favorites.removeFavoriteProduct(_currentProduct))
            {
                String message = member.favoriteListName() == null ?
                        getResources().getString(R.string.removedfromfavorites) :
                        String.format(getResources().getString(R.string.removedfrom), member.favoriteListName());
                showToast(message);
                refreshButtonsInActionBar();
            }
            else
            {
                Log.d("ProductDetailActivity", "Failed to remove product locally!");

                success = false;
            }
        }

        if(!success)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            String favoriteName = member.favoriteListName() == null ? getResources().getString(R.string.favorites) : member.favoriteListName();
            String title = String.format(getResources().getString(R.string.couldnotremoveproductfrom), favoriteName);
            alert.setTitle(title);

            alert.setNegativeButton(R.string.close, null);

            alert.show();
        }
    }

    @Override
    public void didSubmitReviewWithSuccess(boolean success)
    {
    }
}
