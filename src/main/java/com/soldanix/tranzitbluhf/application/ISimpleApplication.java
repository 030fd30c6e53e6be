package com.soldanix.tranzitbluhf.application;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;

import com.soldanix.tranzitbluhf.activity.StatsLoggerActivity;

/**
 * Holds the log tag and the application context, and registers the stats log's receiver from the
 * process's start so that the log gathers every broadcast.
 */
public class ISimpleApplication extends Application {
	public static final String TAG = "ISimple";

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		registerReceiver(StatsLoggerActivity.UIBroadcastReceiver,
				new IntentFilter("TO_STATS_LOGGER_ACTIVITY_BROADCAST"));
	}

	public static Context getContext() {
		return context;
	}
}
