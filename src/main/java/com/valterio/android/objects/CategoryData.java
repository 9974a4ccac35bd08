/*
 * Serializable category holder with public ID, Name and URL fields, whose getters turn null into
 * an empty string, plus a subCategory flag that defaults to true.
 */
package com.valterio.android.objects;

import java.io.Serializable;

public class CategoryData implements Serializable {

	private static final long serialVersionUID = -6561739125578255685L;

	public String ID = "";
	public String Name = "";
	public String URL = "";
	public boolean subCategory = true;

	public String getID() {
		if (ID != null) {
			return ID;
		} else {
			return "";
		}
	}

	public String getName() {
		if (Name != null) {
			return Name;
		} else {
			return "";
		}
	}

	public String getURL() {
		if (URL != null) {
			return URL;
		} else {
			return "";
		}
	}

	public boolean getSubCateg() {
		return subCategory;
	}

	/**
	 * Reads the fields directly, so a null field shows as "null" here.
	 */
	public String toString() {
		return "Name " + Name + ", ID " + ID + ", URL " + URL;
	}
}
