/*
 * Shows one image from the "url" extra, scaled to fit the screen. ImageLoader loads it into a
 * plain ImageView that serves as the whole content view.
 */
package com.valterio.android.activities;

import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the image at the "url" extra over the whole screen.
 */
public class FullscreenImageActivity extends BaseActivity {
	private ImageView _imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_imageView = new ImageView(this);
		_imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		setContentView(_imageView);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String url = extras.getString("url");
			// Without the extra or the URL, the view stays blank and the screen still opens.
			if (url != null) {
				ImageLoader.getInstance().displayImage(url, _imageView);
			}
		}
	}
}
