/*
 * Holds one professional product review as public text fields and is serializable, so it can be
 * passed as a whole. It turns the review's textual score into a fraction of that review's maximum.
 * Both the score and the maximum accept a comma as the decimal point.
 */
package com.valterio.android.objects;

import java.io.Serializable;
import java.util.List;

public class ProductReviewsData  implements Serializable{
	private static final long serialVersionUID = -6561739125587395685L;
	public  String     ID= "";
	public  String     Title="";
	/**
	 * img starts as null, while the other text fields start empty, so callers of getImg must allow
	 * null.
	 */
	public  String     img=null;
	public  String     Name="";
	public  String     link="";
	public  String     country="";
	public  String     lang="";
	public  String     date="";
	public  String     score="";
	public  String     maxScore="";
	public  String     verdict="";
	public  String     summary="";
    /**
     * prosSet and consSet have no initial value and stay null until assigned; getPros and getCons
     * return them as they are.
     */
    public  List<String>  prosSet;
    public  List<String>  consSet;
    public String getID() {
		return ID;
	}
	public String getTitle() {
		return Title;
	}
	public String getImg() {
		return img;
	}
	public String getName() {
		return Name;
	}
	public String getLink() {
		return link;
	}
	public String getCountry() {
		return country;
	}
	public String getDate() {
		return date;
	}
	public String getLang() {
		return lang;
	}
	public String getScore() {
		return score;
	}
	public String getMaxScore() {
		return maxScore;
	}
	
	//returns normalized average popularity (between 0 and 1.0).
		public float getNormalizedAveragePopularityAsFloat() {
				// This stays 0 when the score is empty or not a number. Example: score "3,5" with
				// maxScore "" becomes 3.5, the maximum falls back to 5, and the result is 0.7.
				float floatScore = 0;
			try {
				String normalizedScore = score.replace(",", ".");

				if (normalizedScore.length() > 0) {
					floatScore = Float.parseFloat(normalizedScore);
					// The review's own maximum when it is a number above 0, else 5.
					float max = maxScoreAsFloat();
					// The score is clamped to 0..max before dividing by max, e.g. "7" of 5 returns 1.0.
					if (floatScore < 0)
						floatScore = 0;
					else if (floatScore > max)
						floatScore = max;

					floatScore /= max;
				}
			} catch (NumberFormatException e) {
				// When parsing the score fails, the error is only printed and the method returns
				// the initial 0.
				e.printStackTrace();
			}
			return floatScore;
		}
	
	/**
	 * An empty, zero, negative or unparseable maxScore yields 5, so the division in the
	 * normalizing method never divides by zero.
	 */
	private float maxScoreAsFloat() {
		try {
			float max = Float.parseFloat(maxScore.replace(",", "."));
			if (max > 0)
				return max;
		} catch (NumberFormatException e) {
		}
		return 5;
	}

	public String getVerdict() {
		return verdict;
	}
	public String getSummary() {
		return summary;
	}
	public List<String> getPros() {
		return prosSet;
	}
	public List<String> getCons() {
		return consSet;
	}


}
