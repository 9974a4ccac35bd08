/*
 * Declares an empty public class with no fields or methods.
 */
package com.valterio.android.objects;

public class ProductCategoryData {	
}
