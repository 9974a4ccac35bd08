/*
 * Shows and edits app settings: the selected search country, login state and search history, plus
 * links to help, about, introduction and contact. When the screen is created, updateView fills the
 * country and account labels from CountryDomains and the shared MemberManager. The country picker
 * and the login screen are started for a result, and onActivityResult patches the same labels from
 * the returned extras. Logging out and clearing history both go through a confirmation dialog
 * first. The account labels are written in updateView, onActivityResult and logout, so a change to
 * them must be made in all three.
 */
package com.valterio.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valterio.android.R;
import com.valterio.android.data.CountryDomains;
import com.valterio.android.managers.MemberManager;
import com.valterio.android.managers.SearchManager;

public class SettingsActivity extends BaseActivity {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult to tell which
     * screen returned.
     */
    static int RETURN_FROM_SITE_SELECTION = 0;
    static int RETURN_FROM_LOGIN_CREATE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_settings);
		
		updateView();
	}
	
	
	/**
	 * Only the logged-in case changes the account labels; when logged out, the layout's own text
	 * is kept.
	 */
	private void updateView() {
		
		String currentCountry = countryNameForIndex(CountryDomains.countryPreference(this));
		
		TextView feedLabel = (TextView)findViewById(R.id.settingsSearchSiteLabel);
		feedLabel.setText(currentCountry);
		
		MemberManager memberManager = MemberManager.sharedManager();
		if (memberManager.loggedIn()) {
			
			TextView loginLabel = (TextView)findViewById(R.id.loginCreateLabel);
			loginLabel.setText(R.string.account);
			
			TextView userLabel = (TextView)findViewById(R.id.usernameLabel);
			userLabel.setText(memberManager.userName());
		}
		
		
	}
	
	
	public void searchSitePressed(View v) {
		
		Intent intent = new Intent(this, FeedSelectActivity.class);
		startActivityForResult(intent, RETURN_FROM_SITE_SELECTION);
	}
	
	/**
	 * Maps a stored country preference index to its localized name: 0 Austria, 1 Denmark, 2
	 * France, 3 Germany, 4 Sweden, 5 United Kingdom; any other index leaves the result null.
	 */
	private String countryNameForIndex(int index) {
		
		String countryName = null;
		
		Resources res = getResources();
		
		switch (index) {
		case 0:
			countryName = res.getString(R.string.austria);
			break;
		case 1:
			countryName = res.getString(R.string.denmark);
			break;
		case 2:
			countryName = res.getString(R.string.france);
			break;
		case 3:
			countryName = res.getString(R.string.germany);
			break;
		case 4:
			countryName = res.getString(R.string.sweden);
			break;
		case 5:
			countryName = res.getString(R.string.unitedkingdom);
			break;
		}
		
		return countryName;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Each branch requires RESULT_OK, non-null data, non-null extras and the expected string
		// extra, so backing out of the started screen leaves the labels unchanged.
		if (requestCode == RETURN_FROM_SITE_SELECTION) {
		
			if (resultCode == RESULT_OK && data != null) {
				
				Bundle extras = data.getExtras();
				if (extras != null) {
				
					// The label takes the name returned by the picker directly rather than
					// re-reading the preference through countryNameForIndex.
					String country = extras.getString("country");
					if (country != null) {
						TextView feedLabel = (TextView)findViewById(R.id.settingsSearchSiteLabel);
						feedLabel.setText(country);
					}
				}
			}
			
		} else if (requestCode == RETURN_FROM_LOGIN_CREATE) {
			
			if (resultCode == RESULT_OK && data != null) {
				
				Bundle extras = data.getExtras();
				if (extras != null) {
					
					String username = extras.getString("username");
					// The username extra alone is not enough; the shared manager must also report
					// a login before the labels switch to the account view.
					if (username != null && MemberManager.sharedManager().loggedIn()) {
						
						TextView loginLabel = (TextView)findViewById(R.id.loginCreateLabel);
						loginLabel.setText(R.string.account);
						
						TextView userLabel = (TextView)findViewById(R.id.usernameLabel);
						userLabel.setText(username);
					}
				}
			}
		}
		
		
	}
	
	
	/**
	 * Acts as a toggle: when logged in it asks to log out, otherwise it opens the login screen for
	 * a result handled under RETURN_FROM_LOGIN_CREATE.
	 */
	public void loginCreatePressed(View v) {
		
		if (MemberManager.sharedManager().loggedIn()) {
			
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.logout);
			
			alert.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					logout();
				}
			});

			// A null listener means the cancel button only dismisses the dialog.
			alert.setNegativeButton(R.string.cancel, null);
			alert.show();
			
		} else {
		
			Intent intent = new Intent(this, LoginActivity.class);
			startActivityForResult(intent, RETURN_FROM_LOGIN_CREATE);
		}
	}
	
	
	/**
	 * Clears the session and stored user details, then puts both account labels back to the
	 * logged-out text, reversing what updateView and onActivityResult set.
	 */
	private void logout() {
		
		MemberManager memberManager = MemberManager.sharedManager();
		memberManager.logout();
		memberManager.resetUserDetails(this);
		
		Log.d("SettingsActivity", "User did logout");
		
		TextView loginLabel = (TextView)findViewById(R.id.loginCreateLabel);
		loginLabel.setText(R.string.logincreateaccount);
		
		TextView userLabel = (TextView)findViewById(R.id.usernameLabel);
		userLabel.setText("");
	}
		
	public void clearHistoryPressed(View v) {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.clearsearchhistory);
		
		// History is cleared only from the confirm button; cancelling does nothing.
		alert.setPositiveButton(R.string.clearit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				SearchManager search = SearchManager.sharedManager();
				search.clearSearchHistory();
			}
		});

		alert.setNegativeButton(R.string.cancel, null);
		alert.show();
		
	}
	
	
	public void helpPressed(View v) {
		
		// The URL is the current country's help domain with an http scheme, and WebActivity
		// receives title, url and two display flags as extras; aboutPressed follows the same
		// pattern with the about domain.
		String domain = "http://" + CountryDomains.getHelpSiteDomain(this);

		
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("title", getResources().getString(R.string.help));
		intent.putExtra("url", domain);
		intent.putExtra("toolbarhidden", true);
		intent.putExtra("disablezoom", true);
		startActivity(intent);
	}
	
	public void aboutPressed(View v) {
		
		String domain = "http://" + CountryDomains.getAboutSiteDomain(this);
		
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("title", getResources().getString(R.string.about));
		intent.putExtra("url", domain);
		intent.putExtra("toolbarhidden", true);
		intent.putExtra("disablezoom", true);
		startActivity(intent);
	}

	public void introductionPressed(View v) {
		
		Intent intent = new Intent(this, IntroductionActivity.class);
		startActivity(intent);
	}
	
	public void contactPressed(View v) {
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		
		// The recipient is info plus a country suffix: the fixed www prefix is stripped from the
		// site domain, and a co.uk ending is shortened to uk, so a domain ending in co.uk yields
		// an address starting with infouk before the fixed mail domain.
		String email = CountryDomains.getSiteDomain(this).replace("www.valterio.", "");
		
		if (email.indexOf("co.uk") != -1) {
			email = email.replace("co.uk", "uk");
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"info" + email + "@valterio.com"});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
		// Wrapping the intent in a chooser lets the user pick the mail app; subject and body start
		// empty.
		startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.contactus)));
	}
	
	
}
