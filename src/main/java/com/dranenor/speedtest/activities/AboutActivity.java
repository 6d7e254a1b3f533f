/*
 * Shows a web page in a transparent WebView that stays hidden until the page finishes loading, and
 * sends every link the user follows to an outside viewer. onCreate builds and configures the view.
 * onResume records a page view and loads the starting URL from a string resource, but only on the
 * first resume. Orientation locking and resume/pause reporting come from BaseActivity.
 */
package com.dranenor.speedtest.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.syrario.android.speedtes.R;
import com.dranenor.speedtest.SpeedTestApplication;

public class AboutActivity extends BaseActivity {
	private WebView mWebView = null;

	/**
	 * Null until the first onResume sets it; after that, later resumes skip loadUrl, so coming
	 * back to this screen does not reload the page.
	 */
	private String mStartingUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about);

		mWebView = (WebView) findViewById(R.id.webview);

		// for transparent web page
		mWebView.setBackgroundColor(0);

		// Hidden so that a half-loaded page is never shown; onPageFinished makes it visible again.
		mWebView.setVisibility(View.INVISIBLE);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uriUrl = Uri.parse(url);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
				// Returning true stops this WebView from following the link itself, so ACTION_VIEW
				// hands every URL to whichever app handles it.
				return true;
			}

			/**
			 * Fired when the called page has finished loading
			 */
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mWebView.setVisibility(View.VISIBLE);
			}
		});
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		SpeedTestApplication.getGaTracker().trackPageView(SpeedTestApplication.GA_TRACKER_PAGEVIEW_ABOUTVIEW);

		if (mStartingUrl == null) {
			mStartingUrl = getString(R.string.http_colon_per_per_www_dot_speedtest_dot_net_per_mobile_per);
			if (mStartingUrl != null) {
				mWebView.loadUrl(mStartingUrl);
			}
		}
	}
}
