/*
 * Base for the app's Robolectric tests. Before each test it clears the module values that
 * NavigationScreenActivity keeps in static fields and makes a new AndroidHost. After each test it
 * shuts the host down and unpairs every FmModule. Its helpers start the app up to the tabs, find
 * the screen of the current tab, click, read texts, toasts and dialogs, and wait on the host for a
 * condition such as a service state.
 */
package com.soldanix.tranzitbluhf.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.soldanix.tranzitbluhf.service.BluetoothChatService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.AndroidHost;
import stubs.host.FmModule;

/** Runs the app from its start in the host stand-in, with FM modules paired as a test asks. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected AndroidHost host;

	@Before
	public void resetModuleState() {
		// Static fields outlive a test in the same JVM, so they are cleared to keep tests
		// independent.
		NavigationScreenActivity.mConnectedDeviceName = null;
		NavigationScreenActivity.HW_VERSION = null;
		NavigationScreenActivity.SW_VERSION = null;
		NavigationScreenActivity.SERIAL_NO = null;
		NavigationScreenActivity.fmMajorValue = 0;
		NavigationScreenActivity.fmMinorValue = 0;
		host = new AndroidHost();
	}

	@After
	public void tearDown() throws InterruptedException {
		host.shutdown();
		FmModule.unpairAll();
	}

	/** Starts the app with the EULA accepted before, and waits for the tabs. */
	protected MainTabActivity startTabs() {
		// commit writes synchronously, so the splash sees accept when it reads the preference.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("accept", true).commit();
		host.launch();
		// Covers the 2000 ms splash delay.
		host.run(2000);
		assertTrue(host.top() instanceof MainTabActivity);
		return MainTabActivity.main;
	}

	/** Opens the settings tab and, with one module paired, waits until its values are read. */
	protected ScanScreenActivity openSettings(boolean waitForModule) {
		startTabs().goToTargetTab(1);
		host.serve();
		if (waitForModule) {
			// Waits until the serial number is set, then runs 100 ms more of queued work.
			host.waitFor(() -> NavigationScreenActivity.SERIAL_NO != null);
			host.run(100);
		}
		return ScanScreenActivity.scanscreen;
	}

	/** The screen a tab shows now. */
	protected Activity screen() {
		// Two levels: the tab host's current activity is the stack, and the stack's current
		// activity is the screen.
		return ((ISimpleActivityStack) MainTabActivity.main.getLocalActivityManager().getCurrentActivity())
				.getLocalActivityManager().getCurrentActivity();
	}

	protected void click(Activity activity, int id) {
		// performClick returns false for a view with no click listener, which fails the test.
		assertTrue(activity.findViewById(id).performClick());
		host.serve();
	}

	protected String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Gives "" when no dialog has been shown.
		return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	/** Taps a button of the latest dialog. */
	protected void answerDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		host.serve();
	}

	protected void waitForState(int state) {
		// Polls until the state matches, then serves the messages the state change posted.
		host.waitFor(() -> BluetoothChatService.mState == state);
		host.serve();
	}

	protected static final int YES = DialogInterface.BUTTON_POSITIVE;
	protected static final int NO = DialogInterface.BUTTON_NEGATIVE;
}
