/*
 * Lists the offers for one product, received as a serialized "product" extra, under a header for
 * choosing the sort order. The getStores task fetches fresh product data in the background by
 * category and id, sorted by price when the second sort button is checked. Back on the main thread
 * it replaces _currentProduct and calls updateView. updateView builds the list with its header and
 * StoresAdapter on the first run and afterwards only notifies the adapter, which reads offers from
 * _currentProduct on every call. Tapping a row opens that offer's retailer page, and a null
 * product extra finishes the activity.
 */
package com.valterio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.valterio.android.R;
import com.valterio.android.objects.OfferData;
import com.valterio.android.objects.ProductData;
import com.valterio.android.searching.DeepProductSearch;

import java.util.ArrayList;
import java.util.Locale;

public class StoreListActivity extends BaseActivity {

	private ProductData _currentProduct;
	/**
	 * Id of the checked sort button; _currentSorting below holds its position, which is what the
	 * fetch reads.
	 */
	private int _selectedSegmentId;
	
	private int _currentSorting; // index of the selected sort segment, 1 = price
	
	/**
	 * Shared image options for retailer logos: a stub image while loading, a stop image for empty
	 * or failed URLs, and caching in memory and on disk.
	 */
	private DisplayImageOptions _options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_list_view);
		
		_options = new DisplayImageOptions.Builder()
	    											.showImageOnLoading(R.drawable.progress_stub)
	    											.showImageForEmptyUri(R.drawable.progress_stop)
	    											.showImageOnFail(R.drawable.progress_stop)
	    											.cacheInMemory(true)
	    											.cacheOnDisk(true)
	    											.considerExifParams(true)
	    											.build();
		

		
	    Bundle extras = getIntent().getExtras(); 
	    if (extras != null) {
	    
	        _currentProduct = (ProductData) extras.getSerializable("product");
	        
	        if (_currentProduct != null) {
	        
	        	Log.d("StoreListActivity", "Product data successfully transferred!");
	        
	        	// Loading stays on until onPostExecute in getStores clears it.
	        	setLoading(true);
	        	
	        	new getStores().execute();
	        	
	        } else {
	        	
	        	Log.d("StoreListActivity", "Product data IS NULL!");
	        	finish();
	        }
	    }
	    
	    
	    
	}
	
	
	private void updateView() {
		
		ListView listView = (ListView)findViewById(R.id.listView);
		
		// An existing adapter is the HeaderViewListAdapter that the ListView wraps around
		// StoresAdapter because a header was added, so the inner adapter is unwrapped and told its
		// data changed.
		if (listView.getAdapter() != null) {
			
			((BaseAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		} else {
			
			// The header is added only once, and before setAdapter, which older ListView versions
			// require.
			if (listView.getHeaderViewsCount() == 0) {
			
				// create header view
    			View headerView = View.inflate(this, R.layout.view_sort_price_segment, null);
        		
        		RadioGroup segmentControl = (RadioGroup)headerView.findViewById(R.id.sortSegmentControl);
        		segmentControl.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						
						Log.d("StoreListActivity", "Selected sorting: " + checkedId + ", will refresh...");
						
						_selectedSegmentId = checkedId;
						
						// Finds the position of the checked button among the group's children, so
						// checking the second button sets _currentSorting to 1 and the next fetch
						// sorts by price; every child is cast to RadioButton.
						for (int idx = 0; idx < group.getChildCount(); idx++) {
							
							RadioButton rb = (RadioButton)group.getChildAt(idx);
							if (rb.getId() == checkedId) {
								_currentSorting = idx;
								break;
							}
						}
						
						// refresh because of new sorting
			        	new getStores().execute();
						
					}
				});
        		
        		listView.addHeaderView(headerView);
			
        		
        	}
			listView.setAdapter(new StoresAdapter(this));
		}
		
		// The click listener is set once and survives later refreshes.
		if (listView.getOnItemClickListener() == null) {
		    
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        public void onItemClick(AdapterView<?> parent, View view,
		    	    int position, long id) {
		    					    	
		    		// we need to correct for the header view
		    		openWebViewForIndex(position-1);	    		
		        }
		    });
		}
		
	}
	
	/**
	 * Looks up the offer by position in the current offers, since StoresAdapter returns no item
	 * objects; rows without a retailer URL do nothing.
	 */
	private void openWebViewForIndex(int rowIndex) {
		
		// the header row has no offer
		if (rowIndex < 0) {
			return;
		}
		
		// find representing offer
		OfferData offer = _currentProduct.getOffers().get(rowIndex);
		
		if (offer.getRetailerUrl() != null) {
    		
    		Intent intent = new Intent(this, WebActivity.class);
    		intent.putExtra("title", offer.getRetailerName());
    		intent.putExtra("url", offer.getRetailerUrl());
    		startActivity(intent);
    		
    	}
		
	}
	
	
	
	
	/**
	 * Reads the outer _currentProduct on each call, so replacing that field and notifying is
	 * enough to show new offers.
	 */
	private class StoresAdapter extends BaseAdapter  {
		
		private Context mContext;

	    public StoresAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return _currentProduct.getOffers().size();
	    }

	    /**
	     * No items or ids are exposed; clicks are resolved by position in openWebViewForIndex.
	     */
	    public Object getItem(int position) {
	        return null;
	    }

	    public long getItemId(int position) {
	        return 0;
	    }

	    /**
	     * Rows are recycled, so every branch below sets both visibility and text color explicitly;
	     * otherwise a recycled row would keep the previous offer's state.
	     */
	    public View getView(int pos, View convertView, ViewGroup parent) {
	        // inflate a new row if it's not recycled
	        if (convertView == null) {
	        	convertView = View.inflate(mContext, R.layout.cell_store_list_row, null);
	        }

	        // grab record
	        OfferData offer = _currentProduct.getOffers().get(pos);
	        
	        // title
	        TextView txtStoreTitle = (TextView)convertView.findViewById(R.id.storeTitle);
	        txtStoreTitle.setText(offer.getRetailerName());
	        
	        
	        // logo / default name
	        ImageView imgStoreLogo = (ImageView)convertView.findViewById(R.id.storeLogo);
	        
	        // A logo replaces the retailer name; without one, the name shows and the logo view is
	        // removed.
	        if (offer.retailerLogo != null) {
	        	
	        	ImageLoader.getInstance().displayImage(offer.retailerLogo, imgStoreLogo, _options);
	        	imgStoreLogo.setVisibility(View.VISIBLE);
	        	txtStoreTitle.setVisibility(View.GONE);
	        	
	        } else {
	        	
	        	txtStoreTitle.setVisibility(View.VISIBLE);
	        	imgStoreLogo.setVisibility(View.GONE);
	        }
	        
	        
	        // stars
	        ImageView imgStarLevel = (ImageView)convertView.findViewById(R.id.storeStars);
	        
	        float starLevel = offer.getNormalizedAveragePopularityAsFloat();
	        // The star strip is sized by width: 50 scaled by the inherited _screenDensity and by
	        // the level, so a level of 0.5 at density 2.0 gives 50 pixels.
	        int newStarWidth = (int)(50 * _screenDensity * starLevel);
	        
	        RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams)imgStarLevel.getLayoutParams(); 
	        rel.width = newStarWidth;
	        imgStarLevel.setLayoutParams(rel);
	       
	        
	        // price
	        TextView txtPrice = (TextView)convertView.findViewById(R.id.storePrice);
	        txtPrice.setText(offer.getPrice().toLocalizedString(Locale.getDefault(), true));
	        
	        
	        // shipping
	        TextView txtPriceShipping = (TextView)convertView.findViewById(R.id.storePriceWithShipping);
	        String inclShippingTxt = getResources().getString(R.string.inclshipping_);
	        txtPriceShipping.setText(inclShippingTxt + " " + offer.getPriceWithShipping().toLocalizedString(Locale.getDefault(), true));
	        
	        
	        // stock
	        TextView txtStock = (TextView)convertView.findViewById(R.id.stockStatus);
	        txtStock.setText(offer.getStock());
	        
	        // The stock text is compared case-insensitively with the localized in-stock,
	        // out-of-stock and pre-order strings to pick green, orange or blue; anything else is
	        // gray.
	        if (offer.getStock().equalsIgnoreCase(getResources().getString(R.string.instock))) {
	        	txtStock.setTextColor(getResources().getColor(R.color.pr_green));
	        } else if (offer.getStock().equalsIgnoreCase(getResources().getString(R.string.outofstock))) {
	        	txtStock.setTextColor(getResources().getColor(R.color.pr_orange));
	        } else if (offer.getStock().equalsIgnoreCase(getResources().getString(R.string.preorder))) {
	        	txtStock.setTextColor(getResources().getColor(R.color.pr_blue));
	        } else {
	        	txtStock.setTextColor(getResources().getColor(R.color.pr_gray));
	        }
	        
	        
            
            return convertView;
	        
	        
	    }
	}

	
	
	/**
	 * Runs the deep search off the main thread and keeps its result in product for onPostExecute;
	 * it is started on creation and again on each sort change.
	 */
	private class getStores extends AsyncTask<Void, Void, Void> {
		ProductData product;

		@Override
		protected Void doInBackground(Void... params) {
			
			DeepProductSearch deepRequest = new DeepProductSearch();
			
			boolean sortByPrice = false;
			
			// Only sort position 1 requests price sorting; every other position uses the default
			// order.
			if (_currentSorting == 1) {
				sortByPrice = true;
			}
			
			ArrayList<ProductData> results = deepRequest.deepProductSearch(_currentProduct.getCategoryId(), _currentProduct.getId(), sortByPrice);
			
			if (results != null) {
				// A result is kept only when exactly one product comes back; null, empty or
				// multiple results leave product null, so the current product stays.
				if (results.size() == 1) {
					product = results.get(0);
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// The product is replaced here on the main thread, where the list's adapter reads it.
			if (product != null) {
				_currentProduct = product;
			}
			
			// The list is built or refreshed only when the product has a local store set, but
			// loading is cleared either way.
			if (_currentProduct != null && _currentProduct.localStoreSet != null) {
				updateView();
			}
			
			setLoading(false);
		}

	}
	
	
}
