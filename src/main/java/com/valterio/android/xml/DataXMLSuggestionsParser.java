/*
 * Fetches search suggestions for a keyword and collects, in document order, the text of each pn
 * element inside an f element whose n attribute is "Keyword.txt". getListOfSuggestions encodes the
 * keyword into the request URL and calls parse. The three SAX callbacks then gate collection on
 * the inF and inPN flags and append each finished suggestion to suggestionList.
 */
package com.valterio.android.xml;

import com.valterio.android.data.GlobalVariables;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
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

public class DataXMLSuggestionsParser extends DefaultHandler
{
	/**
	 * inF is set only for a matching f element, and inPN only for a pn inside one.
	 */
	private boolean inF = false, inPN = false;
	/**
	 * Never cleared, so repeated lookups on one instance accumulate suggestions.
	 */
	private ArrayList<String> suggestionList = new ArrayList<String>();
	private StringBuffer pn = new StringBuffer();
	
	
	/**
	 * Unlike the other feeds, this request sends no credentials and forces no encoding.
	 * IOException is printed, and other failures are dropped.
	 */
	private void parse(URL url)
    {
    	try
    	{
    		// First, create a new SAXParserFactory
    		SAXParserFactory spf = SAXParserFactory.newInstance();
    		
    		// Second, create a SAXParser using the SAXPArserFactory
    		SAXParser sp = spf.newSAXParser();
    		
    		// Third, create an XMLReader using the SAXParser
    		XMLReader xr = sp.getXMLReader();
    		xr.setContentHandler(this);

    		// Keep external entities out of the parse where the reader supports it
    		try
    		{
    			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
    			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		}
    		catch (SAXException ignored)
    		{}
    		
    		InputSource inputSource = new InputSource(url.openStream());
    		xr.parse(inputSource);
    	}
    	catch (IOException e)
    	{
    		System.err.println(e.toString());
    	}
    	catch (SAXException se)
    	{}
    	catch (ParserConfigurationException pce)
    	{}
    }

    /**
     * Called when tag starts.
     **/
	@Override
    public void startElement(String uri, String name, String sname, Attributes attributes)
    {
		if(name.trim().equalsIgnoreCase("f"))
		{
			if(attributes!=null){
				String n = attributes.getValue("n");
				// n is compared case-insensitively. pn elements in any other f are ignored.
				if(n!=null && n.equalsIgnoreCase("Keyword.txt")){
			    	inF = true;
				}
			}
		}
		else if(name.trim().equalsIgnoreCase("pn"))
		{
			if(inF){
				inPN = true;
				// A fresh buffer per pn keeps one suggestion's text out of the next.
				pn = new StringBuffer();
			}
		}
		
    }

    /**
     * Called when tag closing.
     *     
     **/
	@Override
    public void endElement (String uri, String name, String sname) throws SAXException
    {
    	if(name.trim().equalsIgnoreCase("f"))
		{
			if(inF){
				inF = false;
			}
		}
		else if(name.trim().equalsIgnoreCase("pn"))
		{
			if(inPN){
				inPN = false;
				// Adds the suggestion only when its start was accepted, so unmatched pn ends add
				// nothing.
				suggestionList.add(pn.toString());
			}
		}
		
	}

    /**
     * This method is called everytime a tag's body has been found.
     **/
	@Override
    public void characters(char ch[], int start, int length)
    {
		try
		{
			// Text may arrive in chunks, which is why it is appended to pn.
			String chars = (new String(ch).substring(start, start + length));
		
	    	if(inPN)
			{
	    		pn.append(chars);	
			}
		}
		catch(StringIndexOutOfBoundsException ex){}

    }

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<String> returnListOfSuggestion(){
		return suggestionList;
	}

	public void getListOfSuggestions(String keyword) throws UnsupportedEncodingException, MalformedURLException
    {		
    	// The keyword is URL-encoded as UTF-8. For example, "tv stand" becomes "tv+stand".
    	String url = "http://"+GlobalVariables.globalSite+"/searchSuggestion.php?type=1&id="+URLEncoder.encode(keyword, "UTF-8");
    	parse(new URL(url));
    }  
}
