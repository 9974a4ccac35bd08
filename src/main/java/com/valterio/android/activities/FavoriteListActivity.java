/*
 * Shows the member's favorite lists, lets the user create a list from a name dialog, remove one
 * after a long press and a confirmation, or pick one and return it to the caller. Fetch, create
 * and remove requests go through the shared MemberManager, with this activity set as its delegate
 * just before each one. The replies arrive in the delegate callbacks, which change _lists and call
 * updateView. Because those callbacks carry only a success flag or a new id, the pending name and
 * id are kept in _tmpListName and _tmpListId until the reply comes. The inner adapter reads _lists
 * directly.
 */
package com.valterio.android.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valterio.android.R;
import com.valterio.android.interfaces.MemberServiceDelegate;
import com.valterio.android.managers.FavoriteManager;
import com.valterio.android.managers.MemberManager;
import com.valterio.android.objects.FavoriteList;

import java.util.ArrayList;

public class FavoriteListActivity extends BaseActivity implements MemberServiceDelegate {
	//-------------------------------------------------------------
	// MARK: - Init
	//-------------------------------------------------------------	
	// vars
	ArrayList<FavoriteList> _lists;	
	/**
	 * Id of the list whose removal was last requested; didRemoveList searches _lists for it, and a
	 * second removal sent before the first reply overwrites it.
	 */
	String _tmpListId;
	/**
	 * Name sent with the last create request; didCreateList pairs it with the id the server
	 * returns.
	 */
	String _tmpListName;
	//-------------------------------------------------------------
	// MARK: - Objects	
	//-------------------------------------------------------------
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_view);
        MemberManager memberManager = MemberManager.sharedManager();
        // The delegate must be set before the fetch so that didGetLists reaches this activity; the
        // list view stays empty until that callback arrives.
        memberManager.setDelegate(this);
        memberManager.fetchFavoriteLists();      
    }
	//-------------------------------------------------------------
	// MARK: - ActionBar
	//-------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_favorite_list, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Only the create-list item is handled here; every other item goes to the superclass, and
        // its result is returned.
        boolean retVal = true;
        if(item.getItemId() == R.id.action_createlist){
            Log.d("FavoriteListActivity","User pressed create list");
            openCreateDialog();
        } else retVal = super.onOptionsItemSelected(item);
        return retVal;
    }
	//-------------------------------------------------------------
	// MARK: - Dialogs
	//-------------------------------------------------------------
	private void openCreateDialog(){
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		alert.setTitle(R.string.createalist);
		alert.setMessage(R.string.nameforlist_);
		// Set an EditText view to get user input
		final EditText input = new EditText(this);  
		// The EditText is the dialog's only content; its text is read when OK is pressed.
		alert.setView(input);  
		alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
		public void onClick(DialogInterface dialog, int whichButton) {  
			String value = input.getText().toString(); 
			createListWithName(value);
		}  
		});  
		// A null listener means Cancel just dismisses the dialog and sends nothing.
		alert.setNegativeButton(R.string.cancel, null);  
		alert.show();
	}
	//-------------------------------------------------------------
	// MARK: - CreateList
	//-------------------------------------------------------------
	private void createListWithName(String name){
		// A null or empty name sends no request, but a whitespace-only name such as "  " has
		// length 2 and still passes.
		if(name != null && name.length() > 0){
			MemberManager memberManager = MemberManager.sharedManager();
	        memberManager.setDelegate(this);
	        memberManager.createListWithName(name);      
	        // didCreateList uses this name for the new row, because its callback gives only the
	        // id.
	        _tmpListName = name;
		}
	}
	//-------------------------------------------------------------
	// MARK: - MemberServiceDelegate
	//-------------------------------------------------------------
	@Override
	public void didLogin(boolean success) {
		// irrelevant
	}

	@Override
	public void didCreateAccount(boolean success) {
	// irrelevant
		
	}
	
	@Override
	public void didGetLists(boolean success, ArrayList<FavoriteList> lists) {
		// On failure the current _lists is kept and the view is not refreshed.
		if(success){
			_lists = lists;
			Log.d("FavoriteListActivity", "Successfully received favorite lists!");
			updateView();
		} else Log.e("FavoriteListActivity","Failed to receive favorite lists!");
	}
	//-------------------------------------------------------------
	// MARK: - Update
	//-------------------------------------------------------------
	private void updateView(){
		// Lookup the list
    	ListView listView = (ListView)findViewById(R.id.listView);
    	
    	// check if we really have a list
    	if(listView != null){	
			// The adapter is created once; later refreshes only notify it, and it still sees a new
			// _lists reference from didGetLists because it reads the field on each call.
			if(listView.getAdapter() == null){
				listView.setAdapter(new FavoriteListAdapter(this));
			} else {
				((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
			}
	    	
	    	// Listeners are attached only once so repeated refreshes do not replace them.
	    	if(listView.getOnItemClickListener() == null){
		    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						favoriteListSelected(position);
					}
				});
	    	}
	    	
	    	if(listView.getOnItemLongClickListener() == null){
	    		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
						showRemoveDialogForItem(position);
						// Returning true consumes the long press so the normal click, which would
						// pick the list and close the activity, does not also fire.
						return true;
					}
				});
	    	}
    	}
	}
	//-------------------------------------------------------------
	// MARK: - RemoveList
	//-------------------------------------------------------------
	private void showRemoveDialogForItem(final int listIndex){
		// The position is captured when the long press happens and is acted on only after OK.
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);  
		alert.setTitle(R.string.clearit);
        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {  
        public void onClick(DialogInterface dialogInterface, int i) {
      	  removeListWithIndex(listIndex);
         }  
         });  
         alert.setNegativeButton(R.string.cancel, null);  
         alert.show();
	}
	
	private void removeListWithIndex(int listIndex){
		// Out-of-range positions and a missing list are ignored, so no request is sent.
		if(_lists != null && listIndex >= 0 && listIndex < _lists.size()){
			MemberManager memberManager = MemberManager.sharedManager();
	        memberManager.setDelegate(this);
	        
	        FavoriteList list = _lists.get(listIndex);
	        // _lists is not changed here; the row is removed only when didRemoveList reports
	        // success.
	        memberManager.removeListWithId(list.id);      
			_tmpListId = list.id;
		}
	}
	//-------------------------------------------------------------
	// MARK: - Action
	//-------------------------------------------------------------
	private void favoriteListSelected(int listIndex){
		// Picking a list sets it as FavoriteManager's current list, stores it through
		// MemberManager, returns its name as the "title" extra with RESULT_OK, and closes the
		// activity.
		if(_lists != null && listIndex >= 0 && listIndex < _lists.size()){
			FavoriteList list = _lists.get(listIndex);
			FavoriteManager favoriteManager = FavoriteManager.sharedManager();
			favoriteManager.setFavoriteList(list);
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("title",list.name);
			
			// store the selected list
			MemberManager memberManager = MemberManager.sharedManager();
			memberManager.storeFavoriteList(this, list);
			
			setResult(RESULT_OK,returnIntent);
			finish();
		}
	}
	//-------------------------------------------------------------
	// MARK: - MemberServiceDelegate
	//-------------------------------------------------------------
	@Override
	public void didCreateList(boolean success, String listID) {
		if(success){
			Log.d("FavoriteListActivity","Successfully created list!");
			
			// Only id and name are set on the new entry.
			FavoriteList list = new FavoriteList();
			list.id = listID;
			list.name = _tmpListName;
			
			// _lists may still be null if the first fetch has not succeeded, so it is created
			// here.
			if(_lists == null){
				_lists = new ArrayList<FavoriteList>();
			}
			// Inserting at index 0 puts the new list at the top of the view.
			_lists.add(0, list);
			updateView();
		} else Log.d("FavoriteListActivity","Failed to create list!");
	}
	
	@Override
	public void didRemoveList(boolean success) {
		if(success){
			Log.d("FavoriteListActivity","Successfully removed list!");
			if(_lists != null){
				// Linear search by id, where -1 means not found. Each stored list needs a non-null
				// id because equals is called on it. When nothing matches, nothing is removed and
				// the view is not refreshed.
				int removeIndex = -1;
				
				for(int i = 0; i < _lists.size(); i++){
					FavoriteList list = _lists.get(i);
					
					if(list.id.equals(_tmpListId)){
						removeIndex = i;	
						break;
					}
				}
				
				if(removeIndex >= 0){
					_lists.remove(removeIndex);
					updateView();
				}
			}
		} else Log.d("FavoriteListActivity","Failed to remove list!");
	}

	/**
	 * Product and review callbacks need no action on this screen.
	 */
	@Override
	public void didAddProduct(boolean success) {
		
	}

	@Override
	public void didRemoveProduct(boolean success) {
		
	}

	@Override
	public void didSubmitReviewWithSuccess(boolean success) {
		
	}
	//-------------------------------------------------------------
	// MARK: - FavoriteListAdapter
	//-------------------------------------------------------------
	private class FavoriteListAdapter extends BaseAdapter{
		private Context mContext;
		
		public FavoriteListAdapter(Context c) {
		    mContext = c;
		}
	
		@Override
		public int getCount() {
			// Returns 0 until lists arrive, so getView is never asked for a row while _lists is
			// null.
			return _lists != null ? _lists.size() : 0;
		}
	
		@Override
		public Object getItem(int position) {
			// Rows are identified only by position; the click handlers index _lists with it, so
			// getItem and getItemId are not used.
			return null;
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				// The background is set only when a row is first inflated; recycled rows keep it.
				convertView = View.inflate(mContext, R.layout.cell_generic, null);
				convertView.setBackgroundResource(R.drawable.white_lightgray_selector);
		    }
			
			FavoriteList list = _lists.get(position);
			
    		TextView nameTV = (TextView)convertView.findViewById(R.id.titleLabel);
            nameTV.setText(list.name);
            
            TextView numbOfProducts = (TextView)convertView.findViewById(R.id.valueLabel);
            numbOfProducts.setText(list.numberOfProducts);
            // The value label is shown explicitly on each bind.
            numbOfProducts.setVisibility(View.VISIBLE);
		    
		    return convertView;
		}
	}
}
