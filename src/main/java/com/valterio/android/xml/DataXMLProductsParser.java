/*
 * Fetches a product feed over HTTP and turns its XML into a list of ProductData objects with SAX.
 * Each public fetch or search method builds a feed URL, sets the mode flags inProductsSearch and
 * inRetailerSearch, and calls parse, which opens the stream with basic authentication and drives
 * the startElement, characters and endElement callbacks on this same instance. startElement raises
 * an inX flag and opens a buffer or object, characters routes text by those flags into the current
 * product, retailer offer, property, local store or history price, and endElement commits that
 * data and lowers the flag. Finished products gather in resultSet across every call on the
 * instance, and getResultSet hands that list back once a fetch method has returned.
 */
package com.valterio.android.xml;

import android.os.Build;
import android.util.Log;

import com.valterio.android.data.GlobalVariables;
import net.iharder.Base64;
import com.valterio.android.objects.InfoData;
import com.valterio.android.objects.OfferData;
import com.valterio.android.objects.PriceData;
import com.valterio.android.objects.ProductData;
import com.valterio.android.objects.infoGroupData;
import com.valterio.android.objects.localStoresData;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Each inX flag is true only between the start and end tags of its element. The flags can nest,
 * for example name inside retailer or inside property, so characters checks combinations of them.
 */
public class DataXMLProductsParser extends DefaultHandler {

	private boolean inProduct = false; // Currently within an Product block?
	private boolean inDescription = false;
	private boolean inName = false;
	private boolean inImageUri = false;
	private boolean inId = false;
	private boolean inLowestPrice = false;
	private boolean inHighestPrice = false;
	private boolean inCategoryId = false;
	private boolean inRetailer = false;
	private boolean inRating = false;
	private boolean inNumberOfRetailers = false;
	private boolean inNumberRatings = false;
	private boolean inConsumer = false;
	private boolean inExpert = false;
	private boolean inProp = false;
	/**
	 * Unlike the tag flags, these two are set only by the public fetch methods. inProductsSearch
	 * lets characters fill product fields, and inRetailerSearch lets it fill offer fields. They
	 * keep their values between calls on the same instance.
	 */
	private boolean inProductsSearch = false;
	private boolean inRetailerSearch = false;

	/**
	 * These flags track the nesting of properties, group, property and value, so that a name tag
	 * inside a group or property is not taken as the product name.
	 */
	private boolean inGroup = false;
	private boolean inProperty = false;
	private boolean inPropertyValue = false;
	
	private boolean inManufacturer = false;

	/**
	 * The product being filled. endElement adds it to resultSet when product closes and replaces
	 * it with a fresh object, so data from one product never leaks into the next.
	 */
	private ProductData currentProduct = new ProductData();
	/**
	 * Holds the currency attribute of the most recent price-type element. Each PriceData is built
	 * with whatever value is held here at that moment.
	 */
	private String currency;

	/**
	 * Gathers products from every parse on this instance. It is never cleared here.
	 */
	private ArrayList<ProductData> resultSet = new ArrayList<ProductData>();
	
	private boolean inCategoryName = false;
	
	private boolean inPopularityAverage = false;
	
	// Should include properties
	
	private infoGroupData infoGroupPropData;
	private InfoData infoProperties; 
	/**
	 * The property groups of the current product. When properties closes, this list is handed to
	 * the product and replaced with a new one.
	 */
	private ArrayList<infoGroupData> listOfGroupData = new ArrayList<infoGroupData>();
	/**
	 * The properties of the group being read. It is replaced each time a group starts.
	 */
	private ArrayList<InfoData> infoSet = new ArrayList<InfoData>();
		
	//Should locall store details
	private boolean inLocalStore = false;
    /**
     * The raw total attribute of localstores, copied to the product as text.
     */
    private String numberOfLocalStores; 
    private boolean inLocalStoreID = false;
    private boolean inLocalStoreName = false;
    private boolean inLocalStoreAddress = false;
    private boolean inLocalStorePostCode = false;
    private boolean inLocalStorePostalCity = false;
    private boolean inLocalStorePhoneNum = false;
    private boolean inLocalStoreEmail = false;
    private boolean inLocalStoreLong = false;
    private boolean inLocalStoreLati = false;
    private boolean inLocalStoreDistance = false;
    private localStoresData localStores;
    /**
     * Created once per parser and never replaced, so stores from every localstore element this
     * instance reads gather here. The product receives a reference to this list.
     */
    private ArrayList<localStoresData> localStoreSet = new ArrayList<localStoresData>();
    
    //Should have temporary names etc etc.
    private String groupNameTemp;

	// Buffers for Strings
	private StringBuffer currentInfo;
	/**
	 * These buffers collect text that SAX may split across several characters calls. Each is
	 * recreated at its start tag, so the end tag sees only that element's text.
	 */
	private StringBuffer currentImage;
	private StringBuffer currentLowPrice;
	private StringBuffer currentHighPrice;

	/**
	 * Non-null only between a retailer start tag and its end tag. The link and logo end handlers
	 * rely on this.
	 */
	private OfferData currentOffer;
	/**
	 * The retailer name, built from name text read while inside a retailer.
	 */
	private StringBuffer _currentRetailerTitle;

	// Retailer links
	private boolean inLink;
	private boolean inPrice;
	private boolean inPriceWithShipping;
	private boolean inLogo;
	private StringBuffer currentLink;
	private StringBuffer currentLogo;
	

	// Authentication

	private final String login = "android";
	/**
	 * Together with login, these credentials are sent with every feed request, either through the
	 * default Authenticator or as a Basic header.
	 */
	private final String password = "FEED_PASSWORD_PLACEHOLDER";
	
	// History Prices
	private boolean inHistorySearch = false;
	/**
	 * True between historyprices tags. While it is set, a price element becomes a dated history
	 * point instead of an offer price.
	 */
	private boolean inHistory = false;
	/**
	 * The history point being built. It gets its date from the start tag and its amount from the
	 * text, and is then replaced after it is added.
	 */
	private PriceData currentPrice = new PriceData(); 
	
	/**
	 * Runs synchronously, so the fetch methods return only after the whole document has been read
	 * or has failed. The callbacks write straight into this object's fields.
	 */
	private void parse(URL url) {
		try {
			// Get our factory
			SAXParserFactory spf = SAXParserFactory.newInstance();

			// Get a new SAX parser
			SAXParser sp;
			sp = spf.newSAXParser();

			// Get the XMLReader from the SAX parser
			XMLReader xr = sp.getXMLReader();
			// Registers this instance for the callbacks, so parsing changes this parser's own
			// state.
			xr.setContentHandler(this);
			// Never resolve external entities
			xr.setEntityResolver(new EntityResolver() {
				// Any external entity or DTD reference resolves to empty text, so nothing besides
				// the feed stream is read.
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});

			InputSource inputSource;

			System.out.println("Will parse product URL!");
			
			// Before Jelly Bean, credentials are supplied through the Authenticator. On later
			// versions they are written into the request header by hand.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// Authenticator.setDefault is process-wide, so this handler also answers
				// challenges for other URL connections in the app.
				Authenticator.setDefault(new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(login, password
								.toCharArray());
					}
				});

				inputSource = new InputSource(url.openStream());
				// Makes the parser decode the bytes as ISO-8859-1, the same charset the search
				// query is encoded in.
				inputSource.setEncoding("ISO-8859-1");	
			} else {
				// Send basic auth manually in the request header.
				URLConnection uc = url.openConnection();
				String userpass = login + ":" + password;
				// Builds a header of the form "Basic " plus Base64 of "login:password". For
				// example, "a:b" becomes "Basic YTpi". getBytes uses the platform's default
				// charset.
				String basicAuth = "Basic "
						+ new String(Base64.encodeBytes(userpass.getBytes()));
				uc.setRequestProperty("Authorization", basicAuth);

				InputStream in = uc.getInputStream();
				inputSource = new InputSource(in);
				inputSource.setEncoding("ISO-8859-1");		
			}

			// Parse the xml-data from our URL.
			xr.parse(inputSource);
			// Parsing has finished.
			
		} catch (IOException e) {
			// Each of the three failures is only logged. The calling fetch method returns
			// normally, and resultSet keeps whatever products were completed before the error.
			Log.e("ProductParser", e.toString());

		} catch (SAXException e) {
			Log.e("ProductParser", e.toString());

		} catch (ParserConfigurationException e) {
			Log.e("ProductParser", e.toString());

		}

	}

	/*
	 * check if start element is an "Product" block.
	 */
	@Override
	public void startElement(String uri, String name, String qName,
			Attributes attrs) {
		
		// Tags are matched on the local name after trimming and ignoring case, so "Product" and
		// "product" are treated alike. Only the first matching branch runs.
		if (name.trim().equalsIgnoreCase("product")) {
			inProduct = true;
			
		} else if (name.trim().equalsIgnoreCase("historyprices")){
			 this.inHistory = true;
			 // Reads the range of the price history from the start and end attributes.
			 String start = attrs.getValue("start");
			 String end = attrs.getValue("end");
			 // The pattern expects eight digits: year, month and day. If parsing fails, the stack
			 // trace is printed and the product's range fields are left as they were.
			 DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			 try {
				 this.currentProduct.priceHistoryStart = formatter.parse(start);
				 this.currentProduct.priceHistoryEnd = formatter.parse(end);
			 } 
			 catch (ParseException e) 
			 {
				 e.printStackTrace();
			 }
		} else if (name.trim().equalsIgnoreCase("id")) {
			inId = true;

		} else if (name.trim().equalsIgnoreCase("name")) {
			inName = true;

		} else if (name.trim().equalsIgnoreCase("description")) {
			inDescription = true;
			currentInfo = new StringBuffer();

		} else if (name.trim().equalsIgnoreCase("image-url")) {
			inImageUri = true;
			currentImage = new StringBuffer("");

		} else if (name.trim().equalsIgnoreCase("lowest-price")) {
			inLowestPrice = true;
			currentLowPrice = new StringBuffer();
			// Each price element stores its own currency before its text arrives, so the PriceData
			// built later picks up that currency.
			currency = attrs.getValue("currency");

		} else if (name.trim().equalsIgnoreCase("highest-price")) {
			inHighestPrice = true;
			currentHighPrice = new StringBuffer();
			currency = attrs.getValue("currency");

		} else if (name.trim().equalsIgnoreCase("category-id")) {
			inCategoryId = true;

			// Retailers.
		} else if (name.trim().equalsIgnoreCase("retailer")) {
			// A new offer and a new title buffer are created for each retailer, so every retailer
			// element yields its own OfferData.
			currentOffer = new OfferData(); // Create new retailer object
			inRetailer = true;
			_currentRetailerTitle = new StringBuffer();

		} else if (name.trim().equalsIgnoreCase("link")) {
			inLink = true;
			currentLink = new StringBuffer("");

		} else if (name.trim().equalsIgnoreCase("price")) {
			// If we're inside price-history, update date data.
			if(this.inHistory)
			{
				// Only inside historyprices: the date attribute of the price becomes the date of
				// the pending history point.
				String date = attrs.getValue("date");
				DateFormat formatter = new SimpleDateFormat("yyyyMMdd");
				try {
					this.currentPrice.date = formatter.parse(date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}			
		
			inPrice = true;
			currency = attrs.getValue("currency");

		} else if (name.trim().equalsIgnoreCase("price-with-shipping-min")) {
			inPriceWithShipping = true;
			currency = attrs.getValue("currency");

		} else if (name.trim().equalsIgnoreCase("logo")) {
			inLogo = true;
			attrs.getValue("width");
			currentLogo = new StringBuffer("");
		
		} 
		else if(name.trim().equalsIgnoreCase("category")) 
		{
			inCategoryName = true;
		}
		else if(name.trim().equalsIgnoreCase("average"))
		{
			inPopularityAverage = true;
		}
		else if (name.trim().equalsIgnoreCase("stock-info"))
		{
			// inStock is declared further down, next to characters.
			inStock = true;
		}
		
		else if(name.trim().equalsIgnoreCase("number-of-retailers"))
		{
			inNumberOfRetailers = true;
		}
		else if(name.trim().equalsIgnoreCase("consumer"))
		{
			inConsumer = true;
		}
		else if(name.trim().equalsIgnoreCase("professional"))
		{
			inExpert = true;
		}
		else if(name.trim().equalsIgnoreCase("num-ratings"))
		{
			inNumberRatings = true;
		}
		else if(name.trim().equalsIgnoreCase("properties"))
		{
			inProp = true;
		}
		else if(name.trim().equalsIgnoreCase("property"))
		{
			inProperty = true;
			// Each property gets a fresh InfoData, which is added to infoSet when the property
			// closes.
			infoProperties = new InfoData();			
		}
		else if(name.trim().equalsIgnoreCase("value"))
		{
			inPropertyValue = true;
		}
		else if(name.trim().equalsIgnoreCase("group"))
		{
			inGroup = true;
			// Starting a group drops the reference to the previous group's property list, which
			// the previous group object already holds.
			infoSet = new ArrayList<InfoData>();
			infoGroupPropData = new infoGroupData();
		}
		else if(name.trim().equalsIgnoreCase("localstores"))
		{
			//Store the size of local stores.
	        numberOfLocalStores= attrs.getValue("total");
	        // The total is copied to the product at once, so it is present even if the feed
	        // contains no localstore elements.
	        currentProduct.numberOfLocalStores = numberOfLocalStores;
		}
		else if (name.trim().equalsIgnoreCase("localstore"))
		{
			inLocalStore = true;
			localStores = new localStoresData();
		}
		else if(name.trim().equalsIgnoreCase("retailer-id"))
		{
			inLocalStoreID = true;
		}
		else if(name.trim().equalsIgnoreCase("retailer-name"))
		{
			inLocalStoreName = true;
		}
		else if(name.trim().equalsIgnoreCase("address"))
		{
			inLocalStoreAddress = true;
		}
		else if(name.trim().equalsIgnoreCase("postcode"))
		{
			inLocalStorePostCode = true;
		}
		else if(name.trim().equalsIgnoreCase("postalcity"))
		{
			inLocalStorePostalCity = true;
		}
		else if(name.trim().equalsIgnoreCase("phoneNr"))
		{
			inLocalStorePhoneNum = true;
		}
		else if(name.trim().equalsIgnoreCase("email"))
		{
			inLocalStoreEmail = true;
		}
		else if(name.trim().equalsIgnoreCase("longitude"))
		{
			inLocalStoreLong = true;
		}
		else if(name.trim().equalsIgnoreCase("latitude"))
		{
			inLocalStoreLati = true;
		}
		else if(name.trim().equalsIgnoreCase("distance"))
		{
			inLocalStoreDistance = true;
		}
		else if(name.trim().equalsIgnoreCase("manufacturer"))
		{
			inManufacturer = true;
		}
		else if (name.trim().equalsIgnoreCase("rating"))
		{
			inRating = true;			
			// A rating tag can carry type="consumer" or type="professional". This sets the same
			// flags that the consumer and professional elements would, so num-ratings text is
			// routed the same way.
			if(attrs != null &&  attrs.getLength() > 0)
			{
				String type = attrs.getValue("type");
				if(type != null)
				{
					if(type.equalsIgnoreCase("consumer"))
					{
						inConsumer = true;
					} else if (type.equalsIgnoreCase("professional") ) {
						inExpert = true;
					}
				}
			}
						
		}
		
	}

	/*
	 * check if end element is an "Product" block.
	 */
	@Override
	public void endElement(String uri, String name, String qName)
			throws SAXException {
		
		// Closing a product commits it and starts a new one. A product without a closing tag is
		// never added.
		if (name.trim().equalsIgnoreCase("product")) {
			inProduct = false;
			// Add product to result set
			 addProductToResultSet(currentProduct);
			
			currentProduct = new ProductData();

		} else if(name.trim().equalsIgnoreCase("historyprices")){
			 this.inHistory = false;
		} else if (name.trim().equalsIgnoreCase("name")) {
			inName = false;
		} 
		else if (name.trim().equalsIgnoreCase("id")) {
			inId = false; 
		} else if (name.trim().equalsIgnoreCase("description")) {
			inDescription = false;
			// The whole description buffer is stored at once. Chunks read inside properties were
			// never appended to it.
			currentProduct.setDescription(currentInfo.toString());

		} else if (name.trim().equalsIgnoreCase("image-url")) {
			inImageUri = false;

			try {
				// If the collected text is not a valid URL, the image stays unset and the error is
				// only printed.
				currentProduct.setImageUrl(new URL(currentImage.toString()));
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

		} else if (name.trim().equalsIgnoreCase("lowest-price")) {
			inLowestPrice = false;
			// Lowest and highest prices found inside a retailer element are not applied to the
			// product.
			if (!inRetailer) {
				currentProduct.setLowestPrice(new PriceData(new BigDecimal(
						currentLowPrice.toString()), currency));
			}

		} else if (name.trim().equalsIgnoreCase("highest-price")) {
			inHighestPrice = false;
			if (!inRetailer) {
				currentProduct.setHighestPrice(new PriceData(new BigDecimal(
						currentHighPrice.toString()), currency));
			}

		} else if (name.trim().equalsIgnoreCase("category-id")) {
			inCategoryId = false;
			
		} 
		else if (name.trim().equalsIgnoreCase("retailer")) {
				// Closing a retailer attaches the name collected from its name text to the offer.
				inRetailer = false;
				// Set Retailer name
				currentOffer.retailerName = _currentRetailerTitle
						.toString();

				// Save retailer object inside Product model, unless its price was missing.
				if (currentOffer.getPrice() != null) {
					// A price that failed to parse was set to null in characters, so that offer is
					// skipped here.
					currentProduct.addOffer(currentOffer);
				}
				// Clearing the offer means link and logo end tags are expected only inside a
				// retailer.
				currentOffer = null;

			} else if (name.trim().equalsIgnoreCase("link")) {
				inLink = false;
				currentOffer.setRetailerUrl(currentLink.toString());

			} else if (name.trim().equalsIgnoreCase("price")) {
				if(this.inHistory)
				{
					// Inside historyprices, each closing price commits the pending point and
					// starts a new one.
					this.currentProduct.historyPrices.add(currentPrice);
					this.currentPrice = new PriceData(); 
				}
				inPrice = false;

			} else if (name.trim().equalsIgnoreCase("price-with-shipping-min")) {
				inPriceWithShipping = false;

			} else if (name.trim().equalsIgnoreCase("logo")) {
				inLogo = false;
				currentOffer.setRetailerLogo(currentLogo.toString());

			}
			else if (name.trim().equalsIgnoreCase("category")) 
			{
				inCategoryName = false;
			}
			else if (name.trim().equalsIgnoreCase("average")) {
				inPopularityAverage = false;
			} else if (name.trim().equalsIgnoreCase("stock-info")) {
				inStock = false;
			} else if (name.trim().equalsIgnoreCase("number-of-retailers")) {
				inNumberOfRetailers = false;
			} else if (name.trim().equalsIgnoreCase("consumer")) {
				inConsumer = false;
			} else if (name.trim().equalsIgnoreCase("professional")) {
				inExpert = false;
			} else if (name.trim().equalsIgnoreCase("num-ratings")) {
				inNumberRatings = false;
			} else if (name.trim().equalsIgnoreCase("properties")) {
				inProp = false;
				// The product takes the group list that was built, and a fresh list is started so
				// the next product does not share it.
				currentProduct.infoSet = listOfGroupData;
				listOfGroupData = new ArrayList<infoGroupData>();
				
			} else if (name.trim().equalsIgnoreCase("property")) {
				inProperty = false;
				// The property joins the current group's list. Outside any group, it joins
				// whichever list was last created.
				infoSet.add(infoProperties);
				
			} else if (name.trim().equalsIgnoreCase("value")) {
				inPropertyValue = false;
				
			} else if (name.trim().equalsIgnoreCase("group")) {
				inGroup = false;
				// The group keeps the infoSet list filled since its start tag.
				infoGroupPropData.listOfData = infoSet;
				listOfGroupData.add(infoGroupPropData);
				
				
			}
			else if (name.trim().equalsIgnoreCase("localstores")) {
				
				// The product receives the shared localStoreSet list itself, not a new list.
				currentProduct.localStoreSet = localStoreSet;
				
			} else if (name.trim().equalsIgnoreCase("localstore")) {
				inLocalStore = false;
				// Each finished store is added to the shared list in the order it appears in the
				// document.
				localStoreSet.add(localStores);
						
			} else if (name.trim().equalsIgnoreCase("retailer-id")) {
				inLocalStoreID = false;
			
			} else if (name.trim().equalsIgnoreCase("retailer-name")) {
				inLocalStoreName = false;
				
			} else if (name.trim().equalsIgnoreCase("address")) {
				inLocalStoreAddress = false;
			
			} else if (name.trim().equalsIgnoreCase("postcode")) {
				inLocalStorePostCode = false;
			
			} else if (name.trim().equalsIgnoreCase("postalcity")) {
				inLocalStorePostalCity = false;
			
			} else if (name.trim().equalsIgnoreCase("phoneNr")) {
				inLocalStorePhoneNum = false;
			
			} else if (name.trim().equalsIgnoreCase("email")) {
				inLocalStoreEmail = false;
			
			} else if (name.trim().equalsIgnoreCase("longitude")) {
				inLocalStoreLong = false;
			
			} else if (name.trim().equalsIgnoreCase("latitude")) {
				inLocalStoreLati = false;
			
			} else if (name.trim().equalsIgnoreCase("distance")) {
				inLocalStoreDistance = false;
				
			} else if (name.trim().equalsIgnoreCase("manufacturer")) {
				inManufacturer = false;
				
			}
			else if (name.trim().equalsIgnoreCase("rating"))
			{
				// Closing a rating also clears the consumer and expert flags, even if a type
				// attribute set them.
				inRating = false;
				inConsumer = false;
				inExpert = false;
			}
	}
	
	/**
	 * True inside stock-info. The text is appended to the offer's stock.
	 */
	private boolean inStock;
	
	@Override
	public void characters(char ch[], int start, int length) {
		try {

			// Takes only the range this callback covers. SAX may deliver one element's text in
			// several pieces.
			String chars = (new String(ch).substring(start, start + length));
			
			// Note we are inside a RETAILER search
			if (inRetailer) {
				if (inRetailerSearch) {
					if (inName) {
						_currentRetailerTitle.append(chars);

					} else if (inId) {
						// The id is parsed from this single chunk. Text split across callbacks
						// would be parsed piece by piece.
						currentOffer.setRetailerId(Integer.parseInt(chars));

					} else if (inLink) {
						currentLink.append(chars);

					} else if (inPrice) {
						// Workaround
						try {
							// A parsed price also sets shipping to zero in the same currency. A
							// later price-with-shipping-min element overrides that value.
							currentOffer.setPrice(new PriceData(new BigDecimal(
									chars), currency));
							currentOffer.setPriceWithShipping(new PriceData(
									new BigDecimal("0"), currency));
						} catch (NumberFormatException e) {
							// Exception: price is missing. So remove it from the Product, and
							// keep it out when the retailer ends.
							currentProduct.getOffers().remove(currentOffer);
							// Nulling the price makes the retailer end handler leave this offer
							// out of the product.
							currentOffer.setPrice(null);
						}

					} else if (inPriceWithShipping) {
						// Workaround
						try {
							// A shipping value that cannot be parsed drops the whole offer, in the
							// same way as a bad price.
							currentOffer
									.setPriceWithShipping(new PriceData(
											new BigDecimal(chars), currency));
						} catch (NumberFormatException e) {
							// Exception: price is missing. So remove it from the Product, and
							// keep it out when the retailer ends.
							currentProduct.getOffers().remove(currentOffer);
							currentOffer.setPrice(null);
						}

					} else if (inStock) {
						// Stock and rating text are joined with string concatenation onto the
						// offer's existing values.
						currentOffer.stock = currentOffer.stock + chars;
					} else if (inLogo) {
						currentLogo.append(chars);
					} else if (inRating) {
						currentOffer.rating = currentOffer.rating + chars;
					}
				}
			} else if (inProduct) {

				// Product fields are filled only when the fetch method has enabled product mode.
				if (this.inProductsSearch) {
					if (inName && !inRetailer) {
						// Outside properties, name text is the product name. Inside a property, it
						// is the property name.
						if(inProp == false)
						{
							if (chars != null) {
								currentProduct.name= (currentProduct.name + chars);
							}
						}
						else if(inProperty)
						{ 
							infoProperties.nameProp = infoProperties.nameProp + chars;
						}
						// A name directly inside a group is the group name. groupNameTemp keeps it
						// so that each later property in the group can be stamped with it.
						if(inGroup && !inProperty)
						{
							infoGroupPropData.groupName = infoGroupPropData.groupName + chars;
							groupNameTemp = infoGroupPropData.groupName;
						}
						else if(inGroup && inProperty)
						{
							infoProperties.groupProp = groupNameTemp;
						}
					} 
					else if (inId) {
						if(!inProp)
						{
							// The id is skipped inside properties, where id tags would refer to
							// something other than the product.
							currentProduct.parseId(chars);
						}
					}
					
					else if (inManufacturer){
						if(inProp == false)
						{
							currentProduct.manufacturer = currentProduct.manufacturer + chars;
						}
					}
					
					else if (inDescription) {
						if(!inProp)
						{
							currentInfo.append(chars);
						}
					} 
					else if (inImageUri) {
						currentImage.append(chars);
					} 
					else if (inLowestPrice) {
						if(!inProp)
						{
							currentLowPrice.append(chars);
						}
					} 
					else if (inHighestPrice) {
						if(!inProp)
						{
							currentHighPrice.append(chars);
						}
					}
					else if (inCategoryId) { 
						if(!inProp)
						{
							// The category id is parsed from the current chunk alone.
							currentProduct.setCategoryId(Integer.parseInt(chars));
						}
					} 
					else if(inCategoryName)
					{
						if(!inProp)
						{
							currentProduct.categoryName = currentProduct.categoryName + chars; 
						}
					}
					else if(inPopularityAverage)
					{
						if(!inProp)
						{
							// Assigned rather than appended, so only the last chunk of the average
							// text is kept.
							currentProduct.popularityAverage = chars; 
						}
					} 
					else if (inNumberOfRetailers) {
						if(!inProp)
						{
							currentProduct.numberOfRetailers = currentProduct.numberOfRetailers + chars;
						}
					} 
					else if (inNumberRatings && inConsumer) {
						if(!inProp)
						{
							currentProduct.numberOfUserReviews = currentProduct.numberOfUserReviews + chars;
						}
					} 
					else if (inNumberRatings && inExpert) {
						if(!inProp)
						{
							currentProduct.numberOfExpertReviews = currentProduct.numberOfExpertReviews + chars;
						}
					} else if (inProperty && inPropertyValue) {
						// Property values are appended, so split text is joined in order.
						infoProperties.valueProp = infoProperties.valueProp + chars;
					}
				}
				// Update Historical Pricing
				if(this.inHistory && this.inPrice)
				{
					// History amounts are read outside the inProductsSearch check, so they are
					// filled even when product mode is off.
					this.currentPrice.amount = new BigDecimal(chars);
				}
				// Local store fields are read whatever the mode, but only inside a product and
				// outside a retailer.
				if (inLocalStore) {
					if (inLocalStoreID) {
						if (chars.length() > 0) { 
							// Empty chunks are skipped before parseInt, which would otherwise
							// throw on empty text.
							localStores.retID = localStores.retID + Integer.parseInt(chars);
						}
					}
					if (inLocalStoreName) {
						localStores.retName =  localStores.retName + chars ; 
					}
					if (inLocalStoreAddress) {
						localStores.retAddress = localStores.retAddress + chars; 
					}
					if (inLocalStorePostCode) {
						localStores.retPostCode = localStores.retPostCode + chars;
					}
					if (inLocalStorePostalCity) {
						localStores.retPostCity = localStores.retPostCity + chars;
					}
					if (inLocalStorePhoneNum) {
						localStores.retPhone =  localStores.retPhone + chars;
					}
					if (inLocalStoreEmail) {
						localStores.retEmail = localStores.retEmail + chars;
					}
					if (inLocalStoreLong) {
						// Coordinates are assigned from the current chunk, so the last chunk wins.
						localStores.retLong = Double.parseDouble(chars);	
					}
					if (inLocalStoreLati) {
						localStores.retLati = Double.parseDouble(chars);
					}
					if (inLocalStoreDistance) {
						localStores.retDistanse = localStores.retDistanse + chars;
					}			
				}
			}

		} catch (StringIndexOutOfBoundsException e) {
			// The log shows the requested range and the whole buffer.
			Log.e("Index out of bounds", "[" + start + ":" + length + "] "
					+ new String(ch));
		}
	}

	private void addProductToResultSet(ProductData product) {
		// Products are appended in document order.
		resultSet.add(product);
	}

	public ArrayList<ProductData> getResultSet() {
		// Returns the parser's own list, so the caller sees every product from every fetch made on
		// this instance.
		return resultSet;
	}

	// constructor.
	public DataXMLProductsParser() {

	}
	
	/**
	 * Search for products in the feed.
	 * */
	public void searchProducts(String q, String category, int imageSize,
			boolean sorting, String sortBy, int numberOfPages, 
			String filters) throws MalformedURLException , UnsupportedEncodingException{
		// The page size. The page number times it gives the offset, so page 2 starts at product
		// 72.
		int limit = 36;
		
		// The query is URL-encoded as ISO-8859-1, so "tv set" becomes "tv+set". The filters string
		// is appended as given and needs its own leading "&".
		String url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&limit=" + limit + "&startproducts="
				+ (numberOfPages * limit) + "&prices=0&query="
				+ URLEncoder.encode(q, "ISO-8859-1") + "&categories=" + category
				+ "&imageX=" + imageSize + "&imageY=" + imageSize + filters +  "&show_expert_reviews=0&show_user_reviews=0&hide=properties";

		// With sorting on, the URL is built again from scratch: sortproducts is added, and
		// hide=properties is not sent.
		if (sorting) {
			if (sortBy.equalsIgnoreCase("PRICE")) {
				// Sorting by "PRICE" sends "PRICE&sortprices=8", which adds a second parameter
				// through the sortBy value.
				sortBy = sortBy + "&sortprices=8";
			}
			url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&limit=" + limit + "&startproducts="
					+ (numberOfPages * limit) + "&query="
					+ URLEncoder.encode(q, "ISO-8859-1") + "&categories="
					+ category + "&imageX=" + imageSize + "&imageY="
					+ imageSize + "&sortproducts=" + sortBy + filters +  "&show_expert_reviews=0&show_user_reviews=0&prices=0";

		}		
		
		Log.v("URL", url);
		// List mode: product fields are filled, and retailer text is ignored.
		this.inProductsSearch = true;
		this.inRetailerSearch = false;

		parse(new URL(url));
		
	}

	/**
	 * Search for specified product with ID
	 * */
	public void fetchProduct(int categoryId, int productId, int imageSize)
			throws MalformedURLException {
		// This is the only request that asks for properties, reviews and price history together.
		String url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&categories=" + categoryId + "&products="
				+ productId + "&imageX=" + imageSize + "&imageY=" + imageSize
				+ "&prices=1000&show_expert_reviews=1&show_user_reviews=1&prices=1&show=properties&historyprice=1";

		Log.v("URL", url);
		// All modes are enabled, so offers, properties, history and local stores for this one
		// product are all read.
		this.inHistorySearch = true;
		this.inProductsSearch = true;
		this.inRetailerSearch = true;
		parse(new URL(url));
	}
	
	
	public void getPriceHistoryForProduct(int categoryId, int productId)
			throws MalformedURLException {
		
		String url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&categories=" + categoryId + "&products="
				+ productId + "&historyprice=1";
		
		// The two content modes are not changed here. On a fresh instance they stay off, so only
		// history prices and local stores are filled.
		this.inHistorySearch = true;
		parse(new URL(url));
		
	}

	public void fetchProductAZ(int categoryId, int productId, int imageSize)
			throws MalformedURLException {
		// The same single-product request as fetchProduct, but with sortprices=1 and without
		// reviews, properties or history.
		String url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&categories=" + categoryId + "&products="
				+ productId + "&imageX=" + imageSize + "&imageY=" + imageSize
				+ "&prices=1000&show_expert_reviews=0&show_user_reviews=0&prices=0&sortprices=1";

		Log.v("URL", url);
		
		this.inProductsSearch = true;
		this.inRetailerSearch = true;
		parse(new URL(url));
	}
	 
	public void fetchTop50(int imageSize) throws MalformedURLException {
		// Requests a fixed 50 toplist products in one page.
		String url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&limit=50&toplist=1&prices=0&imageX="
					+ imageSize + "&imageY=" + imageSize
					+ "&show_expert_reviews=0&show_user_reviews=0&hide=properties";
			
		this.inProductsSearch = true;
		this.inRetailerSearch = false;
		parse(new URL(url));
	}
	
	public void fetchTop10(int imageSize, int page) throws MalformedURLException {
		int limit = 36;
		// Pages through the toplist in steps of 36, so page 3 starts at product 108.
		String url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&limit=" + limit + "&startproducts="
					+ (page * limit)+ "&toplist=1&prices=0&imageX="
					+ imageSize + "&imageY=" + imageSize
					+ "&show_expert_reviews=0&show_user_reviews=0&hide=properties";
		Log.v("URL", url);
		this.inProductsSearch = true;
		this.inRetailerSearch = false;
		parse(new URL(url));
	}
	 
	public void getNearbyShops(int categoryId, int productId,
				int imageSize, double longtitude, double latitude)
				throws MalformedURLException {
		
		// Asks for up to 25 local stores near the given coordinates. The doubles are written into
		// the query in Java's default text form.
		String url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&categories="
				+ categoryId + "&nr_local_stores=25&products=" + productId + "&lng="
				+ longtitude + "&lat=" + latitude
				+ "&show_coordinates=true&show_expert_reviews=0&show_user_reviews=0";
		Log.v("NEARBY URL", url);
		
		this.inProductsSearch = true;
		this.inRetailerSearch = true;
		parse(new URL(url));
	}
	
	public void fetchProducts(ArrayList<ProductData> productArray, int imageSize)
			throws MalformedURLException {

		// If the list is empty, both strings stay empty and the request carries an empty products
		// parameter.
		String productIds = "";
		String categoryIds = "";

        // Joins the ids with commas in list order, so products 12 and 40 give "12,40".
        if (productArray.size()>0) {
			ProductData product = productArray.get(0);
			productIds = product.getId().toString();
			categoryIds = product.getCategoryId().toString();
			if (productArray.size()>1) {
				for (int i = 1; i < productArray.size(); i++) {
					product = productArray.get(i);
					productIds = productIds + "," + product.getId().toString();
					categoryIds = categoryIds + "," + product.getCategoryId().toString();
				}
			}
		}

		// Only the product ids go into the request.
		String url = "http://" + GlobalVariables.globalFeed + "/feed?f=android_v2&products=" + productIds + "&imageX="
				+ imageSize + "&imageY=" + imageSize
				+ "&show_expert_reviews=0&show_user_reviews=0&prices=0&hide=properties";
		Log.v("URL", url);
		
		// Retailer mode is on, but this URL sends prices=0.
		this.inProductsSearch = true;
		this.inRetailerSearch = true;
		parse(new URL(url));
	}

	
}
