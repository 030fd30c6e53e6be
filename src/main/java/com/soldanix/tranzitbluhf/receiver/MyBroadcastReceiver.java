/*
 * Reacts to Bluetooth system broadcasts and drives the command exchange with the connected device.
 * onReceive reports each broadcast to a stats logger and then starts or stops BluetoothChatService
 * as the link comes up or goes down. When Bluetooth is off, it stops the service and clears the
 * notification, the connection flag and the test link. The static mbrHandler handles messages
 * tagged with NavigationScreenActivity's MESSAGE_ codes: on connect it asks for the name, and each
 * parsed reply stores a value in NavigationScreenActivity's static fields and requests the next
 * one until the serial number arrives. All shared state lives in static fields.
 */
package com.soldanix.tranzitbluhf.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.soldanix.tranzitbluhf.activity.NavigationScreenActivity;
import com.soldanix.tranzitbluhf.activity.ScanScreenActivity;
import com.soldanix.tranzitbluhf.application.ISimpleApplication;
import com.soldanix.tranzitbluhf.protocol.ProtocolList;
import com.soldanix.tranzitbluhf.service.BluetoothChatService;

public class MyBroadcastReceiver extends BroadcastReceiver {
	private Context mContext;
	private static final boolean D = true;

	/**
	 * Refreshed from Build.VERSION.SDK_INT on every onReceive.
	 */
	public static int OS_Version;
	public static final int InSeamNotificationId = 2201;

	public static Notification notification;
	public static NotificationManager notificationManager;
	/**
	 * Last context passed to onReceive; mbrHandler uses it for toasts and it supplies the
	 * NotificationManager, so both depend on at least one broadcast having arrived.
	 */
	private static Context tempContext;
	private static PendingIntent pendingIntent;

	private static final String ACTION_BT_HEADSET_STATE_CHANGED = "android.bluetooth.headset.action.STATE_CHANGED";
	private static final String EXTRA_STATE = "android.bluetooth.headset.extra.STATE";
	/**
	 * 0 and 2 equal BluetoothAdapter.STATE_DISCONNECTED and STATE_CONNECTED, so they also serve
	 * for the adapter connection-state extra below.
	 */
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTED = 2;

	private static BluetoothAdapter btAdapter = null;
	/**
	 * Constant true, so the connection handling below always runs while Bluetooth is on.
	 */
	private static final boolean OLD = true;

	final public void onReceive(Context context, Intent intent) {
		mContext = context;
		Log.v(ISimpleApplication.TAG,"in Broadcast Reciver");
		tempContext = context;
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		Log.d(ISimpleApplication.TAG, btAdapter.isEnabled()?"BT ON" : "BT OFF");
		
		OS_Version = Build.VERSION.SDK_INT;

		String action = intent.getAction();

		// Intents without an action are ignored entirely, including the Bluetooth-off cleanup.
		if(action != null) {
			if(D){
				//log the broadcast being received:
				logReceivedSystemBroadcast(context, intent);
			}
			
			// Any broadcast that arrives while the adapter is off, whatever its action, takes the
			// cleanup branch below.
			if ((btAdapter != null) && (btAdapter.isEnabled())) {
				
				if (OLD) {
					// Below API 11 only the raw headset action is acted on; from API 11 on only
					// BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED is.
					if (OS_Version < Build.VERSION_CODES.HONEYCOMB) {
						Log.v(ISimpleApplication.TAG, "ADROID OS VER : < 11.0 ");

						if (action.equals(ACTION_BT_HEADSET_STATE_CHANGED)) {

							// A missing extra defaults to disconnected and so stops the service;
							// states other than 0 and 2, such as connecting, change nothing.
							int extraData = intent.getIntExtra(EXTRA_STATE,
									STATE_DISCONNECTED);
							if (extraData == STATE_CONNECTED) {
								Log.v(ISimpleApplication.TAG,"INSEAM CONNECTED. going to START the SERVICE ");
								Intent service = new Intent(context,
										BluetoothChatService.class);
								service.putExtra("startType", "START_WITH_ACCEPT");
								context.startService(service);
							} else if (extraData == STATE_DISCONNECTED) {
								Log.v(ISimpleApplication.TAG,"INSEAM DISCONNECTED. going to STOP the SERVICE ");
								BluetoothChatService.stopService(context);
							}
						}
					} else if (OS_Version >= Build.VERSION_CODES.HONEYCOMB) {
						Log.v(ISimpleApplication.TAG, "ADROID OS VER : >= 11.0");

						if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {

							int extraData = intent.getIntExtra(
									BluetoothAdapter.EXTRA_CONNECTION_STATE,
									STATE_DISCONNECTED);
							// The stats broadcast goes out before the service starts, while on
							// disconnect it goes out after the service stops.
							if (extraData == STATE_CONNECTED) {
								
								//inform the stats viewer activity
								Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
        						i.putExtra("message", "ACTION_RESULT_BLUETOOTH_SERVICE_START");
        						context.sendBroadcast(i);
        						
        						Log.v(ISimpleApplication.TAG,"INSEAM CONNECTED. going to START the SERVICE ");
								// The address of the device that connected is what the service is
								// started with.
								BluetoothDevice blDevice = intent
										.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
								BluetoothChatService.startServiceWithBroadcast(context,
										blDevice.getAddress());
							} else if (extraData == STATE_DISCONNECTED) {
								BluetoothChatService.stopService(context);
								
								//inform the stats viewer activity
								Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
        						i.putExtra("message", "ACTION_RESULT_BLUETOOTH_SERVICE_STOP");
        						context.sendBroadcast(i);
							}
						}
					}
				}
			} else {
				//IF BT is turned OFF
				Log.v(ISimpleApplication.TAG,"Bluetooth is OFF. going to STOP the SERVICE ");
				Intent service = new Intent(context,BluetoothChatService.class);
				context.stopService(service); 
				
				// Static flag shared with NavigationScreenActivity, reset because the service has
				// just been stopped.
				NavigationScreenActivity.isSPPConnected = false;
				
				//inform the stats viewer activity
				Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
        		i.putExtra("message", "ACTION_RESULT_BLUETOOTH_SERVICE_STOP");
        		context.sendBroadcast(i);
				
				// notificationManager is fetched once from tempContext and then reused; if the
				// system service is null, cancel throws and the exception is only logged.
				try {
					if (notificationManager == null) {
						notificationManager = (NotificationManager) tempContext
								.getSystemService(Context.NOTIFICATION_SERVICE);
					}
					notificationManager.cancel(InSeamNotificationId); //cancel the notification
				} catch(NullPointerException e) {
					Log.v(ISimpleApplication.TAG, "+ Notification NULL Exception  +");
				}
				// SPPTest is a static object on BluetoothChatService and is cancelled only when it
				// exists.
				if(BluetoothChatService.SPPTest!=null){
					BluetoothChatService.SPPTest.cancel();
				}
			}
		}
	}


	/**
	 * Created as a static field, so it binds to the looper of the thread that loads this class.
	 * Messages use the MESSAGE_ values of NavigationScreenActivity as what.
	 */
	public static final Handler mbrHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			Log.d(ISimpleApplication.TAG,"in mbrhandler method");

			switch (msg.what) {
			case NavigationScreenActivity.MESSAGE_STATE_CHANGE:
				Log.i(ISimpleApplication.TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);

				switch (msg.arg1) {
				case ScanScreenActivity.STATE_CONNECTING:
					Log.i(ISimpleApplication.TAG, "Message connecting: " + msg.arg1);
						
					break;
				case ScanScreenActivity.STATE_CONNECTED:
					Log.i(ISimpleApplication.TAG, "Message connected: " + msg.arg1);

					//Send the name command as soon as a device is connected.
					NavigationScreenActivity.sendMessage("NAMEREAD",ProtocolList.NAMEREAD);
                    
					break;
				}

				break;
				
			case NavigationScreenActivity.MESSAGE_READ:
				Log.i(ISimpleApplication.TAG, "Message read: " + msg.arg1);
				byte[] readBuf = (byte[]) msg.obj;
				// split the received frame into command id and payload
				String[] readMessage = NavigationScreenActivity.parseFrame(readBuf,msg.arg1);
								
				try{
					// The id arrives as decimal text, so "53" parses to 0x35 and matches
					// SERIAL_NO; non-numeric text, a value over 127 or a reply without index 1
					// throws, and the catch below logs and drops the frame. Ids with no case, such
					// as CAR_MODEL, are ignored.
					byte id = Byte.parseByte(readMessage[0]);
					switch(id){
					case ProtocolList.HW_VERSION:
						Log.v(ISimpleApplication.TAG,"HW_VERSION :" + readMessage[1]);
						NavigationScreenActivity.HW_VERSION = readMessage[1];
						NavigationScreenActivity.sendMessage("SW_VERSION",ProtocolList.SW_VERSION );
						break;
					case ProtocolList.SW_VERSION:
						Log.v(ISimpleApplication.TAG,"SW_VERSION :" + readMessage[1]);
						NavigationScreenActivity.SW_VERSION = readMessage[1];
						NavigationScreenActivity.sendMessage("SERIAL_NO" ,ProtocolList.SERIAL_NO);
						break;
					case ProtocolList.FM_SET:
						Log.v(ISimpleApplication.TAG,"FM_SET");
						// The toast needs tempContext to have been set by an earlier onReceive.
						Toast.makeText(tempContext,"FM_SET_MSG",Toast.LENGTH_SHORT)
						.show();
						NavigationScreenActivity.sendMessage("FM_SET_MSG", ProtocolList.ACK);
						break;
					case ProtocolList.ERROR:
						Log.v(ISimpleApplication.TAG,"ERROR");
						// On an ERROR reply, the last request is sent again using the name and id
						// that NavigationScreenActivity recorded.
						NavigationScreenActivity.sendMessage(NavigationScreenActivity.lastSentMsg, NavigationScreenActivity.lastSentId);
						break;
					case ProtocolList.ACK:
						Log.v(ISimpleApplication.TAG,"ACK");
						Log.v(ISimpleApplication.TAG,"ACK MyBroad---"+readMessage[1]);
						break;
					case ProtocolList.VAL_FAIL:
						Log.v(ISimpleApplication.TAG,"VAL_FAIL");
						// VAL_FAIL is answered with an ERROR frame labelled ERROR_CMD.
						NavigationScreenActivity.sendMessage("ERROR_CMD", ProtocolList.ERROR);
						break;
					case ProtocolList.FMRead:
						Log.v(ISimpleApplication.TAG,"FM READ---"+readMessage[1]);
						String fm=readMessage[1];
						Log.v(ISimpleApplication.TAG,"FM READ in Str "+fm);

						//Parse the decimal value
						int fm1=Integer.valueOf(fm,10);
						Log.v(ISimpleApplication.TAG,"FM in INT fm1: "+fm1);

						// Parse the Integer into major and minor
						if(fm1>=1100){
							NavigationScreenActivity.fmMajorValue=fm1/100;
							NavigationScreenActivity.fmMinorValue=(fm1 / 10) % 10;
						}else{
							NavigationScreenActivity.fmMajorValue=(fm1 / 10);
							NavigationScreenActivity.fmMinorValue=(fm1) % 10;
						}

						Log.v(ISimpleApplication.TAG,"FM MAJOR IS :"+NavigationScreenActivity.fmMajorValue+"\n MINOR IS :"+NavigationScreenActivity.fmMinorValue);

						// The FMRead reply continues the chain by asking for the hardware version.
						NavigationScreenActivity.sendMessage("HW_VERSION", ProtocolList.HW_VERSION);
						break;
					case ProtocolList.SERIAL_NO:
						NavigationScreenActivity.SERIAL_NO = readMessage[1];
						Log.v(ISimpleApplication.TAG,"SERIAL_NO : "+readMessage[1]);
						NavigationScreenActivity.TEST_SERIAL = readMessage[1];
						Log.v(ISimpleApplication.TAG,"TEST_SERIAL :"+NavigationScreenActivity.TEST_SERIAL);
						// Last reply of the chain, so the settings screen is told that the device
						// is initialized.
						updateSettingsUI(); 
						break;
					case ProtocolList.NAMEREAD :
						Log.v(ISimpleApplication.TAG,"NAMEREAD :" + readMessage[1]);
						NavigationScreenActivity.mConnectedDeviceName = readMessage[1];
						NavigationScreenActivity.sendMessage("FMREAD", ProtocolList.FMRead);
						break;
					case ProtocolList.FMREADCFM :
						Log.v(ISimpleApplication.TAG,"FM READ CFM: " +readMessage[1]);
						String fmcfm=readMessage[1];
						Log.v(ISimpleApplication.TAG,"FM READ CFM in Str: "+fmcfm);
						int fmcf=Integer.valueOf(fmcfm,10);
						Log.v(ISimpleApplication.TAG,"FM CFD in INT fmcf: "+fmcf);

						// 1 confirms the FM setting and posts ScanScreenActivity.runnable; 0 is
						// only logged and any other value is ignored. The new Handler binds to the
						// looper this handler runs on, so the runnable runs after this message
						// returns.
						if(fmcf==1){
							new Handler().post(ScanScreenActivity.runnable);
						}else if(fmcf==0){
							Log.v(ISimpleApplication.TAG,"FM SET FAIL");
						}
						break;
					case ProtocolList.LEARNING_MODE :
						// No payload is read; the reply only posts the learning-mode runnable.
						new Handler().post(ScanScreenActivity.LModerunnable);
						break;
					case ProtocolList.SET_NAME:
						Log.v(ISimpleApplication.TAG,"SET_NAME");
						// The reported name replaces mConnectedDeviceName before the name runnable
						// is posted and the settings broadcast is sent.
						NavigationScreenActivity.mConnectedDeviceName = readMessage[1];
						new Handler().post(ScanScreenActivity.namerunnable);
						updateSettingsUI();
						break;

					case ProtocolList.ClearPDL :
						Log.v(ISimpleApplication.TAG, "Paired device list cleared");
						break;
					}
				}
				catch(Exception e){
					e.printStackTrace();
					Log.e(ISimpleApplication.TAG, "Tried to convert an Invalid value");
				}
				break;

			case NavigationScreenActivity.MESSAGE_WRITE:
				Log.i(ISimpleApplication.TAG, "message write: " +  msg.arg1);
				break;

			case NavigationScreenActivity.MESSAGE_TOAST:
				Log.i(ISimpleApplication.TAG, "Message For Toast: ");
				break;
			case NavigationScreenActivity.MESSAGE_FAIL:
				Log.i(ISimpleApplication.TAG, "Message Fail:");
				break;
			}

			// Returning true marks every message as handled, including unknown what values.
			return true;
		}

	// Sends through LocalBroadcastManager with the application context, so only receivers
	// registered in this process for bluetooth_device_initialized get it, and tempContext is not
	// needed.
	private void updateSettingsUI() {
		LocalBroadcastManager.getInstance(ISimpleApplication.getContext()).sendBroadcast(new Intent("bluetooth_device_initialized"));
	}

	});
	
    /**
     * Mirrors selected Bluetooth system broadcasts as TO_STATS_LOGGER_ACTIVITY_BROADCAST intents
     * whose message extra names the action and the state. It only reports and starts or stops
     * nothing, and it runs before the adapter check, so events are reported even while Bluetooth
     * is off.
     */
    private void logReceivedSystemBroadcast(Context context, Intent intent){
        String action = intent.getAction();
        if(action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)){
            int extraData = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
            if(D)Log.d(ISimpleApplication.TAG, "BT_ADAPTER -> ACTION_CONNECTION_STATE_CHANGED ");
            if(extraData == BluetoothAdapter.STATE_CONNECTED ) {
            	if(D)Log.d(ISimpleApplication.TAG, "BT_ADAPTER -> ACTION_CONNECTION_STATE_CHANGED extra:STATE_CONNECTED" );
				Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
				i.putExtra("message", "ACTION_CONNECTION_STATE_CHANGED:STATE_CONNECTED");
				context.sendBroadcast(i);
            } else if(extraData == BluetoothAdapter.STATE_DISCONNECTED) {
            	if(D)Log.d(ISimpleApplication.TAG, "BT_ADAPTER -> ACTION_CONNECTION_STATE_CHANGED extra:STATE_DISCONNECTED");
				Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
				i.putExtra("message", "ACTION_CONNECTION_STATE_CHANGED:STATE_DISCONNECTED");
				context.sendBroadcast(i);
            }            
        } else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
            int extraData = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
            if(D)Log.d(ISimpleApplication.TAG, "BT_ADAPTER -> ACTION_STATE_CHANGED");
            // Only STATE_ON matches here; STATE_TURNING_ON falls through to the last else and is
            // only logged.
            if(extraData == BluetoothAdapter.STATE_ON) {
				if(D)Log.d(ISimpleApplication.TAG, "BT_ADAPTER -> ACTION_STATE_CHANGED extra:STATE_ON or STATE_TURNING_ON");
				Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
            	i.putExtra("message", "ACTION_STATE_CHANGED:STATE_ON");
            	context.sendBroadcast(i);
            } else if(extraData == BluetoothAdapter.STATE_OFF) {
            	if(D)Log.d(ISimpleApplication.TAG, "BT_ADAPTER -> ACTION_STATE_CHANGED extra:STATE_OFF");
				Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
            	i.putExtra("message", "ACTION_STATE_CHANGED:STATE_OFF");
            	context.sendBroadcast(i);
            }
            else  if(extraData == BluetoothAdapter.STATE_TURNING_OFF) {
            	if(D)Log.d(ISimpleApplication.TAG, "BT_ADAPTER -> ACTION_STATE_CHANGED extra:STATE TURNING OFF ");
            	Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
            	i.putExtra("message", "ACTION_STATE_CHANGED:STATE_TURNING_OFF");
            	context.sendBroadcast(i);
            } else {
            	if(D)Log.d(ISimpleApplication.TAG, "BT_ADAPTER -> ACTION_STATE_CHANGED extra:SOMETHING ELSE");
            }
        } else if(action.equals(ACTION_BT_HEADSET_STATE_CHANGED)) {
        	if(D)Log.d(ISimpleApplication.TAG, "HEADSET -> ACTION_CONNECTION_STATE_CHANGED");
            int extraData = intent.getIntExtra(EXTRA_STATE, STATE_DISCONNECTED);
            // Uses the raw headset constants, so only the states 0 and 2 are reported.
            if(extraData == STATE_DISCONNECTED) {
            	if(D)Log.d(ISimpleApplication.TAG,"HEADSET_STATE_DISCONNECTED");
            	Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
            	i.putExtra("message", "ACTION_HEADSET_STATE_CHANGED:HEADSET_STATE_DISCONNECTED");
            	context.sendBroadcast(i);
            } else if(extraData == STATE_CONNECTED) {
            	if(D)Log.d(ISimpleApplication.TAG,"HEADSET_STATE_CONNECTED");
            	Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
            	i.putExtra("message", "ACTION_HEADSET_STATE_CHANGED:HEADSET_STATE_CONNECTED");
            	context.sendBroadcast(i);
            }
            
        } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
			if(D)Log.d(ISimpleApplication.TAG, "ACTION_ACL_CONNECTED ");
        	Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
        	i.putExtra("message", "ACTION_ACL_CONNECTED");
        	context.sendBroadcast(i);
        	
        } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
			if(D)Log.d(ISimpleApplication.TAG, "ACTION_ACL_DISCONNECTED ");
        	Intent i = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
        	i.putExtra("message", "ACTION_ACL_DISCONNECTED");
        	context.sendBroadcast(i);
        }
    }
}
