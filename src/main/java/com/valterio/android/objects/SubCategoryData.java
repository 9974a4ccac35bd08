/*
 * Holds a sub-category's identifier, name and URL; the constructor sets all three once, and after
 * that they are only read.
 */
package com.valterio.android.objects;

public class SubCategoryData{
	
	private String     ID= "";
	private String     Name="";
	private String     URL="";

	
	
	public SubCategoryData(String  id,String	name,String url){
		
		 ID= id;
		 Name=	name;
		 URL=url;
		
	}
	public String getID() {
		return ID;
	}
	public String getName() {
		return Name;
	}
	public String getURL() {
		return URL;
	}

}
