/*
 * Requests a search feed for a query and collects the category matches it lists, each as a
 * CategoryMatchData with a name and an id. This object serves as the SAX content handler.
 * getListOfMatchedCategories builds the URL and parses it, and returnListOfMatches then returns
 * the list, which grows across calls on the same instance. The boolean flags track the open
 * element, so text is kept only inside a matching-category within matching-categories.
 */
package com.valterio.android.xml;

import android.os.Build;
import android.util.Log;

import com.valterio.android.data.GlobalVariables;
import net.iharder.Base64;
import com.valterio.android.objects.CategoryMatchData;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DataXMLCategoryMatch extends DefaultHandler {

    private boolean inMatchCategories = false;
    private boolean inMatchCategory = false;
    private boolean inID = false;
    private boolean inName = false;

    /**
     * Holds the text of the current name. It is reset at each name start and copied into the match
     * when the matching-category closes, so the last name inside a match wins.
     */
    private StringBuffer title = new StringBuffer();

    private ArrayList<CategoryMatchData> matchList = new ArrayList<>();

    // authorization
    private final String login = "android";
    private final String password = "PASSWORD_PLACEHOLDER";

    /**
     * The record being filled; a new one is created at each matching-category start.
     */
    CategoryMatchData match;

    // assinging the xml for parsing
    private void parse(URL url) {
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            try {
                // Disables external entity resolution where the parser supports it.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // parser does not support these features
            }
            xr.setContentHandler(this);
            System.out.println("Will parse category search\t URL!");
            InputSource is;

            // Before Jelly Bean, credentials go through a process-wide default Authenticator;
            // otherwise they go in a Basic Authorization header on this connection.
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

            // Parse and configuration errors are dropped silently, and matches collected before
            // the error stay in matchList.
            xr.parse(is);
        } catch (IOException e) {
            System.err.println(e.toString());
        } catch (SAXException | ParserConfigurationException se) {
        }
    }

    @Override
    public void startElement(String uri, String name, String qName,
                             Attributes atts)
    {
        // Element names are compared on the local name, trimmed and ignoring case.
        if (name.trim().equalsIgnoreCase("matching-categories")) {
            inMatchCategories = true;
        } else if (name.trim().equalsIgnoreCase("matching-category")) {
            inMatchCategory = true;
            match = new CategoryMatchData();
        } else if (name.trim().equalsIgnoreCase("name")) {
            inName = true;
            title = new StringBuffer();
        } else if (name.trim().equalsIgnoreCase("id")) {
            inID = true;
        }
    }

    /**
     * Called at the end of an element in the XML */
    @Override
    public void endElement(String uri, String name, String qName)
            throws SAXException
    {
        if (name.trim().equalsIgnoreCase("matching-categories")) {
            inMatchCategories = false;
        } else if (name.trim().equalsIgnoreCase("matching-category")) {
            inMatchCategory = false;

            // The record is finished here rather than when name closes. A match with no name
            // element is therefore still added, carrying whatever text title holds.
            match.name = title.toString();
            matchList.add(match);
        } else if (name.trim().equalsIgnoreCase("name")) {
            inName = false;
        } else if (name.trim().equalsIgnoreCase("id")) {
            inID = false;
        }

    }

    /**
     * Called with the character data of an element in the XML */
    @Override
    public void characters(char[] ch, int start, int length) {
        try {
            // Slices this chunk out of a string built from the whole buffer; a bad range is
            // ignored.
            String values = new String(ch).substring(start, start + length);

            if (inMatchCategories && inMatchCategory) {
                if (inName) {
                    title.append(values);
                }
                // Id chunks are appended, since one value may arrive in pieces.
                if (inID)
                    match.id += values;
            }
        } catch (java.lang.StringIndexOutOfBoundsException ex) {
        }
    }

    public ArrayList<CategoryMatchData> returnListOfMatches() {
        return matchList;
    }

    public void getListOfMatchedCategories(String match)
            throws UnsupportedEncodingException, MalformedURLException {
        // The search term is URL-encoded as ISO-8859-1, the same charset the response is read
        // with; every other parameter is fixed.
        String temp = "http://" + GlobalVariables.globalFeed
                + "/feed?f=android_v2&limit=1&prices=20&query="
                + URLEncoder.encode(match, "ISO-8859-1")
                + "&showcategorymatches=1&imageX=75&imageY=75&"
                + "&show_expert_reviews=0&show_user_reviews=0"
                + "&hide=properties";
        Log.v("URL", temp);

        URL url = new URL(temp);
        parse(url);
    }
}
