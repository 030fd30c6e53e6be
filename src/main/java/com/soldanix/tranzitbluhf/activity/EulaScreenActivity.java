/*
 * Shows the licence agreement in a WebView and records that the user accepted it. onCreate picks
 * the French or the default HTML asset using LocaleUtil.isFrance. The accept button's listener
 * opens MainTabActivity, writes accept=true to the default shared preferences through
 * SplashScreenActivity.pwdpref, sets RESULT_OK and finishes. The public onClick stores the flag
 * and finishes in the same way for the acceptId view, but does not open the tab screen.
 */
package com.soldanix.tranzitbluhf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.util.LocaleUtil;

public class EulaScreenActivity extends Activity {
 
	/**
	 * onCreate loads literal paths equal to these values, not the fields themselves.
	 */
	public static String webUrl = "file:///android_asset/legalDisclaimer.html";
public static String webUrl_fr = "file:///android_asset/CLUF ISFM2201.htm";
Button AcceptedBtn;

WebView mwebview;

@SuppressLint("SetJavaScriptEnabled")
@Override

protected void onCreate(Bundle savedInstanceState)
{
	super.onCreate(savedInstanceState);

	setContentView(R.layout.eula);

	initializeViews();

	Log.v("EulaScreen", "in onCreate method of EulaScreen class.");

	WebSettings webSettings = mwebview.getSettings();
	webSettings.setJavaScriptEnabled(true);
	webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
	mwebview.setWebViewClient(new MyCustomWebViewClient());
	mwebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	mwebview.getSettings().setLoadWithOverviewMode(true);
	mwebview.getSettings().setUseWideViewPort(false);
	if (LocaleUtil.isFrance(this) ) {
		mwebview.loadUrl("file:///android_asset/CLUF ISFM2201.htm");
	} else {
		mwebview.loadUrl("file:///android_asset/legalDisclaimer.html");
	}
	// MainTabActivity is started first, then the flag is committed and this screen finishes.
	AcceptedBtn.setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v)
		{

			Log.v("EULA", "onCreate Onclick");
			Intent intent = new Intent();
			intent.setClass(EulaScreenActivity.this, MainTabActivity.class);
			startActivity(intent);

			// Reassigns SplashScreenActivity's static pwdpref, so afterwards that field points at
			// the default preferences.
			SplashScreenActivity.pwdpref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			// commit writes synchronously, so the flag is stored before finish runs.
			SharedPreferences.Editor editor = SplashScreenActivity.pwdpref.edit();

			// Store key-value pair.

			editor.putBoolean("accept", true);

			// Commit the edits.

			editor.commit();

			// RESULT_OK reaches a caller that started this screen for a result.
			setResult(RESULT_OK);

			finish();

		}
	});

}

private void initializeViews() {
	AcceptedBtn = findViewById(R.id.acceptId);
	mwebview = findViewById(R.id.webviewId);
}

// Stores the EULA acceptance when the accept button is clicked.
public void onClick(View v)
{

	// Only the accept button id is handled; any other view does nothing.
	switch (v.getId())
	{

		// On accept button click.

		case R.id.acceptId:

		{

			Log.e("EulaScreen", "On accept button click");

			SplashScreenActivity.pwdpref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			SharedPreferences.Editor editor = SplashScreenActivity.pwdpref.edit();

			// Store key-value pair.

			editor.putBoolean("accept", true);

			// Commit the edits.

			editor.commit();

			setResult(RESULT_OK);

			finish();

			break;

		}

	}

}

private void loadLocalHTML()
{

	mwebview.loadUrl(webUrl);

	mwebview.setInitialScale(1);

	mwebview.getSettings().setLoadWithOverviewMode(true);

}

/**
 * Every link is loaded into this same WebView and true is returned, so the link is not handed to
 * another app.
 */
private class MyCustomWebViewClient extends WebViewClient {
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		//Lets override all URLs, and use the public  loadUrl() method to display the URL
		view.loadUrl(url);
		return true;
	}
}
}
