/*
 * Builds a favorite list from a JSON object. It copies ID, UserID, Name, Country and ProductCount
 * as strings and parses CreatedDate. It then turns the items map into ProductData entries that
 * carry only a product id and a category id.
 */
package com.valterio.android.objects;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteList {

	public String id;
	public String userId;
	public String name;
	public String country;
	public String numberOfProducts;
	public Date createdDate;

	public ArrayList<ProductData> products;

	public FavoriteList() {
		super();
	}
	
	public FavoriteList(JSONObject listObject) {
		super();
		// A null object leaves every field null.
		if (listObject!=null) {			 
			// A missing key throws JSONException and stops parsing there. Fields set before it
			// keep their values, and the rest stay null.
			try {
				this.id = listObject.getString("ID");
				this.userId = listObject.getString("UserID");
				this.name = listObject.getString("Name");
				this.country = listObject.getString("Country");
				this.numberOfProducts = listObject.getString("ProductCount");
	
				DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					// A date that does not match the pattern leaves createdDate null, and parsing
					// goes on.
					this.createdDate = format.parse(listObject.getString("CreatedDate"));
				} catch (ParseException e) {
					e.printStackTrace();
				}
								
				JSONObject favoriteItems = listObject.getJSONObject("items");
				
				// "items" maps category id strings to arrays of product id strings. For example,
				// {"12": ["345","678"]} gives two products in category 12. An empty object has no
				// names, so its list holds no products.
				JSONArray categoryNameArray = favoriteItems.names();
				for (int j = 0; categoryNameArray != null && j < categoryNameArray.length(); j++) {
					JSONArray products = favoriteItems.getJSONArray(categoryNameArray.getString(j));
					
					for (int i = 0; i < products.length(); i++) {
						String productIdString = products.getString(i);
						
		                try {
		                	// A product id or category key that is not an integer skips only that
		                	// product.
		                	Integer productId = Integer.parseInt(productIdString);
		                	Integer categoryId = Integer.parseInt(categoryNameArray.getString(j));
		    				ProductData product = new ProductData();
		    				product.setId(productId);
		    				product.setCategoryId(categoryId);
		    				// The list is created on the first valid product, so products stays
		    				// null when no valid product exists.
		    				if (this.products==null) {
		    					this.products = new ArrayList<ProductData>();
		    				}
		    				this.products.add(product);
		                } catch (NumberFormatException e) {
		                    e.printStackTrace();
		                }
					}
				}
								
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
