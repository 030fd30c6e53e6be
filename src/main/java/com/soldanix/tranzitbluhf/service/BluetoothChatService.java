/*
 * Runs one RFCOMM link to the module as a started service. onStartCommand picks a device: the
 * given address, else the first bonded device offering SPP_UUID, or none for the accept start
 * type, in which case it listens. It then starts a LinkThread, which connects or accepts, shows an
 * ongoing notification, posts every chunk it reads and tears down on the main looper when the
 * stream ends. mState and SPPTest are static and shared with the activities and serverHandler, so
 * a start while mState is not STATE_NONE is ignored.
 */
package com.soldanix.tranzitbluhf.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.activity.NavigationScreenActivity;
import com.soldanix.tranzitbluhf.activity.ScanScreenActivity;
import com.soldanix.tranzitbluhf.application.ISimpleApplication;
import com.soldanix.tranzitbluhf.receiver.MyBroadcastReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * Keeps the Serial Port Profile link with the FM module. Each state change goes to
 * MyBroadcastReceiver.mbrHandler as MESSAGE_STATE_CHANGE (arg1 the state), each read as MESSAGE_READ
 * and each write as MESSAGE_WRITE; reaching STATE_CONNECTED starts the handler's command chain.
 */
public class BluetoothChatService extends Service {

	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String CHANNEL_ID = "module_link";

	// One of ScanScreenActivity's STATE_ values
	public static volatile int mState = ScanScreenActivity.STATE_NONE;
	/**
	 * The running link thread, or null when there is none. onStartCommand sets it; linkEnded or a
	 * failed connect clears it.
	 */
	public static LinkThread SPPTest;

	/** What 111 writes the frame in obj to the module. */
	public static final Handler serverHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A frame sent while no thread exists is dropped without notice.
			if (msg.what == 111 && SPPTest != null) {
				SPPTest.write((byte[]) msg.obj);
			}
			// Every message counts as handled, including those with other what values.
			return true;
		}
	});

	public static void startServiceWithButton(Context context) {
		start(context, "START_WITH_BUTTON", null);
	}

	public static void startServiceWithButton(Context context, String address) {
		start(context, "START_WITH_BUTTON", address);
	}

	public static void startServiceWithBroadcast(Context context, String address) {
		start(context, "START_WITH_BROADCAST", address);
	}

	/**
	 * The address extra may be null; onStartCommand then searches the bonded devices.
	 */
	private static void start(Context context, String startType, String address) {
		Intent service = new Intent(context, BluetoothChatService.class);
		service.putExtra("startType", startType);
		service.putExtra("address", address);
		context.startService(service);
	}

	public static void stopService(Context context) {
		context.stopService(new Intent(context, BluetoothChatService.class));
	}

	/** A paired device that offers the Serial Port Profile. */
	public static boolean isValidPairedDevice(BluetoothDevice device) {
		ParcelUuid[] uuids = device.getUuids();
		if (device.getBondState() != BluetoothDevice.BOND_BONDED || uuids == null) {
			return false;
		}
		return Arrays.asList(uuids).contains(new ParcelUuid(SPP_UUID));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Ignores a start while listening, connecting or connected, and a start with no intent.
		if (mState != ScanScreenActivity.STATE_NONE || intent == null) {
			return START_NOT_STICKY;
		}
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		String address = intent.getStringExtra("address");
		// Without a device the thread listens for the module's own connection.
		BluetoothDevice device = null;
		if (!"START_WITH_ACCEPT".equals(intent.getStringExtra("startType"))) {
			if (address != null) {
				device = adapter.getRemoteDevice(address);
			} else {
				// The first valid device in the order getBondedDevices returns wins.
				for (BluetoothDevice paired : adapter.getBondedDevices()) {
					if (isValidPairedDevice(paired)) {
						device = paired;
						break;
					}
				}
			}
			// connectionFailed posts STATE_NONE and sends the local failure broadcast.
			if (device == null) {
				connectionFailed();
				return START_NOT_STICKY;
			}
		}
		// The constructor calls setState, so STATE_LISTEN or STATE_CONNECTING is posted before the
		// thread runs.
		SPPTest = new LinkThread(device);
		SPPTest.start();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// cancel sets canceled, so the thread skips its own teardown and linkEnded runs here
		// instead.
		if (SPPTest != null) {
			SPPTest.cancel();
		}
		linkEnded();
	}

	private static void setState(int state) {
		mState = state;
		// arg1 carries the state and arg2 is -1.
		MyBroadcastReceiver.mbrHandler.obtainMessage(NavigationScreenActivity.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	private void linkEnded() {
		SPPTest = null;
		NavigationScreenActivity.isSPPConnected = false;
		// Avoids a second STATE_NONE message when a failure already posted one.
		if (mState != ScanScreenActivity.STATE_NONE) {
			setState(ScanScreenActivity.STATE_NONE);
		}
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(MyBroadcastReceiver.InSeamNotificationId);
	}

	private void connectionFailed() {
		setState(ScanScreenActivity.STATE_NONE);
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				new Intent("bluetooth_device_failed_connection"));
	}

	private void showConnectedNotification() {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		Notification.Builder builder;
		// From Android O a notification needs a channel; creating an existing channel again leaves
		// it as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(this);
		}
		// Shares the manager and the notification through MyBroadcastReceiver's static fields.
		MyBroadcastReceiver.notificationManager = manager;
		MyBroadcastReceiver.notification = builder.setSmallIcon(R.drawable.tab_devices)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.module_connected))
				.setOngoing(true).build();
		manager.notify(MyBroadcastReceiver.InSeamNotificationId, MyBroadcastReceiver.notification);
	}

	/** Connects to the module (or, without a device, waits for it to connect) and reads it. */
	public class LinkThread extends Thread {
		private final BluetoothDevice device;
		/**
		 * These fields are volatile because cancel runs on another thread and closes the sockets
		 * this thread blocks on.
		 */
		private volatile BluetoothSocket socket;
		private volatile BluetoothServerSocket serverSocket;
		private volatile boolean canceled = false;

		LinkThread(BluetoothDevice device) {
			this.device = device;
			setState(device == null ? ScanScreenActivity.STATE_LISTEN : ScanScreenActivity.STATE_CONNECTING);
		}

		@Override
		public void run() {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			try {
				if (device == null) {
					serverSocket = adapter.listenUsingRfcommWithServiceRecord("SPP", SPP_UUID);
					// accept blocks until one client connects. The server socket is closed right
					// after, so only one connection is taken.
					socket = serverSocket.accept();
					serverSocket.close();
				} else {
					socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
					// An ongoing discovery scan slows an RFCOMM connect, so it is cancelled first.
					adapter.cancelDiscovery();
					socket.connect();
				}
			} catch (IOException e) {
				Log.e(ISimpleApplication.TAG, "SPP connection failed", e);
				// When canceled is set, onDestroy already cleans up. Otherwise this thread closes
				// the sockets, clears SPPTest and reports the failure.
				if (!canceled) {
					cancel();
					SPPTest = null;
					connectionFailed();
				}
				return;
			}
			// The flag and the notification are set before STATE_CONNECTED is posted, so anything
			// reacting to that state already sees them.
			NavigationScreenActivity.isSPPConnected = true;
			showConnectedNotification();
			setState(ScanScreenActivity.STATE_CONNECTED);
			try {
				InputStream in = socket.getInputStream();
				byte[] buffer = new byte[1024];
				// read returns -1 at the end of the stream, which ends the loop. The buffer is
				// reused on each read, so each message gets its own copy; a 6-byte read posts a
				// 6-byte array with arg1 6.
				for (int bytes; (bytes = in.read(buffer)) >= 0; ) {
					MyBroadcastReceiver.mbrHandler.obtainMessage(NavigationScreenActivity.MESSAGE_READ, bytes, -1,
							Arrays.copyOf(buffer, bytes)).sendToTarget();
				}
			} catch (IOException e) {
				Log.e(ISimpleApplication.TAG, "SPP link lost", e);
			}
			// linkEnded is posted to the main looper, the same thread onDestroy runs it on.
			if (!canceled) {
				cancel();
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						linkEnded();
					}
				});
			}
		}

		/**
		 * MESSAGE_WRITE is posted only after the write succeeds; a failed write is only logged.
		 */
		public void write(byte[] frame) {
			try {
				socket.getOutputStream().write(frame);
				MyBroadcastReceiver.mbrHandler.obtainMessage(NavigationScreenActivity.MESSAGE_WRITE, frame.length, -1, frame).sendToTarget();
			} catch (IOException e) {
				Log.e(ISimpleApplication.TAG, "SPP write failed", e);
			}
		}

		/** Closes the link; the reading thread is interrupted in case the read does not end. */
		public void cancel() {
			// Set before closing, so the IOException that the close raises in run is taken as a
			// cancel, not a failure.
			canceled = true;
			try {
				if (serverSocket != null) {
					serverSocket.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
				Log.e(ISimpleApplication.TAG, "SPP close failed", e);
			}
			interrupt();
		}
	}
}
