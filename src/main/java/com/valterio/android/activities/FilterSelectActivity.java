/*
 * Shows the options of one FilterData, received as a Serializable extra with its index, as a list
 * of checkboxes, and lets the user pick at most one of them as selectedFilter. The done action
 * returns the same index and the edited filter with RESULT_OK, which
 * FilterActivity.onActivityResult writes back into its filter list at that index. Reset clears the
 * choice but still needs done to be returned.
 */
package com.valterio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valterio.android.R;
import com.valterio.android.objects.FilterData;
import com.valterio.android.objects.FilterSetData;

public class FilterSelectActivity
extends BaseActivity {
	
	/**
	 * Position of this filter in the caller's list, passed back unchanged; getInt gives 0 if the
	 * extra is missing.
	 */
	private int			_filterIndex;
	private FilterData	_currentFilter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_list_view);
		
		Bundle bundle = this.getIntent().getExtras();
		// Without extras neither the title nor the list is set up, so the list stays empty.
		if (bundle != null) {
			// Get filter index
			_filterIndex = bundle.getInt("index");
			
			// Get filter object
			_currentFilter = (FilterData)bundle.getSerializable("filter");
			
			if (_currentFilter != null) {
				// Display filter type as new ActionBar title
		        this.getActionBar().setTitle(_currentFilter.getType());
				
		        // Configure list view
		        this.updateView();
			}
		}
	}
	
	/**
	 * Runs once at start and again after each change. The first call sets the adapter; later calls
	 * only refresh rows so the checkmarks follow selectedFilter.
	 */
	private void updateView() {
        // Configure list view
        ListView listView = (ListView)this.findViewById(R.id.listView);
        listView.setBackgroundColor(this.getResources().getColor(R.color.pr_light_gray));
        if (listView.getAdapter() == null) {
        	// No header view is added here, so getAdapter returns this adapter itself and the cast
        	// in the else branch holds.
        	listView.setAdapter(new FilterSetDataAdapter(FilterSelectActivity.this));
        } else {
        	((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        }
        
        // Add click listener if applicable
        if (listView.getOnItemClickListener() == null) {
			// Added only once, since updateView runs repeatedly.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Select filter at given index
					selectFilterSetWithIndex(position);
				}
			});
        }
	}
	
	private void selectFilterSetWithIndex(int index) {
		// Ensure filter
		if (_currentFilter != null && _currentFilter.getData() != null) {
			// With no header row, a list position is the data index; positions out of range are
			// ignored.
			if (index >= 0 && index < _currentFilter.getData().size()) {
				Log.d("FilterSelectActivity", "Selected filter: " + index);
				
				// Set filter
				_currentFilter.selectedFilter = _currentFilter.getData().get(index);
				
				// Update view
				this.updateView();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_filter_select, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_done) {
			// Create intent
			Intent returnIntent = new Intent();
			
			// Set filter
			returnIntent.putExtra("index", _filterIndex);
			// _currentFilter can be null here; FilterActivity skips a null filter.
			returnIntent.putExtra("filter", _currentFilter);
			
            // Set result code
			this.setResult(RESULT_OK, returnIntent);
			
			// Finish this activity
			this.finish();
		} else if (item.getItemId() == R.id.action_reset_filter) {
			if (_currentFilter != null) {
				// Clears only this filter's choice. The caller sees it only after done.
				_currentFilter.selectedFilter = null;
				
				this.updateView();
			}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
    private class FilterSetDataAdapter extends BaseAdapter {
    	private Context mContext;
    	
        public FilterSetDataAdapter(Context context) {
            mContext = context;
        }
        
	    @Override
	    public int getCount() {
	        // Zero rows when the filter or its data list is null.
	        return (_currentFilter != null && _currentFilter.getData() != null) ? _currentFilter.getData().size() : 0;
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
			// Inflate cell if required
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.cell_checkmark, null);
				convertView.setBackgroundResource(R.drawable.white_lightgray_selector);
			}
			
			// Get filter set data
			FilterSetData filterSetData = _currentFilter.getData().get(position);
			
			// Get checkbox
			CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
			checkBox.setText(filterSetData.getName());
			// Cleared first because recycled rows keep their previous checked state.
			checkBox.setChecked(false);
			
			// Check for selected filter
			if (_currentFilter.selectedFilter != null && _currentFilter.selectedFilter.getName().equalsIgnoreCase(filterSetData.getName())) {
				// This filter is selected
				checkBox.setChecked(true);
			}
			
			return convertView;
	    }
    }
}
