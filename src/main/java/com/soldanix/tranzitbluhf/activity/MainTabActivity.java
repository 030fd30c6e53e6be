/*
 * Root tab screen that builds five tabs (home, settings, user guide, learn more and about), each
 * hosting ISimpleActivityStack through its own intent, then registers one receiver for three
 * Bluetooth broadcasts. main and tabHost are static, so other screens reach the most recently
 * created instance to read or switch the current tab or to close the app. Tab indices follow the
 * order the tabs are added: 0 for home through 4 for about.
 */
package com.soldanix.tranzitbluhf.activity;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.receiver.MyBroadcastReceiver;
import com.soldanix.tranzitbluhf.util.LocaleUtil;

import io.fabric.sdk.android.Fabric;

public class MainTabActivity extends TabActivity implements
		TextToSpeech.OnInitListener {

	/**
	 * Set in onCreate to the most recent instance so other classes can reach it.
	 */
	public static MainTabActivity main;
	Window w;

	/**
	 * Static, so getTabIndexNo and goToTargetTab act on the tab host of the last created instance.
	 */
	static TabHost tabHost;
	public static final String DIALOG_EXTRA = "dialog_extra";

	Intent devicesIntent;
	Intent settingsIntent;
	Intent userguideIntent;
	Intent learnmoreIntent;
	Intent infoIntent;

	private int MY_DATA_CHECK_CODE = 0;
	/**
	 * Made in onCreate, registered for all three filters and unregistered in onDestroy.
	 */
	private BroadcastReceiver mMyBroadcastReceiver;

	static boolean isSmsChecked = false;
	static boolean isEmailChecked = false;

	static boolean isSpeedOK = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Crash reporting is set up before any tab is built.
		Fabric.with(this, new Crashlytics());

		Resources res = getResources(); // Resource object to get Drawables
		tabHost = getTabHost(); // The activity TabHost

		main = this;

		// Every tab's content intent targets ISimpleActivityStack; the tabs differ only by tag and
		// indicator.
		devicesIntent = new Intent().setClass(this,
				ISimpleActivityStack.class);

		String home = getResources().getString(R.string.home);

		View v = getLayoutInflater().inflate(R.layout.tab, null);

		TextView tabText = v.findViewById(R.id.tabtext);
		tabText.setText(home);

		ImageView tabImg = v.findViewById(R.id.tabImg);
		tabImg.setImageDrawable(res.getDrawable(R.drawable.tab_devices));

		// The localized label doubles as the tab tag, so tags change with the app language.
		TabHost.TabSpec spec = tabHost.newTabSpec(home).setIndicator(v)
				.setContent(devicesIntent);
		tabHost.addTab(spec);

		// Under a France locale this label's text size is set to 10 sp.
		if (LocaleUtil.isFrance(this)) {
			tabText.setTextSize(10);
		}

		String sets = getResources().getString(R.string.settings);

		settingsIntent = new Intent().setClass(this,
				ISimpleActivityStack.class);

		v = getLayoutInflater().inflate(R.layout.tab, null);

		TextView tabText1 = v.findViewById(R.id.tabtext);
		tabText1.setText(sets);

		ImageView tabImg1 = v.findViewById(R.id.tabImg);
		tabImg1.setImageDrawable(res.getDrawable(R.drawable.tab_settings));

		spec = tabHost.newTabSpec(sets).setIndicator(v)
				.setContent(settingsIntent);
		tabHost.addTab(spec);

		if (LocaleUtil.isFrance(this)) {
			tabText1.setTextSize(10);
		}

		String userguide = getResources().getString(R.string.userguide);

		userguideIntent = new Intent().setClass(this,
				ISimpleActivityStack.class);

		v = getLayoutInflater().inflate(R.layout.tab, null);

		TextView tabText2 = v.findViewById(R.id.tabtext);
		tabText2.setText(userguide);

		ImageView tabImg2 = v.findViewById(R.id.tabImg);
		tabImg2.setImageDrawable(res.getDrawable(R.drawable.tab_userguide));

		spec = tabHost.newTabSpec(userguide).setIndicator(v)
				.setContent(userguideIntent);
		tabHost.addTab(spec);

		if (LocaleUtil.isFrance(this)) {
			// Only the user guide and learn more labels get extra top padding (5 and 8 px) under a
			// France locale, and their text is 10 sp in every locale.
			tabText2.setPadding(0, 5, 0, 0);
		}

		tabText2.setTextSize(10);

		String learnmore = getResources().getString(R.string.learnmore);

		learnmoreIntent = new Intent().setClass(this,
				ISimpleActivityStack.class);

		v = getLayoutInflater().inflate(R.layout.tab, null);

		TextView tabText3 = v.findViewById(R.id.tabtext);
		tabText3.setText(learnmore);

		ImageView tabImg3 = v.findViewById(R.id.tabImg);
		tabImg3.setImageDrawable(res.getDrawable(R.drawable.tab_learnmore));

		spec = tabHost.newTabSpec(learnmore).setIndicator(v)
				.setContent(learnmoreIntent);
		tabHost.addTab(spec);

		if (LocaleUtil.isFrance(this)) {
			tabText3.setPadding(0, 8, 0, 0);
		}

		tabText3.setTextSize(10);

		String about = getResources().getString(R.string.About);

		infoIntent = new Intent().setClass(this, ISimpleActivityStack.class);

		v = getLayoutInflater().inflate(R.layout.tab, null);

		TextView tabText4 = v.findViewById(R.id.tabtext);
		tabText4.setText(about);

		ImageView tabImg4 = v.findViewById(R.id.tabImg);
		tabImg4.setImageDrawable(res.getDrawable(R.drawable.tab_info));

		spec = tabHost.newTabSpec(about).setIndicator(v)
				.setContent(infoIntent);
		tabHost.addTab(spec);

		if (LocaleUtil.isFrance(this)) {
			tabText4.setTextSize(10);
		}

		/** Set the initial tab to be loaded */
		tabHost.setCurrentTab(0);

		mMyBroadcastReceiver = new MyBroadcastReceiver();
		// One receiver handles all three Bluetooth actions, which the filters match as literal
		// strings.
		IntentFilter filter1 = new IntentFilter("android.bluetooth.headset.action.STATE_CHANGED");
		IntentFilter filter2 = new IntentFilter("android.bluetooth.adapter.action.CONNECTION_STATE_CHANGED");
		IntentFilter filter3 = new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED");

        registerReceiver(mMyBroadcastReceiver, filter1);
        registerReceiver(mMyBroadcastReceiver, filter2);
        registerReceiver(mMyBroadcastReceiver, filter3);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mMyBroadcastReceiver);
	}

	/**
	 * Removes every tab's hosted activity, finishes this one, then opens the home screen. An
	 * exception at any step is printed and the remaining steps are skipped.
	 */
	public void closeApp()
	{
		try
		{
			getLocalActivityManager().removeAllActivities();

			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			finish();
			startActivity(intent);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Index in the order tabs were added: 0 home, 1 settings, 2 user guide, 3 learn more, 4 about.
	 */
	public int getTabIndexNo()
	{
		return tabHost.getCurrentTab();
	}

	/**
	 * Expects one of the added indices, 0 to 4; TabHost ignores an index outside that range.
	 */
	public void goToTargetTab(int indexNo)
	{
		tabHost.setCurrentTab(indexNo);
	}

	/**
	 * Logs the text-to-speech initialisation result; statuses other than SUCCESS or ERROR are
	 * ignored.
	 */
	@Override
	public void onInit(int i)
	{

		if (i == TextToSpeech.SUCCESS)
		{
			Log.d("ttsActivity", "Text-To-Speech engine is initialized");
		} else if (i == TextToSpeech.ERROR)
		{
			Log.d("ttsActivity",
					"Error occurred while initializing Text-To-Speech engine");
		}

	}

}
