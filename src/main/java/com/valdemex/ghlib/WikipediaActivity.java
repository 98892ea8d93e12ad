/*
 * Shows web content in a WebView. On resume it loads one of three URLs: a credit URL from the "CR"
 * extra with a scheme prepended, the "TW" extra as given, or the selected ground's Wikipedia link.
 * The inner chrome client shows load progress in the title bar. It also swaps the web view for a
 * fullscreen container while the page shows a custom view. The WebViewClient closes the screen on
 * a return URL and reloads foo-scheme resources as http, and the back key walks web history before
 * leaving.
 */
package com.valdemex.ghlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A fully functional (well, limited functions) web browser
 * 
 */

public class WikipediaActivity extends Activity {

	private WebView webview;

	private String photoCreditURL;

	private GroundhopperApplication delegate;

	private myWebChromeClient mWebChromeClient;
	/**
	 * mCustomView is non-null only while a page-supplied fullscreen view sits in
	 * customViewContainer, and customViewCallback is the callback to notify when that view is
	 * hidden.
	 */
	private View mCustomView;
	private FrameLayout customViewContainer;
	private WebChromeClient.CustomViewCallback customViewCallback;

	class myWebChromeClient extends WebChromeClient {

		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		@Override
		public void onProgressChanged(WebView view, int progress) {

			WikipediaActivity.this
					.setTitle((String) getResources().getText(
							R.string.loading));

			// WebView progress runs from 0 to 100, while the window progress bar spans 0 to 10000,
			// hence the factor of 100. At 100 the title goes back to the app name.
			WikipediaActivity.this.setProgress(progress * 100);
			if (progress == 100) {
				setTitle(R.string.app_name);
			}
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {

			Log.v("grnd", "onShowCustomView");
			Log.v("grnd", view.getClass().getName());

			// Only one custom view can show at a time, so a second request is declined at once
			// through its callback.
			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}

			mCustomView = view;
			webview.setVisibility(View.GONE);
			customViewContainer.setVisibility(View.VISIBLE);
			customViewContainer.addView(view);
			customViewCallback = callback;

		}

		@Override
		public View getVideoLoadingProgressView() {
			// Inflated on first use and cached for later calls.
			if (mVideoProgressView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(WikipediaActivity.this);
				mVideoProgressView = inflater.inflate(R.layout.video_progress,
						null);
			}
			return mVideoProgressView;
		}

		@Override
		public void onHideCustomView() {
			super.onHideCustomView();
			// Nothing to undo when no custom view is showing. Otherwise the web view comes back,
			// the container is emptied and the callback is told that the view is gone.
			if (mCustomView == null)
				return;

			webview.setVisibility(View.VISIBLE);
			customViewContainer.setVisibility(View.GONE);

			mCustomView.setVisibility(View.GONE);
			customViewContainer.removeView(mCustomView);

			customViewCallback.onCustomViewHidden();
			mCustomView = null;
		}

	}



	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this step comes
		// first.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.wikipedia);
		
		Log.v("grnd", "onCreate wikipedia");

		delegate = (GroundhopperApplication) getApplicationContext();
		
		mWebChromeClient = new myWebChromeClient();

		customViewContainer = (FrameLayout) findViewById(R.id.customViewContainer);
		webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.getSettings().setSupportZoom(false);
		webview.getSettings().setBuiltInZoomControls(false);
		webview.getSettings().setDomStorageEnabled(true);
		webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webview.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
	    webview.getSettings().setAppCacheEnabled(true);
		
		webview.setWebChromeClient(mWebChromeClient);

		webview.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Log.v("grnd", "error: " + description);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.v("grnd", "Wikipedia shouldOverride: " + url);
				// A page can close this screen by navigating to a URL containing returntonative.
				// Returning false still lets the WebView load that URL.
				if (url.contains("returntonative")) {
					WikipediaActivity.this.finish();
				}
				if (url.contains("foo://")) url.replace("foo://", "http://");
				return false;
			}

			public void onLoadResource(WebView view, String url) {
				// A resource requested with the foo scheme makes the WebView navigate to the same
				// URL with http instead.
				if (url.contains("foo://")) {
					view.loadUrl(url.replace("foo://", "http://"));
				}
			}

		});

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v("grnd", "onResume wikipedia");
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			String creditURL = extras.getString("CR");
			if (creditURL != null) {
				String url = creditURL;
				if (!url.contains("fotball.no")) {
					url = "http://" + creditURL;
				} else {
					url = "https://" + url;
				}
				webview.loadUrl(url);
				Log.v("grnd", "url = " + url);
			} else {
				// Without a credit URL, the TW extra is loaded as given; a YouTube link first
				// switches the screen to landscape.
				String twitterURL = extras.getString("TW");
				if (twitterURL.contains("youtube")) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				webview.loadUrl(twitterURL);
			}
		} else {
			// Any existing scheme is stripped, so the Wikipedia link always loads over https.
			String url = delegate.selectedGround.wikipediaURL
					.replace("http://", "").replace("https://", "");
			url = "https://" + url;
			Log.v("grnd", "url = " + url);
			webview.loadUrl(url);
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back steps through the web history first and only leaves the activity when there is
		// nothing left to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webview.canGoBack()) {
			webview.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
