/*
 * Fetches an XML filter feed over HTTP with basic credentials and turns it into FilterData,
 * FilterSetData and FilterCollection objects through SAX callbacks. getFilters and
 * getGraphicalFilters build a request URL and hand it to parse, which attaches this handler to an
 * XMLReader. startElement raises the in* flags and creates the object for the element just opened.
 * characters appends text wherever the open flags point, and endElement stores each finished
 * object in its list. The lists are never cleared, so a second fetch on the same instance adds to
 * the earlier results.
 */
package com.valterio.android.xml;

import android.os.Build;
import android.util.Log;

import com.valterio.android.data.GlobalVariables;
import net.iharder.Base64;
import com.valterio.android.objects.FilterCollection;
import com.valterio.android.objects.FilterData;
import com.valterio.android.objects.FilterSetData;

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

public class DataXMLFilterParser extends DefaultHandler
{
	/**
	 * Both authentication branches in parse use this login and the password below.
	 */
	private final String login = "android";
	private final String password = "YOUR_PASSWORD";
	
	/**
	 * Each flag mirrors whether the matching element is currently open. startElement sets it,
	 * endElement clears it, and characters reads the flags to decide where text goes.
	 */
	private boolean inQuestions = false;
	private boolean inQuestion = false;
	private boolean inFilters = false;
	private boolean inFilter = false;
	private boolean inOption = false;
	private boolean inName = false;
	private boolean inValue = false;
	private boolean inOptions = false;
	
	/**
	 * The question being built. It is replaced after each closing question tag, so the next
	 * question's attributes do not overwrite the one already stored.
	 */
	private FilterCollection question = new FilterCollection();
	private ArrayList<FilterCollection> questions = new ArrayList<FilterCollection>();
	
	/**
	 * The most recently started filter. Closing options and closing name both write into it, so
	 * those elements are expected inside a filter.
	 */
	private FilterData filter;
	private FilterSetData option;
	/**
	 * Collects every closed filter. Inside a question, its contents move into that question when
	 * filters closes. Outside a question, it keeps growing and is what returnListOfFilters
	 * returns.
	 */
	private ArrayList<FilterData> filters = new ArrayList<FilterData>();
	/**
	 * Collects options until options closes. They are then attached to the current filter and a
	 * new list is started.
	 */
	private ArrayList<FilterSetData> optionSet = new ArrayList<FilterSetData>();
	/**
	 * Accumulates the text of a name element that is not inside an option. That text becomes
	 * filter.type.
	 */
	StringBuffer typeST = new StringBuffer();	
	
	
	/**
	 * Parses the document at url into the fields above. Failures are logged and not thrown, so
	 * callers see whatever was collected before the error, possibly nothing.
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

    		System.out.println("Will parse filter URL!");
    		
    		InputSource inputSource;
    		
    		// Below API 16, credentials go through a process-wide default Authenticator, which
    		// also answers challenges for other URL connections in the app. From API 16 on, the
    		// header is set on this connection only.
    		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){//API levels below 16
	    		Authenticator.setDefault (new Authenticator() 
	    		{
		    		protected PasswordAuthentication getPasswordAuthentication() 
		    		{
		    			return new PasswordAuthentication (login, password.toCharArray());
		    		}
	    		});
	    			
	    		inputSource = new InputSource(url.openStream());
	    		// Forces the parser to decode the byte stream as ISO-8859-1 instead of detecting
	    		// the encoding.
	    		inputSource.setEncoding("ISO-8859-1");
    		}
    		else//API level 16 and up
    		{
    			 URLConnection uc = url.openConnection();
                 String userpass = login + ":" + password;
                 // Builds the Basic scheme header: login and password joined by a colon,
                 // Base64-encoded, and prefixed with "Basic ".
                 String basicAuth = "Basic " + new String (Base64.encodeBytes(userpass.getBytes()));
                 uc.setRequestProperty ("Authorization", basicAuth);
                 InputStream in = uc.getInputStream();	
                 
                 inputSource = new InputSource(in);
                 inputSource.setEncoding("ISO-8859-1");
    		}
    		
    		// fourth, parse the XML file from our inputSource
    		xr.parse(inputSource);
    	}
    	catch (IOException e)
    	{
    		// All three failure kinds are logged under the same tag and then swallowed.
    		Log.e("FilterParser", e.toString());
    	}
    	catch (SAXException se)
    	{
    		Log.e("FilterParser", se.toString());
    	}
    	catch (ParserConfigurationException pce)
    	{
    		Log.e("FilterParser", pce.toString());
    	}
    }
	
	/**
     * Called when tag starts.
     **/
	@Override
    public void startElement(String uri, String name, String sname, Attributes attributes)
    {
		// Tags are matched on the second callback argument, trimmed and compared
		// case-insensitively, so "Filter" and "FILTER" behave the same.
		if(name.trim().equalsIgnoreCase("filters"))
		{
			inFilters = true;
		}
		else if(name.trim().equalsIgnoreCase("filter"))
		{
			inFilter = true;
			filter = new FilterData();
			// Attributes are read only for filters inside a question. A filter elsewhere stays a
			// bare FilterData until its name text sets the type.
			if(inQuestion)
			{
				filter.display = attributes.getValue("display");
				try
				{
					// Integer.parseInt throws NumberFormatException for both an absent attribute
					// (null) and text such as "abc". Either way showCount keeps its initial value.
					filter.showCount = Integer.parseInt(attributes.getValue("showCount"));
				}
				catch(NumberFormatException ex)
				{
					// an invalid count is logged and the other attributes are still read
					Log.e("XML", "NumberFormatException");
				}
				// selected is true only when the attribute is exactly "1". "true", "yes" or an
				// absent attribute all give false.
				filter.selected = ("1".equals(attributes.getValue("selected")))?true:false;
				filter.value = attributes.getValue("value");
				filter.image = attributes.getValue("image");
				filter.attributes = attributes.getValue("attr");
			}
		}
		else if(name.trim().equalsIgnoreCase("option"))
		{
			inOption = true;
			option = new FilterSetData();
		}
		else if(name.trim().equalsIgnoreCase("options"))
		{
			inOptions = true;
		}
		else if(name.trim().equalsIgnoreCase("name"))
		{
			inName = true;
			// A name inside an option belongs to that option. Only a filter-level name restarts
			// the type buffer.
			if(!inOption)
				typeST = new StringBuffer();
		}
		else if(name.trim().equalsIgnoreCase("value"))
		{
			inValue = true;
		}
		else if(name.trim().equalsIgnoreCase("questions"))
		{
			inQuestions = true;
		}
		else if(name.trim().equalsIgnoreCase("question"))
		{
			inQuestion = true;
			question.name = attributes.getValue("name");
			question.attributes = attributes.getValue("attr");
			question.display = attributes.getValue("display");
			// Boolean.parseBoolean gives true only for "true" in any case. An absent "choosed"
			// attribute gives false.
			question.chosen = Boolean.parseBoolean(attributes.getValue("choosed"));
		}
    }

    /**
     * Called when tag closing.
     *     
     **/
	@Override
    public void endElement (String uri, String name, String sname) throws SAXException
    {
    	if(name.trim().equalsIgnoreCase("filters"))
		{
			inFilters = false;
			// Filters move only when closed inside a question and the list is non-empty. The first
			// group becomes the question's list itself, and later groups are appended to it.
			if(inQuestion && filters.size()>0)
			{
				if(question._graphicalFilters==null)
				{
					question._graphicalFilters = filters;
				}
				else
				{
					question._graphicalFilters.addAll(filters);
				}
					
				// A new list is started so the list now owned by the question is no longer shared
				// with later filters.
				filters = new ArrayList<FilterData>();
			}
		}
		else if(name.trim().equalsIgnoreCase("filter"))
		{
			inFilter = false;
			// Each closed filter is added here, whatever its context. Moving filters into a
			// question happens only when filters closes.
			filters.add(filter);
		}
		else if(name.trim().equalsIgnoreCase("option"))
		{
			inOption = false;
			optionSet.add(option);
		}
		else if(name.trim().equalsIgnoreCase("options"))
		{
			inOptions = false;
			// Attaches the collected options to the most recently started filter.
			filter.data = optionSet;
			optionSet = new ArrayList<FilterSetData>();
		}
		else if(name.trim().equalsIgnoreCase("name"))
		{
			// Only a filter-level name sets the type. The inName check skips a name end whose
			// start was not seen.
			if(inName && !inOption)
			{
				if(filter!=null)
				{
					filter.type = typeST.toString();
				}
			}
				
			inName = false;
		}
		else if(name.trim().equalsIgnoreCase("value"))
		{
			inValue = false;
		}
		else if(name.trim().equalsIgnoreCase("questions"))
		{
			inQuestions = false;
		}
		else if(name.trim().equalsIgnoreCase("question"))
		{
			inQuestion = false;
			// The finished question is stored, then replaced so later attributes go into a fresh
			// object.
			questions.add(question);
			question = new FilterCollection();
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
			// The parser may split one element's text across several calls, so every branch below
			// appends instead of assigning. An out-of-range slice is swallowed by the catch.
			String chars = (new String(ch).substring(start, start + length));
		
	    	if(inFilters)
	    	{
	    		if(inFilter)
	    		{
	    			// Routing: a filter-level name goes to typeST, and a name or value inside an
	    			// option inside options goes to that option's fields.
	    			if(inName && !inOption)
	    			{
	    				typeST.append(chars);
	    			}
	    			else
	    			{
	    				if(inOption && inOptions)
	    				{
	    					if(inName){
	    						option.name += chars;
	    					}
	    					if(inValue){
	    						option.value += chars;
	    					}
	    				}
	    				else if(inQuestion)
	    				{
	    					
	    				}
	    			}
	    		}
	    	}
	    	else if(inQuestions)
	    	{
	    		if(inQuestion)
	    		{
	    			
	    		}
	    	}
		}
		catch(StringIndexOutOfBoundsException ex)
    	{}

    }
	
	/**
	 * Returns the live list, not a copy, so later parses on this instance change what the caller
	 * holds.
	 */
	public ArrayList<FilterData> returnListOfFilters(){
		return filters;
	}
	
	/**
	 * Returns the live list of completed questions, in document order.
	 */
	public ArrayList<FilterCollection> returnListOfQuestions(){
		return questions;
	}	
	
		public void getFilters(String ID) throws MalformedURLException
	    {
	    	// The category ID is appended to the query as given.
	    	String url = "http://" + GlobalVariables.globalFeed + "/Feed.jsp?f=ValterioCatTree&show=filters&categories=" + ID;
	    	parse(new URL(url));
	    	// The URL is logged after parse returns, whether the parse succeeded or not.
	    	Log.v("URL FILTER",url); 
	    }
		
		public void getGraphicalFilters(String cid, String values) throws MalformedURLException
	    {
			// A null values argument leaves out the filter_2 parameter. For example, values "5"
			// appends "&filter_2=5".
			String filter = "";
			if(values!=null){
				filter = "&filter_2="+values;
			}
			String url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&guide=1&categories="+cid+filter;
	    	parse(new URL(url));
	    	Log.v("URL GRAPHICAL FILTER",url);
	    }
}
