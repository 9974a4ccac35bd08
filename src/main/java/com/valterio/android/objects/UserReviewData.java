/*
 * Holds one user review as an ordered list of question/answer items and reads fixed positions from
 * it. Item 0 is the rating, and items 1 to 4 are the title, summary, pros and cons. Each accessor
 * first checks that the list is long enough. It then checks that the item's answerType matches the
 * expected kind, ignoring case. When either check fails it returns 0 or null.
 */
package com.valterio.android.objects;

import java.io.Serializable;
import java.util.List;

public class UserReviewData implements Serializable {

    private static final long serialVersionUID = -6561739125972933335L;

    public String userName = "";
    public String id = "";
    public String country = "";
    /**
     * Can be null or shorter than five items; every accessor checks this before indexing.
     */
    public List<UserSetReviewData> itemSet;
    

    public float rating () {
        float floatScore = 0;
        if (itemSet != null && itemSet.size() > 0) {
            UserSetReviewData userReview = itemSet.get(0);
            if (userReview.answerType.equalsIgnoreCase("score")) {
                // Expects the answer to contain "/". The text before the slash is the score, e.g.
                // "4/5" gives 4, which is clamped to 0..5 and divided by 5 to give 0.8.
                String normalizedScore = userReview.answer.substring(0, userReview.answer.indexOf("/"));
                try {
                    floatScore = Float.parseFloat(normalizedScore);
                    if (floatScore < 0)
                        floatScore = 0;
                    else if (floatScore > 5)
                        floatScore = 5;                     
                    // The divisor is always 5 and the text after the slash is not read, so "8/10"
                    // is clamped to 5 and gives 1.0.
                    floatScore /= 5;
                } catch (NumberFormatException e) {
                    // A non-numeric score is only printed, and the rating stays 0.
                    e.printStackTrace();
                }
            }
        }
        return floatScore;
    }
    
    /**
     * Returns the answer at index 1 only when its type is "string"; otherwise it returns null.
     */
    public String title () {
        if (itemSet != null && itemSet.size() > 1) {
            UserSetReviewData userReview = itemSet.get(1);
            if (userReview.answerType.equalsIgnoreCase("string")) {
                return userReview.answer;
            }
        }
        return null;
    }
    
    /**
     * Returns the answer at index 2 under the same "string" type check as title.
     */
    public String summary () {
        if (itemSet != null && itemSet.size() > 2) {
            UserSetReviewData userReview = itemSet.get(2);
            if (userReview.answerType.equalsIgnoreCase("string")) {
                return userReview.answer;
            }
        }
        return null;
    }
    
    /**
     * Returns the answer at index 3 as a single string, not as a list.
     */
    public String pros () {
        if (itemSet != null && itemSet.size() > 3) {
            UserSetReviewData userReview = itemSet.get(3);
            if (userReview.answerType.equalsIgnoreCase("string")) {
                return userReview.answer;
            }
        }
        return null;
    }
    
    /**
     * Returns the answer at index 4, or null when the list has four items or fewer.
     */
    public String cons () {
        if (itemSet != null && itemSet.size() > 4) {
            UserSetReviewData userReview = itemSet.get(4);
            if (userReview.answerType.equalsIgnoreCase("string")) {
                return userReview.answer;
            }
        }
        return null;
    }
    
    
}
