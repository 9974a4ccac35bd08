/*
 * Runs the app's home screen: a five-page ViewPager of ProductGridFragment pages (favorites,
 * search, popular and two category pages) between a header fragment and a footer fragment, and
 * routes user actions to those pages. onCreate sets global domains, restores member details, sets
 * up the database and image loader, and fills the two category slots before building the pager
 * adapter, because pages 3 and 4 read those fields when they are created. Child screens are
 * started with startActivityForResult, and onActivityResult picks a branch by request code. Each
 * branch changes fields on the matching page fragment and then asks it to reload. Typed search
 * text starts a background suggestion lookup whose results, merged with stored search history,
 * fill an overlay list; choosing an entry opens the category screen. The _adjustedFirstTimeIndex
 * flag stops swipe handling until the first window focus has put the pager on page 2.
 */
package com.valterio.android.activities;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.valterio.android.R;
import com.valterio.android.data.CountryDomains;
import com.valterio.android.data.GlobalVariables;
import com.valterio.android.fragments.HomeFooterFragment;
import com.valterio.android.fragments.HomeHeaderFragment;
import com.valterio.android.fragments.ProductGridFragment;
import com.valterio.android.managers.FavoriteManager;
import com.valterio.android.managers.MemberManager;
import com.valterio.android.managers.SearchManager;
import com.valterio.android.managers.StatisticManager;
import com.valterio.android.objects.CategoryData;
import com.valterio.android.objects.CategoryMatchData;
import com.valterio.android.objects.FilterCollection;
import com.valterio.android.objects.ProductData;
import com.valterio.android.searching.SuggestionSearch;
import com.valterio.android.wordpress.WPData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class HomeActivity extends FragmentActivity implements ProductGridFragment.ProductFragmentInteractionListener, HomeHeaderFragment.HeaderSearchQueryListener  {
	/**
	 * Request codes tell onActivityResult which child screen a result came from;
	 * REQUEST_CODE_APP_SETTINGS matches none of its branches, so a settings result does nothing
	 * there.
	 */
	private final static int REQUEST_CODE_SEARCH_CATEGORY = 0;
	private final static int REQUEST_CODE_FILTER_ACTIVITY = 1;
	private final static int REQUEST_CODE_BARCODE_SCANNER = 2;
	private final static int REQUEST_CODE_PRODUCT_DETAIL = 3;
	private final static int REQUEST_CODE_APP_SETTINGS = 4;
	private final static int REQUEST_CODE_FAVORITE_LIST = 5;
	
	private ViewPager _productPager;
	/**
	 * Holds the five page fragments for as long as the activity lives; every handler casts getItem
	 * results from it to reach the live page.
	 */
	SectionsPagerAdapter _mSectionsPagerAdapter;
	private HomeHeaderFragment _headerFragment;
	private HomeFooterFragment _footerFragment;
	private View _footerFragmentSpacer;
	private ListView _searchResultListView;
	private ArrayList<String> _searchSuggestions;
	/**
	 * Last text typed, scanned or chosen. Empty means no keyword; the category-result branch
	 * passes it to the search page.
	 */
	private String _searchKeyword = "";
	/**
	 * _adjustedFirstTimeIndex is set once by the first window focus. _searching stops a second
	 * suggestion task from starting while one is running. _supplementalViewsHidden records whether
	 * header and footer are hidden, so setViewsHidden acts only on a change.
	 */
	private boolean _adjustedFirstTimeIndex, _searching, _supplementalViewsHidden;
	
	/**
	 * Ids and names for pages 3 and 4. updateCategoryStatistics fills them, and it must run before
	 * SectionsPagerAdapter is built, because the adapter's constructor reads them.
	 */
	private String _mostPopularCategoryId, _mostPopularCategoryName, _secondMostPopularCategoryId, _secondMostPopularCategoryName;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

        Log.d("HomeActivity", "HomeActivity was created");

        // Phones are locked to portrait. Tablets may rotate, which reaches onConfigurationChanged.
        if (!BaseActivity.isTabletDevice(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Set global variables
        GlobalVariables.globalFeed = CountryDomains.getFeedDomain(this);
        GlobalVariables.globalSite = CountryDomains.getSiteDomain(this);
        GlobalVariables.globalMember = CountryDomains.getMemberDomain(this);
        GlobalVariables.globalAbbreviation = CountryDomains.getMemberCountryAbbreviation(this);

        //Restore user details
        MemberManager memberInstance = MemberManager.sharedManager();
        memberInstance.readUserDetails(this);

        // A failed setup only shows a dialog; startup goes on regardless.
        boolean databaseSetupSuccess = WPData.setupDatabase("pr_sql_002", this);
        if (!databaseSetupSuccess) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            alert.setTitle("Couldn't create database!");
            alert.setMessage("This is a debug message indicating that the database wasn't created successfully. Please contact the developer.");
            alert.setNegativeButton("Close", null);
            alert.show();
        }

        // Create global configuration and initialize ImageLoader with this configuration
        if (!ImageLoader.getInstance().isInited()) {
            // Built only when the shared loader is not yet set up, so a recreated activity does
            // not set it up twice. Settings: lower thread priority, one cached size per image in
            // memory, MD5 file names, a 50 × 1024 × 1024 = 52,428,800-byte disk cache, and LIFO
            // order so the newest image requests load first.
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                    .diskCacheSize(50 * 1024 * 1024)
                    .tasksProcessingOrder(QueueProcessingType.LIFO)
                    .build();
            ImageLoader.getInstance().init(config);
        }

        //Ensure default or given values
        updateCategoryStatistics();

        // The adapter is created after updateCategoryStatistics. During that earlier call both the
        // adapter and _headerFragment were still null, so only the default or statistic ids and
        // names were stored.
        _mSectionsPagerAdapter = new SectionsPagerAdapter(this, getFragmentManager());
        _footerFragmentSpacer = findViewById(R.id.footerFragmentSpacer);
        _productPager = (ViewPager) findViewById(R.id.productPager);
        _productPager.setAdapter(_mSectionsPagerAdapter);
        // Start on the popular page (index 2); onWindowFocusChanged sets this page again on first
        // focus.
        _productPager.setCurrentItem(2);
        _productPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The work runs when the pager starts settling after a swipe. At that point
                // getCurrentItem is read to find the page the user moved to.
                if (state == ViewPager.SCROLL_STATE_SETTLING) {
                    int pageIndex = _productPager.getCurrentItem();
                    Log.d("HomeActivity", "Changed product page to: "+pageIndex);

                    // Until first focus has done the initial setup, swipes only log. Without this
                    // guard the header, footer and page calls would run before that setup.
                    if (_adjustedFirstTimeIndex) {
                        _headerFragment.setItemIndex(pageIndex, true);
                        ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(pageIndex);
                        // With the footer hidden the page is sent to scrollToFirst, otherwise to
                        // scrollToTop.
                        if (!_footerFragment.isVisible())
                            f.scrollToFirst();
                        else
                            f.scrollToTop();

                        // The favorites page reloads only when FavoriteManager reports a pending
                        // change, so swiping to it does not always refetch.
                        if (f._showFavorites) {
                            FavoriteManager fm = FavoriteManager.sharedManager();
                            if (fm.shouldUpdate())
                                f.forceUpdateProducts();
                        }
                        // The footer's filter button follows the new page's _showFilter flag.
                        _footerFragment.toggleFilterButton(f._showFilter);
                    }
                }
            }
        });

        FragmentManager fragmentManager = getFragmentManager();
        // Looked up after the pager listener is attached; the listener reads these fields only
        // later, when a swipe happens.
        _headerFragment = (HomeHeaderFragment) fragmentManager.findFragmentById(R.id.headerFragment);
        _footerFragment = (HomeFooterFragment) fragmentManager.findFragmentById(R.id.footerFragment);
        _searchResultListView = (ListView) findViewById(R.id.searchResults);
	}

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("HomeActivity", "Resuming activity");
        // The flag is cleared before the refresh so the refresh runs once. Each page's category is
        // set to null and then re-applied, so updateCategory treats it as new. Without a feed
        // change, the category statistics are recomputed instead.
        if (GlobalVariables.feedChangedNeedUpdate) {
            GlobalVariables.feedChangedNeedUpdate = false;
            // Checks the pager, not the adapter; onCreate sets both.
            if (_productPager != null){
                for(int i=0; i < _mSectionsPagerAdapter.getCount(); i++){
                    ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(i);
                    if (f != null) {
                        Log.d("Home", "Will update product fragment category...");
                        CategoryData newCategory = f._category;
                        // Setting the category to null will force "updateCategory" to update regardless of previous category.
                        f._category = null;
                        f.updateCategory(newCategory);
                    }
                }
            }
        } else updateCategoryStatistics();
    }

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so that later getIntent calls return it rather than the launch
		// intent.
		setIntent(intent);
		
		Log.d("HomeActivity", "New intent");
		
		Bundle extras = intent.getExtras();
		if (extras != null) {
			Log.d("HomeActivity", "Found extras...");
			// A "category" extra holds a CategoryData. If the bundle has extras but no category,
			// that case is only logged.
			CategoryData cat = (CategoryData)extras.getSerializable("category");
			if (cat != null) {
				Log.d("HomeActivity", "Category found: "+cat.getName());	
				
				// Cleared so that a category arriving this way is not narrowed by an earlier
				// keyword when a later category result reads _searchKeyword.
				_searchKeyword = "";
				
				// Switch to search view.
				if (_productPager.getCurrentItem() != 1) {
					_productPager.setCurrentItem(1);
					_headerFragment.setItemIndex(1, false);
				}
				
				// force update in product list
				ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(1);
				// The search page is updated and reloaded only when the category id differs,
				// ignoring case; the same category keeps its current results.
				if (!f._category.getID().equalsIgnoreCase(cat.getID())) {
	        		f.updateCategory(cat);
	        		Log.d("HomeActivity", "New search category, will start search...");
	        		f.forceUpdateProducts();
	        	}
			} else {
				Log.d("HomeActivity", "Landed here after a crash reboot!");
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		Log.d("HomeActivity", "onBackPressed Called");
		
		// The first back press only leaves search focus; a later press leaves the activity.
		if (_headerFragment.hasFocus()) {
			_headerFragment.endSearchFocus();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    Log.d("HomeActivity", "onActivityResult");
	    
	    if (requestCode == REQUEST_CODE_SEARCH_CATEGORY) {
	    	Log.d("HomeActivity", "Request code SEARCH_CATEGORY");
	    	
	    	if (resultCode == RESULT_OK) {
	    		if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Log.d("HomeActivity", "Found extras from category...");
						// The category screen returns a CategoryMatchData under "matching"; only
						// its id and name are copied into a new CategoryData.
						CategoryMatchData catMatch = (CategoryMatchData)extras.getSerializable("matching");
						
						if (catMatch != null) {
							Log.d("HomeActivity", "Category found: "+catMatch.getName());
							CategoryData cat = new CategoryData();
							cat.ID = catMatch.getId();
							cat.Name = catMatch.getName();
							Log.d("HomeActivity", "Searching category:\""+cat.getName()+"\"...");

							// Switch to search view.
							if (_productPager.getCurrentItem() != 1) {
								_productPager.setCurrentItem(1);
								_headerFragment.setItemIndex(1, false);
							}
							
							// force update in product list
							ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(1);
							// Both update calls always run, so the category and the keyword are
							// both applied. Example: same category with new keyword "shoes" gives
							// false then true, so the page reloads once.
							boolean shouldUpdate = false;
				        	if (f.updateCategory(cat)) {
				        		Log.d("HomeActivity", "New category: \""+cat.getName()+"\"");
				        		shouldUpdate = true;
				        	}
				        	
				        	// sometimes there is not a keyword here
				        	if (f.updateSearchKeyword(_searchKeyword)) {
				        		Log.d("HomeActivity", "New keyword: \""+_searchKeyword+"\"");
				        		shouldUpdate = true;
				        	}
				        	
				        	if (shouldUpdate) {
				        		Log.d("HomeActivity", "New category/keyword, will start search...");
					        	f.forceUpdateProducts();
				        	}
						}
					}
				}
			}
	    } else if (requestCode == REQUEST_CODE_FILTER_ACTIVITY) {
	    	Log.d("HomeActivity", "Request code FILTER_ACTIVITY");
	    	
	    	if (resultCode == RESULT_OK) {
	    		if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Log.d("HomeActivity", "Found extras from filter...");
						// Filter results go to the page that is current now, which is the page
						// filterButtonPressed read its values from if the user has not swiped
						// since.
						ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(_productPager.getCurrentItem());
						// getInt gives 0 for a missing key, so missing bounds become 0.
						int minPrice = extras.getInt("min");
						int maxPrice = extras.getInt("max");
			        	f._minPrice = minPrice;
			        	f._maxPrice = maxPrice;
						
			        	ArrayList<FilterCollection> graphicalFilters = (ArrayList<FilterCollection>)extras.getSerializable("graphicalfilters");
			        	// Graphical filters win when present. If neither filter extra is present,
			        	// the page keeps its previous filter mode and collections, and only the
			        	// price range changes.
			        	if (graphicalFilters != null) {
				        	Log.d("HomeActivity", "Found graphical filters...");
				        	f._graphicalFilterCollection = graphicalFilters;
				        	f.useGraphicalFilter = true;
			        	} else {
			        		FilterCollection filterCollection = (FilterCollection)extras.getSerializable("filters");
			        		if (filterCollection != null) {
			        			Log.d("HomeActivity", "Found filters...");
			        			f.useGraphicalFilter = false;
			        			f._filterCollection = filterCollection;
			        		}
			        		
			        	}
						
						Log.d("HomeActivity", "Will force update...");
						// Reset to the first result page, so the reload does not continue from an
						// old page offset.
						f._pageNum = 0;
						f.forceUpdateProducts();
					}
	    		}
	    	}
	    } else if (requestCode == REQUEST_CODE_BARCODE_SCANNER) {
	    	Log.d("HomeActivity", "Request code BARCODE_SCANNER");
	    	
	    	if (resultCode == RESULT_OK) {
	    		if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// The scanner returns its result under "keyword"; a null keyword changes
						// nothing.
						String keyword = extras.getString("keyword");
						Log.d("HomeActivity", "Found keyword from scanner: "+keyword);
						
						if (keyword != null) {
							_searchKeyword = keyword;
							
							// The scanned text replaces the search page's string, and an empty
							// CategoryData drops the old category. The page reloads from page 0,
							// then the pager moves to it. _searchKeyword is updated too, so a
							// later category choice carries this keyword.
							ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(1);
							f._searchString = _searchKeyword;
							f._category = new CategoryData(); //reset the category from previous search
							f._pageNum = 0;
							f.forceUpdateProducts();
							
							_productPager.setCurrentItem(1);
							_headerFragment.setItemIndex(1, false);
						}
					}
				}
	    	}
	    } else if (requestCode == REQUEST_CODE_FAVORITE_LIST) {
	    	Log.d("HomeActivity", "Request code FAVORITE_LIST");
	    	
	    	if (resultCode == RESULT_OK) {
	    		if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Log.d("HomeActivity", "Bundle contains extras, will refresh favorites...");
						// A returned title renames header tab 0, the favorites page.
						String title = extras.getString("title");
						if (title != null)
							_headerFragment.setTitleForIndex(0, title);
					}
	    		}
	    	}
	    	
	    } else if (requestCode == REQUEST_CODE_PRODUCT_DETAIL) {
	    	Log.d("HomeActivity", "Request code PRODUCT_DETAIL");
	    	
	    	if (resultCode == RESULT_OK) {
	    		if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						Log.d("HomeActivity", "Bundle contains extras, will update product array...");
						
						// The returned product is passed to the current page's updateProductData,
						// so edits made on the detail screen show in the grid without a reload.
						ProductData productData = (ProductData)extras.getSerializable("product");
						if (productData != null) {
							Log.d("HomeActvity", "Will update product info...");
							ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(_productPager.getCurrentItem());
							f.updateProductData(productData);
						}
					}
	    		}
	    	}
	    }
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		Log.d("HomeActivity", "onWindowFocusChanged");
		
		// One-time setup once views exist: header and pager go to page 2 and the filter button is
		// hidden. Statistics are rerun now that the header and adapter exist, so tabs 3 and 4 get
		// their titles and categories, and tab 0 gets the favorite list name or the default
		// string. The flag is set last.
		if (hasFocus && !_adjustedFirstTimeIndex) {
			_headerFragment.setItemIndex(2, false);
			_productPager.setCurrentItem(2);
			_footerFragment.toggleFilterButton(false);
			updateCategoryStatistics();
			
			MemberManager mm = MemberManager.sharedManager();
			String favoriteListTitle = mm.favoriteListName() == null ? getResources().getString(R.string.favorites) : mm.favoriteListName();
			_headerFragment.setTitleForIndex(0, favoriteListTitle);
			
			_adjustedFirstTimeIndex = true;
		}
		
		// Checked on every focus change. A null "intro_shown" value means the intro has never run,
		// and it is written right away so the intro starts only once.
		String introShown = WPData.getPreferenceForKey(this, "pr_statemachine", "intro_shown");
		if (introShown == null){
			Intent intentIntro = new Intent(this, IntroductionActivity.class);
			startActivity(intentIntro);
			WPData.setPreferenceForKey(this, "pr_statemachine", "intro_shown", "true");
		}
		
		// On each later focus gain, such as returning from a child screen, the favorites button is
		// refreshed. The favorites page reloads here only if it is showing; otherwise the swipe
		// handler reloads it when the user moves to page 0.
		if (hasFocus && _adjustedFirstTimeIndex) {
			_footerFragment.refreshFavoriteListButton();
			FavoriteManager fm = FavoriteManager.sharedManager();
			if (fm.shouldUpdate() && _productPager.getCurrentItem() == 0) {
				Log.d("HomeActivity", "Will update favorites...");
				ProductGridFragment productGrid = (ProductGridFragment)_mSectionsPagerAdapter.getItem(0);
				productGrid.forceUpdateProducts();
			}
		}
	}
	
	/**
	 * Changes visibility only between GONE and VISIBLE; any other state is left as it is.
	 */
	private void toggleFooterVisibility(boolean visible) {
		if (visible && _footerFragment.getView().getVisibility() == View.GONE) {
			_footerFragment.getView().setVisibility(View.VISIBLE);
		} else if (!visible && _footerFragment.getView().getVisibility() == View.VISIBLE) {
			_footerFragment.getView().setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onSearchFocusChanged(boolean active) {
		// Search focus shows the suggestion overlay and hides header and footer. With no keyword
		// yet, the history matching "" fills the list.
		if (active) {
			_searchResultListView.setVisibility(View.VISIBLE);
			setViewsHidden(true);
			
			if (_searchKeyword.length() == 0) {
				_searchSuggestions = SearchManager.sharedManager().searchResultForSearchText("");
				updateSearchResultListView();
			}
		} else {
			_searchResultListView.setVisibility(View.GONE);
			setViewsHidden(false);
		}
	}
	
	@Override
	public void onSearchTextChanged(String query) {
		_searchKeyword = query;
		// A background lookup starts only for non-empty text with no task running. Otherwise, for
		// empty text or while a task runs, the history matching the text is shown directly.
		// Example: typing "ip" while the "i" lookup runs shows history for "ip".
		if (query.length() > 0 && !_searching) {
			_searching = true;
			new suggestionSearch().execute();
		} else {
			SearchManager sm = SearchManager.sharedManager();
			ArrayList<String> searchResult = sm.searchResultForSearchText(_searchKeyword);
			if (searchResult != null) {
				Log.d("HomeActivity", String.format("Found some history (%d), adding to beginning of list.", searchResult.size()));
				_searchSuggestions = searchResult;
				updateSearchResultListView();
			}
		}
	}
	
	@Override
	public void onSearchButtonPressed(String query) {
		// Ignored for empty text or while a suggestion task is running.
		if (query.length() > 0 && !_searching) {
			_searchKeyword = query;
			_headerFragment.endSearchFocus();
			showCategoriesWithKeyword(query);
		}
	}
	
	/**
	 * Duplicates are removed by a HashSet, and the result's order follows the set, not the inputs.
	 * Example: ["a","b"] and ["b","c"] give three items in hash order.
	 */
	public <T> ArrayList<T> union(ArrayList<T> list1, ArrayList<T> list2) {
	    Set<T> set = new HashSet<T>();
	    set.addAll(list1);
	    set.addAll(list2);
	    return new ArrayList<T>(set);
	}
	
	/**
	 * The lookup runs off the main thread in doInBackground. onPostExecute runs on the main
	 * thread, merges and shows results, and clears _searching.
	 */
	private class suggestionSearch extends AsyncTask<Void, Void, Void>  {
		boolean shouldUpdate = false;
		ArrayList<String> tmpSuggestions;
		
		@Override
		protected Void doInBackground(Void... params) {
			SuggestionSearch suggestionSearch = new SuggestionSearch();
			tmpSuggestions = suggestionSearch.suggestionSearch(_searchKeyword);
			// Only a non-null, non-empty result counts. Otherwise the current suggestions stay and
			// the list is not refreshed.
			if (tmpSuggestions != null && tmpSuggestions.size() > 0) {
				shouldUpdate = true;
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) {
			if (shouldUpdate) {
				// The shown list is replaced here on the main thread, where its adapter reads it.
				_searchSuggestions = tmpSuggestions;
			}
			if (_searchSuggestions != null)
				Log.v("SUGGESTIONS", "Size: "+_searchSuggestions.size());
			
			// New suggestions are merged with history matching the keyword before the list is
			// refreshed, so earlier searches stay visible.
			if (shouldUpdate) {
				SearchManager sm = SearchManager.sharedManager();
				ArrayList<String> searchResult = sm.searchResultForSearchText(_searchKeyword);
				if (searchResult != null) {
					Log.d("HomeActivity", String.format("Found some history (%d), forming union at beginning of list.", searchResult.size()));
					_searchSuggestions = union(searchResult, _searchSuggestions);
				}
				updateSearchResultListView();
			}
			// Cleared on every completion, with or without results, so the next text change can
			// start another lookup.
			_searching = false;
		}
	}
    
	/**
	 * Creates the adapter on first use; after that it only notifies it, since the adapter reads
	 * _searchSuggestions directly. The click listener is attached only once. Each call also shows
	 * the footer's filter button.
	 */
	private void updateSearchResultListView() {
		SearchResultsAdapter adapter = (SearchResultsAdapter)_searchResultListView.getAdapter();
		if (adapter == null) {
			_searchResultListView.setAdapter(new SearchResultsAdapter(this));
		} else {
			adapter.notifyDataSetChanged();
		}
		
		_footerFragment.toggleFilterButton(true);
		
		if (_searchResultListView.getOnItemClickListener() == null) {
			_searchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The position indexes _searchSuggestions, the same list the adapter counts,
					// so the row clicked matches the text shown.
					String searchText = _searchSuggestions.get(position);
					
		    		_headerFragment.setQueryText(searchText);
		    		_headerFragment.endSearchFocus();
		    		
		    		showCategoriesWithKeyword(searchText);
				}
			});
		}
	}
	
	/**
	 * Reads the activity's _searchSuggestions field directly, so replacing that field and then
	 * calling notifyDataSetChanged shows the new list. getItem and getItemId return fixed values
	 * because the click listener reads the list itself.
	 */
	private class SearchResultsAdapter extends BaseAdapter {
		Context mContext;
		
		public SearchResultsAdapter(Context context) { 
			mContext = context;
		}
	    
	    public int getCount() { 
	        return _searchSuggestions != null ? _searchSuggestions.size() : 0; 
	    }
	
	    public Object getItem(int position) { 
	        return null; 
	    }
	
	    public long getItemId(int position) { 
	        return 0; 
		}
	
	    /**
	     * Reuses a recycled row when one is given; suggestions are shown in lower case.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	if (convertView == null) {
	        	convertView = View.inflate(mContext, R.layout.cell_generic, null);
	        }
	
	        TextView titleLabel = (TextView)convertView.findViewById(R.id.titleLabel);
	        titleLabel.setText(_searchSuggestions.get(position).toLowerCase());
	        
	        return convertView;
		}
	}
	
	/**
	 * Records a suggestion statistic and saves the keyword to search history; a failed save is
	 * only logged. Then it opens CategoryActivity with the keyword. The chosen category returns
	 * through the SEARCH_CATEGORY branch, which also applies _searchKeyword.
	 */
	private void showCategoriesWithKeyword(String keyword) {
		Log.d("HomeActivity", "openCategories (with keyword)");

		StatisticManager sm = StatisticManager.sharedManager();
		sm.addStatisticForKeyWithExtra(StatisticManager.StatisticType.StatisticTypeSelectSuggestion, keyword, "");
		
		SearchManager searchManager = SearchManager.sharedManager();
    	boolean result = searchManager.addSearchText(keyword);
    	if (!result) {
    		//TODO: What happens if we fail to save the keyword?
    		Log.e("HomeActivity", "Couldn't add keyword to search history?");
    	}
		
		Intent intent = new Intent(HomeActivity.this, CategoryActivity.class);
		intent.putExtra("keyword", keyword);
		startActivityForResult(intent, REQUEST_CODE_SEARCH_CATEGORY);
	}
	
	// =====================================================================================================
	// ================================== ProductGridFragmentInteraction delegates =====================
	// =====================================================================================================
	@Override
	public void onProductSelected(ProductData productData) {
		Log.d("HomeActivity", "onProductSelected");	
		
		// A null product is only logged; no screen opens.
		if (productData != null) {
			StatisticManager sm = StatisticManager.sharedManager();
			// Logs a view statistic keyed by product id, with the name as extra, before opening
			// the detail screen.
			sm.addStatisticForKeyWithExtra(StatisticManager.StatisticType.StatisticTypeViewProduct, productData.getId().toString(), productData.getName());

			Intent intent = new Intent(HomeActivity.this, ProductDetailActivity.class);
			intent.putExtra("product", productData);
			startActivityForResult(intent, REQUEST_CODE_PRODUCT_DETAIL);
		} else {
			Log.e("HomeActivity", "Product data IS NULL");
		}
	}

	@Override
	public void didScroll(boolean down) {
		Log.d("HomeActivity", "Did scroll, will hide or show views...");
		setViewsHidden(down);
	}
	
	@Override
	public void topSideScrollStart() {
		Log.d("HomeActivity", "Did scroll in top region, can't be sure which direction so we will show views...");
		setViewsHidden(false);
	}
	
	@Override
	public void didStartLoading() {
		_footerFragment.setLoading(true);
	}
	
	@Override
	public void didFinishLoading() {
		_footerFragment.setLoading(false);
	}
	// =====================================================================================================
	
	
	/**
	 * Will hide or show the header and footer fragment of the selected product grid view
	 * 
	 * @param hide will hide the menu if set to true
	 */
	private void setViewsHidden(boolean hide) {
		// The flag makes repeated calls with the same value do nothing. The spacer is hidden and
		// shown together with the footer so the layout closes the gap.
		if (hide && !_supplementalViewsHidden) {
			_headerFragment.toggleOtherViews(false);
			toggleFooterVisibility(false);
			_footerFragmentSpacer.setVisibility(View.GONE);
			
			_supplementalViewsHidden = true;
		} else if (!hide && _supplementalViewsHidden) {
			_headerFragment.toggleOtherViews(true);
			toggleFooterVisibility(true);
			_footerFragmentSpacer.setVisibility(View.VISIBLE);
			
			_supplementalViewsHidden = false;
		}
	}
	
	public void headerTapped(View v) {
		Log.d("HomeActivity", "headerTapped");
		
		// Tapping the header sends the current page back to its start.
		ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(_productPager.getCurrentItem());
		f.scrollToStart();
	}
	
	public void openRedLaser(View v) {
		Log.d("HomeActivity", "openRedLaser");
		
    	Intent i = new Intent(this, RedLaserActivity.class);
    	startActivityForResult(i, REQUEST_CODE_BARCODE_SCANNER);
	}
	
	public void openSettings(View v) {
		Log.d("HomeActivity", "openSettings");
		
    	Intent i = new Intent(this, SettingsActivity.class);
    	// Its result reaches onActivityResult but matches no branch.
    	startActivityForResult(i, REQUEST_CODE_APP_SETTINGS);
    	
	}

	public void openCategories(View v) {
		Log.d("HomeActivity", "openCategories");
		
    	Intent i = new Intent(this, CategoryActivity.class);
    	// Opened without a keyword extra; its result uses the same branch as a keyword search, so
    	// whatever _searchKeyword holds is applied with the category.
    	startActivityForResult(i, REQUEST_CODE_SEARCH_CATEGORY);
    	
	}
	
	public void headerButtonPressed(View v) {
		try {
			// A view's tag picks the page. Example: tag "3" moves to page 3. Tags outside 0–4 are
			// ignored. A non-numeric tag, or a null tag (which String.valueOf turns into "null"),
			// throws NumberFormatException, whose stack trace is printed.
			Integer i = Integer.parseInt(String.valueOf(v.getTag()));
			if (i >= 0 && i < 5) {
		        _productPager.setCurrentItem(i);
		        _headerFragment.setItemIndex(i, true);
			}
		} catch (NumberFormatException e) { 
			e.printStackTrace();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		Log.d("HomeActivity", "Did rotate device, will refresh product grid views...");
		
		super.onConfigurationChanged(config);
		
		// After a rotation, only in grid mode, toggleRows(false) is called again on every page;
		// list mode is left alone.
		boolean isShowingList = _footerFragment.isShowingList();
		if (!isShowingList) {
			for (int i=0; i < _mSectionsPagerAdapter.getCount(); i++) {
				ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(i);
				f.toggleRows(isShowingList);
			}
		}
	}
	
	public void showAsListButtonPressed(View v) {
		// Flips list mode and applies the same value to the footer and all five pages, so they
		// stay in step.
		boolean showList = false;
		if (!_footerFragment.isShowingList())
			showList = true;
		
		_footerFragment.toggleShowAsList(showList);
		
		for (int i=0; i < _mSectionsPagerAdapter.getCount(); i++) {
			ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(i);
			f.toggleRows(showList);
		}
	}
	
	public void showFavoriteListsPressed(View v) {
		Intent intent = new Intent(HomeActivity.this, FavoriteListActivity.class);
		startActivityForResult(intent, REQUEST_CODE_FAVORITE_LIST);
	}
	
	public void filterButtonPressed(View v) {
		// The filter screen receives the current page's category id, both filter collections, the
		// filter mode and the price range; its result is applied back to the current page.
		ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(_productPager.getCurrentItem());
		
		Intent i = new Intent(this, FilterActivity.class);
        i.putExtra("category", f._category.getID());
        i.putExtra("graphicalfilters", f._graphicalFilterCollection);
        i.putExtra("filters", f._filterCollection);
        i.putExtra("useGraphicalFilter", f.useGraphicalFilter);
        i.putExtra("min", f._minPrice);
        i.putExtra("max", f._maxPrice);
        startActivityForResult(i, REQUEST_CODE_FILTER_ACTIVITY);
	}

	private void updateCategoryStatistics() {
		Resources res = getResources();
		
		// Defaults used when no statistics exist; in that case the header and fragments are left
		// untouched.
		_mostPopularCategoryId = "1"; //mobiltelefoner
    	_mostPopularCategoryName = res.getString(R.string.mobilephones);
    	_secondMostPopularCategoryId = "354"; //sportkläder
    	_secondMostPopularCategoryName = res.getString(R.string.sportswear);
    	
		StatisticManager sm = StatisticManager.sharedManager();
		
		// Entry 0 of the returned list goes to page 3 and entry 1 to page 4.
		ArrayList<WPData.ColumnDictionary> theDictionaries = sm.sortedKeysForStatistic(StatisticManager.StatisticType.StatisticTypeSelectCategory);
		if (theDictionaries != null) {
		
			_mostPopularCategoryId = theDictionaries.get(0).valueForColumn("key").toString();
			_mostPopularCategoryName = theDictionaries.get(0).valueForColumn("extra");
			
			// With only one entry, page 4 falls back to id "1". Example: a single entry "354"
			// gives page 3 id "354" and page 4 id "1".
			if (theDictionaries.size() > 1) {
				_secondMostPopularCategoryId = theDictionaries.get(1).valueForColumn("key").toString();
	        	_secondMostPopularCategoryName = theDictionaries.get(1).valueForColumn("extra");
			} else {
				_secondMostPopularCategoryId = "1"; //mobiltelefoner
		    	_secondMostPopularCategoryName = res.getString(R.string.mobilephones);
			}
			
			// Null checks are needed because onCreate calls this before the header and adapter
			// exist.
			if (_headerFragment != null) {
				Log.d("HomeActivity", "Will update header fragment...");
				_headerFragment.setTitleForIndex(3, _mostPopularCategoryName);
				_headerFragment.setTitleForIndex(4, _secondMostPopularCategoryName);
			}
			
			if (_mSectionsPagerAdapter != null) {
				ProductGridFragment f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(3);
				// A page's category is replaced only when its id differs, so an unchanged page
				// keeps its loaded products.
				if (f != null && !f._category.getID().equalsIgnoreCase(_mostPopularCategoryId)) {
					Log.d("HomeActivity", "Will update most popular category fragment...");
					CategoryData cat = new CategoryData();
					cat.ID = _mostPopularCategoryId;
					cat.Name = _mostPopularCategoryName;
			    	f.updateCategory(cat);
				}
				
				f = (ProductGridFragment)_mSectionsPagerAdapter.getItem(4);
				if (f != null && !f._category.getID().equalsIgnoreCase(_secondMostPopularCategoryId)) {
					Log.d("HomeActivity", "Will update second most popular category fragment...");
					CategoryData cat = new CategoryData();
					cat.ID = _secondMostPopularCategoryId;
					cat.Name = _secondMostPopularCategoryName;
			    	f.updateCategory(cat);
				}
			}
		}
	}
	
	/**
	 * Keeps its own fixed list of fragments, and getItem returns those same instances rather than
	 * new ones. That lets the activity cast them and change live page state.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
	    private ArrayList<ProductGridFragment> fragments;

        @Override
        public Parcelable saveState() {
            // Returning null means the pager saves no fragment state for this adapter.
            return null;
        }
	
	    public SectionsPagerAdapter(Context context, FragmentManager fm) {
	        super(fm);
			Log.d("SectionsPagerAdapter", "Constructor");
			
			fragments = new ArrayList<ProductGridFragment>();
			Resources res = getResources();
			ProductGridFragment f;
			
			String favoriteListTitle = null;
			MemberManager mm = MemberManager.sharedManager();
			// Member details are read again here to get the favorite list name for page 0's title.
			mm.readUserDetails(context);
			if (mm.favoriteListName() == null)
				favoriteListTitle = res.getString(R.string.favorites);
			else {
				favoriteListTitle = mm.favoriteListName();
			}
			Log.d("HomeActivity", "Favorite list is: "+favoriteListTitle);
			
			// Page order is fixed: 0 favorites, 1 search, 2 popular, and 3 and 4 the two category
			// pages. The rest of the activity uses these indexes directly.
			for (int i = 0; i < 5; i++) {
				f = null;
				
				switch (i) {
					case 0:
						f = ProductGridFragment.newInstance(i, favoriteListTitle, R.drawable.favorites_large, R.string.youhavenofavorites, "", new CategoryData(), false, false, false, true, false, true);
						break;
					case 1:
						f = ProductGridFragment.newInstance(i, getResources().getString(R.string.search), R.drawable.search_large, R.string.searchresult, "", new CategoryData(), false, true, true, true, true, false);
						break;
					case 2:
						f = ProductGridFragment.newInstance(i, getResources().getString(R.string.popular), R.drawable.star_large, R.string.noproducts, "", new CategoryData(), true, false, false, false, false, false);
						break;
					case 3:
					{
						CategoryData cat = new CategoryData();
						cat.ID = _mostPopularCategoryId;
						cat.Name = _mostPopularCategoryName;
						// Uses the category fields filled by updateCategoryStatistics before this
						// constructor ran.
						f = ProductGridFragment.newInstance(i, _mostPopularCategoryName, R.drawable.star_large, R.string.noproducts, "", cat, false, true, false, false, true, false);
						break;
					}
					case 4:
					{
						CategoryData cat = new CategoryData();
						cat.ID = _secondMostPopularCategoryId;
						cat.Name = _secondMostPopularCategoryName;
						f = ProductGridFragment.newInstance(i, _secondMostPopularCategoryName, R.drawable.star_large, R.string.noproducts, "", cat, false, true, false, false, true, false);
						break;
					}
					default:
						break;
				}
				
				if (f != null) {
					fragments.add(f);
				}
			}
	    }
	
	    @Override
	    public Fragment getItem(int position) {
	    	// The position goes straight to the list. With five fragments, valid positions are
	    	// 0–4, the same range headerButtonPressed accepts.
	    	return (fragments != null) ? fragments.get(position) : null;
	    }
	
	    @Override
	    public int getCount() {
	        return (fragments != null) ? fragments.size() : 0;
	    }
	}
}
