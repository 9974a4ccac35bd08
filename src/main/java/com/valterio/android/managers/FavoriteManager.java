/*
 * Keeps a local table of favourite products, one row per product holding its id and category id as
 * text, and tracks whether the stored set has changed since it was last read. The constructor
 * creates the table. Adding, removing and bulk replacement write to the table and raise a change
 * flag, while reading the full list lowers it, so a caller can poll shouldUpdate and reload only
 * after a change. Membership tests match on the product id alone.
 */
package com.valterio.android.managers;

import com.valterio.android.objects.FavoriteList;
import com.valterio.android.objects.ProductData;
import com.valterio.android.wordpress.WPData;
import com.valterio.android.wordpress.WPQuery;

import java.util.ArrayList;

public class FavoriteManager {

    /**
     * Created on the first sharedManager call and reused by every later call.
     */
    private static FavoriteManager _sharedManager;

    private static final String kFavoritesTableName = "favorites";

    private static final String kFavoritesId = "id";

    private static final String kFavoritesCategoryId = "categoryid";

    /**
     * Starts true so the first poll asks for a load; getFavorites clears it and each successful
     * add, remove or replace sets it.
     */
    private boolean _shouldUpdate = true;

    public static FavoriteManager sharedManager(){
        if(_sharedManager == null){
            _sharedManager = new FavoriteManager();
        }

        return _sharedManager;
    }

    public FavoriteManager(){
        // Runs in the constructor so the table exists before any read or write through this
        // instance.
        setupDatabaseTable();
    }

    private void setupDatabaseTable(){
        WPQuery table = new WPQuery();
        String[] columns = new String[2];
        columns[0] = kFavoritesId;
        columns[1] = kFavoritesCategoryId;
        String[] formats = new String[2];
        formats[0] = "TEXT";
        formats[1] = "TEXT";
        table.createTable(kFavoritesTableName, columns, formats, false);
    }

    public boolean shouldUpdate(){
        return _shouldUpdate;
    }

    public ArrayList<ProductData> getFavorites(){
        // Cleared before the read, so a change made after this point raises it again.
        _shouldUpdate = false;
        ArrayList<WPData.ColumnDictionary> result = new WPQuery().selectFromTable(kFavoritesTableName);
        ArrayList<ProductData> list = null;

        // A null query result is passed on as null rather than as an empty list, so callers must
        // check for it.
        if(result != null){
            list = new ArrayList<ProductData>();
            for(WPData.ColumnDictionary cd : result){
                ProductData pd = new ProductData();
                // Ids are stored as text and parsed back here; a stored value that is not a whole
                // number throws NumberFormatException.
                pd.setId(Integer.parseInt(cd.valueForColumn(kFavoritesId)));
                pd.setCategoryId(Integer.parseInt(cd.valueForColumn(kFavoritesCategoryId)));
                list.add(pd);
            }
        }

        return list;
    }

    public boolean isFavoriteProduct(ProductData product){
        boolean favorite = false;

        WPQuery query = new WPQuery();
        // Only the id column is matched, so the category id of the argument plays no part.
        query.whereColumnComparesToValue(kFavoritesId, WPQuery.WPQueryWhere.WPQueryWhereEqualTo, product.getId().toString());
        query.selectColumn(kFavoritesId);

        ArrayList<WPData.ColumnDictionary> result = query.selectFromTable(kFavoritesTableName);

        // Any non-null result counts as a match.
        if(result != null){
            favorite = true;
        }

        return favorite;
    }

    public boolean addFavoriteProduct(ProductData product){
        WPQuery query = new WPQuery();
        query.insertValueIntoColumn(product.getId().toString(), kFavoritesId);
        query.insertValueIntoColumn(product.getCategoryId().toString(), kFavoritesCategoryId);
        // A failed change leaves an earlier pending update in place.
        boolean inserted = query.insertIntoTable(kFavoritesTableName);
        _shouldUpdate |= inserted;
        return inserted;
    }

    public boolean removeFavoriteProduct(ProductData product){
        WPQuery query = new WPQuery();
        query.whereColumnComparesToValue(kFavoritesId, WPQuery.WPQueryWhere.WPQueryWhereEqualTo, product.getId().toString());
        boolean deleted = query.deleteFromTable(kFavoritesTableName);
        _shouldUpdate |= deleted;
        return deleted;
    }

    /**
     * Replaces the whole table with the list's products. A null list changes nothing, while a list
     * with null products leaves the table empty.
     */
    public void setFavoriteList(FavoriteList list){
        if(list == null){
            return;
        }
        //remove all favorites
        WPQuery query = new WPQuery();
        // With no where clause the delete covers every row.
        query.deleteFromTable(kFavoritesTableName);
        _shouldUpdate = true;
        //add list items
        if(list.products != null){
            for(int i=0;i<list.products.size();i++){
                ProductData product = list.products.get(i);
                // Each product goes through addFavoriteProduct, which raises the change flag again
                // on success.
                addFavoriteProduct(product);
            }
        }
    }
}
