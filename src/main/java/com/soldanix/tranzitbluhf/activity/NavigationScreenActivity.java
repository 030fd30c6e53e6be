package com.soldanix.tranzitbluhf.activity;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.application.ISimpleApplication;
import com.soldanix.tranzitbluhf.protocol.ProtocolList;
import com.soldanix.tranzitbluhf.receiver.MyBroadcastReceiver;
import com.soldanix.tranzitbluhf.service.BluetoothChatService;

import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public class NavigationScreenActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG = "NavigationScrenn";
	
	private static final boolean D = true;
	private static final boolean IS_DEBUG_BUILD = false;
	
	// Used for mesages to the handler in active UI thread. Tells what type of message is received
    public static final int MESSAGE_STATE_CHANGE = 1;		//Change of connection state
    public static final int MESSAGE_READ = 2;				//When incoming transmission is received
    public static final int MESSAGE_WRITE = 3;				//After attempting to send data
    public static final int MESSAGE_DEVICE_NAME = 4;		//Result of querying for device name
    public static final int MESSAGE_TOAST = 5;				//Failed operation expressed with toast
    public static final int MESSAGE_FAIL = 6;				//Failed operation expressed with alert dialog
		
	// Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";
	
	// Intent request codes
	public static final int REQUEST_CONNECT_DEVICE = 1;
	public static final int REQUEST_ENABLE_BT = 2;
	
    // Name of the connected device
	public static String mConnectedDeviceName = null;
	
   	public static BluetoothAdapter mBluetoothAdapter = null;
	public static BluetoothChatService mChatService = null;	
	
	public static Context navScContext;
	public static String localLang;
	
	public static byte lastSentId;
	public static String lastSentMsg;
	
	private Button devicesImageIdValue, settingsImageIdValue, userguideImageIdValue, learnmoreImageIdValue;
	public static boolean isSPPConnected = false;
	public static NavigationScreenActivity navActivity;
	
	public static String SW_VERSION;
	public static String HW_VERSION;
	public static String ADC_DEF;
	public static String ADC_SKP;
	public static String ADC_SKM;
	public static String ADC_MDINC;
	public static String ADC_MDACT;
	public static String SERIAL_NO;
	public static String TEST_SERIAL;
	public static int fmMinorValue = 0;
	public static int fmMajorValue = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.buttonslay);
		
		initializeViews();
		setListeners();
		
		navActivity = NavigationScreenActivity.this;
		navScContext = NavigationScreenActivity.this.getApplicationContext();
		localLang = Locale.getDefault().getDisplayLanguage();
		if(D) Log.v(ISimpleApplication.TAG, "THE CURRENT DEVICE LANGUAGE IS :"+localLang);
		
		// Get local Bluetooth adapter
    	mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, getResources().getString(R.string.btnot), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
	}
	
	// Called when this activity is starting. Attempt to enable bluetooth
	@Override
    public void onStart() {
       if(D) Log.v(ISimpleApplication.TAG, "onStart().");
       super.onStart();
       if(D) Log.v(ISimpleApplication.TAG, "++ ON START ++");
       
       // If BT is not on, request that it be enabled.
       if (mBluetoothAdapter != null) {
	       if (!mBluetoothAdapter.isEnabled()) {
	           Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	           startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	       } 
       }
    }
	
	 @Override
     public synchronized void onResume() {
         super.onResume();
         if(D) Log.v(ISimpleApplication.TAG, "+ ON RESUME +");
     }
	 
	 @Override
     public synchronized void onPause() {
         super.onPause();
         if(D) Log.v(ISimpleApplication.TAG, "+ ON PAUSE +");
     }
	 
	 @Override
	 protected void onDestroy() {
		 super.onDestroy();
		 if(D) Log.d(ISimpleApplication.TAG, "Navigation Screen--- ON DESTROY ---");
		 
		 // Remove the connection notification when no SPP link is active
		 if (!isSPPConnected) {
			 try {
				 if (MyBroadcastReceiver.notificationManager == null) {
					 MyBroadcastReceiver.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				 }
				 MyBroadcastReceiver.notificationManager.cancel(MyBroadcastReceiver.InSeamNotificationId);
			 } catch (NullPointerException e) {
				 Log.v(ISimpleApplication.TAG, "+ Notification NULL Exception  +");
			 }
		 }
		 // Discovery is cancelled on the shared adapter, as other parts of the app may hold it
		 // through the static field.
		 if (mBluetoothAdapter != null) {
			 mBluetoothAdapter.cancelDiscovery();
		 }
	 }
	 
	 // Builds a frame from the message and hands it to the chat service for sending
	 public static void sendMessage(String message, byte id) {
		 // Messages go out only when the chat service is connected; any other state shows a
		 // toast, and for SERIAL_NO the chat service is also stopped.
		 if (BluetoothChatService.mState != ScanScreenActivity.STATE_CONNECTED) {
			 try {
				 // navActivity is static and is set in onCreate, so a call before any instance
				 // exists raises the NullPointerException caught below.
				 Toast.makeText(navActivity, R.string.sorrynodevice, Toast.LENGTH_SHORT).show();
				 if (id == ProtocolList.SERIAL_NO) {
					 Log.v(ISimpleApplication.TAG, "+TESTING THE SPP con Fails, EXIT APP +");
					 Intent service = new Intent(navActivity, BluetoothChatService.class);
					 navActivity.stopService(service);
				 }
			 } catch (NullPointerException ne) {
				 Log.v(ISimpleApplication.TAG, "+ in sendMessage +");
				 ne.printStackTrace();
			 }
		 } else if (message.length() > 0) {
			 lastSentMsg = message;
			 lastSentId = id;
			 try {
				 // Each send first blocks the calling thread for 200 ms; calling this on the UI
				 // thread stalls it for that time.
				 Thread.sleep(200L);
			 } catch (InterruptedException e) {
				 e.printStackTrace();
			 }
			 byte[] send = createFrame(message, id);
			 // What 111 1 on serverHandler; the frame length travels in arg1 and the frame itself
			 // in obj.
			 BluetoothChatService.serverHandler.obtainMessage(111, send.length, -1, send).sendToTarget();
		 }
	 }
	 
	 @Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {
		 if(D) Log.d(ISimpleApplication.TAG, "onActivityResult " + resultCode);
		 switch (requestCode) {
		 case REQUEST_ENABLE_BT:
			 // When the request to enable Bluetooth returns
			 if (resultCode != RESULT_OK) {
				 Log.d(ISimpleApplication.TAG, "BT not enabled");
				 Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
				 finish();
			 }
			 break;
		 default:
			 break;
		 }
	 }
	 
	 // CRC32 of the string as 8 big-endian bytes
	 public static byte[] createCheckSum(String str) {
		 byte[] bytes = str.getBytes();
		 Checksum checksum = new CRC32();
		 checksum.update(bytes, 0, bytes.length);
		 long lngChecksum = checksum.getValue();
		 Log.v(ISimpleApplication.TAG, "CRC32 checksum for long vale is :" + lngChecksum);
		 String strhex = Long.toHexString(lngChecksum).toUpperCase();
		 Log.v(ISimpleApplication.TAG, "CRC32 checksum for Hex value is :" + strhex);
		 // CRC32 never exceeds 32 bits, so the first four bytes are always zero. Example: a value
		 // of 0x1234ABCD gives 00 00 00 00 12 34 AB CD.
		 byte[] writeBuffer = {(byte) (lngChecksum >>> 56), (byte) (lngChecksum >>> 48),
				 (byte) (lngChecksum >>> 40), (byte) (lngChecksum >>> 32), (byte) (lngChecksum >>> 24),
				 (byte) (lngChecksum >>> 16), (byte) (lngChecksum >>> 8), (byte) (lngChecksum >>> 0)};
		 return writeBuffer;
	 }
	 
	 // XOR of all bytes of the string
	 public static byte createChecksumByte(String str) {
		 byte[] bytes = str.getBytes();
		 byte xorTotalByte = 0;
		 for (int i = 0; i < bytes.length; i++) {
			 // XOR runs over the platform default encoding, so the receiver must use the same
			 // bytes. Example: "AB" is 0x41 ^ 0x42 = 0x03.
			 xorTotalByte = (byte) (bytes[i] ^ xorTotalByte);
		 }
		 return xorTotalByte;
	 }
	 
	 /**
	  * count must not exceed b.length. Each byte becomes two uppercase hex digits plus a space, so
	  * {10, -1} gives "0A FF ".
	  */
	 public static String bytes2HexString(byte[] b, int count) {
		 String ret = "";
		 for (int i = 0; i < count; i++) {
			 String hex = Integer.toHexString(b[i] & 0xff);
			 if (hex.length() == 1) {
				 hex = "0" + hex;
			 }
			 ret = ret + hex.toUpperCase() + " ";
		 }
		 return ret;
	 }
	 
	 // Frame layout: START byte (0x11), id, length, message bytes, XOR checksum
	 public static byte[] createFrame(String str, byte id) {
		 Log.v("TAG", "In creating frame");
		 byte[] header = new byte[3];
		 header[0] = ProtocolList.START;
		 header[1] = id;
		 // The length byte holds only the low 8 bits, so a message over 255 bytes wraps around.
		 // Example: "Hi" gives 17, id, 2, 'H', 'i', 0x48^0x69 = 0x21.
		 header[2] = (byte) str.getBytes().length;
		 byte[] msg = str.getBytes();
		 byte cSum = createChecksumByte(str);
		 byte[] combined = new byte[header.length + msg.length + 1];
		 System.arraycopy(header, 0, combined, 0, header.length);
		 System.arraycopy(msg, 0, combined, header.length, msg.length);
		 // The checksum covers only the message bytes, not the header.
		 combined[combined.length - 1] = cSum;
		 return combined;
	 }
	 
	 // Returns {id, message}; VAL_FAIL with an empty message marks an invalid frame
	 public static String[] parseFrame(byte[] frame, int size) {
		 String[] combinedFrame = new String[2];
		 Log.v(ISimpleApplication.TAG, "Received Msg is :" + frame.toString());
		 // Less than 4 bytes cannot hold start, id, length and checksum, so the frame is rejected
		 // as VAL_FAIL.
		 if (size < 4) {
			 combinedFrame[0] = Byte.toString(ProtocolList.VAL_FAIL);
			 combinedFrame[1] = "";
		 } else {
			 // Message bytes are everything between the 3-byte header and the trailing checksum
			 // byte; the length byte is not used to slice.
			 byte[] msgFrame = new byte[size - 4];
			 int j = 0;
			 byte start = frame[0];
			 byte id = frame[1];
			 int msgLen = frame[2] & 0xff;
			 // Copies frame[3] through frame[size-2]; size must not exceed frame.length.
			 for (int i = 0; i <= size - 5; i++) {
				 msgFrame[j] = frame[i + 3];
				 j++;
			 }
			 String msgString = new String(msgFrame);
			 byte cSum = createChecksumByte(msgString);
			 // The length compared is the message's byte count, as createFrame writes it.
			 int lenByte = msgFrame.length;
			 // A frame is accepted only when start byte, checksum and length all match; any
			 // failure yields {"34", ""}.
			 if (start == ProtocolList.START) {
				 Log.v("TAG", "start byte is valid");
				 if (cSum == frame[size - 1]) {
					 Log.v("TAG", "CheckSum is valid");
					 if (msgLen == lenByte) {
						 Log.v("TAG", "Length is valid");
						 combinedFrame[0] = Byte.toString(id);
						 combinedFrame[1] = msgString;
					 } else {
						 combinedFrame[0] = Byte.toString(ProtocolList.VAL_FAIL);
						 combinedFrame[1] = "";
					 }
				 } else {
					 combinedFrame[0] = Byte.toString(ProtocolList.VAL_FAIL);
					 combinedFrame[1] = "";
				 }
			 } else {
				 combinedFrame[0] = Byte.toString(ProtocolList.VAL_FAIL);
				 combinedFrame[1] = "";
			 }
		 }
		 return combinedFrame;
	 }
	 
	 /**
	  * A character outside 0-9 and A-F adds -1 instead of failing, and more than 7 digits can
	  * overflow int. Example: "1a" gives 1*16 + 10 = 26.
	  */
	 public static int hex2decimal(String s) {
		 String digits = "0123456789ABCDEF";
		 String upper = s.toUpperCase();
		 int val = 0;
		 for (int i = 0; i < upper.length(); i++) {
			 char c = upper.charAt(i);
			 int d = digits.indexOf(c);
			 val = val * 16 + d;
		 }
		 return val;
	 }
	 
	 private void initializeViews() {
		 devicesImageIdValue = findViewById(R.id.devicesImageId);
		 settingsImageIdValue = findViewById(R.id.settingsImageId);
		 userguideImageIdValue = findViewById(R.id.userguideImageId);
		 learnmoreImageIdValue = findViewById(R.id.learnmoreImageId);
	 }
	 
	 private void setListeners() {
		 devicesImageIdValue.setOnClickListener(this);
		 settingsImageIdValue.setOnClickListener(this);
		 userguideImageIdValue.setOnClickListener(this);
		 learnmoreImageIdValue.setOnClickListener(this);
	 }
	 
	 @Override
	 public void onClick(View v) {
		 switch (v.getId()) {
		 // The connect, stop, and log cases use ids not wired in setListeners, so they run only if
		 // this listener is set on those views elsewhere.
		 case R.id.connectClientButtonId: {
			 BluetoothChatService.startServiceWithButton(this);
			 Intent intent = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
			 intent.putExtra("message", "CONNECT_BUTTON_PRESSED");
			 navScContext.sendBroadcast(intent);
			 break;
		 }
		 case R.id.connectServerButtonId: {
			 Intent intent = new Intent("TO_STATS_LOGGER_ACTIVITY_BROADCAST");
			 intent.putExtra("message", "STOP_BLUTOOTH_CHAT_SERVICE_BUTTON_PRESSED");
			 navScContext.sendBroadcast(intent);
			 Intent service = new Intent(navScContext, BluetoothChatService.class);
			 navScContext.stopService(service);
			 break;
		 }
		 case R.id.devicesImageId: {
			 // Open the system Bluetooth settings
			 Intent intentBluetooth = new Intent();
			 intentBluetooth.setAction("android.settings.BLUETOOTH_SETTINGS");
			 startActivity(intentBluetooth);
			 break;
		 }
		 case R.id.learnmoreImageId:
			 // Tab 3 is learn more, 1 settings, 2 user guide; MainTabActivity.main must exist by
			 // now.
			 MainTabActivity.main.goToTargetTab(3);
			 break;
		 case R.id.seeLogButtonId: {
			 Intent i = new Intent(this, StatsLoggerActivity.class);
			 startActivity(i);
			 break;
		 }
		 case R.id.settingsImageId:
			 MainTabActivity.main.goToTargetTab(1);
			 break;
		 case R.id.userguideImageId:
			 MainTabActivity.main.goToTargetTab(2);
			 break;
		 default:
			 break;
		 }
	 }
}
