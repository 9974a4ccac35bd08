/*
 * Fetches professional and user reviews for one product by category and product id, using a new
 * XML parser for each call.
 */
package com.valterio.android.searching;

import com.valterio.android.objects.ProductReviewsData;
import com.valterio.android.objects.UserReviewData;
import com.valterio.android.xml.DataXMLReviewsParser;
import com.valterio.android.xml.DataXMLUserReviewParser;

import java.net.MalformedURLException;
import java.util.ArrayList;

/**
 * Both methods return null for no reviews and for a URL error. imageSize is passed to the parser
 * unchanged.
 */
public class ReviewsSearch {

	public ArrayList<ProductReviewsData> searchReview(int catID, int prodID,
			int imageSize) {

		ArrayList<ProductReviewsData> results;

		try {
			// The parser is built inside the try, so a URL error from getReviews ends at the final
			// return null.
			DataXMLReviewsParser data = new DataXMLReviewsParser();
			data.getReviews(catID, prodID, imageSize);
			results = data.getResultSet();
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
	 * Each returned item exposes rating, title, summary, pros and cons by position in its item
	 * list.
	 */
	public ArrayList<UserReviewData> searchUserReview(int catID, int prodID,
			int imageSize) {

		ArrayList<UserReviewData> results;

		try {
			// Same flow as searchReview, but through the user review parser.
			DataXMLUserReviewParser data = new DataXMLUserReviewParser();
			data.getUserReviews(catID, prodID, imageSize);
			results = data.getResultSet();
			if (results.size() > 0) {

				return results;

			} else
				return null;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;

	}
}
