/*
 * Serializable record of a property name, group and value, each an empty string until assigned and
 * read back through getters.
 */
package com.valterio.android.objects;

import java.io.Serializable;

public class InfoData implements Serializable {

	private static final long serialVersionUID = -6561739125972966485L;

	public String nameProp = "";
	public String groupProp = "";
	public String valueProp = "";

	public String getNameProp() {
		return nameProp;
	}

	public String getGroupProp() {
		return groupProp;
	}

	public String getValueProp() {
		return valueProp;
	}
	
}
