/*
 * Shows Bluetooth connection statistics and a running log of broadcast messages, and lets the user
 * start or stop the Bluetooth service. A static receiver counts each incoming message by type and
 * appends it to a static console text. All counters and text live in static fields, so they keep
 * growing while no screen exists. Between onCreate, which binds the views and raises
 * UI_initiate_flag, and onDestroy, which lowers it, each message also refreshes the views through
 * updateUIInfo. Button clicks clear the console or the counters, or call the service's start and
 * stop helpers.
 */
package com.soldanix.tranzitbluhf.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.application.ISimpleApplication;
import com.soldanix.tranzitbluhf.service.BluetoothChatService;

public class StatsLoggerActivity extends Activity implements
		View.OnClickListener {
	private static final String TAG = "MainActivity";
	/**
	 * Views are static so the static receiver and updateUIInfo can reach them; they are set in
	 * onCreate and cleared in onDestroy, so they are null whenever UI_initiate_flag is false.
	 */
	private static TextView TvConnectionState;
	private static TextView TvDeviceID;
	private static TextView TvBroadcastRecived1;
	private static TextView TvBroadcastRecived2;
	private static TextView TvIOExceptionCount;
	private static TextView TvConnectionFialedCount;
	private static TextView TvConsole;
	private Button BtnConnect;
	private Button BtnDisconnect;
	private Button BtnClearStats;
	private Button BtnClearConsole;
	/**
	 * These two strings are private and only set here, so the screen always shows these initial
	 * values.
	 */
	private static String connectionState = "DISCONNECTED"; // default state
	private static String deviceIDString = "Not Avaiable";
	/**
	 * Incremented once for each non-null message, whether or not its text matched a known type.
	 */
	private static int broadCastReceivedOneCount = 0;
	private static int broadCastReceivedTwoCount = 0;
	private static int IOExceptionCount = 0;
	private static int connectionfailedCount = 0;
	/**
	 * Grows by one line per message and is shortened only by the Clear Console button, which
	 * replaces it with CLEARED.
	 */
	private static String TvConsoleString = "APP START:";
	/**
	 * Not reset when the console is cleared, so numbering continues: after Log[4], a clear and
	 * then one message gives Log[5].
	 */
	private static int TvConsoleLogCount = 0;
	/**
	 * The receiver checks this before touching the views.
	 */
	private static boolean UI_initiate_flag = false;

	public static BroadcastReceiver UIBroadcastReceiver = new BroadcastReceiver() {

		@SuppressWarnings("unused")
		@Override
		public void onReceive(Context context, Intent intent) {

			// Messages are matched by exact text. A null message is skipped entirely, while an
			// unrecognised one bumps no per-type tally but is still counted and logged.
			String message = intent.getExtras().getString("message");
			Log.d(ISimpleApplication.TAG, "message " + message);
			// do stats counting

			if (message != null) {

				if (message
						.equals("ACTION_CONNECTION_STATE_CHANGED:STATE_CONNECTED")) {
					BroadcastStats.ACTION_CONNECTION_STATE_CHANGED_STATE_CONNECTED++;
				} else if (message
						.equals("ACTION_CONNECTION_STATE_CHANGED:STATE_DISCONNECTED")) {
					BroadcastStats.ACTION_CONNECTION_STATE_CHANGED_STATE_DISCONNECTED++;
				} else if (message.equals("ACTION_STATE_CHANGED:STATE_ON")) {
					BroadcastStats.ACTION_STATE_CHANGED_STATE_ON++;
				} else if (message.equals("ACTION_STATE_CHANGED:STATE_OFF")) {
					BroadcastStats.ACTION_STATE_CHANGED_STATE_OFF++;
				} else if (message
						.equals("ACTION_STATE_CHANGED:STATE_TURNING_OFF")) {
					BroadcastStats.ACTION_STATE_CHANGED_STATE_TURNING_OFF++;
				} else if (message
						.equals("ACTION_HEADSET_STATE_CHANGED:HEADSET_STATE_DISCONNECTED")) {
					BroadcastStats.ACTION_HEADSET_STATE_CHANGED_HEADSET_STATE_DISCONNECTED++;
				} else if (message
						.equals("ACTION_HEADSET_STATE_CHANGED:HEADSET_STATE_CONNECTED")) {
					BroadcastStats.ACTION_HEADSET_STATE_CHANGED_HEADSET_STATE_CONNECTED++;
				} else if (message.equals("ACTION_ACL_CONNECTED")) {
					BroadcastStats.ACTION_ACL_CONNECTED++;
				} else if (message.equals("ACTION_ACL_DISCONNECTED")) {
					BroadcastStats.ACTION_ACL_DISCONNECTED++;
				} else if (message.equals("ACTION_RESULT_BLUETOOTH_SERVICE_START")) {
					BroadcastStats.ACTION_RESULT_BLUETOOTH_SERVICE_START++;
				} else if (message.equals("ACTION_RESULT_BLUETOOTH_SERVICE_STOP")) {
					BroadcastStats.ACTION_RESULT_BLUETOOTH_SERVICE_STOP++;
				}
				broadCastReceivedOneCount++;
				writeToTVConsole(message);
				// Without this guard, a message arriving while no screen exists would dereference
				// the null views.
				if(UI_initiate_flag)
					updateUIInfo();
			}
		}
	};

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.statslogger);

		TvConnectionState = findViewById(R.id.TvConnectionState);

		TvDeviceID = findViewById(R.id.TvDeviceID);

		TvBroadcastRecived1 = findViewById(R.id.TvBroadcastRecived1);

		TvBroadcastRecived2 = findViewById(R.id.TvBroadcastRecived2);

		TvIOExceptionCount = findViewById(R.id.TvIOExceptionCount);

		TvConnectionFialedCount = findViewById(R.id.TvConnectionFialedCount);

		TvConsole = findViewById(R.id.TVConsole);
		// Lets the ever-growing console text scroll inside its TextView.
		TvConsole.setMovementMethod(new ScrollingMovementMethod());

		BtnConnect = findViewById(R.id.BtnConnect);
		BtnConnect.setOnClickListener(this);

		BtnDisconnect = findViewById(R.id.BtnDisconnect);
		BtnDisconnect.setOnClickListener(this);

		BtnClearStats = findViewById(R.id.BtnClearStats);
		BtnClearStats.setOnClickListener(this);

		BtnClearConsole = findViewById(R.id.BtnClearConsole);
		BtnClearConsole.setOnClickListener(this);
		
		// Raised only after every view is bound, since updateUIInfo dereferences all of them.
		UI_initiate_flag = true;
		
		// Shows the counts and log gathered before this screen was created.
		updateUIInfo();
		
	}

	/** Later broadcasts are only gathered, and the destroyed screen's views are let go. */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UI_initiate_flag = false;
		TvConnectionState = TvDeviceID = TvBroadcastRecived1 = TvBroadcastRecived2 = null;
		TvIOExceptionCount = TvConnectionFialedCount = TvConsole = null;
	}

	/**
	 * Rewrites every view from the static fields; callers must make sure the views are bound,
	 * which onCreate's order and the receiver's flag check provide.
	 */
	private static void updateUIInfo() {
		TvConnectionState.setText(connectionState.toCharArray(), 0,
				connectionState.length());
		TvDeviceID.setText(deviceIDString.toCharArray(), 0,
				connectionState.length());

		// With broadCastReceivedOneCount at 3 this displays T1 Bcast cnt:3.
		String tempString = "T1 Bcast cnt:"
				+ Integer.toString(broadCastReceivedOneCount);
		TvBroadcastRecived1.setText(tempString.toCharArray(), 0,
				tempString.length());
		
		tempString = "T2 Bcast cnt:"
				+ Integer.toString(broadCastReceivedTwoCount);
				TvBroadcastRecived2.setText(tempString.toCharArray(), 0,
						tempString.length());
				
		tempString =  "IOEx cnt:" + Integer.toString(IOExceptionCount);
				TvIOExceptionCount.setText(tempString.toCharArray(), 0,
						tempString.length());
				
		tempString = "Cnnect Fail cnt:"
				+ Integer.toString(connectionfailedCount);
				TvConnectionFialedCount.setText(tempString.toCharArray(), 0,
						tempString.length());
				
		TvConsole.setText(TvConsoleString.toCharArray(), 0, TvConsoleString.length());
	}

	private static void writeToTVConsole(String text) {
		// Each entry starts on a new line; the first message ACTION_ACL_CONNECTED adds a line
		// Log[0]: ACTION_ACL_CONNECTED under APP START:.
		TvConsoleString += "\nLog["
				+ Integer.toString(TvConsoleLogCount) + "]: " + text;
		TvConsoleLogCount++;
	}

	/**
	 * Zeroes only the four displayed counters and redraws; the per-type BroadcastStats tallies and
	 * the console text stay as they are.
	 */
	private void resetUIStats(){
		broadCastReceivedOneCount = 0;
		broadCastReceivedTwoCount = 0;
		 IOExceptionCount = 0;
		connectionfailedCount = 0;
		updateUIInfo();
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the clicked view's id; any other id does nothing.
		switch (v.getId()) {
		case R.id.BtnClearConsole:
			TvConsoleString = "CLEARED";
			updateUIInfo();
			break;
		case R.id.BtnClearStats:
			resetUIStats();
			break;
		case R.id.BtnConnect:
			// Start and stop go through the service's static helpers, with this activity passed as
			// the context.
			BluetoothChatService.startServiceWithButton(this);
			break;
		case R.id.BtnDisconnect:
			BluetoothChatService.stopService(this);
			break;
		}

	}

	/**
	 * Holds one tally per recognised message text, bumped by the receiver and kept apart from the
	 * displayed counters.
	 */
	private static class BroadcastStats {
		static int ACTION_CONNECTION_STATE_CHANGED_STATE_CONNECTED = 0;
		static int ACTION_CONNECTION_STATE_CHANGED_STATE_DISCONNECTED = 0;
		static int ACTION_STATE_CHANGED_STATE_ON = 0;
		static int ACTION_STATE_CHANGED_STATE_OFF = 0;
		static int ACTION_STATE_CHANGED_STATE_TURNING_OFF = 0;
		static int ACTION_HEADSET_STATE_CHANGED_HEADSET_STATE_DISCONNECTED = 0;
		static int ACTION_HEADSET_STATE_CHANGED_HEADSET_STATE_CONNECTED = 0;
		static int ACTION_ACL_CONNECTED = 0;
		static int ACTION_ACL_DISCONNECTED = 0;
		static int ACTION_RESULT_BLUETOOTH_SERVICE_START = 0;
		static int ACTION_RESULT_BLUETOOTH_SERVICE_STOP = 0;

		public void resetStats() {
			ACTION_CONNECTION_STATE_CHANGED_STATE_CONNECTED = 0;
			ACTION_CONNECTION_STATE_CHANGED_STATE_DISCONNECTED = 0;
			ACTION_STATE_CHANGED_STATE_ON = 0;
			ACTION_STATE_CHANGED_STATE_OFF = 0;
			ACTION_STATE_CHANGED_STATE_TURNING_OFF = 0;
			ACTION_HEADSET_STATE_CHANGED_HEADSET_STATE_DISCONNECTED = 0;
			ACTION_HEADSET_STATE_CHANGED_HEADSET_STATE_CONNECTED = 0;
			ACTION_ACL_CONNECTED = 0;
			ACTION_ACL_DISCONNECTED = 0;
			ACTION_RESULT_BLUETOOTH_SERVICE_START = 0;
			ACTION_RESULT_BLUETOOTH_SERVICE_STOP = 0;
		}
	}

}
