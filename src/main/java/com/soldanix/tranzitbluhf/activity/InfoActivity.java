/*
 * About screen that shows the app version and the same locale-chosen licence HTML as the EULA
 * screen, without an accept step. onCreate inflates the layout, finds the WebView and the version
 * text, fills in the version line, then sets up and loads the WebView.
 */
package com.soldanix.tranzitbluhf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.util.LocaleUtil;

public class InfoActivity extends Activity {
 
	public static String webUrl = "file:///android_asset/legalDisclaimer.html";
	public static String webUrl_fr = "file:///android_asset/CLUF ISFM2201.htm";

	WebView mwebview;
	TextView versionTxt;
	@SuppressLint("SetJavaScriptEnabled")
	@Override

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.info);
	
		initializeViews();
		
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);

			// appver receives versionName and then versionCode, for example "1.2" and 7, so its
			// format must take a string followed by an integer.
			versionTxt.setText(String.format(getString(R.string.appver), 
					packageInfo.versionName, packageInfo.versionCode));
		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the line shows "0" and 0 instead.
			versionTxt.setText(String.format(getString(R.string.appver), 
					"0", 0));
		}
		WebSettings webSettings = mwebview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
		mwebview.setWebViewClient(new MyCustomWebViewClient());
		mwebview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mwebview.getSettings().setLoadWithOverviewMode(true);
		mwebview.getSettings().setUseWideViewPort(false);
		// France locale gets the French licence file; every other locale gets the default
		// disclaimer.
		if (LocaleUtil.isFrance(this) ) {
			mwebview.loadUrl("file:///android_asset/CLUF ISFM2201.htm");
		} else {
			mwebview.loadUrl("file:///android_asset/legalDisclaimer.html");
		}

	}

	private void initializeViews() {
		mwebview = findViewById(R.id.webviewId);
		versionTxt = findViewById(R.id.verId);
		
	}

	private void loadLocalHTML()
	{

		mwebview.setInitialScale(1);

		mwebview.getSettings().setLoadWithOverviewMode(true);

	}

	/**
	 * Links load inside this WebView and true is returned, so navigation stays on this screen.
	 */
	private class MyCustomWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			//Lets override all URLs, and use the public  loadUrl() method to display the URL
			view.loadUrl(url);
			return true;
		}
	}
	 /**
	  * Returns the manifest version code, or 1 if the package info can't be read.
	  */
	 private int getVersionCode() {
		    int versCode = 1;
		    try {
		        /************** Get Version Code from Manifest File ***************/
		        PackageInfo pInfo = getPackageManager().getPackageInfo(
		                getPackageName(), 0);
		        versCode = pInfo.versionCode;
		    } catch (PackageManager.NameNotFoundException e) {

		    }
		    return versCode;
		}
}
