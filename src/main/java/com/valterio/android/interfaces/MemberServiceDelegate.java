/*
 * Callbacks reporting the outcome of member operations, each with a success flag; didGetLists also
 * carries the fetched favorite lists and didCreateList the new list id.
 */
package com.valterio.android.interfaces;

import com.valterio.android.objects.FavoriteList;

import java.util.ArrayList;

public interface MemberServiceDelegate {

    public void didGetLists(boolean success, ArrayList<FavoriteList> lists);
    public void didCreateList(boolean success, String listId);
    public void didRemoveList(boolean success);
    public void didAddProduct(boolean success);
    public  void didRemoveProduct(boolean success);
    public void didCreateAccount(boolean success);
    public void didLogin(boolean success);
    public void didSubmitReviewWithSuccess(boolean success);

}
