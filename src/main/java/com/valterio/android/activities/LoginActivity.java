/*
 * Lets a user sign in or register through the shared MemberManager, switching one layout between a
 * login mode and a create-account mode. Button handlers check the form, register this activity as
 * the manager's delegate and start a request, and the delegate callbacks carry the flow onward.
 * After a successful login the user details are stored and a favorites list is ensured. If a list
 * name is already stored the flow ends at once; otherwise a list is created, and if creation fails
 * the lists are fetched and the one with the favorites name is stored. Each path that completes a
 * login ends in returnIntent, which passes the user id and name back to the caller.
 */
package com.valterio.android.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valterio.android.R;
import com.valterio.android.interfaces.MemberServiceDelegate;
import com.valterio.android.managers.MemberManager;
import com.valterio.android.objects.FavoriteList;

import java.util.ArrayList;

public class LoginActivity extends BaseActivity implements MemberServiceDelegate 
{
	/**
	 * When true the screen is in create-account mode: the extra fields and the register button
	 * show, and the action bar offers the login item instead.
	 */
	private boolean showLoginMenuOption;
	
	/**
	 * Kept from onCreateOptionsMenu so later mode switches can update the items; it is null until
	 * the menu has been created.
	 */
	private Menu _actionBarMenu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_login, menu);
		_actionBarMenu = menu;
		// Applies the current mode to the freshly inflated items.
		refreshButtonsInActionBar();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		boolean success = true;
		
		int itemId = item.getItemId();
		if (itemId == R.id.action_createAccount)
		{
			toggleCreateAccount(true);
		}
		else if (itemId == R.id.action_login)
		{
			toggleCreateAccount(false);
		}
		else
		{
			success = super.onOptionsItemSelected(item);
		}
		
		return success;
	}
	
	private void toggleCreateAccount(boolean create)
	{
		showLoginMenuOption = create;
		refreshButtonsInActionBar();
	}
	
	/**
	 * Syncs both the action bar and the form with showLoginMenuOption. Before the menu exists,
	 * only the form part is applied.
	 */
	private void refreshButtonsInActionBar()
	{
		String logTag = "LoginActivity";
		Log.d(logTag, "Will refresh action bar...");
		
		if (_actionBarMenu != null)
		{
			MenuItem createAccountItem;
			// Items are picked by position, so menu_login must list the create-account item first
			// and the login item second.
			createAccountItem = _actionBarMenu.getItem(0);
			if (createAccountItem != null)
			{
				createAccountItem.setVisible(! showLoginMenuOption);
			}

			MenuItem loginItem = _actionBarMenu.getItem(1);
			if (loginItem != null)
			{
				loginItem.setVisible(showLoginMenuOption);
			}
		}
		
		ViewGroup repeatGroup = (ViewGroup) this.findViewById(R.id.repeatGroup);
		ViewGroup userGroup = (ViewGroup) this.findViewById(R.id.userGroup);
		TextView registerButton = (TextView) this.findViewById(R.id.registerButton);
		TextView loginButton = (TextView) this.findViewById(R.id.loginButton);
		
		// All four views must be found before any visibility changes, so a layout missing one of
		// them is left untouched.
		if (repeatGroup != null && userGroup != null && registerButton != null && loginButton != null)
		{
			// The two values are always opposite. In create-account mode the repeat-password and
			// username groups and the register button are VISIBLE and the login button is GONE;
			// login mode is the reverse.
			int createGroupVisibility = showLoginMenuOption ? View.VISIBLE : View.GONE;
			int loginVisibility = showLoginMenuOption ? View.GONE : View.VISIBLE;
			
			repeatGroup.setVisibility(createGroupVisibility);
			userGroup.setVisibility(createGroupVisibility);
			registerButton.setVisibility(createGroupVisibility);
			loginButton.setVisibility(loginVisibility);
		}
	}
	
	public void loginPressed(View v)
	{
		EditText emailTextField = (EditText) findViewById(R.id.emailEditText);
		EditText passwordTextField = (EditText) findViewById(R.id.passwordEditText);
		if (emailTextField != null && passwordTextField != null)
		{
			String email = emailTextField.getText().toString();
			String password = passwordTextField.getText().toString();
			// Empty fields do nothing: no request is made and no loading state is shown.
			if (email.length() > 0 && password.length() > 0)
			{
				MemberManager manager = MemberManager.sharedManager();
				// The delegate is set before the request so the result reaches didLogin on this
				// activity.
				manager.setDelegate(this);
				manager.login(email, password);
				// Loading stays on until a callback calls setLoading(false), either directly or
				// through returnIntent.
				setLoading(true);
			}
		}
	}
	
	public void registerPressed(View v)
	{
		EditText emailTextField = (EditText) findViewById(R.id.emailEditText);
		EditText passwordTextField = (EditText) findViewById(R.id.passwordEditText);
		EditText repeatPasswordTextField = (EditText) findViewById(R.id.repeatPasswordEditText);
		EditText usernameTextField = (EditText) findViewById(R.id.usernameEditText);
		
		if (emailTextField != null && passwordTextField != null && repeatPasswordTextField != null && usernameTextField != null)
		{
			String email = emailTextField.getText().toString();
			String password = passwordTextField.getText().toString();
			String repeatPassword = repeatPasswordTextField.getText().toString();
			String username = usernameTextField.getText().toString();
			// A request is sent only when the email, password and username are non-empty and the
			// repeated password matches exactly.
			if (email.length() > 0 && password.length() > 0 && repeatPassword.equals(password) && username.length() > 0)
			{
				MemberManager manager = MemberManager.sharedManager();
				manager.setDelegate(this);
				manager.createAccount(email, password, username);
				setLoading(true);
			}
		}
	}
	
	/**
	 * Ends the activity with RESULT_OK and the extras "userid" and "username", both read from the
	 * manager after the login.
	 */
	private void returnIntent()
	{
		setLoading(false);
		
		String logTag = "LoginActivity";
		Log.d(logTag, "Will return to previous intent...");

		MemberManager manager = MemberManager.sharedManager();
		Intent returnIntent = new Intent();
		returnIntent.putExtra("userid",manager.userId());
		returnIntent.putExtra("username",manager.userName());
		setResult(RESULT_OK,returnIntent);
		finish();
	}
	
	/// Callbacks from MemberServiceDelegate
	@Override
	public void didCreateAccount(boolean success) 
	{
		setLoading(false);
		
		String logTag = "LoginActivity";
		if (success)
		{
			Log.d(logTag, "Successfully created an account!");

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle(R.string.activateaccount);
    		alert.setMessage(R.string.youneedtoactivateyouraccountcheckyouremailinboxforanactivationmail);
    		alert.setNeutralButton(R.string.close, null);
    		alert.show();
			
			// After registration the form returns to login mode, and the dialog tells the user the
			// account must be activated first.
			toggleCreateAccount(false);
		}
		else
		{
			Log.e(logTag, "Failed to create account and log in!");

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle(R.string.authorizeerror);
    		alert.setMessage(R.string.therewasaproblemauthenticatingyouraccount);
    		alert.setNeutralButton(R.string.close, null);
    		alert.show();
		}
	}

	@Override
	public void didLogin(boolean success) 
	{
		String logTag = "LoginActivity";
		if (success)
		{
			Log.d(logTag, "Did login!");
			
			MemberManager memberManager = MemberManager.sharedManager();
			// Stored before the favorites check, so the details persist whichever branch follows.
			memberManager.storeUserDetails(this);
			
			// A null name means no favorites list is stored yet. Creating one continues in
			// didCreateList while loading stays on.
			if (memberManager.favoriteListName() == null)
			{
				memberManager.setDelegate(this);
				String favoriteListName = getResources().getString(R.string.favorites);
				memberManager.createListWithName(favoriteListName);
			}
			else
			{
				returnIntent();
			}
		}
		else
		{
			Log.e(logTag, "Failed to login!");
			setLoading(false);

			AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle(R.string.loginerror);
    		alert.setMessage(R.string.couldnotauthenticateyoupleaserelogin);
    		alert.setNeutralButton(R.string.close, null);
    		alert.show();
		}
	}

	@Override
	public void didGetLists(boolean success, ArrayList<FavoriteList> lists) 
	{
		String logTag = "LoginActivity";
		if (success)
		{
			Log.d(logTag, "Did get lists, will select active and store...");
			
			// A null list, or one with no name match, stores nothing, yet the user is still
			// returned as logged in.
			if (lists != null)
			{
				MemberManager manager = MemberManager.sharedManager();
				String listName = getResources().getString(R.string.favorites);
				
				FavoriteList currentList;
				for (int i = 0; i < lists.size(); i++)
				{
					currentList = lists.get(i);
					// Matches on the localized favorites string, the same name used when creating
					// the list, and keeps only the first match.
					if (currentList.name.equals(listName))
					{
						Log.d(logTag, "Did find id, will store!");
						
						manager.storeFavoriteList(this, currentList);
						break;
					}
				}
			}
		}
		else
		{
			Log.e(logTag, "Did manage to login, but failed to get lists!");
		}
		
		// Runs on success and failure alike, since the login itself has already succeeded.
		returnIntent();
	}

	@Override
	public void didCreateList(boolean success, String listId) 
	{
		MemberManager memberManager = MemberManager.sharedManager();
		String logTag = "LoginActivity";
		if (success)
		{
			Log.d(logTag, "Did create list!");
			
			// The new list's id comes from the callback, and its name from the same localized
			// string passed to createListWithName.
			FavoriteList list = new FavoriteList();
			list.id = listId;
			list.name = getResources().getString(R.string.favorites);
			memberManager.storeFavoriteList(this, list);
			returnIntent();
		}
		else
		{
			Log.e(logTag, "Failed to create list, will get lists...");
			
			// On failure the existing lists are fetched instead. didGetLists then picks the
			// favorites list by name and always calls returnIntent.
			memberManager.setDelegate(this);
			memberManager.fetchFavoriteLists();
		}
		
	}

	// These delegate methods are implemented to conform to the MemberServiceDelegate interface
	@Override
	public void didRemoveList(boolean success) {}

	@Override
	public void didAddProduct(boolean success) {}

	@Override
	public void didRemoveProduct(boolean success) {}
	
	@Override
	public void didSubmitReviewWithSuccess(boolean success) {}
}
