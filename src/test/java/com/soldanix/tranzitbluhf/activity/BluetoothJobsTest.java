/*
 * Robolectric tests of the link to a paired FmModule. They cover connecting from the home and
 * settings screens, reading the module's values, the protocol's answers to module messages,
 * building and parsing frames, the Bluetooth broadcasts that start and stop BluetoothChatService,
 * and the stats log. Tests wait on BluetoothChatService.mState through waitForState, and check
 * what the module received with count.
 */
package com.soldanix.tranzitbluhf.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.protocol.ProtocolList;
import com.soldanix.tranzitbluhf.receiver.MyBroadcastReceiver;
import com.soldanix.tranzitbluhf.service.BluetoothChatService;

import java.util.zip.CRC32;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.host.FmModule;

/** Jobs 5, 6, 13, 14, 15 and 20: the SPP link to the module, its messages and the stats log. */
public class BluetoothJobsTest extends AppTestBase {

	private static final String ADDRESS = "00:1A:7D:DA:71:13";

	private static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Counts exact matches among the frames the module received; repeats count each time.
	 */
	private static int count(FmModule module, String frame) {
		int n = 0;
		for (String received : module.received) {
			n += received.equals(frame) ? 1 : 0;
		}
		return n;
	}

	private static String console(Activity log) {
		return ((android.widget.TextView) log.findViewById(R.id.TVConsole)).getText().toString();
	}

	@Test
	public void homeConnectStopAndLogButtonsWork() {
		FmModule module = FmModule.pair(ADDRESS, "Module A");
		startTabs();
		Activity home = screen();
		click(home, R.id.connectClientButtonId);
		waitForState(3);
		assertTrue(module.isConnected());
		// The server button stops the service: no instance remains and the state is STATE_NONE.
		click(home, R.id.connectServerButtonId);
		assertNull(host.service(BluetoothChatService.class));
		assertEquals(ScanScreenActivity.STATE_NONE, BluetoothChatService.mState);
		click(home, R.id.seeLogButtonId);
		Activity log = host.top();
		assertTrue(log instanceof StatsLoggerActivity);
		assertTrue(console(log).contains("]: CONNECT_BUTTON_PRESSED"));
		assertTrue(console(log).contains("]: STOP_BLUTOOTH_CHAT_SERVICE_BUTTON_PRESSED"));
	}

	@Test
	public void settingsConnectsReadsTheModuleAndResetsWhenTheLinkEnds() {
		FmModule module = FmModule.pair(ADDRESS, "Module A");
		ScanScreenActivity settings = openSettings(true);
		// These texts come from the module's answers; the minor value is shown with a leading dot.
		assertEquals("Module A", text(settings, R.id.edtId));
		assertEquals(": HW-2.1", text(settings, R.id.HWNoId));
		assertEquals(": SW-1.7", text(settings, R.id.SWNoId));
		assertEquals("102", text(settings, R.id.majorId));
		assertEquals(".1", text(settings, R.id.minorId));
		assertFalse(shown(settings, R.id.notConnectedId));
		assertEquals("SN00421", NavigationScreenActivity.SERIAL_NO);
		assertTrue(NavigationScreenActivity.isSPPConnected);
		assertNotNull(shadowOf(notifications()).getNotification(MyBroadcastReceiver.InSeamNotificationId));

		// When the module ends the link, the read loop ends and linkEnded clears SPPTest, the
		// connected flag and the notification.
		module.disconnect();
		waitForState(0);
		assertFalse(NavigationScreenActivity.isSPPConnected);
		assertNull(BluetoothChatService.SPPTest);
		assertNull(shadowOf(notifications()).getNotification(MyBroadcastReceiver.InSeamNotificationId));
	}

	@Test
	public void moduleMessagesAreAnsweredByTheProtocol() {
		FmModule module = FmModule.pair(ADDRESS, "Module A");
		openSettings(true);
		// FM_SET from the module is acknowledged.
		module.send(ProtocolList.FM_SET, "10170");
		host.waitFor(() -> count(module, "01:FM_SET_MSG") == 1);
		// ERROR: the last message goes again.
		module.send(ProtocolList.ERROR, "ERROR");
		// After ERROR the app sends its last frame again, so the count reaches 2.
		host.waitFor(() -> count(module, "01:FM_SET_MSG") == 2);
		settle();
		// VAL_FAIL, and a frame with a wrong checksum: ERROR_CMD.
		module.send(ProtocolList.VAL_FAIL, "VAL_FAIL");
		host.waitFor(() -> count(module, "00:ERROR_CMD") == 1);
		settle();
		// Checksum 0 does not match the payload's XOR ('A' is 0x41), so the frame is rejected and
		// answered with ERROR_CMD.
		module.write(new byte[] {17, ProtocolList.NAMEREAD, 1, 'A', 0});
		host.waitFor(() -> count(module, "00:ERROR_CMD") == 2);
	}

	/** Lets the module's answer reach the app before the module sends a frame of its own. */
	private void settle() {
		// Waits 300 ms of wall-clock time while the host keeps running.
		long until = System.currentTimeMillis() + 300;
		host.waitFor(() -> System.currentTimeMillis() > until);
	}

	@Test
	public void bothFrequencyFormsParse() {
		// Four- and five-digit forms give the same value: "1005" and "10050" are both 100.5, and
		// "880" and "8800" are both 88.0.
		String[] forms = {"1005", "10050", "880", "8800", "1079"};
		int[][] values = {{100, 5}, {100, 5}, {88, 0}, {88, 0}, {107, 9}};
		for (int i = 0; i < forms.length; i++) {
			byte[] frame = NavigationScreenActivity.createFrame(forms[i], ProtocolList.FMRead);
			// dispatchMessage handles the message at once on the test thread, so the values are
			// set before the asserts.
			MyBroadcastReceiver.mbrHandler.dispatchMessage(Message.obtain(null, 2, frame.length, -1, frame));
			assertEquals(forms[i], values[i][0], NavigationScreenActivity.fmMajorValue);
			assertEquals(forms[i], values[i][1], NavigationScreenActivity.fmMinorValue);
		}
	}

	@Test
	public void bluetoothBroadcastsStartAndStopTheServiceAndAreLogged() {
		// Both modules are paired, but the broadcast names only module, so other stays
		// unconnected.
		FmModule other = FmModule.pair("00:1A:7D:DA:71:01", "Module B");
		FmModule module = FmModule.pair(ADDRESS, "Module A");
		Context app = startTabs().getApplicationContext();
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, module.device));
		host.serve();
		waitForState(3);
		assertTrue(module.isConnected());
		assertFalse(other.isConnected());
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED));
		host.serve();
		assertNull(host.service(BluetoothChatService.class));
		assertEquals(ScanScreenActivity.STATE_NONE, BluetoothChatService.mState);

		// Bluetooth turned off while connected.
		BluetoothChatService.startServiceWithButton(app, ADDRESS);
		host.serve();
		waitForState(3);
		// The adapter is turned off before the broadcast, so the receiver sees Bluetooth disabled.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
		host.serve();
		assertNull(host.service(BluetoothChatService.class));
		assertFalse(NavigationScreenActivity.isSPPConnected);
		assertNull(shadowOf(notifications()).getNotification(MyBroadcastReceiver.InSeamNotificationId));
		assertFalse(module.isConnected());

		click(screen(), R.id.seeLogButtonId);
		String log = console(host.top());
		for (String line : new String[] {"ACTION_CONNECTION_STATE_CHANGED:STATE_CONNECTED",
				"ACTION_RESULT_BLUETOOTH_SERVICE_START", "ACTION_CONNECTION_STATE_CHANGED:STATE_DISCONNECTED",
				"ACTION_STATE_CHANGED:STATE_OFF", "ACTION_ACL_CONNECTED"}) {
			// Each entry must be a whole log line: followed by a newline, or at the very end of
			// the log.
			assertTrue(line, log.contains("]: " + line + "\n") || log.endsWith("]: " + line));
		}
	}

	@Test
	public void statsLogCountsClearsAndConnects() {
		FmModule module = FmModule.pair(ADDRESS, "Module A");
		startTabs();
		click(screen(), R.id.seeLogButtonId);
		Activity log = host.top();
		click(log, R.id.BtnClearStats);
		click(log, R.id.BtnClearConsole);
		// Clearing resets the counter to 0. After connecting it reads 1, once ACTION_ACL_CONNECTED
		// is logged.
		assertEquals("T1 Bcast cnt:0", text(log, R.id.TvBroadcastRecived1));
		assertEquals("CLEARED", console(log));
		click(log, R.id.BtnConnect);
		waitForState(3);
		host.waitFor(() -> console(log).contains("]: ACTION_ACL_CONNECTED"));
		assertEquals("T1 Bcast cnt:1", text(log, R.id.TvBroadcastRecived1));
		click(log, R.id.BtnDisconnect);
		assertNull(host.service(BluetoothChatService.class));
		assertFalse(module.isConnected());
	}

	@Test
	public void framesRoundTripAndBadFramesAreRejected() {
		byte[] frame = NavigationScreenActivity.createFrame("Hi", (byte) 5);
		// A frame is start byte 17, the command, the payload length, the payload, then the XOR of
		// the payload bytes; 0x48 ^ 0x69 is 0x21.
		assertArrayEquals(new byte[] {17, 5, 2, 'H', 'i', 0x48 ^ 0x69}, frame);
		assertArrayEquals(new String[] {"5", "Hi"}, NavigationScreenActivity.parseFrame(frame, frame.length));
		// Every bad frame parses to {"34", ""}. The cases are a wrong start byte, a wrong
		// checksum, a length of 3 with only 2 payload bytes, and a length of 0 with no checksum
		// byte.
		String[] rejected = {"34", ""};
		byte[][] bad = {{18, 5, 2, 'H', 'i', 0x21}, {17, 5, 2, 'H', 'i', 0x22}, {17, 5, 3, 'H', 'i', 0x21},
				{17, 5, 0}};
		for (byte[] b : bad) {
			assertArrayEquals(rejected, NavigationScreenActivity.parseFrame(b, b.length));
		}
		CRC32 crc = new CRC32();
		crc.update("FM".getBytes());
		byte[] sum = NavigationScreenActivity.createCheckSum("FM");
		// createCheckSum equals the CRC32 of the bytes, read as an unsigned big-endian number.
		assertEquals(crc.getValue(), new java.math.BigInteger(1, sum).longValue());
		// Each byte becomes two upper-case hex digits and a space, so -1 gives FF.
		assertEquals("0A FF ", NavigationScreenActivity.bytes2HexString(new byte[] {10, -1}, 2));
		assertEquals(26, NavigationScreenActivity.hex2decimal("1a"));
	}

	@Test
	public void sendingWhileNotConnectedShowsAToastAndId53StopsTheService() {
		FmModule module = FmModule.pair(ADDRESS, "Module A");
		// The module cannot be reached, so the connect fails and the state returns to STATE_NONE
		// while the service stays.
		module.reachable = false;
		startTabs();
		click(screen(), R.id.connectClientButtonId);
		assertNotNull(host.service(BluetoothChatService.class));
		waitForState(0);
		NavigationScreenActivity.sendMessage("HW_VERSION", ProtocolList.HW_VERSION);
		assertEquals(string(R.string.sorrynodevice), toast());
		assertNotNull(host.service(BluetoothChatService.class));
		// Sending SERIAL_NO with no link stops the service instead, and the module receives
		// nothing.
		NavigationScreenActivity.sendMessage("SERIAL_NO", ProtocolList.SERIAL_NO);
		host.serve();
		assertNull(host.service(BluetoothChatService.class));
		assertTrue(module.received.isEmpty());
	}
}
