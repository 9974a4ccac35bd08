/*
 * Lets the user pick one of six countries, with the saved choice shown checked. Tapping a row
 * saves its position to the default SharedPreferences under "settings_countries", flags the feeds
 * for reload, and recomputes the global feed, site and member domains and the abbreviation through
 * CountryDomains. It then returns the country name to the caller. The saved index is the same one
 * countryPreference reads back to mark the checked row, so reordering _countryNames changes which
 * country a stored index means.
 */
package com.valterio.android.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import com.valterio.android.R;
import com.valterio.android.data.CountryDomains;
import com.valterio.android.data.GlobalVariables;

import java.util.ArrayList;

public class FeedSelectActivity extends BaseActivity {
	//-------------------------------------------------------------
	// MARK: - Init
	//-------------------------------------------------------------	
	// private vars
	private ArrayList<String> _countryNames;
	/**
	 * Position of the saved country, read once in onCreate; it only decides which row is checked.
	 */
	private int _currentCountryIndex;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_view);
        
        _currentCountryIndex = CountryDomains.countryPreference(this);
        
        // Names are built before updateView so the adapter reports six rows from its first layout.
        generateCountryNames();
        
        updateView();
	}	

	private void updateView(){
		// Lookup the view
		ListView listView = (ListView)findViewById(R.id.listView);
		
		if(listView.getAdapter() == null){
			listView.setAdapter(new CountryAdapter(this));
		}
		
		if(listView.getOnItemClickListener() == null){
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {				
					selectCountryWithIndex(position);
				}
			});
		}
	}
	//-------------------------------------------------------------
	// MARK: - Select
	//-------------------------------------------------------------
	private void selectCountryWithIndex(int selectedIndex){
		// Storing the user data
	      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	      SharedPreferences.Editor editor = prefs.edit();
	      // commit writes before it returns, so the stored choice is in place before the
	      // CountryDomains lookups below, which get only the context.
	      editor.putInt("settings_countries", selectedIndex);
	      editor.commit(); 
	      
	      // save that the feeds changed
	      GlobalVariables.feedChangedNeedUpdate = true;
	      
	      // The globals are replaced immediately, so other screens see the new domains without
	      // reading the preference again.
	      String feedDomain = CountryDomains.getFeedDomain(this),
	      siteDomain = CountryDomains.getSiteDomain(this);

	      GlobalVariables.globalFeed = feedDomain;
		  GlobalVariables.globalSite = siteDomain;
		  GlobalVariables.globalMember = CountryDomains.getMemberDomain(this);
		  GlobalVariables.globalAbbreviation = CountryDomains.getMemberCountryAbbreviation(this);
	      
	      // return data
	      Intent returnIntent = new Intent();
	      // For example, tapping position 3 stores 3 and returns the string for Germany as the
	      // "country" extra.
	      returnIntent.putExtra("country",_countryNames.get(selectedIndex));
	      setResult(RESULT_OK,returnIntent);
	      finish();
	}
	//-------------------------------------------------------------
	// MARK: - CountryNames
	//-------------------------------------------------------------
	private void generateCountryNames(){
		// The null check makes the names build only once per activity instance.
		if(_countryNames == null){
			_countryNames = new ArrayList<String>();
			
			Resources res = getResources();
			
			// The order of these additions fixes the index of each country: Austria 0 through
			// United Kingdom 5.
			_countryNames.add(res.getString(R.string.austria));
			_countryNames.add(res.getString(R.string.denmark));
			_countryNames.add(res.getString(R.string.france));
			_countryNames.add(res.getString(R.string.germany));
			_countryNames.add(res.getString(R.string.sweden));
			_countryNames.add(res.getString(R.string.unitedkingdom));
		}
	}
	//-------------------------------------------------------------
	// MARK: - CountryAdapter
	//-------------------------------------------------------------
	private class CountryAdapter extends BaseAdapter{
		Context mContext;
		public CountryAdapter(Context c){
			mContext = c;
		}
		
		@Override
		public int getCount() {
			// Returns 0 if the names have not been built.
			return _countryNames != null ? _countryNames.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Rows are identified by position only; selectCountryWithIndex receives the position
			// directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// The background is applied only when a row is inflated; recycled rows keep it.
				convertView = View.inflate(mContext, R.layout.cell_checkmark,null);
				convertView.setBackgroundResource(R.drawable.white_lightgray_selector);
			}
			
			CheckBox cb = (CheckBox)convertView.findViewById(R.id.checkBox);
			cb.setText(_countryNames.get(position));
			// Every bind resets the check state, so a recycled row never keeps the previous row's
			// checkmark.
			cb.setChecked(position == _currentCountryIndex);
			
			return convertView;
		}
		
	}
}
