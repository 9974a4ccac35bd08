/*
 * Serializable retailer offer for a product. It holds the retailer id, name, logo and link, a
 * price, an optional price with shipping, stock text and a rating string. Equality and hashing use
 * only retailerId, so two offers from one retailer count as the same in sets and maps even when
 * their prices differ.
 */
package com.valterio.android.objects;

import java.io.Serializable;

public class OfferData implements Serializable {

	private static final long serialVersionUID = -6561739125648955685L;
	/**
	 * Stock status codes. The stock field itself is a string, and nothing in this class maps it to
	 * these codes.
	 */
	public static final int OfferStockStatusInStock = 0;
	public static final int OfferStockStatusNotInStock = 1;
	public static final int OfferStockStatusPreOrder = 2;
	public static final int OfferStockStatusUnknown = 3;

	private int retailerId;
	public String retailerLogo = null;
	private PriceData price;
	private PriceData priceWithShipping = null;
	public String retailerName = "";
	public String retailerUrl = null;
	public String stock = "";
	public String rating = "";

	public PriceData getPrice() {
		return this.price;
	}

	public void setPrice(PriceData price) {
		this.price = price;
	}

	public String getRetailerLogo() {
		return this.retailerLogo;
	}

	public void setRetailerLogo(String logo) {
		this.retailerLogo = logo;
	}

	public PriceData getPriceWithShipping() {
		return this.priceWithShipping;
	}

	public void setPriceWithShipping(PriceData priceWithShipping) {
		this.priceWithShipping = priceWithShipping;
	}

	/**
	 * Turns the rating text into a value from 0 to 1. Commas become dots, newlines and spaces are
	 * removed, and the number is clamped to 0..5 and divided by 5. For example, "4,5" gives 0.9
	 * and "7" gives 1.0. Empty or unparsable text gives 0.
	 */
	public float getNormalizedAveragePopularityAsFloat() {
		float normalizedPopularity = 0f;
		try {
			String copy = rating.replace(",", ".");
			copy = copy.replace("\n", "");
			copy = copy.replace(" ", "");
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
		return normalizedPopularity;
	}

	public String getRetailerName() {
		return this.retailerName;
	}

	public void setRetailerName(String retailerName) {
		this.retailerName = retailerName;
	}

	public String getRetailerUrl() {
		return this.retailerUrl;
	}

	public void setRetailerUrl(String retailerUrl) {
		this.retailerUrl = retailerUrl;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof OfferData) {
			OfferData other = (OfferData)o;
			// Only retailerId is compared, and hashCode returns that same id, so equals and
			// hashCode agree.
			return (this.retailerId == other.retailerId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		return retailerId;
	}
	
	public void setRetailerId(int retailerId) {
		this.retailerId = retailerId;
	}

	public int getRetailerId() {
		return retailerId;
	}

	public String getStock() {
		return stock;
	}
}
