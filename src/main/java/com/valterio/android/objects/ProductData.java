/*
 * Serializable product model that is filled field by field: ids, name, image, description, prices,
 * counts kept as strings, offers, property groups, local stores and a price history. Getters
 * reshape raw values on read. They unescape quotes in the name, strip tags from the description,
 * turn count strings into integers with 0 as the fallback, and scale the rating to 0..1.
 * getPriceRange formats the lowest and highest PriceData through toLocalizedString. The history
 * getters pick the extremes from historyPrices.
 */
package com.valterio.android.objects;

import android.content.Context;

import com.valterio.android.data.GlobalVariables;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ProductData implements Serializable {

	private static final long serialVersionUID = -6561739125972955685L;

	public Integer id;
	/**
	 * FavoriteList sets this from the category keys of its items.
	 */
	private Integer categoryId;
	public String name = "";
	private URL imageUrl = null;
	public String description = "";
	public String categoryName = "";
	public String popularityAverage = "";
	private PriceData lowestPrice;
	private PriceData highestPrice;
	public String numberOfRetailers = "";
	public String numberOfLocalStores = "";
	public String numberOfUserReviews = "";
	public String numberOfExpertReviews = "";
	public String manufacturer = "";
	
	/**
	 * These lists start empty rather than null. The fields are public, so callers can still
	 * replace them.
	 */
	public ArrayList<infoGroupData> infoSet = new ArrayList<infoGroupData>();
	public ArrayList<OfferData> offers = new ArrayList<OfferData>();
	public ArrayList<localStoresData> localStoreSet = new ArrayList<localStoresData>();
	public ArrayList<PriceData> historyPrices = new ArrayList<PriceData>();
	public Date priceHistoryStart;
	public Date priceHistoryEnd;

	/**
	 * Compares only the integer parts, so 19.20 and 19.90 tie and the earlier entry wins. An empty
	 * history returns null.
	 */
	public PriceData getLowestPriceInHistory() {
		PriceData priceData = null;
		if (historyPrices != null) {
			for (int i = 0; i < this.historyPrices.size(); i++) {
				PriceData testPrice = this.historyPrices.get(i);
				
				if (priceData != null) {
					if (testPrice.amount.intValue() < priceData.amount.intValue()) {
						priceData = testPrice;
					}
				} else {
					priceData = testPrice;
				}
			}
		}
		return priceData;
	}

	/**
	 * Uses the same integer-part comparison as the lowest-price search, so the first of several
	 * tied entries is kept.
	 */
	public PriceData getHighestPriceInHistory() {
		PriceData priceData = null;
		if (historyPrices != null) {
			for (int i = 0; i < this.historyPrices.size(); i++) {
				PriceData testPrice = this.historyPrices.get(i);

				if (priceData != null) {
					if (testPrice.amount.intValue() > priceData.amount.intValue()) {
						priceData = testPrice;
					}
				} else {
					priceData = testPrice;
				}
			}
		} 
		return priceData;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		// Turns each backslash-quote pair into a plain quote, so Say \"hi\" becomes Say "hi".
		return this.name.replace("\\\"", "\"");
	}

	public void setImageUrl(URL imageUrl) {
		this.imageUrl = imageUrl;
	}

	public URL getImageUrl() {
		return imageUrl;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		String returnString = "";
		if (description != null) {
			// Removes everything from a < to the next >, so "<b>New</b> model" becomes "New
			// model". A null description gives an empty string.
			returnString = description.replaceAll("<[^>]*>", "");
		}
		return returnString;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setLowestPrice(PriceData lowestPrice) {
		this.lowestPrice = lowestPrice;
	}

	public PriceData getLowestPrice() {
		return this.lowestPrice;
	}

	public void setHighestPrice(PriceData highestPrice) {
		this.highestPrice = highestPrice;
	}

	public PriceData getHighestPrice() {
		return this.highestPrice;
	}

	public void parseId(String idString) {
		// An F prefix is dropped before parsing, so "F123" and "123" both give 123. Other
		// non-numeric text throws NumberFormatException, and null throws NullPointerException.
		if (idString.startsWith("F")) {
			this.id = Integer.parseInt(idString.substring(1));
		} else {
			this.id = Integer.parseInt(idString);
		}
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public Integer getCategoryId() {
		return this.categoryId;
	}

	public void addOffer(OfferData offer) {
		offers.add(offer);
	}

	public ArrayList<OfferData> getOffers() {
		return offers;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getAveragePopularity() {
		return popularityAverage;
	}

	/**
	 * Commas become dots, and the value is clamped to 0..5 and divided by 5, so "3,5" gives 0.7.
	 * Null, empty or unparsable text gives 0.
	 */
	public float getNormalizedAveragePopularityAsFloat() {
		float normalizedPopularity = 0f;
		if (popularityAverage != null && popularityAverage.length() > 0) {
			try {
				String copy = popularityAverage.replace(",", ".");
				if (copy.length() > 0) {
					float maxRating = 5.0f;
					float minRating = 0.0f;
		
					normalizedPopularity = Float.parseFloat(copy);
					if (normalizedPopularity < minRating) {
						normalizedPopularity = minRating;
					} else if (normalizedPopularity > maxRating) {
						normalizedPopularity = maxRating;
					}
					normalizedPopularity /= maxRating;
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return normalizedPopularity;
	}

	public String getPriceRange(Context context) {
		String priceRange = null;
		// context must be non-null, because its configured locale drives the formatting.
		Locale locale = context.getResources().getConfiguration().locale;
		// Both prices must be set; otherwise the method returns null.
		if (this.highestPrice != null && this.lowestPrice != null) {
			String maxPriceString = this.highestPrice.toLocalizedString(locale, true);
			String minPriceString = this.lowestPrice.toLocalizedString(locale, true);

			// globalSite must be set whenever both prices exist. For ".se" and ".dk" sites, the
			// strings are rebuilt without decimals, replacing the ones made just above.
			if (GlobalVariables.globalSite.contains(".se") || GlobalVariables.globalSite.contains(".dk")) {
				maxPriceString = this.highestPrice.toLocalizedString(locale, false);
				minPriceString = this.lowestPrice.toLocalizedString(locale, false);
			}
			// If both prices format to the same text, ignoring case, only that text is returned;
			// otherwise the result is "min - max".
			if (!minPriceString.equalsIgnoreCase(maxPriceString)) {
				priceRange = minPriceString + " - " + maxPriceString;
			} else {
				priceRange = minPriceString;
			}
		}
		return priceRange;
	}

	public String getNumberOfRetailers() {
		return this.numberOfRetailers;
	}
	
	/**
	 * Null, empty or non-numeric text gives 0. The other AsInteger getters below follow the same
	 * rule.
	 */
	public Integer getNumberOfRetailersAsInteger() {
		Integer number = 0;
		if (numberOfRetailers != null && numberOfRetailers.length() > 0) {
	        try { 
	            number = Integer.parseInt(numberOfRetailers); 
	        } catch (NumberFormatException e) { 
	            e.printStackTrace();
	        }
		}
		
		return number;
	}	

	public ArrayList<infoGroupData> getListOfProperties() {
		return infoSet;
	}
	
	/**
	 * Counts one row per group header plus each group's entries, so two groups with 3 and 4
	 * entries give 9.
	 */
	public int getNumberOfPropertiesIncludingHeaders() {
		int number = infoSet.size();
		if (number > 0) {
			for (int i = 0; i< infoSet.size(); i++) {
				infoGroupData group = infoSet.get(i);
				number += group.listOfData.size();
			}			
		}
		return number;
	}
	
	public ArrayList<localStoresData> getListOfStores() {
		return localStoreSet;
	}
	
	public String getNumberOflocalStore() {
		return numberOfLocalStores;
	}
		
	public Integer getNumberOfLocalStoresAsInteger() {
		Integer number = 0;
		if (numberOfLocalStores != null && numberOfLocalStores.length() > 0) {
	        try { 
	            number = Integer.parseInt(numberOfLocalStores); 
	        } catch (NumberFormatException e) { 
	            e.printStackTrace();
	        }
		}
		
		return number;
	}
	
	public Integer getNumberOfUserReviewsAsInteger() {
		Integer number = 0;
		if (numberOfUserReviews != null && numberOfUserReviews.length() > 0) {
	        try { 
	            number = Integer.parseInt(numberOfUserReviews); 
	        } catch (NumberFormatException e) { 
	            e.printStackTrace();
	        }
		}
		
		return number;
	}
	
	public Integer getNumberOfExpertReviewsAsInteger() {
		Integer number = 0;
		if (numberOfExpertReviews != null && numberOfExpertReviews.length() > 0) {
	        try { 
	            number = Integer.parseInt(numberOfExpertReviews); 
	        } catch (NumberFormatException e) { 
	            e.printStackTrace();
	        }
		}
		
		return number;
	}
	
	public String getManufacturer() {
		return manufacturer;
	}
}
