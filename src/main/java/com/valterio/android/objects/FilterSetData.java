/*
 * Serializable name and value pair, both empty strings by default, read through getters.
 */
package com.valterio.android.objects;

import java.io.Serializable;

public class FilterSetData implements Serializable {
	
	private static final long serialVersionUID = 7526472295622772134L;

	public String name = "";
	public String value = "";

	
	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
