/*
 * Stores draft reviews in a local table of text columns, found by product id and category id, and
 * records whether each one has been submitted. saveReview writes a row with the submitted flag set
 * to "0", and submitReview later changes only that flag on the rows matching both ids. The lookups
 * read the first matching row to answer whether a review exists and whether it went out.
 */
package com.valterio.android.managers;

import android.util.Log;

import com.valterio.android.objects.ProductData;
import com.valterio.android.wordpress.WPData;
import com.valterio.android.wordpress.WPQuery;

import java.util.ArrayList;

public class ReviewManager {

    /**
     * Created lazily by sharedManager; the constructor prepares the table.
     */
    private static ReviewManager _sharedInstance;

    private final String kReviewTableName = "reviews";

    private final String kReviewProductId = "pid";
    private final String kReviewCategoryId = "cid";
    private final String kReviewRating = "rating";
    private final String kReviewTitle = "title";
    private final String kReviewSummary = "summary";
    private final String kReviewPositive = "strengths";
    private final String kReviewNegative = "weaknesses";
    private final String kReviewSubmitted = "submitted";

    public static ReviewManager sharedManager(){

        if(_sharedInstance == null){
            _sharedInstance = new ReviewManager();
        }

        return _sharedInstance;
    }

    public ReviewManager(){
        setupDatabaseTable();
    }

    /**
     * Eight text columns; columns and formats must stay the same length and in matching order.
     */
    private void setupDatabaseTable(){
        WPQuery table = new WPQuery();
        String[] columns = new String[8];
        columns[0] = kReviewProductId;
        columns[1] = kReviewCategoryId;
        columns[2] = kReviewRating;
        columns[3] = kReviewTitle;
        columns[4] = kReviewSummary;
        columns[5] = kReviewPositive;
        columns[6] = kReviewNegative;
        columns[7] = kReviewSubmitted;
        String[] formats = new String[8];
        formats[0] = "TEXT";
        formats[1] = "TEXT";
        formats[2] = "TEXT";
        formats[3] = "TEXT";
        formats[4] = "TEXT";
        formats[5] = "TEXT";
        formats[6] = "TEXT";
        formats[7] = "TEXT";
        table.createTable(kReviewTableName, columns, formats, false);
    }

    public void saveReview(String pid, String cid, String rating, String title, String summary, String pro, String con){
        // Both ids are required because lookups and updates match on them; the other fields may be
        // null and are passed through.
        if(pid == null || cid == null){
            return;
        }

        WPQuery replace = new WPQuery();
        replace.insertValueIntoColumn(pid, kReviewProductId);
        replace.insertValueIntoColumn(cid, kReviewCategoryId);
        replace.insertValueIntoColumn(rating, kReviewRating);
        replace.insertValueIntoColumn(title, kReviewTitle);
        replace.insertValueIntoColumn(summary, kReviewSummary);
        replace.insertValueIntoColumn(pro, kReviewPositive);
        replace.insertValueIntoColumn(con, kReviewNegative);
        // Each save resets the flag, so editing a submitted review marks it unsubmitted until
        // submitReview is called with true.
        replace.insertValueIntoColumn("0", kReviewSubmitted);
        replace.replaceIntoTable(kReviewTableName);
    }

    public void submitReview(String pid, String cid, boolean submitted){
        if(pid == null || cid == null){
            return;
        }

        WPQuery update = new WPQuery();
        // Stored as "1" or "0"; reviewSubmitted counts only "1" as submitted.
        update.updateColumnWithValue(kReviewSubmitted, submitted ? "1" : "0");
        update.whereColumnComparesToValue(kReviewProductId, WPQuery.WPQueryWhere.WPQueryWhereEqualTo, pid);
        update.whereColumnComparesToValue(kReviewCategoryId, WPQuery.WPQueryWhere.WPQueryWhereEqualTo, cid);
        // The outcome is only logged, so callers cannot see a failed update.
        boolean result = update.updateTable(kReviewTableName);

        Log.d("ReviewManager", "Review submitted saved: " + result);
    }

    /**
     * False when no row exists, when the flag is missing, or when it holds anything but "1".
     */
    public boolean reviewSubmitted(ProductData productData){
        WPData.ColumnDictionary review = reviewForProduct(productData);
        boolean submitted = false;
        if(review != null){
            String value = review.valueForColumn(kReviewSubmitted);
            if(value != null){
                submitted = value.equals("1");
            }
        }

        return submitted;
    }

    public boolean hasReview(ProductData productData){
        WPData.ColumnDictionary review = reviewForProduct(productData);
        return review != null;
    }

    public WPData.ColumnDictionary reviewForProduct(ProductData productData){

        if(productData != null){
            WPQuery select = new WPQuery();
            // The product's id and category id must not be null, since both are turned into text
            // for the match.
            select.whereColumnComparesToValue(kReviewProductId, WPQuery.WPQueryWhere.WPQueryWhereEqualTo, productData.getId().toString());
            select.whereColumnComparesToValue(kReviewCategoryId, WPQuery.WPQueryWhere.WPQueryWhereEqualTo, productData.getCategoryId().toString());
            ArrayList<WPData.ColumnDictionary> result = select.selectFromTable(kReviewTableName);

            if(result != null){
                // Only the first matching row is returned.
                return result.get(0);
            }
        }

        return null;
    }
}
