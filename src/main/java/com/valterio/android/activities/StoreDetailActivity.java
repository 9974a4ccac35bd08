/*
 * Shows one store's name, phone number and address, passed in as a serialized "store" extra
 * together with the user's latitude and longitude. The press handlers then dial the phone, open
 * directions from the user's position to the store, or open the store's web address, each reading
 * the same _currentStore.
 */
package com.valterio.android.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valterio.android.R;
import com.valterio.android.objects.localStoresData;

import java.util.Locale;

public class StoreDetailActivity extends BaseActivity {

	private localStoresData _currentStore;
	private double _userLat;
	private double _userLon;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_store_detail);
		
		// Without extras or a store object, updateView is skipped and the layout keeps its default
		// text; a missing userLat or userLon extra reads as 0.0.
		Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			
			_currentStore = (localStoresData) extras.getSerializable("store");
			
			_userLat = extras.getDouble("userLat");
			_userLon = extras.getDouble("userLon");
			
			
			if (_currentStore != null) {
				
				updateView();
			}
		}
	}
	
	
	private void updateView() {
		
		TextView storeTitle = (TextView)findViewById(R.id.storeDetailNameLabel);
		storeTitle.setText(_currentStore.getRetName());
		
		TextView storeNumber = (TextView)findViewById(R.id.storeDetailPhoneNumberLabel);
		storeNumber.setText(_currentStore.getRetPhone());
		
		TextView storeAddress = (TextView)findViewById(R.id.storeDetailAddressLabel);
		storeAddress.setText(_currentStore.getRetAddress());
		
		TextView storeLink = (TextView)findViewById(R.id.storeDetailLink);
		// With no store URL, the link view is removed from the layout, so the online-store action
		// cannot be tapped.
		if (_currentStore.retUrl == null) {
			storeLink.setVisibility(View.GONE);
		}
		
		
	}
	
	public void phoneNumberPressed(View v) {
		
		Log.d("StoreDetailActivity", "Phone number pressed");
		
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + _currentStore.getRetPhone()));
		// The dialer is started only when some installed app handles ACTION_DIAL.
		if (intent.resolveActivity(getPackageManager()) != null) {
		    startActivity(intent);
		}
	}
	

	public void getDirectionsPressed(View v) {
		
		Log.d("StoreDetailActivity", "Directions pressed");
		
		// Locale.US keeps a dot as the decimal separator; a user at 48.2, 16.37 gives
		// saddr=48.200000,16.370000, since %f prints six decimals.
		String url = String.format(Locale.US, 
									"http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
									_userLat,
									_userLon,
									_currentStore.getRetLati(),
									_currentStore.getRetLong());
		
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("title", getResources().getString(R.string.directions));
		intent.putExtra("url", url);
		intent.putExtra("toolbarhidden", true);
		intent.putExtra("disablezoom", true);
		startActivity(intent);
	}
	
	public void openOnlineStorePressed(View v) {
		
		Intent intent = new Intent(this, WebActivity.class);
		intent.putExtra("title", getResources().getString(R.string.help));
		intent.putExtra("url", _currentStore.retUrl);
		startActivity(intent);
	}
	
	
	
	
	
}
