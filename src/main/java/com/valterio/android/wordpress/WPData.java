/*
 * Static helpers for an Android app: string and JSON preferences, one shared SQLite database read
 * into lists, tables or JSON, tag-text extraction, typed JSON getters that return fallback values,
 * HTTP GET/POST/PUT calls that return response text or parsed JSON, and an on-disk image cache.
 * The static fields are shared state. currentContext and useCache turn on GET response caching in
 * the "wpdata_cache" preference file, keyed by the MD5 of the URL. statusOfLastResponse is
 * overwritten by every request, and absolutePath names the image folder. setupDatabase must run
 * before the query methods; until then they return null or false.
 */
package com.valterio.android.wordpress;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WPData
{
	/**
	 * Context used only by getRequest to read and write the response cache; while it is null,
	 * caching is skipped even if useCache is true.
	 */
	public static Context currentContext = null;
	/**
	 * When true, getRequest serves repeated URLs from stored preferences instead of the network;
	 * POST, PUT and JSON requests never use the cache.
	 */
	public static boolean useCache = false;
	/**
	 * HTTP status of the most recent request from any caller. Each request resets it to 0, so it
	 * stays 0 when a request fails before a response arrives, and a cache hit sets it to 200.
	 */
	public static int statusOfLastResponse = 0;
	/**
	 * Folder for cached image files; cacheImageUrlForUrl builds its paths from it, so it must be
	 * set before images are cached.
	 */
	public static String absolutePath = null;
	
	/**
	 * Returns null when the key is absent from the named private preference file.
	 */
	public static String getPreferenceForKey(Context cont, String identifier, String key) 
	{
		SharedPreferences settings = cont.getSharedPreferences(identifier, Context.MODE_PRIVATE);
		String ret = settings.getString(key, null);
		return ret;
	}
	
	public static void setPreferenceForKey(Context cont, String identifier, String key, String value)
	{
		SharedPreferences settings = cont.getSharedPreferences(identifier, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = settings.edit();
		// A null value deletes the key, so a later getPreferenceForKey returns null rather than a
		// stored empty string.
		if (value != null)
		{
			ed.putString(key, value);
		}
		else
		{
			ed.remove(key);
		}
		// commit writes synchronously, so the value is readable as soon as this method returns.
		ed.commit();
	}
	
	/**
	 * A null object is ignored and leaves any old value in place, unlike setPreferenceForKey,
	 * which removes the key on null.
	 */
	public static void setPreferenceWithJSONObjectForKey(Context cont, String identifier, String key, JSONObject value)
	{
		if (value != null)
		{
			WPData.setPreferenceForKey(cont, identifier, key, value.toString());
		}
	}
	
	public static void setPreferenceWithJSONArrayForKey(Context cont, String identifier, String key, JSONArray value)
	{
		if (value != null)
		{
			WPData.setPreferenceForKey(cont, identifier, key, value.toString());
		}
	}
	
	/**
	 * Returns null both when the key is missing and when the stored text is not a JSON object; the
	 * parse error is only logged.
	 */
	public static JSONObject getPreferenceJSONObjectForKey(Context cont, String identifier, String key)
	{
		JSONObject ret = null;
		String s = getPreferenceForKey(cont, identifier, key);
		if (s != null)
		{
			try
			{
				ret = new JSONObject(s);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Couldn't find json object for key");
			}
		}
		return ret;
	}
	
	public static JSONArray getPreferenceJSONArrayForKey(Context cont, String identifier, String key)
	{
		JSONArray ret = null;
		String s = getPreferenceForKey(cont, identifier, key);
		if (s != null)
		{
			try
			{
				ret = new JSONArray(s);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Couldn't find json array for key");
			}
		}
		return ret;
	}
	
	/**
	 * Single connection shared by every static query method; it stays null until setupDatabase
	 * succeeds.
	 */
	private static SQLiteDatabase db = null;
	
	/**
	 * Opens the database only on the first call; later calls return true and keep the first
	 * database even if a different name is passed. Returns false only when the open call yields
	 * null.
	 */
	public static boolean setupDatabase(String databaseName, Context context)
	{
		boolean ret = true;
		if (db == null)
		{
			db = context.openOrCreateDatabase(databaseName, SQLiteDatabase.CREATE_IF_NECESSARY, null);
			if (db != null)
			{
				db.setVersion(1);
				Locale locale = Locale.getDefault();
				db.setLocale(locale);
			}
			else
			{
				ret = false;
			}
		}
		return ret;
	}
	
	/**
	 * Runs any statement that returns no rows. Returns false when the database is not set up or
	 * execSQL throws; the exception is printed, not rethrown.
	 */
	public static boolean createInsertDelete(String sql)
	{
		Log.d("WPData", "Will create/insert/delete: " + sql);
		if (db != null)
		{
			try
			{
				db.execSQL(sql);
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Non-static inner class, so instances need an enclosing WPData; the static select methods
	 * create a throwaway one for that.
	 */
	public class ColumnValue
	{
		public String column;
		public String value;
		
		public ColumnValue(String c, String v)
		{
			column = c;
			value = v;
		}
	}
	
	public class ColumnDictionary
	{
		public ColumnValue[] columnValues;
		
		public ColumnDictionary(int size)
		{
			columnValues = new ColumnValue[size];
		}
		
		/**
		 * Linear, case-insensitive search that returns the first match. For columns
		 * ["ID","title"], asking for "id" returns the ID value, and an unknown column returns
		 * null.
		 */
		public String valueForColumn(String column)
		{
			String ret = null;
			for (int i = 0; i < columnValues.length; i++)
			{
				ColumnValue cv = columnValues[i];
				if (cv.column.equalsIgnoreCase(column))
				{
					ret = cv.value;
					break;
				}
			}
			return ret;
		}
	}
	
	/**
	 * Returns one ColumnDictionary per row, with every cell read as a string. An empty result
	 * gives null, not an empty list, because the list is created only after moveToFirst succeeds.
	 */
	public static ArrayList<ColumnDictionary> selectColumnDictionaryList(String sql)
	{
		Log.d("WPData", "Will select ColumnDictionary for: " + sql);
		ArrayList<ColumnDictionary> ret = null;
		if (db != null)
		{
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst())
			{
				ret = new ArrayList<ColumnDictionary>();
				do
				{
					int cols = cursor.getColumnCount();
					
					// A new enclosing instance is needed for each row only because the inner
					// classes are not static; it holds no state that the rows use.
					WPData wpd = new WPData();
					ColumnDictionary d = wpd.new ColumnDictionary(cols);

					for (int i = 0; i < cols; i++)
					{
						String column = cursor.getColumnName(i);
						String value = cursor.getString(i);
						ColumnValue cv = wpd.new ColumnValue(column, value);
						d.columnValues[i] = cv;
					}
					ret.add(d);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Row-major table of string cells that also keeps the column names; built by
	 * selectDatabaseResult.
	 */
	public class DatabaseResult
	{
		private String[] columnNames = null;
		private ArrayList<String[]> data = null;
		
		public DatabaseResult(String[] cnames)
		{
			columnNames = cnames;
			data = new ArrayList<String[]>();
		}
		
		public void addRow(String[] row)
		{
			data.add(row);
		}
		
		/**
		 * Returns null for an index at or past the end; i must not be negative, because only the
		 * upper bound is checked.
		 */
		public String[] getRow(int i)
		{
			String[] ret = null;
			if (i < data.size())
			{
				ret = data.get(i);
			}
			return ret;
		}
		
		public int numberOfRows()
		{
			return data.size();
		}
		
		/**
		 * Returns -1 when no name matches, ignoring case; objectAtRowForKey relies on that -1 to
		 * return null.
		 */
		public int getColumnIndex(String key)
		{
			int ret = -1;
			for (int i = 0; i < columnNames.length; i++)
			{
				if (columnNames[i].equalsIgnoreCase(key))
				{
					ret = i;
					break;
				}
			}
			return ret;
		}
		
		/**
		 * Combines the name lookup and the row lookup. For a result with columns ["id","name"] and
		 * row 0 ["7","Ann"], objectAtRowForKey(0, "NAME") finds index 1 and returns "Ann".
		 */
		public String objectAtRowForKey(int row, String key)
		{
			String ret = null;
			int col = getColumnIndex(key);
			String[] arr = getRow(row);
			if (col >= 0 && arr != null)
			{
				ret = arr[col];
			}
			return ret;
		}
		
		public String objectAtRowForColumn(int row, int col)
		{
			String ret = null;
			String[] arr = getRow(row);
			if (col >= 0 && col < columnNames.length && arr != null)
			{
				ret = arr[col];
			}
			return ret;
		}
	}
	
	/**
	 * Returns null when the query yields no rows, because the DatabaseResult is created only while
	 * the first row is read.
	 */
	public static DatabaseResult selectDatabaseResult(String sql)
	{
		Log.d("WPData", "Will select result...");
		DatabaseResult ret = null;
		if (db != null)
		{
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst())
			{
				// Column names are the same for every row, so they are read only once; the result
				// object is created from them after the first row is filled.
				boolean firstRow = true;
				do
				{
					int cols = cursor.getColumnCount();
					String[] columns = null;
					String[] row = new String[cols];
					if (firstRow)
					{
						columns = new String[cols];
					}
					for (int i = 0; i < cols; i++)
					{
						if (firstRow)
						{
							columns[i] = cursor.getColumnName(i);
						}
						String value = cursor.getString(i);
						row[i] = value;
					}
					if (firstRow)
					{
						firstRow = false;
						WPData wpd = new WPData();
						ret = wpd.new DatabaseResult(columns);
					}
					ret.addRow(row);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * A result with one column is treated as stored JSON-object text, one element per row. With
	 * more columns, each row becomes an object of column name to string value. Rows whose text
	 * fails to parse are skipped. No rows gives null.
	 */
	public static JSONArray selectJson(String sql)
	{
		JSONArray jarray = null;
		if (db != null)
		{
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst())
			{
				jarray = new JSONArray();
				do
				{
					
					int cols = cursor.getColumnCount();
					if (cols == 1)
					{
						String value = cursor.getString(0);
						// Undoes the doubled single quotes used to escape text in SQL literals.
						// For example, stored {"t":"it''s"} becomes {"t":"it's"} before parsing.
						value = value.replace("''", "'");
						try
						{
							JSONObject j = new JSONObject(value);
							jarray.put(j);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					else
					{
						JSONObject dictionary = new JSONObject();
						for (int i = 0; i < cols; i++)
						{
							String column = cursor.getColumnName(i);
							String value = cursor.getString(i);
							try
							{
								dictionary.put(column, value);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
						}
						jarray.put(dictionary);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return jarray;
	}
	
	/**
	 * Unlike selectJson, this always reads only column 0 and parses it as a JSON object, whatever
	 * the column count.
	 */
	public static JSONArray selectJsonArray(String sql)
	{
		JSONArray jarray = null;
		if (db != null)
		{
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst())
			{
				jarray = new JSONArray();
				do
				{
					String value = cursor.getString(0);
					value = value.replace("''", "'");
					try
					{
						JSONObject j = new JSONObject(value);
						jarray.put(j);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return jarray;
	}
	
	/**
	 * Parses column 0 of each row as a JSON array, so the result is an array of arrays; rows that
	 * fail to parse are left out.
	 */
	public static JSONArray selectJsonAsArray(String sql)
	{
		JSONArray jarray = null;
		if (db != null)
		{
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor.moveToFirst())
			{
				jarray = new JSONArray();
				do
				{
					String value = cursor.getString(0);
					value = value.replace("''", "'");
					try
					{
						JSONArray j = new JSONArray(value);
						jarray.put(j);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return jarray;
	}
	
	/**
	 * Instance method, but it closes the shared static connection used by every static query
	 * method.
	 */
	public void close()
	{
		if (db != null)
		{
			db.close();
		}
	}
	
	/**
	 * Collects the text between every <item> and </item> pair, in order. For item "b" and
	 * "<b>x</b><b>y</b>": the first pass finds start 0 and end 4, takes "x" and moves the counter
	 * to 5; the second finds start 8 and end 12, takes "y" and moves to 13; the third finds no
	 * start tag and stops.
	 */
	public ArrayList<String> parseItemsFromString(String item, String input)
	{
		ArrayList<String> ret = new ArrayList<String>();
		String startTag = "<"+item+">";
		String endTag = "</"+item+">";
		int counter = 0;

		while (counter < input.length())
		{
			int startIndex = input.indexOf(startTag, counter);
			// Both searches start at the same counter, so if the next end tag comes before the
			// next start tag, the loop ends without reading further.
			int endIndex = input.indexOf(endTag, counter);

			if (startIndex >= 0 && endIndex > startIndex)
			{
				try
				{
					String substr = input.substring(startIndex + startTag.length(), endIndex);
					ret.add(substr);
				}
				catch (StringIndexOutOfBoundsException e)
				{
					Log.d("WPData", "Error: XmlParser crashed parsing: " + item);
				}
			}
			else
			{
				break;
			}

			// Moving past the end tag makes the next search begin after the item just read.
			counter = endIndex + 1;
		}

		return ret;
	}
	
	/**
	 * Reads only the first <item>...</item> pair in the input.
	 */
	public String parseItemFromString(String item, String input)
	{
		String startTag = "<"+item+">";
		String endTag = "</"+item+">";

		int startIndex = input.indexOf(startTag, 0);
		int endIndex = input.indexOf(endTag, 0);
		// The literal text "Item not found!" is returned when the tags are absent, so callers get
		// a non-null string either way.
		String ret = "Item not found!";
		if (startIndex >= 0 && endIndex > startIndex)
		{
			ret = input.substring(startIndex+startTag.length(), endIndex);
		}

		return ret;
	}
	
	/**
	 * Returns null for a null object, a null key, a missing key or an empty string value, so an
	 * empty string is never returned.
	 */
	public static String stringFromJsonObjectForKey(JSONObject jobj, String key)
	{
		String ret = null;
		if (jobj != null && key != null)
		{
			try
			{
				String s = jobj.getString(key);
				if (s.length() > 0)
				{
					ret = s;
				}
			}
			catch (JSONException e)
			{
				Log.d("WPData", String.format("Error: Getting string from object for key: \"%s\"", key));
			}
		}
		return ret;
	}
	
	public static String stringFromJsonArrayAtIndex(JSONArray jarr, int index)
	{
		String ret = null;
		if (jarr != null && index >= 0 && index < jarr.length())
		{
			try
			{
				String s = jarr.getString(index);
				if (s.length() > 0)
				{
					ret = s;
				}
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting string from array");
			}
		}
		return ret;
	}
	
	/**
	 * Returns Integer.MIN_VALUE when the object or key is null or the value cannot be read as an
	 * int; callers test for that constant.
	 */
	public static int integerFromJsonObjectForKey(JSONObject jobj, String key)
	{
		int ret = Integer.MIN_VALUE;
		if (jobj != null && key != null)
		{
			try
			{
				ret = jobj.getInt(key);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting integer from object");
			}
		}
		return ret;
	}
	
	/**
	 * false is returned both for a real false and for a missing or unreadable value, so callers
	 * cannot tell the two apart.
	 */
	public static boolean booleanFromJsonObjectForKey(JSONObject jobj, String key)
	{
		boolean ret = false;
		if (jobj != null && key != null)
		{
			try
			{
				ret = jobj.getBoolean(key);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting boolean from object");
			}
		}
		return ret;
	}
	
	public static double doubleFromJsonObjectForKey(JSONObject jobj, String key)
	{
		// The fallback is Double.MIN_VALUE, the smallest positive double (about 4.9E-324), not a
		// negative number; callers must compare against that constant.
		double ret = Double.MIN_VALUE;
		if (jobj != null && key != null)
		{
			try
			{
				ret = jobj.getDouble(key);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting double from object");
			}
		}
		return ret;
	}
	
	public static JSONObject jsonObjectForKey(JSONObject jobj, String key)
	{
		JSONObject ret = null;
		if (jobj != null && key != null)
		{
			try
			{
				ret = jobj.getJSONObject(key);
			}
			catch (JSONException e)
			{
				Log.d("WPData", String.format("Error: Getting json object from object for key: \"%s\"", key));
			}
		}
		return ret;
	}
	
	public static JSONArray jsonArrayForKey(JSONObject jobj, String key)
	{
		JSONArray ret = null;
		if (jobj != null && key != null)
		{
			try
			{
				ret = jobj.getJSONArray(key);
			}
			catch (JSONException e)
			{
				Log.d("WPData", String.format("Error: Getting json array from object for key: \"%s\"", key));
			}
		}
		return ret;
	}
	
	public static JSONObject jsonObjectAtIndex(JSONArray jarr, int index)
	{
		JSONObject ret = null;
		if (jarr != null && index >= 0 && index < jarr.length())
		{
			try
			{
				ret = jarr.getJSONObject(index);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting json object from array");
			}
		}
		return ret;
	}
	
	/**
	 * Returns null when the index is out of range or the element is not an array; the index is
	 * checked before the call, so getJSONArray fails only on the type.
	 */
	public static JSONArray jsonArrayAtIndex(JSONArray jarr, int index)
	{
		JSONArray ret = null;
		if (jarr != null && index >= 0 && index < jarr.length())
		{
			try
			{
				ret = jarr.getJSONArray(index);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting json object from array");
			}
		}
		return ret;
	}
	
	/**
	 * Uses contentsOfUrl, so the request has no custom headers, no cache and no update to
	 * statusOfLastResponse.
	 */
	public static JSONObject jsonObjectForUrl(String urlString)
	{
		JSONObject jobj = null;
		String content = contentsOfUrl(urlString);
		
		if (content != null)
		{
			try
			{
				jobj = new JSONObject(content);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting json object from url");
			}
		}
		return jobj;
	}
	
	/**
	 * Returns null when the request fails or the body is not a JSON object. Since getRequest gives
	 * "0" when the response has no body, that case also ends as null here.
	 */
	public static JSONObject jsonObjectFromGetRequest(String url, String[] keys, String[] values)
	{
		JSONObject jobj = null;
		String content = getRequest(url, keys, values);
		
		if (content != null)
		{
			try
			{
				jobj = new JSONObject(content);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting json object from get request");
			}
		}
		return jobj;
	}
	
	public static JSONArray jsonArrayFromGetRequest(String url, String[] keys, String[] values)
	{
		JSONArray jarr = null;
		String content = getRequest(url, keys, values);
		
		if (content != null)
		{
			try
			{
				jarr = new JSONArray(content);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting json array from get request");
			}
		}
		return jarr;
	}
	
	public static JSONObject jsonObjectFromPostFormRequest(String url, String[] keys, String[] values)
	{
		JSONObject jobj = null;
		String content = postRequest(url, keys, values);
		
		if (content != null)
		{
			try
			{
				jobj = new JSONObject(content);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting json object from url posting form");
			}
		}
		return jobj;
	}
	
	public static JSONObject jsonObjectFromPutFormRequest(String url, String[] keys, String[] values)
	{
		JSONObject jobj = null;
		String content = putRequest(url, keys, values);
		
		if (content != null)
		{
			try
			{
				jobj = new JSONObject(content);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting json object from url posting form");
			}
		}
		return jobj;
	}
	
	public static JSONObject jsonObjectFromPostJsonRequest(String url, String[] keys, String[] values)
	{
		JSONObject jobj = null;
		String content = postJsonRequest(url, keys, values);
		
		if (content != null)
		{
			try
			{
				jobj = new JSONObject(content);
			}
			catch (JSONException e)
			{
				Log.d("WPData", "Error: Getting json object from url posting json");
			}
		}
		return jobj;
	}
	
	/**
	 * Plain URL stream read in the platform default charset. Returns null for a malformed URL, an
	 * I/O error or an empty body.
	 */
	public static String contentsOfUrl(String urlString)
	{
		String ret = null;
		
		URL url = null;
		try
		{
			url = new URL(urlString);
		}
		catch (MalformedURLException e)
		{
			Log.d("WPData", "Error: Url malformed");
		}
		
		if (url != null)
		{
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
				String inputLine = null;
				String bldInputLine = "";
				
				while ((inputLine = in.readLine()) != null)
				{
					// readLine drops line breaks, so lines are joined with nothing between them:
					// "a\nb" becomes "ab".
					bldInputLine = bldInputLine + inputLine;
				}
				in.close();
				
				if (bldInputLine.length() > 0)
				{
					ret = bldInputLine;
				}
			}
			catch (IOException e)
			{
				Log.d("WPData", "Error: No content from url");
			}
		}
		
		return ret;
	}
	
	/**
	 * Appends form-encoded parameters to the URL, then either returns a cached body or performs
	 * the GET. Returns "0" when the response has no body and null when any exception occurs.
	 * values must be at least as long as keys.
	 */
	public static String getRequest(String url, String[] keys, String[] values)
	{
		statusOfLastResponse = 0;
				
		try
		{
			if (keys != null && values != null)
			{
				if (!url.endsWith("?"))
				{
					url = url+"?";
				}
				ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				for (int i = 0; i < keys.length; i++)
				{
					nameValuePairs.add(new BasicNameValuePair(keys[i], values[i]));
				}
				url = url+URLEncodedUtils.format(nameValuePairs, "UTF-8");
			}
			
			Log.d("WPData", "GET REQUEST: " + url);
			
			String cacheUrl = "";
			
			if (useCache)
			{
				// The cache key is the MD5 of the full URL, query included, so different
				// parameters are cached separately.
				cacheUrl = md5(url);
				if (currentContext != null)
				{
					String ret = WPData.getPreferenceForKey(currentContext, "wpdata_cache", cacheUrl);
					if (ret != null)
					{
						Log.d("WPData", "Found response cache for request, will return.");
						// A cache hit reports 200 without any network call, so callers that check
						// the status still accept the stored body.
						statusOfLastResponse = HttpStatus.SC_OK;
						return ret;
					}
				}
			}
			
			HttpClient httpClientGet = new DefaultHttpClient();	    
	 
 			HttpGet httpGet = new HttpGet(url);
 			httpGet.addHeader("Accept", "application/json");
 			httpGet.addHeader("x-api-key", "YOUR_API_KEY");
	 
 			HttpResponse responseGet = httpClientGet.execute(httpGet);
 			statusOfLastResponse = responseGet.getStatusLine().getStatusCode();
 			HttpEntity resEntityGet = responseGet.getEntity();
 			// The text "0" is returned when the response has no entity; that differs from the null
 			// returned when an exception occurs.
 			String s = "0";
 			if (resEntityGet != null)
 			{
	 				s = EntityUtils.toString(resEntityGet, "UTF-8");
					Log.d("WPData", "RESPONSE: " + s);
					
					Log.d("WPData", "STATUS: " + statusOfLastResponse);
					
					// Any non-empty body is cached whatever its status code, and only while
					// useCache is on and a context is set.
					if (useCache && currentContext != null && s.length() > 0)
					{
						Log.d("WPData", "Will save response cache for request...");
						WPData.setPreferenceForKey(currentContext, "wpdata_cache", cacheUrl, s);
					}
 			} 
 			return s;
	    } 
		catch (Exception e)
		{
			e.printStackTrace();
 		}
		return null;
	}
	
	/**
	 * Sends keys and values as a UTF-8 form body. Returns "0" when the response has no entity and
	 * null on any exception. keys must not be null, and values must be at least as long as keys.
	 */
	public static String postRequest(String url, String[] keys, String[] values)
	{
		statusOfLastResponse = 0;
			
		String s = "0";
		try
		{
			HttpClient httpClientPost = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded");
 			httpPost.addHeader("x-api-key", "YOUR_API_KEY");

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (int i = 0; i<keys.length;i++)
            {
            	nameValuePairs.add(new BasicNameValuePair(keys[i], values[i]));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
            
            Log.d("WPData", "POST REQUEST: "+url);
	 
            HttpResponse responsePOST = httpClientPost.execute(httpPost);
            statusOfLastResponse = responsePOST.getStatusLine().getStatusCode();
            HttpEntity resEntity = responsePOST.getEntity();
	 
            if (resEntity != null)
            {
		        // No charset is passed here, unlike getRequest, so the library works out the
		        // charset from the response or falls back to its default.
		        s = EntityUtils.toString(resEntity);
				Log.d("WPData", "RESPONSE: " + s);
				
        		Log.d("WPData", "STATUS: " + statusOfLastResponse);
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			s = null;
 		}
		return s;
	}
	
	/**
	 * Differs from postRequest in that it returns null when the response has no entity, and it
	 * encodes the form without naming a charset.
	 */
	public static String putRequest(String url, String[] keys, String[] values)
	{
		statusOfLastResponse = 0;
		
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
            HttpPut httpPut = new HttpPut(url);

            httpPut.addHeader("Accept", "application/json");
            httpPut.addHeader("Content-Type", "application/x-www-form-urlencoded");
 			httpPut.addHeader("x-api-key", "YOUR_API_KEY");

            ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            for (int i = 0; i<keys.length;i++)
            {
            	nameValuePairs.add(new BasicNameValuePair(keys[i], values[i]));
            }
            // Without a charset argument the form entity uses the HTTP library's default charset,
            // not UTF-8 as in postRequest.
            httpPut.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            
            Log.d("WPData", "PUT REQUEST: "+url);
	 
            HttpResponse responsePut = httpClient.execute(httpPut);
            statusOfLastResponse = responsePut.getStatusLine().getStatusCode();
            HttpEntity resEntity = responsePut.getEntity();
	 
            if (resEntity != null)
            {
            	String s = EntityUtils.toString(resEntity);
				Log.d("WPData", "RESPONSE: " + s);
				
        		Log.d("WPData", "STATUS: " + statusOfLastResponse);
        		return s;
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
 		}
		return null;
	}
	
	/**
	 * Builds a flat JSON object of string pairs as the POST body. For keys ["a","b"] and values
	 * ["1","2"] the body is {"a":"1","b":"2"}. No x-api-key header is sent here, unlike the form
	 * requests.
	 */
	public static String postJsonRequest(String url, String[] keys, String[] values)
	{
		statusOfLastResponse = 0;
			
		String s = "0";
		try
		{
			HttpClient httpClientPost = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(url);

            httpPost.addHeader("Accept", "application/json");
            httpPost.addHeader("Content-Type", "application/json");

            String json = "{";
            boolean first = true;
            for (int i = 0; i<keys.length;i++)
            {
				if (first)
				{
					first = false;
				}
				else
				{
					json = json+",";
				}
				// quote() escapes the text so keys and values can't break the JSON body
				json = json+JSONObject.quote(String.valueOf(keys[i]))+":"+JSONObject.quote(String.valueOf(values[i]));
            }
            json = json+"}";
            StringEntity se = new StringEntity(json,"UTF-8");
            httpPost.setEntity(se);
            
            Log.d("WPData", "JSON POST REQUEST: "+url);
	 
            HttpResponse responsePOST = httpClientPost.execute(httpPost);
            statusOfLastResponse = responsePOST.getStatusLine().getStatusCode();
            HttpEntity resEntity = responsePOST.getEntity();
	 
            if (resEntity != null)
            {
		        s = EntityUtils.toString(resEntity);
				Log.d("WPData", "RESPONSE: " + s);
				
        		Log.d("WPData", "STATUS: " + statusOfLastResponse);
        		return s;
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
 		}
		return null;
	}
	
	/**
	 * Returns the local path of a cached copy of the image, downloading it first if needed.
	 * Returns null for a null URL or when the download fails.
	 */
	public static String cacheImageUrlForUrl(String imgUrl)
	{
		if (imgUrl != null)
		{
			// Allows all operations on the calling thread, so the download below can run on the
			// main thread without StrictMode stopping it.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			
			// The name depends only on the URL, so the same URL always maps to the same file, and
			// an existing file is returned without any network access.
			String filename = "img"+md5(imgUrl)+".img";
			Log.d("WPData", "Will try and find the file: "+filename+"...");
				
			File filePath = new File(absolutePath, filename);
				
			if (filePath.exists())
			{
				return filePath.getAbsolutePath();
			}
			
			URL imageUrl = null;
			
			try
			{
				imageUrl = new URL(imgUrl);
			}
			catch (MalformedURLException e1)
			{
				e1.printStackTrace();
			}
					
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(filePath);
				InputStream is = null;
				
				byte[] data = new byte[1024];
				int count = 0;
				
				// A malformed URL leaves imageUrl null, so openConnection throws here and the
				// catch below takes the failure path.
				try
				{
					is = imageUrl.openConnection().getInputStream();
					
					while ((count = is.read(data)) != -1)
					{
						fos.write(data, 0, count);
					}
					
					if (fos != null)
						fos.close();
					
					if (is != null)
						is.close();
					
					return (filePath.getAbsolutePath());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// A failed download leaves no file behind, so a later call fetches it again.
					try
					{
						fos.close();
						if (is != null)
							is.close();
					}
					catch (IOException closeFailed)
					{
						closeFailed.printStackTrace();
					}
					filePath.delete();
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Returns the MD5 of the string's bytes in the platform default charset as 32 lowercase hex
	 * digits, or an empty string if MD5 is unavailable.
	 */
	public static String md5(String s)
	{
	    try
	    {
	        MessageDigest digest = MessageDigest.getInstance("MD5");
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        StringBuffer hexString = new StringBuffer();
	        for (int i=0; i<messageDigest.length; i++)
	        {
           	 // Masking with 0xFF turns a signed byte into 0 to 255 before hex conversion; byte -1
           	 // gives "ff", and byte 10 gives "a", which the loop pads to "0a".
           	 String hex = Integer.toHexString(0xFF & messageDigest[i]);
	             while (hex.length() < 2) hex = "0" + hex;
	         	hexString.append(hex);
	        }
	        return hexString.toString();

	    } catch (NoSuchAlgorithmException e)
	    {
	        e.printStackTrace();
	    }
	    return "";
	}
	
}
