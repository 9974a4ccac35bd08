/*
 * Runs a barcode scanner on top of the SDK's BarcodeScanActivity and returns the first barcode
 * found to the caller. onCreate picks the barcode types to accept, goes fullscreen and locks
 * phones to portrait. The base class then reports camera errors through onError and scan progress
 * through onScanStatusUpdate. A found code goes back as the "keyword" extra with RESULT_OK, and
 * the in-range flag only toggles the viewfinder's selected state.
 */
package com.valterio.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.ebay.redlasersdk.BarcodeResult;
import com.ebay.redlasersdk.BarcodeScanActivity;
import com.valterio.android.R;
import com.valterio.android.data.GlobalVariables;

import java.util.Map;
import java.util.Set;

public class RedLaserActivity extends BarcodeScanActivity {

	public static final String INTENT_MULTI_SCAN = "intent_multi_scan";

	Display mDisplay;
	String mRequestedOrientation;
	SharedPreferences prefs;
	Button toggleTorchButton;
	int mCurrentApiVersion = Build.VERSION.SDK_INT;
	ImageView viewfinderView = null;

	@Override
	public void onCreate(Bundle icicle) {
		mRequestedOrientation = "orientationPortrait";
	
		super.onCreate(icicle);

		setContentView(R.layout.activity_barcodescan);

		// Tablets keep whatever orientation the system chooses; other devices are fixed to
		// portrait.
		boolean isTablet = BaseActivity.isTabletDevice(this);
		if (! isTablet) {
			this.setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		// Turn on the code types you want to scan for.
		enabledTypes.setUpce(true);
		enabledTypes.setEan2(true);
		enabledTypes.setEan5(true);
		enabledTypes.setEan8(true);
		enabledTypes.setEan13(true);
		enabledTypes.setQRCode(true);
		enabledTypes.setCode128(true);
		enabledTypes.setCode39(true);
		enabledTypes.setCode93(true);
		enabledTypes.setDataMatrix(true);
		enabledTypes.setITF(true);
		enabledTypes.setRSS14(true);
		enabledTypes.setSticky(true);
		enabledTypes.setCodabar(true);

		// Hides the status bar so the camera view fills the screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

		viewfinderView = (ImageView) findViewById(R.id.viewfinder_box);

		if (mCurrentApiVersion >= Build.VERSION_CODES.FROYO) {
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	// Respond to errors that might get returned from the Camera.
	@Override
	protected void onError(int errID) {
			// The error id is not inspected; every error is only logged.
			Log.d("RLSampleScannerActivity", "Received an error from the Camera.");
	}

	// Respond to results as they are coming once a barcode was found.
	@SuppressWarnings("unchecked")
	@Override
	protected void onScanStatusUpdate(Map<String, Object> statusDict) {

		// Respond to a barcode.
		Set<BarcodeResult> allResults = (Set<BarcodeResult>)statusDict.get("FoundBarcodes");
		// A missing or empty set means nothing has been found yet, so scanning continues.
		if ((allResults != null) && (allResults.size() > 0)) {

			// Clears the shared product search data before the new keyword is handed back.
			GlobalVariables.productSearchData = null;
			
			// Several barcodes may be returned; only the first one is used.
			BarcodeResult result = (BarcodeResult)allResults.toArray()[0];
			
			Intent intent = new Intent();
			// The raw barcode text is returned unchanged under "keyword".
			intent.putExtra("keyword", result.barcodeString);
			setResult(RESULT_OK, intent);
			finish();
		}

		// Respond to being in range or not.
		Boolean isInRange = (Boolean)statusDict.get("InRange");
		// An update may lack the in-range flag, in which case the viewfinder keeps its last
		// selected state.
		if (isInRange != null) {
			viewfinderView.setSelected(isInRange);
		}
	}
}
