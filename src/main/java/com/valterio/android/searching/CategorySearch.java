/*
 * Wraps the category and product XML parsers for top lists and category trees. Each method creates
 * a new parser, asks it to fetch, reads its result set, and returns null in place of a missing or
 * empty list. Callers therefore test for null rather than for an empty list. getTop50Products lets
 * MalformedURLException reach the caller. The other three methods print that exception and still
 * read whatever the parser holds.
 */
package com.valterio.android.searching;

import android.util.Log;

import com.valterio.android.data.GlobalVariables;
import com.valterio.android.objects.CategoryData;
import com.valterio.android.objects.ProductData;
import com.valterio.android.xml.DataXMLCategoriesParser;
import com.valterio.android.xml.DataXMLProductsParser;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class CategorySearch {
    /**
     * Get top 50 products
     * 
     * 
     * @return ArrayList<ProductData>
     * @throws MalformedURLException
     */

    public ArrayList<ProductData> getTop50Products() throws MalformedURLException {
        ArrayList<ProductData> results;
        // A fresh parser per call means no results carry over between requests.
        DataXMLProductsParser data = new DataXMLProductsParser();
        data.fetchTop50(GlobalVariables.sizeOfImageInList);
        results = data.getResultSet();
        // An empty list is turned into null, so null means both "nothing found" and "nothing
        // parsed".
        if (results == null || results.size() <= 0) {
            results = null;
        }
        return (results);

    }
    
    public ArrayList<CategoryData> getTopCategories () {
        ArrayList<CategoryData> allCategoriesList;
        DataXMLCategoriesParser parser = new DataXMLCategoriesParser();
        try {
            // A URL failure is only printed, and execution continues to read the parser's result
            // set.
            parser.getTopCategories();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        allCategoriesList = parser.getResultSet();
        if (allCategoriesList == null || allCategoriesList.size() <= 0) {
            allCategoriesList = null;
        }
        return allCategoriesList;
    }
    
    /**
     * ID and RET are forwarded to the parser unchanged.
     */
    public ArrayList<CategoryData> getChildCategories (String ID, String RET) {
        ArrayList<CategoryData> allCategoriesList;
        DataXMLCategoriesParser parser = new DataXMLCategoriesParser();
        try {
            parser.getChildCategories(ID, RET);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // After a failed fetch, this list decides whether the caller gets null.
        allCategoriesList = parser.getResultSet();
        if (allCategoriesList == null || allCategoriesList.size() <= 0) {
            allCategoriesList = null;
        }
        return allCategoriesList;
    }

    public ArrayList<ProductData> getTop10(int page) {
        ArrayList<ProductData> results;
        DataXMLProductsParser data = new DataXMLProductsParser();
        try {
            // page selects the result page; the image size is the list size.
            data.fetchTop10(GlobalVariables.sizeOfImageInList, page);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        results = data.getResultSet();
        // The size is logged before the emptiness check.
        Log.v("TOP 10 results", "size " + results.size());
        if (results == null || results.size() <= 0) {
            results = null;
        }
        return (results);

    }
}
