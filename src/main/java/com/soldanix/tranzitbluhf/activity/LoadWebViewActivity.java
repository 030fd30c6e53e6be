/*
 * Shows the HTML page named by the static webUrl and opens each clicked link as a new instance of
 * this screen. The link handler stores the URL in webUrl before starting the activity, because the
 * new instance's onCreate loads whatever webUrl holds.
 */
package com.soldanix.tranzitbluhf.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soldanix.tranzitbluhf.R;

public class LoadWebViewActivity extends Activity {
	public static String webUrl = "file:///android_asset/index.html";

	WebView mwebview;
	@Override

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loadwebview);

		initializeViews();

		loadLocalHTML();

		mwebview.setWebChromeClient(new WebChromeClient() {
		});
		mwebview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Log.w("url", url);

				webUrl = url;

				startActivity(new Intent(LoadWebViewActivity.this, LoadWebViewActivity.class));

				// true: only the new screen loads the link; this one keeps its page.
				return true;
			}
		});

	}

	private void initializeViews() {

		mwebview = findViewById(R.id.webviewId);
	}

	private void loadLocalHTML()
	{

		mwebview.loadUrl(webUrl);

		mwebview.setInitialScale(1);

		mwebview.getSettings().setLoadWithOverviewMode(true);

	}

}
