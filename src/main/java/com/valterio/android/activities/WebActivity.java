/*
 * Shows a web page from the "url" extra in an embedded WebView with back, forward, reload/stop and
 * open-externally buttons. The WebViewClient callbacks keep _isLoading, the reload/stop icon and
 * _currentUrl in step with page loads. Extras can hide the toolbar, turn off zoom controls and set
 * the title. The button handlers are public methods that take a View.
 */
package com.valterio.android.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valterio.android.R;

public class WebActivity extends BaseActivity {
    private String _currentUrl;
    /**
     * True between a page start and finish, or after a manual reload; it decides whether the
     * reload/stop button stops or reloads.
     */
    private boolean _isLoading;
    private WebView _webView;
    private ImageView _backButton;
    private ImageView _forwardButton;
    private ImageView _reloadStopButton;
    private ImageView _safariButton;
    private RelativeLayout _toolbarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        _webView = (WebView) findViewById(R.id.webView);

        _backButton = (ImageView) findViewById(R.id.backButton);
        _forwardButton = (ImageView) findViewById(R.id.forwardButton);
        _reloadStopButton = (ImageView) findViewById(R.id.reloadStopButton);
        _safariButton = (ImageView) findViewById(R.id.safariButton);
        _toolbarLayout = (RelativeLayout) findViewById(R.id.toolbarLayout);

        WebSettings webSettings = _webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);

        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link inside this WebView instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                _isLoading = true;
                _reloadStopButton.setImageResource(R.drawable.x);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                _isLoading = false;
                _reloadStopButton.setImageResource(R.drawable.reload);
                // Takes the URL the page finished on, so after redirects the external-browser
                // dialog shows the final address.
                _currentUrl = _webView.getUrl();
            }
        });

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Missing boolean extras read as false, so the toolbar and zoom controls stay on
            // unless asked otherwise.
            boolean hideToolbar = extras.getBoolean("toolbarhidden");

            if (hideToolbar) {
                _toolbarLayout.setVisibility(View.GONE);
            }

            boolean disableZoom = extras.getBoolean("disablezoom");

            if (disableZoom) {
                webSettings.setBuiltInZoomControls(false);
            }

            String title = extras.getString("title");

            if (title != null) {
                getActionBar().setTitle(title);
            }

            String url = extras.getString("url");

            if (url != null) {
                _currentUrl = url;
                _webView.loadUrl(_currentUrl);
            }
        }
    }

    @Override
    public void finish() {
        Log.d("WebActivity", "Will finish...");
        // Empties the window's view tree, which takes the WebView off screen before the activity
        // finishes.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        if (view != null) {
            Log.d("WebActivity", "Will remove decor view...");
            view.removeAllViews();
        }
        super.finish();
    }

    public void backButtonPressed(View v) {
        if (_webView.canGoBack()) {
            _webView.goBack();
        }
    }

    public void forwardButtonPressed(View v) {
        if (_webView.canGoForward()) {
            _webView.goForward();
        }
    }

    /**
     * Flips between stopping and reloading, and sets the icon and flag itself instead of waiting
     * for the client callbacks.
     */
    public void reloadStopButtonPressed(View v) {
        if (_isLoading) {
            _webView.stopLoading();
            _isLoading = false;
            _reloadStopButton.setImageResource(R.drawable.reload);
        } else {
            _webView.reload();
            _isLoading = true;
            _reloadStopButton.setImageResource(R.drawable.x);
        }
    }

    /**
     * Asks for confirmation, showing the current URL, before opening it with a system ACTION_VIEW
     * intent; the cancel button has no listener and only closes the dialog.
     */
    public void safariButtonPressed(View v) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.openinsafari);
        alert.setMessage(_currentUrl);

        alert.setPositiveButton(R.string._continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(_currentUrl));
                startActivity(browserIntent);
            }
        });

        alert.setNegativeButton(R.string.cancel, null);

        alert.show();
    }
}
