/*
 * Keeps a search history in a local table through WPQuery. The constructor creates the table.
 * addSearchText stores a lowercased keyword with the current time in milliseconds.
 * searchResultForSearchText returns the matching keywords, newest first, and clearSearchHistory
 * deletes the rows. sharedManager hands out one lazily built instance, but the constructor is
 * public, and every instance issues the table creation again.
 */
package com.valterio.android.managers;

import android.util.Log;

import com.valterio.android.wordpress.WPData;
import com.valterio.android.wordpress.WPQuery;

import java.util.ArrayList;
import java.util.Date;

public class SearchManager {

	private static SearchManager _staticManager;
	private static final String kSearchTableName = "searchhistory";
	private static final String kSearchKeyword = "keyword";
	private static final String kSearchDate = "date";
	
	public SearchManager() {
		WPQuery query = new WPQuery();
		boolean success = query.createTable(kSearchTableName,
				new String[] { kSearchKeyword, kSearchDate },
				new String[] { "TEXT", "REAL" }, false);
		if (!success) {
			Log.e("SearchManager", "Couldn't create statistics table!");
		}
	}
	
	/**
	 * The first call builds the instance, and building it also issues the table creation.
	 */
	public static SearchManager sharedManager() {
		if (_staticManager == null) {
			_staticManager = new SearchManager();
		}
		return _staticManager;
	}

	public boolean addSearchText(String searchText) {
		Log.d("SearchManager", String.format("Will add search text: \"%s\"", searchText));
		WPQuery query = new WPQuery();
		// Lowercasing here means stored keywords are case-folded. A null searchText makes
		// toLowerCase throw NullPointerException.
		query.insertValueIntoColumn(searchText.toLowerCase(), kSearchKeyword);
		
		Date now = new Date();
		// The time is stored as epoch milliseconds in the REAL date column, which the descending
		// order in searchResultForSearchText sorts on.
		query.insertValueIntoColumn(String.format("%d", now.getTime()), kSearchDate);
		return query.replaceIntoTable(kSearchTableName);
	}
	
	public ArrayList<String> searchResultForSearchText(String searchText) {
		Log.d("SearchManager", String.format("Will check search history for: \"%s\"", searchText));
		ArrayList<String> searchKeywords = null;
		WPQuery query = new WPQuery();
		// Null or empty text adds no filter, so the whole history comes back.
		if (searchText != null && searchText.length() > 0) {
			// Wraps the text in % wildcards for a LIKE match, so "tv" becomes "%tv%". The text is
			// not lowercased here.
			query.whereColumnComparesToValue(kSearchKeyword, WPQuery.WPQueryWhere.WPQueryWhereIsLike, String.format("%%%s%%",searchText));
		}
		query.orderByColumn(kSearchDate, false);
		ArrayList<WPData.ColumnDictionary> searchData = query.selectFromTable(kSearchTableName);
		// A null result from selectFromTable makes this method return null rather than an empty
		// list.
		if (searchData != null) {
			Log.d("SearchManager", String.format("Found %d occurrences of: \"%s\"", searchData.size(), searchText));
			searchKeywords = new ArrayList<String>();
			for (int i = 0; i < searchData.size(); i++) {
				WPData.ColumnDictionary dictionary = searchData.get(i);
				String keyword = dictionary.valueForColumn(kSearchKeyword);
				searchKeywords.add(keyword);
			}
		}
		return searchKeywords;
	}
	
	public boolean clearSearchHistory() {
		return WPQuery.create().deleteFromTable(kSearchTableName);
	}
}
