/*
 * Serializable id and name pair, both starting as empty strings and read through plain getters.
 */
package com.valterio.android.objects;

import java.io.Serializable;

public class CategoryMatchData implements Serializable {

	private static final long serialVersionUID = -6561739125578278945L;

	public String id = "";
	public String name = "";

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
