/*
 * Fetches deeper product data through a fresh DataXMLProductsParser per call: offers for one
 * product, a batch of products, nearby shops, price history and product details. Each method
 * catches MalformedURLException and prints it. It then returns null, except getProductDetailInfo,
 * which returns the product it was given. List methods return null in place of an empty list. The
 * single-product methods accept a result only when exactly one item came back.
 */
package com.valterio.android.searching;

import android.util.Log;

import com.valterio.android.data.GlobalVariables;
import com.valterio.android.objects.ProductData;
import com.valterio.android.xml.DataXMLProductsParser;

import java.net.MalformedURLException;
import java.util.ArrayList;

public class DeepProductSearch {

    // call methods and send back a products data set

    public ArrayList<ProductData> deepProductSearch(int categoryId, int productId, boolean sortByPrice) {
        // The parser is created inside the try, so a URL error skips straight to the final return
        // null.
        try {
            DataXMLProductsParser data = new DataXMLProductsParser();
            // sortByPrice selects fetchProductAZ instead of fetchProduct. Both use the compare-prices
            // image size.
            if (sortByPrice) {
                data.fetchProductAZ(categoryId, productId,
                        GlobalVariables.sizeOfImageInComparePrices);
            } else
                data.fetchProduct(categoryId, productId,
                        GlobalVariables.sizeOfImageInComparePrices);
            ArrayList<ProductData> results = data.getResultSet();
            // An empty result becomes null rather than an empty list.
            if (results.size() > 0) {
                return results;
            } else
                return null;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends the given products to the parser with the list image size and returns the parser's new
     * list, not the argument.
     */
    public ArrayList<ProductData> getProducts(ArrayList<ProductData> products) {
        try {
            DataXMLProductsParser data = new DataXMLProductsParser();
            data.fetchProducts(products, GlobalVariables.sizeOfImageInList);
            ArrayList<ProductData> results = data.getResultSet();
            if (results.size() > 0) {
                return results;
            } else
                return null;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * size is forwarded unchanged to the parser together with the rounded coordinates.
     */
    public ArrayList<ProductData> nearbyShopsSearch(int categoryId, int productId, int size,
            double retLong, double retLati) {
        try {

            // Round the coordinates to at most 7 decimals
            double fixLat = Math.round(retLati * 1e7) / 1e7;
            // Example: 59.91273456 × 1e7 = 599127345.6, which rounds to 599127346, and dividing by
            // 1e7 gives 59.9127346.
            double fixLon = Math.round(retLong * 1e7) / 1e7;
            Log.d("DeepProductSearch", "Truncated latitude: " + retLati + " to: " + fixLat
                    + " and longitude: " + retLong + " to: " + fixLon);

            DataXMLProductsParser data = new DataXMLProductsParser();
            // Longitude is passed before latitude here, the reverse of the order in which they
            // were rounded.
            data.getNearbyShops(categoryId, productId, size, fixLon, fixLat);
            ArrayList<ProductData> results = data.getResultSet();
            if (results.size() > 0) {
                return results;
            } else
                return null;

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns the single product carrying its price history. Zero results, several results or a
     * URL error give null.
     */
    public ProductData priceHistoryForProduct (int categoryId, int productId) {
        ArrayList<ProductData> backList;
		DataXMLProductsParser data = new DataXMLProductsParser();
		try {
			data.getPriceHistoryForProduct(categoryId, productId);
			backList = data.getResultSet();
			// check if only one object is available
			if (backList.size() == 1) {
				return backList.get(0);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return null;
    }
    
    /**
     * Refetches the product by its category id and id, using the product-screen image size. When
     * anything other than exactly one result comes back, or the URL is bad, it returns the
     * argument unchanged, so the caller gets the product it passed in rather than null.
     */
    public ProductData getProductDetailInfo(ProductData productData) {
    	
        ArrayList<ProductData> backList;
		DataXMLProductsParser data = new DataXMLProductsParser();
		try {
			// This uses the unsorted fetchProduct path, not the price-sorted one.
			data.fetchProduct(productData.getCategoryId(), productData.getId(),
					GlobalVariables.sizeofImageInProductActivity);
			backList = data.getResultSet();
			// check if only one object is available
			if (backList.size() == 1) {
				return backList.get(0);
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return productData;
    }
   

}
