/*
 * Serializable filter option holding display text, a count, a selected flag and value, image,
 * attributes, category and type strings. It also holds a list of FilterSetData and a
 * selectedFilter, both null until assigned.
 */
package com.valterio.android.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterData implements Serializable {
	
	private static final long serialVersionUID = 7998872295622776147L;

	public String display = "";
	public int showCount = 0;
	public boolean selected = false;
	public String value = "";
	public String image = "";
	public String attributes = "";
	public String category = "";
	public String type = "";

	public String getType() {
		return type;
	}

	public ArrayList<FilterSetData> data;
	public FilterSetData selectedFilter;

	public ArrayList<FilterSetData> getData() {
		return data;
	}
}
