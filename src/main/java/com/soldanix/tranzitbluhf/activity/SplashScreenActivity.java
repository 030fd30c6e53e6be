/*
 * Shows the app version, then after 2 seconds opens either the EULA screen or the main tab screen,
 * depending on the "accept" flag in the default shared preferences. When the EULA returns
 * RESULT_OK, the flag is stored as true and the main screen opens, so later launches skip the
 * EULA. The pending delayed task is dropped in onDestroy. readJSON separately loads an asset file
 * as one string.
 */
package com.soldanix.tranzitbluhf.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;

import com.soldanix.tranzitbluhf.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;

public class SplashScreenActivity extends Activity {

	
	TextView versionId;
	ArrayList<LinkedHashMap<String, LinkedHashMap<String, String>>> arrNew;
	public static LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> hmJobjRet;
	public static LinkedHashMap<String, LinkedHashMap<String, LinkedHashMap<String, String>>> adcValHm;
	
	
	public static SharedPreferences pwdpref;
	// Holds the 2 s step, so that a splash that ends before it opens nothing.
	private final Handler handler = new Handler();
		
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		initializeViews();
		Log.d("SplashScreen", "in onCreate method of SplashScreen class.");
		
		// showing VersionName on the SplashScreenActivity.
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		
		String version = pInfo.versionName;
		// The version name is appended to the localized version label; if the package lookup
		// fails, the label keeps its layout text.
		versionId.setText(getResources().getString(R.string.version)+version);
		
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("tag", e.getMessage());
		}		
		
		
		handler.postDelayed(new Runnable() {					// after 2 sec show the EULA or go to mainTabActivity
									
			@Override
			public void run() {
								
		
					// pwdpref is assigned here, before the EULA screen starts, and
					// onActivityResult relies on this when it writes the flag.
					pwdpref=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					boolean accept=pwdpref.getBoolean("accept", false);
					Log.d("Splash", accept?"true":"false");
					if(!accept) {
						Log.d("Splash", "Launch EulaScreen");
						// The splash stays open while the EULA is shown; request code 1 is not
						// checked later, only the result code.
						startActivityForResult(new Intent(SplashScreenActivity.this, EulaScreenActivity.class),1);
					}
					else{
						Log.d("Splash", "Launch Main");
						startActivity(new Intent(SplashScreenActivity.this, MainTabActivity.class));
						finish();
					}
				}				
		}, 2000);
		
	}
	
	

	@Override
	public synchronized void onResume() { 
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token removes every pending callback, so the 2 s task cannot start an activity
		// after the splash is gone.
		handler.removeCallbacksAndMessages(null);
	}

	private void initializeViews() {
		versionId = findViewById(R.id.versionId);
	}
		
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result leaves the splash open without starting the main screen.
		if(resultCode==RESULT_OK){				// if user accept the EULA (terms & condition) 
			Log.d("RESULT_OK", "RESULT_OK");
			// save  the flag to know the eula has been accepted
			SharedPreferences.Editor prefEditr =pwdpref.edit();
			prefEditr.putBoolean("accept", true);
			prefEditr.commit();
			startActivity(new Intent(SplashScreenActivity.this, MainTabActivity.class));
			finish();
		}
	}

	/**
	 * Lines are joined with no separator, so line breaks are lost; on an IOException the text read
	 * so far is returned, which may be empty.
	 */
	public String readJSON(String jsonName) throws JSONException{
		StringBuffer sb = new StringBuffer();
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(getAssets().open(jsonName)),8192);
			String temp;
			while((temp = br.readLine())!=null)
			sb.append(temp);
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally{
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		String data = sb.toString();
		Log.e("JSON DATA IS ", data);
		return data;
	}	

}
