package com.valterio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.valterio.android.R;
import com.valterio.android.data.GlobalVariables;
import com.valterio.android.objects.FilterCollection;
import com.valterio.android.objects.FilterData;
import com.valterio.android.objects.PriceData;
import com.valterio.android.searching.ProductsSearching;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Screen for narrowing a search by price range and by either graphical filters (_currentSorting 0)
 * or plain filters (_currentSorting 1). On done it returns "min", "max" and the filter list of the
 * active mode as the result.
 */
public class FilterActivity
extends BaseActivity {
	// Internal
	private ArrayList<FilterCollection>	_graphicalFilters;
	private FilterCollection			_filterCollection;
	private String						_currentCategoryId;
	private int							_currentSorting;
	
	// Views
	private SeekBar						_minPriceSeekBar;
	private SeekBar						_maxPriceSeekBar;
	private TextView					_minPriceTextView;
	private TextView					_maxPriceTextView;
	private String						_currencyString;
	private ViewGroup					_segmentLinearLayout;
	
	// Prices
	private int							_currentMinimumPrice;
	private int							_currentMaximumPrice;
	private int							_globalMaximumPrice;
	
	// Configuration
	private boolean						_adapterNeedsUpdate;
	private boolean						_didAddHeaderView;
	
	// Image options
	private DisplayImageOptions			_options;
	
	/**
	 * Extras "min", "max", "category", "useGraphicalFilter", "graphicalfilters" and "filters"
	 * decide which filter mode opens and whether anything is fetched. Without extras the header
	 * and list are never configured.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_view);
		
		// ImageLoader
		if (!ImageLoader.getInstance().isInited()) {
			// The image loader is a process-wide singleton, so it is configured only if nothing
			// has initialised it yet.
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.threadPriority(Thread.NORM_PRIORITY - 2)
				.denyCacheImageMultipleSizesInMemory()
				.diskCacheFileNameGenerator(new Md5FileNameGenerator())
				.diskCacheSize(50 * 1024 * 1024) // Max 50MB disk file cache size
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.build();
			
			ImageLoader.getInstance().init(config);
		}
		
		// ImageLoader options
		_options = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.progress_stub)
			.showImageForEmptyUri(R.drawable.progress_stop)
			.showImageOnFail(R.drawable.progress_stop)
			.cacheInMemory(true)
			.cacheOnDisk(true)
			.considerExifParams(true)
			.build();
		
		ListView listView = (ListView)this.findViewById(R.id.listView);
		listView.setBackgroundColor(this.getResources().getColor(R.color.pr_light_gray));
		
		// Set globalMaximumPrice according to global site
		if (GlobalVariables.globalSite.indexOf("valterio.se") > -1 || GlobalVariables.globalSite.indexOf("valterio.dk") > -1) {
			// This value is the top of both sliders. A maximum equal to it means "no upper limit"
			// and is returned as 0.
			_globalMaximumPrice = 15000;
		} else {
			_globalMaximumPrice = 1500;
		}
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// Get prices
			_currentMinimumPrice = bundle.getInt("min");
			_currentMaximumPrice = bundle.getInt("max");
			
			// Get currency string
			_currencyString = GlobalVariables.globalCurrency;
			
			boolean useGraphicalFilter = bundle.getBoolean("useGraphicalFilter");
			
			// Get category id
			_currentCategoryId = bundle.getString("category");
			
			_graphicalFilters = (ArrayList<FilterCollection>)bundle.getSerializable("graphicalfilters");
			_filterCollection = (FilterCollection)bundle.getSerializable("filters");
			
			// With no filters passed but a category known, graphical filters are fetched first. If
			// none come back, getGraphicalFilters falls back to plain filters.
			if (_graphicalFilters == null && _filterCollection == null && _currentCategoryId != null) {
				// Try getting graphical filters first
				this.setLoading(true);
				
				// Retrive from remote service asynchronously
				new getGraphicalFilters().execute();
			} else if (_graphicalFilters == null && _filterCollection != null) {
				// Only plain filters were passed, so the plain list is shown.
				_currentSorting = 1;
			} else if (_graphicalFilters != null && !useGraphicalFilter) {
				// Graphical filters exist but the caller asked for the plain list. The toggle is
				// still shown so the user can switch.
				_currentSorting = 1;
			}
			
			// Configure views
			this.updateHeader();
			this.updateListView();
		}
	}
	
	/**
	 * Also called from resetAllFilter. The header is added only once, but the price sliders and
	 * labels are refreshed on every call.
	 */
	private void updateHeader() {
		// Add header view
		ListView listView = (ListView)this.findViewById(R.id.listView);
		// Adding the header again would put a second slider row above the list and shift every
		// position that openFilter maps.
		if (listView != null && !_didAddHeaderView) {
			// Set flag
			_didAddHeaderView = true;
			
			// Add slider and segment layout viewgroups
			View view = View.inflate(this, R.layout.fragment_price_slider, null);
			listView.addHeaderView(view);
			
			// Get reference to segment layout
			_segmentLinearLayout = (ViewGroup)view.findViewById(R.id.toggleFilterTypeLayout);
			
			// Get reference to RadioGroup within segment layout
			RadioGroup radioGroup = (RadioGroup)_segmentLinearLayout.findViewById(R.id.toggleFilterTypeSegmentControl);
			
			// Select segment according to current selection
			if (_currentSorting == 1) {
				// Check last radio button
				RadioButton radioButton = (RadioButton)radioGroup.getChildAt(radioGroup.getChildCount() - 1);
				// The last radio button stands for the plain mode, so the group's initial state
				// matches _currentSorting 1.
				radioButton.setChecked(true);
			}
			
			// Add listener
			radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
				// A button's position in the group becomes _currentSorting: 0 is graphical, 1 is
				// plain. Reordering the buttons swaps the modes. Plain filters are fetched lazily
				// the first time that mode is picked.
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					Log.d("FilterActivity", "Selected filter type: " + checkedId + ", will refresh...");
					
					// Try to find checkedId in group
					for (int i = 0; i < group.getChildCount(); i++) {
						// Get RadioButton
						RadioButton radioButton = (RadioButton)group.getChildAt(i);
						
						// Ensure checkedId
						if (radioButton.getId() == checkedId) {
							// Set current sorting
							_currentSorting = i;
							
							// Check for filters
							if (_currentSorting == 1 && _filterCollection == null) {
								// Get old fashioned filters asynchronously
								new getFilters().execute();
							}
							
							// Force adapter refresh
							_adapterNeedsUpdate = true;
							
							// Break for loop
							break;
						}
					}
					
					// Refresh list
					updateListView();
				}
			});
			
			// Locate references
			_minPriceTextView = (TextView)view.findViewById(R.id.filterLowestPriceTextView);
			_minPriceSeekBar = (SeekBar)view.findViewById(R.id.filterLowestPriceSeekBar);
			_minPriceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					minSeekBarChanged(progress);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
			});
			
			_maxPriceTextView = (TextView)view.findViewById(R.id.filterHighestPriceTextView);
			_maxPriceSeekBar = (SeekBar)view.findViewById(R.id.filterHighestPriceSeekBar);
			_maxPriceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					maxSeekBarChanged(progress);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// Do nothing
				}
			});
		}
		
		// Check if required to display all max price, like 15 000+
		if (_currentMaximumPrice == 0) {
			// A stored maximum of 0 means unlimited. It is shown as the global maximum, which the
			// max label marks with "+".
			_currentMaximumPrice = _globalMaximumPrice;
		}
		
		// Configure slider and labels
		this.updateMinPriceLabel();
		// Setting a seek bar's progress runs its change listener when the value changes, which
		// re-derives the price from the bar. Prices therefore snap to whole percents of the global
		// maximum: 1234 of 15000 gives progress 92, and the minimum becomes 1200.
		this.updateMinSeekBar();
		this.updateMaxPriceLabel();
		this.updateMaxSeekBar();
	}
	
	private void updateMinPriceLabel() {
		PriceData priceData = new PriceData(new BigDecimal(_currentMinimumPrice), _currencyString);
		_minPriceTextView.setText(priceData.toLocalizedString(Locale.getDefault(), false));
	}
	
	/**
	 * The minimum bar is inverted: progress 100 is price 0. For example, 3000 of 15000 is 20%, so
	 * progress is 80.
	 */
	private void updateMinSeekBar() {
		int progress = 100 - (int)((float)_currentMinimumPrice / (float)_globalMaximumPrice * 100.0f);
		_minPriceSeekBar.setProgress(progress);
	}
	
	private void minSeekBarChanged(int progress) {
		// Progress is kept at 1 or more, so the minimum stays at or below 99% of the global
		// maximum (14850 of 15000).
		progress = Math.max(progress, 1);
		_currentMinimumPrice = (int) ((float) (100 - progress) / 100.0f * (float) _globalMaximumPrice);
		// Keeps the maximum at least one percent above the minimum. Minimum bar 30 means 70%; if
		// the maximum bar is at 60, it moves to 71.
		if ((100 - progress) >= _maxPriceSeekBar.getProgress()) {
			_maxPriceSeekBar.setProgress((100 - progress) + 1);
		}
		this.updateMinPriceLabel();
	}
	
	private void updateMaxPriceLabel() {
		PriceData priceData = new PriceData(new BigDecimal(_currentMaximumPrice), _currencyString);
		// At the global maximum the label reads like "15 000+", meaning no upper bound.
		String suffix = (_currentMaximumPrice == _globalMaximumPrice) ? "+" : "";
		_maxPriceTextView.setText(priceData.toLocalizedString(Locale.getDefault(), false) + suffix);
	}
	
	private void updateMaxSeekBar() {
		// Progress is the maximum as a percent of the global maximum, for example 6000 of 15000
		// gives 40.
		int progress = (int) ((float) _currentMaximumPrice / (float) _globalMaximumPrice * 100.0f);
		_maxPriceSeekBar.setProgress(progress);
	}
	
	private void maxSeekBarChanged(int progress) {
		// Progress is kept at 1 or more, so the maximum is at least 1% of the global maximum (150
		// of 15000).
		progress = Math.max(progress, 1);
		_currentMaximumPrice = (int) ((float) progress / 100.0f * (float) _globalMaximumPrice);
		// Keeps the minimum one percent below the maximum. Maximum 40% with the minimum bar at 50
		// (50%) moves the minimum bar to 61, which is 39%.
		if (progress <= (100 - _minPriceSeekBar.getProgress())) {
			_minPriceSeekBar.setProgress((100 - progress) + 1);
		}
		this.updateMaxPriceLabel();
	}
	
	/**
	 * Requires updateHeader to have run first, because the toggle layout comes from the header.
	 */
	private void updateListView() {
		// Configure list view
		ListView listView = (ListView)this.findViewById(R.id.listView);
		// A new adapter is built when none is set or the mode or data changed. Otherwise the list
		// holds a HeaderViewListAdapter, because of the header view, and the real adapter must be
		// unwrapped before it is notified.
		if (listView.getAdapter() == null || _adapterNeedsUpdate) {
			// Reset flag
			_adapterNeedsUpdate = false;
			
			// Show filter type toggle?
			if (_graphicalFilters != null) {
				// The mode toggle appears only once graphical filters exist.
				_segmentLinearLayout.setVisibility(View.VISIBLE);
			}
			
			// Set adapter
			if (_currentSorting == 0) listView.setAdapter(new GraphicalFilterAdapter(this));
			else listView.setAdapter(new FilterAdapter(this));
		} else {
			// Notifies the attached observers that the underlying data has been changed and any View reflecting the data set should refresh itself.
			((BaseAdapter)((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		}
		
		// Add click listener if applicable
		if (listView.getOnItemClickListener() == null && _currentSorting == 1) {
			// The listener is set once and stays after switching back to graphical mode, so
			// openFilter checks the mode again.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Request new activity showing a list of the selected filters options
					openFilter(position);
				}
			});
		}
	}
	
	/**
	 * List position 0 is the header, so the filter index is position - 1.
	 */
	private void openFilter(int position) {
		// Position 0 is the header view
		int index = position - 1;
		if (_currentSorting == 1 && index >= 0) {
			// Get current filter
			FilterData filterData = _filterCollection._filters.get(index);
			
			// Create intent
			Intent intent = new Intent(this, FilterSelectActivity.class);
			
			// Pass parameters
			intent.putExtra("index", index);
			intent.putExtra("filter", filterData);
			
			// Fire intent
			this.startActivityForResult(intent, 0);
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Request code 0 is the one used in openFilter.
    	if (requestCode == 0) {
    		// Found updated filter?
    		if (resultCode == RESULT_OK && data != null) {
    			Bundle bundle = data.getExtras();
    			if (bundle != null) {
    				// Get filter index
    				int index = bundle.getInt("index");
    				
    				// Get filter data
    				FilterData filterData = (FilterData)bundle.getSerializable("filter");
    				
    				// Replaces the entry at the index sent out in openFilter with the edited
    				// filter returned by FilterSelectActivity.
    				if (filterData != null) {
    					Log.d("FilterActivity", "Found selected filter, will update...");
    					
    					// Add into global filter collection
    					_filterCollection._filters.set(index, filterData);
    					
    					// Update list
    					this.updateListView();
    				}
    			}
    		}
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_filter, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			// Create intent
			Intent returnIntent = new Intent();
			
			// Set prices
			returnIntent.putExtra("min", _currentMinimumPrice);
			
			// Converts "at the global maximum" back to 0, meaning no upper limit, to match how the
			// maximum is read in updateHeader.
			if (_currentMaximumPrice == _globalMaximumPrice) {
				_currentMaximumPrice = 0;
			}
			
			returnIntent.putExtra("max", _currentMaximumPrice);
			
			// Set filters
			if (_currentSorting == 0) {
				// Only the list for the active mode is returned.
				returnIntent.putExtra("graphicalfilters", _graphicalFilters);
			} else {
				returnIntent.putExtra("filters", _filterCollection);
			}
			
            // Set result code
			this.setResult(RESULT_OK, returnIntent);
			
			// Finish this activity
			this.finish();
		} else if (item.getItemId() == R.id.action_reset_all_filters) {
			this.resetAllFilter();
		}
		
		return super.onOptionsItemSelected(item);
	}
    
    /**
     * Clears selections in place and sets both prices to 0. updateHeader then turns the 0 maximum
     * into the global maximum and moves the sliders.
     */
    private void resetAllFilter() {
    	// Reset all graphical filters
    	if (_graphicalFilters != null) {
    		for (int i = 0; i < _graphicalFilters.size(); i++) {
    			FilterCollection filterCollection = _graphicalFilters.get(i);
    			if (filterCollection._graphicalFilters != null) {
    				for (int k = 0; k < filterCollection._graphicalFilters.size(); k++) {
    					FilterData filter = filterCollection._graphicalFilters.get(k);
    					filter.selected = false;
    				}
    			}
    		}
    	}
    	
    	// Reset all filters
    	if (_filterCollection != null && _filterCollection._filters != null) {
    		for (int i = 0; i < _filterCollection._filters.size(); i++) {
    			FilterData filterData = _filterCollection._filters.get(i);
    			filterData.selectedFilter = null;
    		}
    	}
    	
    	// Reset prices
    	_currentMinimumPrice = 0;
    	_currentMaximumPrice = 0;
    	
    	// Update view
    	this.updateHeader();
    	this.updateListView();
    }
    
    private void imageThumbnailPressed(View view) {
    	// Get filter from view
    	String filterDisplay = (String)view.getTag(R.id.filterDisplay);
    	// The tags are set in GraphicalFilterAdapter: filterDisplay holds the collection name and
    	// filterImage holds the filter value.
    	String filterValue = (String)view.getTag(R.id.filterImage);
    	
    	// Did change value?
    	boolean didChange = false;
    	
    	// Iterate filters to see which filters are currently selected
    	for (int i = 0; i < _graphicalFilters.size(); i++) {
    		FilterCollection filterCollection = _graphicalFilters.get(i);
    		if (filterCollection.name.equalsIgnoreCase(filterDisplay)) {
    			// Traverse matching filter set
    			for (int k = 0; k < filterCollection._graphicalFilters.size(); k++) {
    				// Get graphical filter
    				FilterData filter = filterCollection._graphicalFilters.get(k);
    				// Tapping toggles that value and clears its siblings, so at most one value per
    				// collection is selected.
    				if (filter.value.equals(filterValue)) {
    					if (!filter.selected) {
    						// Select filter
        					filter.selected = true;
    					} else {
        					filter.selected = false;
    					}
    				} else {
    					// Unselect filter
    					filter.selected = false;
    				}
    			}
    			
    			// Set flag
    			didChange = true;
    			
    			// Break for loop
    			break;
    		}
    	}
    	
    	// Check if selected value did change. Required in order to re-render the list.
    	if (didChange) {
        	// Show progress bar
        	this.setLoading(true);
    		
    		// The graphical filters are fetched again with the current selections, and the result
    		// replaces _graphicalFilters. If no collection name matches, nothing is fetched.
    		Log.d("FilterActivity", "Image thumbnail pressed with filter value: " + filterValue);
    		
	    	// Retrive from remote service asynchronously
			new getGraphicalFilters().execute();
    	}
    }
    
    /**
     * Returns null when no graphical filters are loaded. Otherwise it returns the selected values
     * joined by commas, for example "red,blue", or "" when none are selected.
     */
    private String compositeFilterValues() {
    	String filterValues = null;
    	
    	// Iterate filters to see which filters are currently selected
    	if (_graphicalFilters != null) {
    		filterValues = "";
    		
    		// Will add comma if more than one filter
    		boolean isFirst = true;
    		
    		for (int i = 0; i < _graphicalFilters.size(); i++) {
    			FilterCollection filterCollection = _graphicalFilters.get(i);
    			if (filterCollection._graphicalFilters != null) {
    				for (int k = 0; k < filterCollection._graphicalFilters.size(); k++) {
    					FilterData filter = filterCollection._graphicalFilters.get(k);
    					if (filter.selected) {
    						// Add comma if not first selected filter
    						if (isFirst) {
    							isFirst = false;
    						} else {
    							filterValues += ",";
    						}
    						
    						// Add filter value
    						filterValues += filter.value;
    					}
    				}
    			}
    		}
    	}
    	
    	return filterValues;
    }
    
    /**
     * doInBackground fetches the filters off the main thread. onPostExecute runs on the main
     * thread, hands them to _filterCollection and rebuilds the adapter.
     */
    private class getFilters
	extends AsyncTask<Void, Void, Void> {
		ArrayList<FilterData> filters;
		
		@Override
		protected Void doInBackground(Void... params) {
			if (_currentCategoryId != null) {
				// Get data
				ProductsSearching productsSearching = new ProductsSearching();
				
				// Create filter collection if required
				if (_filterCollection == null) {
					_filterCollection = new FilterCollection();
				}
				
				// Get filters
				filters = productsSearching.filterSearch(_currentCategoryId);
			}
			
			return null;
		}
		
		/**
		 * The progress bar is hidden whether or not filters were found.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// Products
			if (filters != null) {
				Log.d("FilterActivity", "Did get filters, will refresh...");
				_filterCollection._filters = filters;
				
				// Reset adapter
				_adapterNeedsUpdate = true;
				updateListView();
			} else {
				Log.d("FilterActivity", "Didn't find any filters!");
			}
			
			// Hide progress bar
			setLoading(false);
		}
	}
	
    /**
     * Replaces _graphicalFilters with the search result for the category and the current
     * selections. A refetch that finds none keeps the current list.
     */
    private class getGraphicalFilters
	extends AsyncTask<Void, Void, Void> {
		ArrayList<FilterCollection> graphicalFilters;
		
		@Override
		protected Void doInBackground(Void... params) {
			if (_currentCategoryId != null) {
				Log.d("FilterActivity", "Will get graphical filters...");
				
				// Get data
				ProductsSearching productsSearching = new ProductsSearching();
				
				// Get filter values
				String filterValues = compositeFilterValues();
				
				// Get filters
				graphicalFilters = productsSearching.graphicalFilterSearch(_currentCategoryId, filterValues);
			}
			
			return null;
		}
		
		/**
		 * The progress bar is hidden here whenever a guide list is shown. On fallback it stays
		 * visible until getFilters finishes.
		 */
		@Override
		protected void onPostExecute(Void result) {
			if (graphicalFilters != null) {
				_graphicalFilters = graphicalFilters;
			}
			
			// Products
			if (_graphicalFilters != null) {
				Log.d("FilterActivity", "Did get graphical filters, will refresh...");
				
				// Update adapter
				_adapterNeedsUpdate = true;
				updateListView();
				
				// Hide progress bar
				setLoading(false);
			} else {
				// Try getting old fashioned filters
				if (_filterCollection == null) {
					// No graphical filters came back, so the plain mode is selected before its
					// data is fetched.
					Log.d("FilterActivity", "Didn't find graphical filters, will get normal filters...");
					
					// Show old fashioned filters
					_currentSorting = 1;
					
					new getFilters().execute();
				}
			}
		}
	}
    
    /**
     * One row per filter collection, with a thumbnail strip of its values.
     */
    private class GraphicalFilterAdapter extends BaseAdapter {
    	Context mContext;
    	
        public GraphicalFilterAdapter(Context context) {
        	mContext = context;
        }
		
		@Override
		public int getCount() {
			return (_graphicalFilters != null) ? _graphicalFilters.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
        
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Need to inflate cell?
			if (convertView == null) {
				// Inflate cell from XML
				convertView = View.inflate(mContext, R.layout.cell_graphical_filter, null);
				convertView.setBackgroundColor(Color.WHITE);
			}
			
			// Get linear layout
			LinearLayout thumbnailRow = (LinearLayout)convertView.findViewById(R.id.thumbnailRow);
			// Recycled rows still hold the previous row's thumbnails.
			if (thumbnailRow.getChildCount() > 0) {
				thumbnailRow.removeAllViews();
			}
			
			// Get filter object
			FilterCollection question = _graphicalFilters.get(position);
			
			// Configure cell
			String display = String.format("%d", question._graphicalFilters != null ? question._graphicalFilters.size() : 0);
			// The title reads as the collection's display name followed by the value count
			// formatted with R.string.quantity_.
			String answers = String.format(FilterActivity.this.getResources().getString(R.string.quantity_), display);
			
			TextView titleRow = (TextView)convertView.findViewById(R.id.titleRow);
			titleRow.setText(question.display + ", " + answers);
			
			// Add filters
			if (question._graphicalFilters != null) {
				for (int k = 0; k < question._graphicalFilters.size(); k++) {
					FilterData filter = question._graphicalFilters.get(k);
					// Values without an image get no thumbnail, so they cannot be tapped.
					if (filter.image != null) {
						// Inflate linear layout for each thumbnail
						View thumbnailView = View.inflate(mContext, R.layout.cell_graphical_thumbnail, null);
						
						// Set text
						TextView textView = (TextView)thumbnailView.findViewById(R.id.filterDisplay);
						textView.setText(filter.display);
						
						// Set image
						ImageView imageView = (ImageView)thumbnailView.findViewById(R.id.filterImage);
						
						// Thumbnail views are freshly inflated, so unselected ones need no
						// background reset.
						if (filter.selected) {
							Log.d("FilterActivity", "Filter is selected, will mark background blue...");
							
							imageView.setBackgroundResource(R.color.pr_blue);
						}
						
						// Create tags
						imageView.setTag(R.id.filterDisplay, question.name);
						// imageThumbnailPressed reads these two tags to find the tapped collection
						// and value.
						imageView.setTag(R.id.filterImage, filter.value);
						
						// Define onclick listener
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								imageThumbnailPressed(v);
							}
						});
						
						// Asynchronously load and display image
			            ImageLoader.getInstance().displayImage(filter.image, imageView, _options);
			            
						// Insert into linearlayout
						thumbnailRow.addView(thumbnailView);
					}
				}
			}

			return convertView;
		}
    }

    private class FilterAdapter extends BaseAdapter {
    	Context mContext;
    	
        public FilterAdapter(Context context) {
        	mContext = context;
        }
		
		@Override
		public int getCount() {
			return (_filterCollection != null && _filterCollection._filters != null) ? _filterCollection._filters.size() : 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
        
        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Need to inflate cell?
			if (convertView == null) {
				// Inflate cell from XML
				convertView = View.inflate(mContext, R.layout.cell_generic, null);
				convertView.setBackgroundResource(R.drawable.white_lightgray_selector);
			}
			
			// Get filter object
			FilterData filter = _filterCollection._filters.get(position);
			
			// Configure cell
			TextView titleLabel = (TextView)convertView.findViewById(R.id.titleLabel);
			titleLabel.setText(filter.getType());
			
			TextView valueLabel = (TextView)convertView.findViewById(R.id.valueLabel);
			// Rows are recycled, so the value label is hidden and cleared when nothing is
			// selected.
			if (filter.selectedFilter != null) {
				valueLabel.setVisibility(View.VISIBLE);
				valueLabel.setText(filter.selectedFilter.getName());
			} else {
				valueLabel.setVisibility(View.GONE);
				valueLabel.setText(null);
			}
			
			return convertView;
		}
    }
}
