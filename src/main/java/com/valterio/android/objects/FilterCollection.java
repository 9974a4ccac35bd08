/*
 * Serializable filter group with name, attributes and display text, a chosen flag, and two
 * FilterData lists, _filters and _graphicalFilters, which start as null.
 */
package com.valterio.android.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class FilterCollection implements Serializable {
	
	private static final long serialVersionUID = 7523827295622776147L;

	public String name = "";
	public String attributes = "";
	public String display = "";
	public boolean	chosen = false;
	
	public ArrayList<FilterData> _filters;
	public ArrayList<FilterData> _graphicalFilters;
	
}
