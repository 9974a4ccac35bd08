/*
 * Wraps the suggestions parser: it asks the parser to fetch suggestions for a keyword, then
 * collects the parser's list. An empty or missing list becomes null.
 */
package com.valterio.android.searching;

import com.valterio.android.xml.DataXMLSuggestionsParser;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Fetches the site's search suggestions for a keyword. No suggestions are returned as null.
 */
public class SuggestionSearch {

    public ArrayList<String> suggestionSearch(String keyword) {
        ArrayList<String> backList;

        DataXMLSuggestionsParser data = new DataXMLSuggestionsParser();
        try {
            // An encoding or URL failure here is only printed, and the code goes on to read
            // whatever list the parser holds.
            data.getListOfSuggestions(keyword);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        backList = data.returnListOfSuggestion();
        // An empty list is turned into null, so callers check a single case for "no suggestions".
        if (backList == null || backList.size() <= 0) {
            backList = null;
        }
        return (backList);
    }
}
