/*
 * Counts user actions per key and type in a local statistics table through WPQuery. Each row holds
 * a key, a type code from StatisticType, a counter in value, an extra string and a date in
 * seconds. addStatisticForKeyWithExtra looks up the row for a key and type, then either updates it
 * with the counter raised by one or inserts a new row. valueOfStatisticForKey reads the counter
 * back, and sortedKeysForStatistic lists the keys with the highest counters for a type.
 */
package com.valterio.android.managers;

import android.util.Log;

import com.valterio.android.wordpress.WPData;
import com.valterio.android.wordpress.WPQuery;

import java.util.ArrayList;
import java.util.Date;

public class StatisticManager {
	/**
	 * These numeric codes are what the type column stores, as text. Renumbering them would
	 * separate existing rows from their type.
	 */
	public static enum StatisticType {
		StatisticTypeSelectSearchText(0), StatisticTypeSelectSuggestion(1), StatisticTypeSelectCategory(2), StatisticTypeViewProduct(
				3);

		public final Integer value;

		private StatisticType(Integer value) {
			this.value = value;
		}
	}

	private static StatisticManager _sharedManager = null;
	final private static String kStatisticsTableName = "statistics";
	final private static String kStatisticsId = "id";
	final private static String kStatisticsKey = "key";
	final private static String kStatisticsDate = "date";
	final private static String kStatisticsType = "type";
	final private static String kStatisticsValue = "value";
	final private static String kStatisticsExtra = "extra";

	public static StatisticManager sharedManager() {
		if (_sharedManager == null) {
			_sharedManager = new StatisticManager();
		}
		return _sharedManager;
	}

	public StatisticManager() {
		WPQuery query = new WPQuery();
		// Column names and SQL types are paired by position, so both arrays must keep the same
		// order and length.
		boolean success = query.createTable(kStatisticsTableName, new String[] {
				kStatisticsId, kStatisticsKey, kStatisticsDate, kStatisticsType,
				kStatisticsValue, kStatisticsExtra }, new String[] { "INTEGER",
				"TEXT", "REAL", "TEXT", "INTEGER", "TEXT" }, true);
		if (!success) {
			Log.e("StatisticsManager", "Couldn't create statistics table!");
		}
	}

	public boolean addStatisticForKeyWithExtra(StatisticType type, String key,
			String extra) {
		WPQuery checkQuery = new WPQuery();

		checkQuery.whereColumnComparesToValue(kStatisticsKey,
				WPQuery.WPQueryWhere.WPQueryWhereEqualTo, key);
		checkQuery.whereColumnComparesToValue(kStatisticsType,
				WPQuery.WPQueryWhere.WPQueryWhereEqualTo, type.value.toString());

		ArrayList<WPData.ColumnDictionary> result = checkQuery.selectFromTable(kStatisticsTableName);
		WPQuery query = new WPQuery();
		Integer currentValue = 0;
		// A non-null result is read as having at least one row. Only the first matching row is
		// used.
		if (result != null) {
			WPData.ColumnDictionary dictionary = result.get(0);
			try {
				// Raises the stored counter by one, so a stored 3 becomes 4. A new row starts at
				// 0, so the first call stores 0 and the second call stores 1.
				currentValue = Integer.parseInt(dictionary.valueForColumn(kStatisticsValue));
				currentValue += 1;
				// Restricts the update to the matched row's id.
				query.whereColumnComparesToValue(kStatisticsId,
						WPQuery.WPQueryWhere.WPQueryWhereEqualTo,
						dictionary.valueForColumn(kStatisticsId).toString());
			} catch (NumberFormatException e) {
				// If the stored value is not a number, currentValue stays 0 and no id condition is
				// added, but the update below still runs.
				e.printStackTrace();
			}
		}
		query.updateColumnWithValue(kStatisticsKey, key);
		Date d = new Date();
		// The date is kept in whole seconds, so 1500 ms becomes 1. The search history keeps
		// milliseconds instead.
		Long seconds = d.getTime() / 1000;
		String stringDate = String.format("%d", seconds);

		query.updateColumnWithValue(kStatisticsDate, stringDate);
		query.updateColumnWithValue(kStatisticsType, type.value.toString());
		query.updateColumnWithValue(kStatisticsValue, currentValue.toString());
		query.updateColumnWithValue(kStatisticsExtra, extra);
		// Follows the lookup above: an existing row is updated, otherwise a new row is inserted.
		if (result != null) {
			return query.updateIntoTable(kStatisticsTableName);
		} else {
			return query.insertIntoTable(kStatisticsTableName);
		}
	}

	public Integer valueOfStatisticForKey(StatisticType type, String key) {
		WPQuery query = new WPQuery();
		query.whereColumnComparesToValue(kStatisticsKey,
				WPQuery.WPQueryWhere.WPQueryWhereEqualTo, key);
		query.whereColumnComparesToValue(kStatisticsType,
				WPQuery.WPQueryWhere.WPQueryWhereEqualTo, type.value.toString());
		// With descending order and a limit of 1, the largest counter is returned when more than
		// one row matches.
		query.limitResult(1);
		query.orderByColumn(kStatisticsValue, false);
		query.selectColumn(kStatisticsValue);

		ArrayList<WPData.ColumnDictionary> result = query.selectFromTable(kStatisticsTableName);
		if (result != null) {
			WPData.ColumnDictionary dictionary = result.get(0);
			try {
				return Integer.parseInt(dictionary.valueForColumn(kStatisticsValue));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		// Both a missing row and an unparsable value give 0.
		return 0;
	}

	/**
	 * Returns at most two rows, each with the key and extra columns, highest counter first. The
	 * list comes straight from selectFromTable and may be null.
	 */
	public ArrayList<WPData.ColumnDictionary> sortedKeysForStatistic(
			StatisticType type) {
		WPQuery query = new WPQuery();

		query.whereColumnComparesToValue(kStatisticsType,
				WPQuery.WPQueryWhere.WPQueryWhereEqualTo, type.value.toString());
		query.orderByColumn(kStatisticsValue, false);
		query.selectColumn(kStatisticsKey);
		query.selectColumn(kStatisticsExtra);
		query.limitResult(2);
		return query.selectFromTable(kStatisticsTableName);
	}
}
