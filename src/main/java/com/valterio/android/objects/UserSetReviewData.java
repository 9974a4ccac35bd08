/*
 * One question/answer item of a user review; answerType is either "score" or "string", and the
 * review's accessors read answer accordingly.
 */
package com.valterio.android.objects;

import java.io.Serializable;

public class UserSetReviewData implements Serializable {

    private static final long serialVersionUID = -6561755555972933335L;

    public String title = "";
    public String answer = "";
    public String answerType = "";
}
