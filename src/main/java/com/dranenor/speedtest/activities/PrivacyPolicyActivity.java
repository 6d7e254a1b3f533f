/*
 * Shows a page in a WebView with the same behaviour as the about screen: hidden until loaded, and
 * every link sent to an outside viewer. It adds a back button that closes the screen. On densities
 * whose scale difference is not 1.0f, the root view is first resized to the app width and height
 * dimensions. onResume records a privacy page view and loads the policy URL resource only once,
 * guarded by mStartingUrl.
 */
package com.dranenor.speedtest.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import org.syrario.android.speedtes.R;
import com.dranenor.speedtest.SpeedTestApplication;

public class PrivacyPolicyActivity extends BaseActivity {
	private WebView mWebView = null;

	private String mStartingUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browser);

		// The float is compared exactly, so resizing is skipped only when the scale difference is
		// exactly 1.0f.
		if (SpeedTestApplication.getDensityScaleDiff() != 1.0f)
		{
			SpeedTestApplication.setDimenForWidth(this, R.id.root, R.dimen.app_width);
			SpeedTestApplication.setDimenForHeight(this, R.id.root, R.dimen.app_height);
		}

		mWebView = (WebView) findViewById(R.id.webview);

		// for transparent web page
		mWebView.setBackgroundColor(0);

		mWebView.setVisibility(View.INVISIBLE);

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uriUrl = Uri.parse(url);
				Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
				startActivity(launchBrowser);
				// True keeps the link out of this WebView; the ACTION_VIEW intent hands it to
				// whichever app handles the URI.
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

		final Button backButton = (Button) findViewById(R.id.back_button);
		// The null check means the listener is attached only when the layout contains a back
		// button.
		if (backButton != null)
		{
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					finish();
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SpeedTestApplication.getGaTracker().trackPageView(SpeedTestApplication.GA_TRACKER_PAGEVIEW_PRIVACYVIEW);

		if (mStartingUrl == null) {
			mStartingUrl = getString(R.string.privacy_policy_url);
			if (mStartingUrl != null) {
				mWebView.loadUrl(mStartingUrl);
			}
		}
	}
}
