/*
 * Displays the user manual, choosing by locale between an HTML page in a WebView and a PDF asset
 * in a PDFView. onCreate binds both views and sets up the WebView for JavaScript, zoom and
 * overview layout. It then makes visible only the view that receives content; the other keeps the
 * visibility the layout gives it. Links clicked in the WebView open in the same view.
 */
package com.soldanix.tranzitbluhf.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.github.barteksc.pdfviewer.PDFView;
import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.application.ISimpleApplication;
import com.soldanix.tranzitbluhf.util.LocaleUtil;

public class UserGuideScreenActivity extends Activity {

	private static final String TAG = "UserGuideActivity";

	/**
	 * The French manual is given as a file URL into the app's assets, while the PDF is a bare name
	 * because fromAsset looks it up in the assets folder.
	 */
	public static final String webUrl_fr = "file:///android_asset/ISFM2201 Manuel de l'utilisateur.htm";
	public static final String webUrl = "Installation and User Manual_rev.pdf";

	WebView mWebView;
	PDFView mPdfView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.userguide);
		
		// Must run first, because the settings below dereference mWebView.
		initializeViews();
		
		// Enable Javascript
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// Set Zoom density
		webSettings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);

		mWebView.setWebViewClient(new MyCustomWebViewClient());

		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Auto fit image to screen
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(false);

		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// French locale shows the HTML manual, other locales the PDF
		if(LocaleUtil.isFrance(this)){
			mWebView.loadUrl(webUrl_fr);
			mWebView.setVisibility(View.VISIBLE);
		}else{
			// load() starts rendering the named PDF asset into this view.
			mPdfView.fromAsset(webUrl).load();
			mPdfView.setVisibility(View.VISIBLE);
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Log.v(ISimpleApplication.TAG, "onResume");
	}

	/** Initialize Views */
	private void initializeViews() {
		mWebView = findViewById(R.id.webviewId);
		mPdfView = findViewById(R.id.pdfView);
	}

	private void loadLocalHTML() {
		mWebView.setInitialScale(1);
		mWebView.getSettings().setLoadWithOverviewMode(true);
	}

	private class MyCustomWebViewClient extends WebViewClient { // A private
																// inner class
																// implementing
																// WebViewClient

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of handing the link to another app.
			view.loadUrl(url);
			return true;
		}
	}

}
