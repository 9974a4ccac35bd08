/*
 * Serves product search, category matching and filter lookups. Each method creates a new parser,
 * runs one request, reads the parser's list, and returns null in place of an empty list.
 * productSearch lets MalformedURLException and UnsupportedEncodingException reach the caller. The
 * other three methods print those exceptions and then still read whatever list the parser holds.
 */
package com.valterio.android.searching;

import com.valterio.android.data.GlobalVariables;
import com.valterio.android.objects.CategoryMatchData;
import com.valterio.android.objects.FilterCollection;
import com.valterio.android.objects.FilterData;
import com.valterio.android.objects.ProductData;
import com.valterio.android.xml.DataXMLCategoryMatch;
import com.valterio.android.xml.DataXMLFilterParser;
import com.valterio.android.xml.DataXMLProductsParser;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;

public class ProductsSearching {

    /**
     * All arguments are forwarded unchanged; page selects the result page, and sort and field
     * control ordering.
     */
    public ArrayList<ProductData> productSearch(String searchingKey,
            String categoryArrayString, boolean sort, String field, int page, String filterQueryString)
            throws MalformedURLException, UnsupportedEncodingException {
        DataXMLProductsParser data = new DataXMLProductsParser();
        // The list image size is inserted between the category string and the sort flag in the
        // parser's argument order.
        data.searchProducts(searchingKey, categoryArrayString, GlobalVariables.sizeOfImageInList, sort, field, page,
                filterQueryString);
        ArrayList<ProductData> backList = data.getResultSet();
        // Only an empty list is replaced by null here.
        if (backList.size() <= 0) {
            backList = null;
        }
        return (backList);
    }

    // match category call
    public ArrayList<CategoryMatchData> matchesCategorySearch(String strCategoryName) {

        ArrayList<CategoryMatchData> backList;

        DataXMLCategoryMatch data = new DataXMLCategoryMatch();
        try {
            // Either exception is only printed; the matches list read afterwards decides what is
            // returned.
            data.getListOfMatchedCategories(strCategoryName);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        backList = data.returnListOfMatches();
        if (backList.size() <= 0) {
            backList = null;
        }
        return (backList);
    }

    // match filter call
    public ArrayList<FilterData> filterSearch(String categoryArrayString) {
        ArrayList<FilterData> backList;

        DataXMLFilterParser data = new DataXMLFilterParser();
        try {
            // categoryArrayString is passed as given; a URL failure falls through to reading the
            // filter list.
            data.getFilters(categoryArrayString);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        backList = data.returnListOfFilters();

        if (backList.size() <= 0) {
            backList = null;
        }
        return (backList);
    }
    
  //Graphical filter call
    public ArrayList<FilterCollection> graphicalFilterSearch(String categoryArrayString,String filtersSelectedValues) {
        // filtersSelectedValues is passed along with the category string. The result comes from
        // returnListOfQuestions as FilterCollection items, not FilterData.
        ArrayList<FilterCollection> backList;

        DataXMLFilterParser data = new DataXMLFilterParser();
        try {
            data.getGraphicalFilters(categoryArrayString,filtersSelectedValues);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        backList = data.returnListOfQuestions();

        if (backList.size() <= 0) {
            backList = null;
        }
        return (backList);
    }
}
