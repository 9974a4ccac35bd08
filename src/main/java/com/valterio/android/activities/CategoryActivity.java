/*
 * Drives a category picker in one of two modes, fixed at creation by whether the "keyword" extra
 * is present. In keyword mode one background task loads category matches for the keyword, and a
 * tap returns the chosen match to the caller. Otherwise the task loads the top categories; a tap
 * either loads that category's children into the same list or records the choice and hands the
 * category to HomeActivity. Both tasks write the shared lists on a worker thread and call
 * updateView from onPostExecute. The single adapter reads whichever list the mode selects.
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
import android.widget.ListView;
import android.widget.TextView;

import com.valterio.android.R;
import com.valterio.android.managers.StatisticManager;
import com.valterio.android.objects.CategoryData;
import com.valterio.android.objects.CategoryMatchData;
import com.valterio.android.searching.CategorySearch;
import com.valterio.android.searching.ProductsSearching;

import java.util.ArrayList;

/**
 * With the extra "keyword" it lists the categories matching it and returns the chosen one as
 * "matching". Without it, it browses the category tree from the top; a product category is sent
 * to HomeActivity as "category".
 */
public class CategoryActivity extends BaseActivity {
	/**
	 * Non-null means keyword mode for the activity's whole life; the adapter, the click listener
	 * and the task choice all branch on it.
	 */
	private String _keyword;
	/**
	 * Filled only in keyword mode, by getMatchingCategories; it stays null until that task
	 * finishes.
	 */
	private ArrayList<CategoryMatchData> _matches;
	/**
	 * Holds the level currently shown and is replaced on each drill-down. It stays null until the
	 * first getCategories task returns.
	 */
	private ArrayList<CategoryData> _categories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_view);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			_keyword = extras.getString("keyword");
		}

		// The spinner goes on before either task starts, and each task's onPostExecute turns it
		// off.
		setLoading(true);
		if (_keyword != null) {
			new getMatchingCategories().execute();
		} else {
			// The cast makes the call pass one null element instead of a null varargs array, so
			// params[0] in doInBackground is null and selects the top level rather than throwing.
			new getCategories().execute((CategoryData) null);
		}
	}

	/**
	 * The first call creates the adapter; later calls, such as after a drill-down, only notify it
	 * so the same list view redraws from the new data.
	 */
	private void updateView() {
		ListView lv = (ListView) findViewById(R.id.listView);
		BaseAdapter ba = (BaseAdapter) lv.getAdapter();

		if (ba != null) {
			ba.notifyDataSetChanged();
		} else {
			lv.setAdapter(new CategoryAdapter(this));
		}

		// The listener is attached once. It reads _keyword at tap time, so one listener serves
		// every reload.
		if (lv.getOnItemClickListener() == null) {
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					if (_keyword != null) {
						matchSelected(position);
					} else {
						categorySelected(position);
					}
				}
			});
		}
	}

	/**
	 * Clicks are resolved by position against _matches, because the adapter's getItem returns
	 * null. The statistic is recorded before the result is set and the activity finishes.
	 */
	private void matchSelected(int i) {
		CategoryMatchData match = _matches.get(i);

		StatisticManager sm = StatisticManager.sharedManager();
		sm.addStatisticForKeyWithExtra(StatisticManager.StatisticType.StatisticTypeSelectCategory, match.getId(), match.getName());

		Intent returnIntent = new Intent();
		returnIntent.putExtra("matching", match);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	private void categorySelected(int i) {
		CategoryData cat = _categories.get(i);

		// A category with children reloads this same screen with its children, so going deeper
		// replaces _categories in place and keeps no list of earlier levels.
		if (cat.subCategory) {
			Log.d("CategoryActivity", "Will list children of: " + cat.getName());
			setLoading(true);
			new getCategories().execute(cat);
		} else {
			Log.d("CategoryActivity", "Product category chosen: " + cat.getName());
			StatisticManager sm = StatisticManager.sharedManager();
			sm.addStatisticForKeyWithExtra(StatisticManager.StatisticType.StatisticTypeSelectCategory, cat.getID(), cat.getName());
			Intent intent = new Intent(this, HomeActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity forward, removes the
			// screens above it, and hands the intent to that instance instead of stacking a new
			// Home.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("category", cat);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Shows matches in keyword mode and categories otherwise.
	 */
	private class CategoryAdapter extends BaseAdapter {
		private Context mContext;

		public CategoryAdapter(Context c) {
			mContext = c;
		}

		/**
		 * Returns 0 while the mode's list is still null, so the list view can be attached before
		 * any data arrives.
		 */
		@Override
		public int getCount() {
			if (_keyword != null) {
				return _matches != null ? _matches.size() : 0;
			}
			return _categories != null ? _categories.size() : 0;
		}

		/**
		 * Always returns null, and getItemId always returns 0. Taps use the position directly in
		 * matchSelected and categorySelected instead.
		 */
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
			// Rows are inflated only when no recycled view is offered. The selector background is
			// set once here, and only the title changes on reuse.
			if (convertView == null) {
				convertView = View.inflate(mContext, R.layout.cell_generic, null);
				convertView.setBackgroundResource(R.drawable.white_lightgray_selector);
			}

			TextView titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
			if (_keyword != null) {
				titleLabel.setText(_matches.get(position).getName());
			} else {
				titleLabel.setText(_categories.get(position).getName());
			}

			return convertView;
		}
	}

	/**
	 * Runs the keyword match off the main thread and writes _matches directly. The main thread
	 * reads it only after onPostExecute calls updateView.
	 */
	private class getMatchingCategories extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			ProductsSearching search = new ProductsSearching();
			_matches = search.matchesCategorySearch(_keyword);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			updateView();
			setLoading(false);
		}
	}

	/**
	 * Loads the top categories for a null parent, otherwise the parent's children.
	 */
	private class getCategories extends AsyncTask<CategoryData, Void, ArrayList<CategoryData>> {
		@Override
		protected ArrayList<CategoryData> doInBackground(CategoryData... params) {
			CategorySearch search = new CategorySearch();
			CategoryData parentCategory = params[0];
			if (parentCategory == null) {
				return search.getTopCategories();
			}
			return search.getChildCategories(parentCategory.getID(), parentCategory.getID());
		}

		@Override
		protected void onPostExecute(ArrayList<CategoryData> result) {
			// The new level replaces the old list. A null result leaves getCount at 0, so the list
			// shows empty rather than failing.
			_categories = result;
			updateView();
			setLoading(false);
		}
	}
}
