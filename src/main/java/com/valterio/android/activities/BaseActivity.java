package com.valterio.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Common base of the app's screens: the tablet check, the screen density and a busy indicator.
 */
public class BaseActivity extends Activity {

	protected boolean _isTablet;
	protected float _screenDensity;
	private ProgressBar _loadingIndicator;

	public static boolean isTabletDevice(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_isTablet = isTabletDevice(this);
		_screenDensity = getResources().getDisplayMetrics().density;
	}

	/**
	 * Shows a spinner over the content while loading, hides it when done.
	 */
	public void setLoading(boolean loading) {
		if (_loadingIndicator == null) {
			_loadingIndicator = new ProgressBar(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			((ViewGroup) findViewById(android.R.id.content)).addView(_loadingIndicator, params);
		}
		_loadingIndicator.setVisibility(loading ? ProgressBar.VISIBLE : ProgressBar.GONE);
	}
}
