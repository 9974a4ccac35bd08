/*
 * Downloads a category feed over HTTP with login credentials and streams it through a SAX parser
 * that uses this object as its content handler. Each Category or ProductCategory element becomes a
 * CategoryData added to resultSet. getTopCategories and getChildCategories build the feed URL and
 * parse it, and getResultSet reads the results afterwards. The boolean flags record which element
 * is open, so characters knows where text belongs, and ctData is the record being filled.
 * resultSet is never cleared and notAddID keeps its last value, so both carry over between calls
 * on one instance.
 */
package com.valterio.android.xml;

import android.os.Build;
import android.util.Log;

import com.valterio.android.data.GlobalVariables;
import net.iharder.Base64;
import com.valterio.android.objects.CategoryData;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DataXMLCategoriesParser extends DefaultHandler {

    private boolean inCategory = false;
    private boolean inName = false;
    private boolean inProductCategory = false;
    private boolean inID = false;
    private ArrayList<CategoryData> resultSet = new ArrayList<>();
    /**
     * Counts records added under the filtered path, and serves as the index of the last entry for
     * the duplicate-name check.
     */
    private int countCategory = 0;
    /**
     * Reset when a Category opens and raised when one closes, so it equals 1 only when a Category
     * closes with no Category nested inside it.
     */
    private int countOfEnd = 0;
    /**
     * ID to leave out of child results; an empty value means no filtering.
     */
    private String notAddID = "";

    // authorization
    private final String login = "android";
    private final String password = "PASSWORD_PLACEHOLDER";
    String siteDomain = "www.site.example";

    CategoryData ctData;
    StringBuffer nameST = new StringBuffer();

    private void parse(URL url) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                // Turns off external entity resolution when the parser supports it; otherwise
                // parsing continues with the parser's defaults.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // parser does not support these features
            }
            xr.setContentHandler(this);
            System.out.println("Will parse category URL!");

            InputSource is;
            // Before Jelly Bean, credentials are supplied through a process-wide default
            // Authenticator. Later versions send a Basic Authorization header built from
            // login:password on this connection only.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Authenticator.setDefault (new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication (login, password.toCharArray());
                    }
                });

                is = new InputSource(url.openStream());
                is.setEncoding("ISO-8859-1");
            }else{
                URLConnection uc = url.openConnection();
                String userpass = login + ":" + password;
                String basicAuth = "Basic " + new String(Base64.encodeBytes(userpass.getBytes()));
                uc.setRequestProperty ("Authorization", basicAuth);

                InputStream in = uc.getInputStream();
                is = new InputSource(in);
                is.setEncoding("ISO-8859-1");
            }

            // Fills resultSet through the callbacks below. I/O errors are printed and parse or
            // configuration errors are dropped, leaving whatever was collected so far.
            xr.parse(is);
        } catch (IOException e) {
            System.err.println(e.toString());
        } catch (SAXException se) {
        } catch (ParserConfigurationException pe) {
        }
    }

    @Override
    public void startElement(String uri, String name, String qName,
                             Attributes atts) {
        // Matching uses the local name, trimmed and ignoring case. Both Category and
        // ProductCategory start a new record, and Name restarts the text buffer.
        if (name.trim().equalsIgnoreCase("Category")) {
            inCategory = true;
            ctData = new CategoryData();
            countOfEnd = 0;
        } else if (name.trim().equalsIgnoreCase("Name")) {
            inName = true;
            nameST = new StringBuffer();
        } else if (name.trim().equalsIgnoreCase("ProductCategory")) {
            inProductCategory = true;
            ctData = new CategoryData();
        } else if (name.trim().equalsIgnoreCase("ID")) {
            inID = true;
        }
    }

    @Override
    public void endElement(String uri, String name, String qName)
            throws SAXException {
        if (name.trim().equalsIgnoreCase("Category")) {
            inCategory = false;
            countOfEnd++;

            // With a filter ID set, a Category is added only when all three hold: its ID differs
            // from the filter, it closed with no nested Category, and its name differs from the
            // entry at countCategory - 1, which drops consecutive duplicates. Without a filter
            // every Category is added.
            if (notAddID.length() != 0) {
                // check if id not exist
                if (!notAddID.equals(ctData.ID) && countOfEnd == 1) {
                    if (countCategory == 0) {
                        resultSet.add(ctData);
                        countCategory++;
                    } else {
                        if (!resultSet.get(countCategory - 1).getName().equals(
                                ctData.getName())) {
                            resultSet.add(ctData);
                            countCategory++;
                        }
                    }
                }
            } else {
                resultSet.add(ctData);
            }

        } else if (name.trim().equalsIgnoreCase("Name")) {
            inName = false;
            // Name text is gathered across characters calls and stored when the element closes,
            // because SAX may split one text node into several chunks.
            ctData.Name = nameST.toString();
        } else if (name.trim().equalsIgnoreCase("ProductCategory")) {
            inProductCategory = false;
            // ProductCategory records are marked as not sub-categories and are filtered by ID
            // only, with no duplicate-name check.
            ctData.subCategory = false;

            if (notAddID.length() != 0) {
                // check if id not exist
                if (!notAddID.equals(ctData.ID)) {
                    countCategory++;
                    resultSet.add(ctData);
                }
            } else {
                resultSet.add(ctData);
            }

        } else if (name.trim().equalsIgnoreCase("ID")) {
            inID = false;
        }

    }

    @Override
    public void characters(char[] ch, int start, int length) {
        try {
            // Builds a string from the whole buffer and cuts out this chunk; an out-of-range slice
            // is ignored.
            String values = new String(ch).substring(start, start + length);

            if (inCategory) {
                if (inName) {
                    nameST.append(values);
                } else if (inID) {
                    // The ID is appended to, because one value may arrive in several chunks.
                    ctData.ID += values;
                }
            } else if (inProductCategory) {
                if (inName) {
                    nameST.append(values);
                } else if (inID) {
                    ctData.ID += values;
                }
            }
        } catch (java.lang.StringIndexOutOfBoundsException ex) {
        }

    }

    private void addProductToResultSet(CategoryData data) {
        resultSet.add(data);
    }

    public ArrayList<CategoryData> getResultSet() {
        return resultSet;
    }

    /**
     * Gets all the top categories
     */
    public void getTopCategories() throws MalformedURLException {
        String temp = "http://" + GlobalVariables.globalFeed
                + "/Feed.jsp?f=ValterioCatTree&showTopLevel=1";

        URL url = new URL(temp);
        parse(url);
        Log.v("URL CAT", temp);
    }

    /**
     * Gets all the child categories for a specific parent
     */
    public void getChildCategories(String categoryID, String currID)
            throws MalformedURLException {
        // Kept for endElement so that this ID is left out of the parsed children.
        notAddID = currID;

        String temp = "http://" + GlobalVariables.globalFeed
                + "/Feed.jsp?f=ValterioCatTree&hierarchy=" + categoryID;
        final URL url = new URL(temp);
        parse(url);
        Log.v("URL CAT", temp);
    }
}
