/*
 * Downloads a user-review XML feed over HTTP with Basic credentials and turns it into a list of
 * review objects, each holding its own list of answered items. getUserReviews builds the feed URL
 * and calls parse, which wires this object in as the SAX content handler. startElement and
 * endElement raise and clear one flag per tag, characters appends text to whichever fields those
 * flags select, and each finished review is added to the result list returned by getResultSet.
 */
package com.valterio.android.xml;

import android.os.Build;
import android.util.Log;

import com.valterio.android.data.GlobalVariables;
import net.iharder.Base64;
import com.valterio.android.objects.UserReviewData;
import com.valterio.android.objects.UserSetReviewData;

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

public class DataXMLUserReviewParser extends DefaultHandler {

	/**
	 * data is the review currently being filled and item is the item currently being filled; a
	 * matching start tag replaces each of them.
	 */
	private UserReviewData		data;
	private UserSetReviewData	item;
	private final String login =  "android";
	private final String password =  "PASSWORD_PLACEHOLDER";

	/**
	 * Each flag is true only between the matching start and end tag, and characters reads the
	 * flags to decide where text goes.
	 */
	private boolean	inUserReviews	= false;
	private boolean	inUserReview		= false;
	private boolean	inID		= false;
	private boolean	inUserName		= false;
	private boolean	inCountry		= false;
	private boolean	inItems			= false;
	private boolean	inItem			= false;
	private boolean	inTitle			= false;
	private boolean	inAnswer		= false;
	private boolean	inAnswerType	= false;
	/**
	 * Answer text is buffered here and copied into item.answer only when the answer element
	 * closes.
	 */
	StringBuffer	  	answer			= new StringBuffer();

	/**
	 * Parsed reviews collect here and the list is never cleared, so repeated fetches on one
	 * instance add to the same list.
	 */
	private ArrayList<UserReviewData> dataSet = new ArrayList<UserReviewData>();
	private ArrayList<UserSetReviewData> itemSet = new ArrayList <UserSetReviewData>();
	int sizeOfImage = 0;

	/**
	 * Parse failures are swallowed, and only an IOException is printed, so after an error the
	 * result list keeps whatever was parsed before it.
	 */
	private void parse(URL url) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// Do not resolve external entities from the downloaded feed
			try {
				// A parser that does not support a feature throws SAXException, which is ignored
				// so that parsing still goes ahead.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (SAXException ignored) {
			}
			try {
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
			}
			xr.setContentHandler(this);
      InputSource inputSource;
			System.out.println("Will parse user review URL!");
			// Before Jelly Bean, credentials come from a process-wide default Authenticator when
			// the server asks for them; later versions send a Basic Authorization header on the
			// first request.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				Authenticator.setDefault(new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(login, password.toCharArray());
					}
				});
				inputSource = new InputSource(url.openStream());
				// Forcing ISO-8859-1 overrides the parser's own encoding detection for this byte
				// stream.
				inputSource.setEncoding("ISO-8859-1");
			} else {
				URLConnection uc = url.openConnection();
				String userpass = login + ":" + password;
				// The header value is "Basic " followed by the Base64 form of login, a colon and
				// password.
				String basicAuth = "Basic " + new String(Base64.encodeBytes(userpass.getBytes()));
				uc.setRequestProperty("Authorization", basicAuth);
				InputStream in = uc.getInputStream();
				inputSource = new InputSource(in);
				inputSource.setEncoding("ISO-8859-1");
			}
			xr.parse(inputSource);
			
		} catch (IOException e) {
			System.err.println(e.toString());
		} catch (SAXException e) {
		} catch (ParserConfigurationException e) {
		}

	}
	
	public DataXMLUserReviewParser() {
		
	}

	@Override
	public void startElement(String uri, String name, String sname, Attributes attributes) {
		
		// Tag names are trimmed and matched without regard to case, so "UserReview" and
		// "userreview" are the same tag.
		if (name.trim().equalsIgnoreCase("userreviews")) {
			inUserReviews = true;
		} else if (name.trim().equalsIgnoreCase("userreview")) {
			inUserReview = true;
			data = new UserReviewData();
		} else if (name.trim().equalsIgnoreCase("username")) {
			inUserName = true;
		} else if (name.trim().equalsIgnoreCase("id")) {
			inID = true;
		} else if (name.trim().equalsIgnoreCase("country")) {
			inCountry = true;
		} else if (name.trim().equalsIgnoreCase("items")) {
			// A fresh list per items element keeps one review's items out of the next review's
			// list.
			inItems = true;
			itemSet = new ArrayList<UserSetReviewData>();
		} else if (name.trim().equalsIgnoreCase("item")) {
			inItem = true;
			item = new UserSetReviewData();
		} else if (name.trim().equalsIgnoreCase("title")) {
			inTitle = true;
		}else if (name.trim().equalsIgnoreCase("answer")) {
			answer = new StringBuffer();
			inAnswer = true;
		} else if (name.trim().equalsIgnoreCase("answertype")) {
			inAnswerType = true;
		} 

	}

	@Override
	public void endElement(String uri, String name, String sname) throws SAXException {

		if (name.trim().equalsIgnoreCase("userreviews")) {
			inUserReviews = false;
		} else if (name.trim().equalsIgnoreCase("userreview")) {
			inUserReview = false;
			// The review takes the most recently started items list before it is added to the
			// results.
			data.itemSet = itemSet;
			dataSet.add(data);
		} else if (name.trim().equalsIgnoreCase("username")) {
			inUserName = false;
		} else if (name.trim().equalsIgnoreCase("id")) {
			inID = false;
		} else if (name.trim().equalsIgnoreCase("country")) {
			inCountry = false;
		} else if (name.trim().equalsIgnoreCase("items")) {
			inItems = false;
		} else if (name.trim().equalsIgnoreCase("item")) {
			inItem = false;
			itemSet.add(item);
		} else if (name.trim().equalsIgnoreCase("title")) {
			inTitle = false;
		} else if (name.trim().equalsIgnoreCase("answer")) {
			inAnswer = false;
			item.answer = answer.toString();
		} else if (name.trim().equalsIgnoreCase("answertype")) {
			inAnswerType = false;
		} 

	}

	/**
	 * SAX may deliver one element's text in several calls, so each field is appended to rather
	 * than assigned.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		try{
		// A start and length outside the array make substring throw, and that call is caught and
		// skipped.
		String chars = new String(ch).substring(start, start + length);

		if (inUserReviews && inUserReview) {
			// Text counts as review-level id, country or user name only outside items; inside
			// items it goes to the current item's title, answer or answer type.
			if (!inItems) {
				if (inID) {
					data.id += chars;
				}
				if (inCountry) {
					data.country += chars;
				}
				if (inUserName) {
					data.userName += chars;
				}
			} else if (inItems) {
				if (inTitle) {
					item.title += chars;
				}
				if (inAnswer) {
					answer.append(chars);
				}
				if (inAnswerType) {
					item.answerType += chars;
				}
			}
		}
		}catch(StringIndexOutOfBoundsException e){
			
		}
	}

	private void addProductToResultSet(UserReviewData product) {
		dataSet.add(product);
	}

	public ArrayList<UserReviewData> getResultSet() {
		return dataSet;
	}

	/**
	 * For example, categoryId 5 and productId 12 produce a query containing
	 * "categories=5&products=12" and at most 40 reviews starting from the first.
	 */
	public void getUserReviews(int categoryId, int productId, int size) throws MalformedURLException {
		String url = "http://" + GlobalVariables.globalFeed
				+ "/feed?f=android_v2&limit=40&categories=" + categoryId
				+ "&products=" + productId	+ "&hide=properties&prices=0&show_expert_reviews=0&show_user_reviews=1&revstart=1&revcount=40";
		this.sizeOfImage = size;
		Log.v("URL USER REVIEW",url);
		this.parse(new URL(url));
	}

}
