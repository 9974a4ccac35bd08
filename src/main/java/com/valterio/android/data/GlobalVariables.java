/*
 * Holds process-wide mutable static state shared between screens: cached product, category and
 * review lists, image sizes, user location, site and feed strings, and launch flags. Any class can
 * read or replace these fields, and their values last only as long as the process.
 */
package com.valterio.android.data;

import android.graphics.Bitmap;

import com.valterio.android.objects.CategoryData;
import com.valterio.android.objects.CategoryMatchData;
import com.valterio.android.objects.ProductData;
import com.valterio.android.objects.ProductReviewsData;
import com.valterio.android.objects.UserReviewData;
import com.valterio.android.objects.infoGroupData;

import java.util.ArrayList;

public class GlobalVariables {
	public static boolean feedChangedNeedUpdate = false;
	
	// Array Lists
	public static ArrayList<ProductData> offData = new ArrayList<ProductData>();
	public static ArrayList<ProductData> productSearchData = new ArrayList<ProductData>();
	public static ArrayList<ProductData> top50Data = new ArrayList<ProductData>();
	public static ArrayList<ProductData> favoritesData = new ArrayList<ProductData>();
	public static ArrayList<ProductData> productData = new ArrayList<ProductData>();
	/**
	 * Unlike the other lists this starts as null, so readers must check for null before use.
	 */
	public static ArrayList<ProductData> homeData =null;
	public static ArrayList<ProductReviewsData> reviewsData = new ArrayList<ProductReviewsData>();
	public static ArrayList<UserReviewData> reviewsUserData = new ArrayList<UserReviewData>();
	public static ArrayList<infoGroupData> infoData = new ArrayList<infoGroupData>();	
	public static ArrayList<CategoryMatchData> categoriesMatches = new ArrayList<CategoryMatchData>();
	public static ArrayList<CategoryData> categoryData = new ArrayList<CategoryData>();
	public static ArrayList<CategoryData> categoryDataChildren = new ArrayList<CategoryData>();
	
	public static ProductData localStoreSetData = null;
	public static String globalCurrency = "";
	
	// Sizes of Images
	public static int sizeOfImageInList = 160;
	public static int sizeofImageInProductActivity = 720;
	public static int sizeOfImageInComparePrices = 320;

	//Various
	public static boolean scrollImageLoad = true;
	/**
	 * Location stays at 0, 0 until some code assigns it.
	 */
	public  static double userLati = 0;
	public  static double userLng = 0;
	public  static Bitmap imageViewbitmap;
	public static boolean debugOn = true;
	
	// Camera flash
	public static boolean flashLightOn = false;
	
	// Globalsite & feed
	public static String globalSite;
	public static String globalSiteName;
	public static String globalFeed;
	public static String globalMember;
	public static String globalAbbreviation;
	public static boolean offerDisable = false;
	
	
	//Used to set the default app language on first launch
	public static boolean firstLaunch = true;
	//Default country index used when no country preference is stored
	public static int intFirstLaunch = 5;
}
