/*
 * Picks per-country strings, such as site, feed, member and help domains, from string-array
 * resources by one country index. countryPreference finds the index by trying the stored setting
 * as an int, then as a string, then the device locale's country, and finally falling back to 5.
 * getCountryDependentValueFromArray takes that whole chain only while GlobalVariables.firstLaunch
 * is true, and otherwise parses the stored string setting directly. All of these arrays are read
 * with the same index, so they must share one order.
 */
package com.valterio.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.valterio.android.R;

public class CountryDomains {
	
	private final static String REF_SITE = "android_mail";

	public static String urlForProduct(int productId, int categoryId, Context context) {
		return "http://" + getSiteDomain(context) + "/ref-site=" + REF_SITE + "/pl/" + categoryId + "-" + productId + "/";
	}
	
	
	
	public static String getFeedDomain(Context context) {
		return getCountryDependentValueFromArray(context, R.array.settings_arr_feed_domains);
	}
	
	
	public static String getMemberDomain(Context context) {
		return getCountryDependentValueFromArray(context, R.array.settings_arr_member_domains);
	}
	
	public static String getMemberCountryAbbreviation(Context context) {
		return getCountryDependentValueFromArray(context, R.array.settings_arr_favorite_list_domain_abbreviation);
	}
	
	public static String getSiteDomain(Context context) {
		return getCountryDependentValueFromArray(context, R.array.settings_arr_site_domains);
	}
	
	public static String getHelpSiteDomain(Context context) {
		return getCountryDependentValueFromArray(context, R.array.settings_arr_site_help_domains);
	}
	
	public static String getAboutSiteDomain(Context context) {
		return getCountryDependentValueFromArray(context, R.array.settings_arr_site_about_domains);
	}
	
	public static int countryPreference(Context context) {
		
		 String settings = "settings_countries";

		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		 int languageId = -1; //Not yet set - Default

		 //Check for an already stored int value
		 try {
			 // getInt throws ClassCastException when the setting was stored as a string;
			 // languageId then stays at the not-set marker -1.
			 languageId = prefs.getInt(settings, -1);
		 }
		 catch (ClassCastException e) {
			 Log.e("CountryDomains", "Failed to read int due to old installation, will check string...");
		 }
		 
		 //Check for string version
		 if (languageId < 0) {
			try {
				// Reached when no usable int was found; a non-numeric string leaves languageId at
				// -1 for the locale check below.
				String sLanguageId = prefs.getString(settings, "-1");
				if (sLanguageId != null) {
					try {
						languageId = Integer.parseInt(sLanguageId);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			catch(ClassCastException e) {
				Log.e("CountryDomains", "Failed to read string, probably missing configuration.");
			}
		 }
		 
		 // We don't have a preference stored yet, let's check which country is set in the android prefs
		 if (languageId < 0) {
			String cc = context.getResources().getConfiguration().locale.getCountry();
			String [] ccs = {"at", "dk", "fr", "de", "se", "com"};
			// Compared ignoring case, so a locale country of "SE" gives index 4.
			for (int i = 0; i < ccs.length; i++)
				if (cc.equalsIgnoreCase(ccs[i])) {
					languageId = i;
					break;
				}
		 }
		 
		 // We still don't have a preference, revert to default...
		 if (languageId < 0)
			 languageId = 5;

 		Log.d("CountryDomains", String.format("Preference language is: %d", languageId));

		 return languageId;
	}
	
	public String getSiteDomainName(Context context, int languageId) {
		 int langId = languageId;
		 String[] lang = context.getResources().getStringArray(R.array.settings_arr_countries);
		 
		 // -1 means take the stored or derived country preference instead of a given index.
		 if (langId == -1) {
			 langId = countryPreference(context);
		 }
		 
		 return lang[langId];
		
	}
	
	public String getRealSiteDomain(Context context, int languageId) {
		
		 int langId = languageId;
		 String[] lang = context.getResources().getStringArray(R.array.settings_arr_site_domains);
		 
		 if (langId == -1) {
			 langId = countryPreference(context);
		 }
		 
		 return lang[langId];
	}
		
		public static String getContentUrl(Context context) {
			String siteDomain = context.getResources().getStringArray(R.array.settings_arr_site_domains)[countryPreference(context)];
			return "http://" + siteDomain + "/android/index.html?noheader=1";
		}
	
	
	private static String getCountryDependentValueFromArray(Context context, int resource) {
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		String[] countryValues = context.getResources().getStringArray(resource);
		
		String countryDomain;
		
		if(!GlobalVariables.firstLaunch){
			// After first launch only the string form of the setting is read, with intFirstLaunch
			// as the value when it is absent.
			countryDomain =  countryValues[Integer.parseInt(prefs.getString("settings_countries", Integer.toString(GlobalVariables.intFirstLaunch)))];
		}
		else {
			int countryId = countryPreference(context);
			countryDomain =  countryValues[countryId];	
		}
		
		return countryDomain;
		
	}
	
	

}
