package com.soldanix.tranzitbluhf.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvaza.picker.widget.WheelView;
import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.service.BluetoothChatService;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.host.FmModule;

/** Jobs 7 to 12: the settings screen's device list, name, frequency, lock and module commands. */
public class SettingsJobsTest extends AppTestBase {

	/**
	 * Drags the wheel by that many items (up brings the next ones) in two moves that come before
	 * the next layout, as a quick finger gives, and lets go.
	 */
	private void drag(WheelView wheel, int items) {
		int height = wheel.getChildAt(0).getHeight();
		long now = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 500, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 500 - items * height / 2, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 5, 500 - items * height, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 500 - items * height, 0));
	}

	private boolean drawableIs(View view, int id) {
		return shadowOf(view.getBackground()).getCreatedFromResId() == id;
	}

	/** Types the password on the password screen and presses done. */
	private void password(String digits) {
		EditText field = (EditText) host.top().findViewById(R.id.passwordId);
		field.setText(digits);
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.serve();
	}

	@Test
	public void severalModulesShowTheListAndAFailedConnectionEnablesItAgain() {
		FmModule.pair("00:1A:7D:DA:71:01", "Module A").reachable = false;
		FmModule.pair("00:1A:7D:DA:71:02", "Module B");
		ScanScreenActivity settings = openSettings(false);
		host.run(100);
		RecyclerView list = settings.findViewById(R.id.deviceList);
		assertEquals(2, list.getChildCount());
		View a = list.getChildAt(((TextView) list.getChildAt(0)).getText().equals("Module A") ? 0 : 1);
		a.performClick();
		assertFalse(list.isClickable());
		assertTrue(shown(settings, R.id.progressBarContainer));
		host.serve();
		waitForState(0);
		host.waitFor(() -> {
			host.serve();
			return dialogMessage().equals(string(R.string.failed_to_connect));
		});
		answerDialog(YES);
		assertTrue(list.isClickable());
		assertFalse(shown(settings, R.id.progressBarContainer));

		list = settings.findViewById(R.id.deviceList);
		host.run(100);
		list.getChildAt(((TextView) list.getChildAt(0)).getText().equals("Module B") ? 0 : 1).performClick();
		host.serve();
		host.waitFor(() -> NavigationScreenActivity.SERIAL_NO != null);
		host.run(100);
		assertEquals("Module B", text(settings, R.id.edtId));
		assertEquals(null, settings.findViewById(R.id.deviceList));
	}

	@Test
	public void oneValidModuleAmongOthersIsConnectedWithoutAList() {
		FmModule.pair("00:1A:7D:DA:71:02", "Module B");
		FmModule other = FmModule.pair("00:1A:7D:DA:71:03", "Headset");
		shadowOf(other.device).setUuids(null);
		FmModule unbonded = FmModule.pair("00:1A:7D:DA:71:04", "Old module");
		shadowOf(unbonded.device).setBondState(android.bluetooth.BluetoothDevice.BOND_NONE);
		ScanScreenActivity settings = openSettings(true);
		assertEquals("Module B", text(settings, R.id.edtId));
	}

	@Test
	public void renamingSendsTheNameAndEmptyOrLongNamesAreRefused() {
		FmModule module = FmModule.pair("00:1A:7D:DA:71:13", "Module A");
		ScanScreenActivity settings = openSettings(true);
		EditText name = settings.findViewById(R.id.edtId);
		click(settings, R.id.changeId);
		assertEquals(string(R.string.save_bluetooth_name), text(settings, R.id.changeId));
		name.setText("Car radio");
		click(settings, R.id.changeId);
		host.waitFor(() -> "Car radio".equals(NavigationScreenActivity.mConnectedDeviceName));
		host.serve();
		assertEquals("Car radio", module.name);
		assertEquals(string(R.string.saved_successfully), dialogMessage());
		assertEquals(string(R.string.editModuleName), text(settings, R.id.changeId));

		name.requestFocus();
		name.setText("");
		click(settings, R.id.changeId);
		assertEquals("Car radio", text(settings, R.id.edtId));
		assertEquals("Bluetooth Device Name cannot be empty.", toast());

		name.requestFocus();
		name.setText("A name too long");
		assertEquals(string(R.string.module_character_limit), dialogMessage());
	}

	@Test
	public void frequencyIsPickedOnTheWheelsAndSet() {
		FmModule module = FmModule.pair("00:1A:7D:DA:71:13", "Module A");
		ScanScreenActivity settings = openSettings(true);
		click(settings, R.id.confirmId);
		assertTrue(shown(settings, R.id.FMPopUp));
		host.run(100);
		WheelView major = settings.findViewById(R.id.freqMajorId);
		WheelView minor = settings.findViewById(R.id.freqMinorId);
		assertEquals(102 - 88, major.getCurrentItem());
		drag(major, -2);
		drag(minor, 4);
		assertEquals("100", text(settings, R.id.majorId));
		assertEquals(".5", text(settings, R.id.minorId));
		click(settings, R.id.setFMId);
		assertFalse(shown(settings, R.id.FMPopUp));
		host.waitFor(() -> "10050".equals(module.frequency));
		host.waitFor(() -> {
			host.serve();
			return dialogMessage().endsWith(" 100.5 MHz.");
		});

		click(settings, R.id.confirmId);
		host.run(100);
		drag(major, 3);
		assertEquals("103", text(settings, R.id.majorId));
		click(settings, R.id.noneId);
		assertFalse(shown(settings, R.id.FMPopUp));
		assertEquals("100", text(settings, R.id.majorId));
		assertEquals(100 - 88, major.getCurrentItem());
	}

	@Test
	public void frequencyPopupStartsAt88WhenNoneIsStoredAndWheelsKeepOutOfRangeItems() {
		ScanScreenActivity settings = openSettings(false);
		click(settings, R.id.confirmId);
		assertEquals("88", text(settings, R.id.majorId));
		assertEquals(".0", text(settings, R.id.minorId));
		WheelView major = settings.findViewById(R.id.freqMajorId);
		major.setCurrentItem(88);
		major.setCurrentItem(-1);
		assertEquals(0, major.getCurrentItem());
		// Three items shown around the first: an empty one above it.
		assertEquals(3, major.getChildCount());
		assertEquals("", ((TextView) major.getChildAt(0).findViewById(R.id.freqmajor_name)).getText().toString());
		assertEquals("88", ((TextView) major.getChildAt(1).findViewById(R.id.freqmajor_name)).getText().toString());
	}

	@Test
	public void lockStoresAPasswordAndTheRightPasswordUnlocks() {
		ScanScreenActivity settings = openSettings(false);
		View lock = settings.findViewById(R.id.SwitchId);
		assertTrue(drawableIs(lock, R.drawable.unlock));
		click(settings, R.id.SwitchId);
		assertTrue(host.top() instanceof PasswordScreenActivity);
		assertTrue(shown(settings, R.id.transparentId));
		password("12");
		assertEquals(string(R.string.pwdmin3), toast());
		password("1234");
		assertEquals(string(R.string.retypepwd), ((EditText) host.top().findViewById(R.id.passwordId)).getHint());
		// A retyped entry that does not match stores nothing.
		password("1243");
		assertEquals(string(R.string.pwdnotmatch), toast());
		assertEquals("", PasswordScreenActivity.getLockPwd(settings));
		password("1234");
		assertFalse(host.top() instanceof PasswordScreenActivity);
		assertTrue(drawableIs(lock, R.drawable.lock));
		assertTrue(shown(settings, R.id.transparentId));

		click(settings, R.id.SwitchId);
		password("999");
		assertEquals(string(R.string.pwdnotmatch), toast());
		password("1234");
		assertTrue(drawableIs(lock, R.drawable.unlock));
		assertFalse(shown(settings, R.id.transparentId));
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("--- PWD ---")) {
			assertFalse(item.msg.contains("1234"));
		}
	}

	@Test
	public void clearingThePairedListTakesTwoConfirmations() {
		FmModule module = FmModule.pair("00:1A:7D:DA:71:13", "Module A");
		ScanScreenActivity settings = openSettings(true);
		click(settings, R.id.ClearPDLId);
		assertEquals(string(R.string.clearpairdevices), dialogMessage());
		answerDialog(YES);
		assertEquals(string(R.string.clearpdl2), dialogMessage());
		assertFalse(module.pairedPhones.isEmpty());
		answerDialog(YES);
		host.waitFor(() -> module.pairedPhones.isEmpty());

		BluetoothChatService.stopService(settings);
		host.serve();
		click(settings, R.id.ClearPDLId);
		answerDialog(YES);
		answerDialog(YES);
		assertEquals(string(R.string.sorrynodevice), toast());
	}

	@Test
	public void moduleDialogsSendTheirCommands() {
		FmModule module = FmModule.pair("00:1A:7D:DA:71:13", "Module A");
		ScanScreenActivity settings = openSettings(true);
		settings.dispAlertBoxPM("Enter learning mode", "Learn?", "", "", true);
		answerDialog(YES);
		host.waitFor(() -> {
			host.serve();
			return dialogMessage().equals(string(R.string.learnact));
		});
		assertTrue(module.received.contains("39:LearningMode"));

		settings.dispAlertBoxPM("Firmawre update", "Update?", "", "", true);
		answerDialog(YES);
		assertEquals(string(R.string.followsteps), dialogMessage());
		answerDialog(YES);
		host.waitFor(() -> module.received.contains("25:Enter"));

		for (String title : new String[] {"FM CFM", "clearpdl", "restart"}) {
			settings.dispAlertBoxPM(title, title + " text", "", "", true);
			assertEquals(title + " text", dialogMessage());
		}

		BluetoothChatService.stopService(settings);
		host.serve();
		settings.dispAlertBoxPM("Firmawre update Alert2", "Steps", "", "", true);
		answerDialog(YES);
		assertEquals(string(R.string.sorrynodevice), toast());
	}
}
