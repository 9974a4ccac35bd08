/*
 * Downloads the expert reviews for one product and builds a ProductReviewsData for each
 * expertreview element through SAX callbacks. getReviews builds the request URL and calls parse.
 * startElement raises a flag for the open element and starts a new buffer for the text fields.
 * characters appends text into the review or those buffers, and endElement copies buffers into the
 * review. When an expertreview closes, its pros and cons lists are attached, the review is added
 * to resultSet, and a new review object is started.
 */
package com.valterio.android.xml;

import android.os.Build;
import android.util.Log;

import com.valterio.android.data.GlobalVariables;
import net.iharder.Base64;
import com.valterio.android.objects.ProductReviewsData;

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

public class DataXMLReviewsParser extends DefaultHandler
{
	/**
	 * Used by both authentication branches in parse.
	 */
	private final String login = "android";
	private final String password = "YOUR_PASSWORD";
	
	/**
	 * Each flag mirrors an open element. characters reads them to decide which review field
	 * receives text.
	 */
	private boolean inExpertReview = false;
	private boolean inExpert = false;
	private boolean inID = false;
	private boolean inName = false;
	private boolean inLogo = false;
	private boolean inReview = false;
	private boolean inReviewID = false;
	private boolean inTitle = false;
	private boolean inLink = false;
	private boolean inCountry = false;
	private boolean inLang = false;
	private boolean inDate = false;
	private boolean inScore = false;
	private boolean inMaxScore= false;
	
	private boolean inSummary = false;
	private boolean inVerdict = false;
	private boolean inPros = false;
	private boolean inPro = false;
	private boolean inCons = false;
	private boolean inCon = false;
	
	/**
	 * Each buffer is created by its element's start tag and read by its end tag. Text from one
	 * element therefore never carries into the next.
	 */
	private StringBuffer stSummary,stVerdict,stPro,stCon,stLink;
	
	private int sizeOfImage;
	
	/**
	 * Every completed review, in document order.
	 */
	private ArrayList<ProductReviewsData> resultSet = new ArrayList<ProductReviewsData>();
	
	/**
	 * Lists of pro and con strings. They are replaced when a pros or cons element starts and
	 * handed to the review when expertreview closes.
	 */
	private ArrayList<String> prosSet = new ArrayList<String>();
	private ArrayList<String> consSet = new ArrayList<String>();
	
	/**
	 * The review being filled. It is replaced after each expertreview closes.
	 */
	private ProductReviewsData review = new ProductReviewsData();
	
	/**
	 * Parses the document at url into resultSet. IOException is printed to stderr, SAX and
	 * configuration errors are dropped silently, and reviews completed before a failure remain.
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
    		
    		System.out.println("Will parse review URL!");
    		
    		InputSource inputSource;
    		
    		// Below API 16, a process-wide default Authenticator supplies the credentials. From
    		// API 16 on, a Basic Authorization header is set on this connection only.
    		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){//API levels below 16
	    		Authenticator.setDefault (new Authenticator() 
	    		{
	    			protected PasswordAuthentication getPasswordAuthentication() 
	    			{
	    				return new PasswordAuthentication (login, password.toCharArray());
	    			}
	    		});
	    			
	    		inputSource = new InputSource(url.openStream());
	    		// Forces the byte stream to be decoded as ISO-8859-1.
	    		inputSource.setEncoding("ISO-8859-1");
    		}
    		else//API level 16 and up
    		{
    			 URLConnection uc = url.openConnection();
                 String userpass = login + ":" + password;
                 // The header value is "Basic " followed by the Base64 of login and password
                 // joined by a colon.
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
		// Tags are matched on the second callback argument, trimmed and compared
		// case-insensitively.
		if(name.trim().equalsIgnoreCase("expertreview"))
		{
			inExpertReview = true;
		}
		else if(name.trim().equalsIgnoreCase("expert"))
		{
			inExpert = true;
		}
		else if(name.trim().equalsIgnoreCase("id") && !inReview)
		{
			inID = true;
		}
		else if(name.trim().equalsIgnoreCase("name"))
		{
			inName = true;
		}
		else if(name.trim().equalsIgnoreCase("logo"))
		{
			inLogo = true;
		}
		else if(name.trim().equalsIgnoreCase("review"))
		{
			inReview = true;
		}
		else if(name.trim().equalsIgnoreCase("id"))
		{
			// The review's own id replaces the expert's.
			inReviewID = true;
			// For example, an expert id "12" followed by a review id "7" leaves ID as "7".
			review.ID = "";
		}
		else if(name.trim().equalsIgnoreCase("title"))
		{
			inTitle = true;
		}
		else if(name.trim().equalsIgnoreCase("link"))
		{
			inLink = true;
			stLink = new StringBuffer();
		}
		else if(name.trim().equalsIgnoreCase("country"))
		{
			inCountry = true;
		}
		else if(name.trim().equalsIgnoreCase("language"))
		{
			inLang = true;
		}
		else if(name.trim().equalsIgnoreCase("date"))
		{
			inDate = true;
		}
		else if(name.trim().equalsIgnoreCase("value"))
		{
			// The value and maxvalue elements feed score and maxScore. Both are kept as text.
			inScore = true;
		}
		else if(name.trim().equalsIgnoreCase("maxvalue"))
		{
			inMaxScore = true;
		}
		else if(name.trim().equalsIgnoreCase("summary"))
		{
			inSummary = true;
			stSummary = new StringBuffer();
		}
		else if(name.trim().equalsIgnoreCase("verdict"))
		{
			inVerdict = true;
			stVerdict = new StringBuffer();
		}
		else if(name.trim().equalsIgnoreCase("pros"))
		{
			inPros = true;
			prosSet = new ArrayList<String>();
		}
		else if(name.trim().equalsIgnoreCase("cons"))
		{
			inCons = true;
			consSet = new ArrayList<String>();
		}
		else if(name.trim().equalsIgnoreCase("con"))
		{
			inCon = true;
			stCon = new StringBuffer();
		}
		else if(name.trim().equalsIgnoreCase("pro"))
		{
			inPro = true;
			stPro = new StringBuffer();
		}
		
    }

    /**
     * Called when tag closing.
     *     
     **/
	@Override
    public void endElement (String uri, String name, String sname) throws SAXException
    {
    	if(name.trim().equalsIgnoreCase("expertreview"))
		{
			inExpertReview = false;
			// The lists attached here are the ones most recently started by pros and cons tags.
			review.consSet = consSet;
			review.prosSet = prosSet;
			addProductToResultSet(review);
			// A fresh object keeps the next review's text out of the one just stored.
			review = new ProductReviewsData();
		}
		else if(name.trim().equalsIgnoreCase("expert"))
		{
			inExpert = false;
		}
		else if(name.trim().equalsIgnoreCase("id") && !inReview)
		{
			inID = false;
		}
		else if(name.trim().equalsIgnoreCase("name"))
		{
			inName = false;
		}
		else if(name.trim().equalsIgnoreCase("logo"))
		{
			inLogo = false;
		}
		else if(name.trim().equalsIgnoreCase("review"))
		{
			inReview = false;
		}
		else if(name.trim().equalsIgnoreCase("id"))
		{
			inReviewID = false;
		}
		else if(name.trim().equalsIgnoreCase("title"))
		{
			inTitle = false;
		}
		else if(name.trim().equalsIgnoreCase("link"))
		{
			inLink = false;
			
			// Copies the whole link, which may have arrived in several chunks, once the element
			// closes.
			review.link = stLink.toString();
		}
		else if(name.trim().equalsIgnoreCase("country"))
		{
			inCountry = false;
		}
		else if(name.trim().equalsIgnoreCase("language"))
		{
			inLang = false;
		}
		else if(name.trim().equalsIgnoreCase("date"))
		{
			inDate = false;
		}
		else if(name.trim().equalsIgnoreCase("value"))
		{
			inScore = false;
		}
		else if(name.trim().equalsIgnoreCase("maxvalue"))
		{
			inMaxScore = false;
		}
		else if(name.trim().equalsIgnoreCase("summary"))
		{
			inSummary = false;
			
			review.summary = stSummary.toString();
		}
		else if(name.trim().equalsIgnoreCase("verdict"))
		{
			inVerdict = false;
			
			review.verdict = stVerdict.toString();
		}
		else if(name.trim().equalsIgnoreCase("pros"))
		{
			inPros = false;
		}
		else if(name.trim().equalsIgnoreCase("cons"))
		{
			inCons = false;
		}
		else if(name.trim().equalsIgnoreCase("con"))
		{
			inCon = false;
			
			consSet.add(stCon.toString());
		}
		else if(name.trim().equalsIgnoreCase("pro"))
		{
			inPro = false;
			
			prosSet.add(stPro.toString());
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
			// Text may arrive in several chunks, so every field below appends. An out-of-range
			// slice is swallowed by the catch.
			String chars = (new String(ch).substring(start, start + length));
		
	    	if(inExpertReview)
			{
	    		// Expert-level fields: the expert's id, name and logo.
	    		if(inExpert)
				{
	    			if(inID)
	    			{
	    				review.ID += chars;
	    			}

					if(inName)
					{
						review.Name += chars;
					}

					if(inLogo)
					{
						// A null img is treated as empty, so the first chunk does not become
						// "null" plus the text.
						review.img = (review.img == null ? "" : review.img) + chars;
					}
				}
	    		
				// This block is checked separately from the expert block, so text is routed by
				// whichever flags are open.
				if(inReview)
				{
					if(inReviewID){
						review.ID += chars;
					}
					if(inTitle){
						review.Title += chars;
					}
					if(inLink){
						stLink.append(chars);
					}
					if(inCountry){
						review.country += chars;
					}
					if(inLang){
						review.lang += chars;
					}
					if(inDate){
						review.date += chars;
					}
					if(inScore){
						review.score += chars;
					}
					if(inMaxScore){
						review.maxScore += chars;
					}
					if(inSummary){
						stSummary.append(chars);
					}
					if(inVerdict){
						stVerdict.append(chars);
					}
					if(inCon){
						stCon.append(chars);
					}
					if(inPro){
						stPro.append(chars);
					}
				}
			}
		}
		catch(StringIndexOutOfBoundsException ex){}

    }

	private void addProductToResultSet(ProductReviewsData product)
	{
		resultSet.add(product);
	}
	
	/**
	 * Returns the live list, which further parses on this instance keep extending.
	 */
	public ArrayList<ProductReviewsData> getResultSet(){
		return resultSet;
	}
	
	public void getReviews(int categoryId, int productId, int size) throws MalformedURLException
    {
    	// The paging parameters are fixed at 40 and the IDs are appended as numbers.
    	String url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&limit=40&categories="+categoryId+"&products="+productId+"&hide=properties&prices=0&show_expert_reviews=1&show_user_reviews=0&revstart=1&revcount=40";
    	// Stores the size argument before the fetch.
    	sizeOfImage = size;
    	// The URL is logged before parse runs.
    	Log.v("URL EXPERT REVIEW",url);
    	parse(new URL(url));
    }
}
