/*
 * Shows the connected Bluetooth module's name, software and hardware version lines and FM
 * frequency, and lets the user rename the module, pick a new frequency on two wheels, and lock the
 * screen. onCreate builds the views, listeners, the filtered paired-device list and both wheels,
 * then publishes the activity and three dialog runnables through static fields. onResume either
 * auto-connects when exactly one valid paired device exists, shows a device-list fragment when
 * there are several, or fills the views. Two local broadcasts registered in onResume then refresh
 * the views or show an error. Commands go out through NavigationScreenActivity.sendMessage, and
 * the frequency and connection state are read from static fields of NavigationScreenActivity and
 * BluetoothChatService.
 */
package com.soldanix.tranzitbluhf.activity;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvaza.picker.adapters.AbstractWheelTextAdapter;
import com.dorvaza.picker.widget.OnWheelChangedListener;
import com.dorvaza.picker.widget.OnWheelScrollListener;
import com.dorvaza.picker.widget.WheelView;
import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.application.ISimpleApplication;
import com.soldanix.tranzitbluhf.fragment.BluetoothDeviceItemFragment;
import com.soldanix.tranzitbluhf.protocol.ProtocolList;
import com.soldanix.tranzitbluhf.service.BluetoothChatService;
import com.soldanix.tranzitbluhf.util.LocaleUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * Every button click is routed to onClick, which branches on the view id; device picks from the
 * list fragment arrive through onListFragmentInteraction.
 */
public class ScanScreenActivity extends BaseActivity implements View.OnClickListener, BluetoothDeviceItemFragment.OnListFragmentInteractionListener {
	protected static final String TAG = "ScanScreen";
	/**
	 * Set in onCreate to the newest instance; initBluetoothViews uses it as the adapter context
	 * and onCreate uses it for the lock-password lookup.
	 */
	public static ScanScreenActivity scanscreen;

	/**
	 * True from onCreate or onResume until onPause, onStop or onDestroy clears it, so it reflects
	 * whether this screen is in the foreground.
	 */
	public static boolean isScFront = false;

	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * Assigned in onCreate and null before the first onCreate; they are not posted anywhere in
	 * this class, so outside code must run them on the UI thread because they show dialogs and
	 * touch views.
	 */
	public static Runnable LModerunnable, runnable, namerunnable;
	RelativeLayout FMPopUpValue;
	private View mProgressBar;

	private TextView sw_ver, hw_ver, notConLble;
	public EditText modName;
	Button mConfirm, ChangeBtn, noneIdValue, selectIdValue, ClearPDLBtn,
			learnModeBtn, ProgrMDBtn;
	/**
	 * Static like transparentView, so the references point at the views of the most recently
	 * created instance.
	 */
	static Button switchBtn;
	FreqMajorAdapter FMajor;
	FreqMinorAdapter FMinor;

	/**
	 * transparentView is shown while the screen is locked; it has this activity as click listener
	 * but onClick has no case for its id, so tapping it does nothing.
	 */
	static RelativeLayout transparentView, notConnectedView;
	ScrollView scrlView;
	InputStream instr;

	OutputStream outstr;
	BluetoothSocket mBluetoothSocket;
	/**
	 * Mirrors the lock button: set from the stored password in onCreate and toggled on each
	 * SwitchId click.
	 */
	boolean Lock = false;

    /**
     * 88 is also the first major wheel entry and the offset in getMajorPosValue; the click
     * handlers write the literal "88" and ".0" rather than these constants.
     */
    public static final int FREQ_MAJOR_DEFAULT = 88;
    public static final int FREQ_MINOR_DEFAULT = 0;

	LinkedHashMap<String, String> adcvalhm;
	LinkedHashMap<String, LinkedHashMap<String, String>> carModels;

	// Bluetooth connection states
	public static final int STATE_NONE = 0; // we're doing nothing
	/**
	 * Of these states, only STATE_CONNECTED is compared against BluetoothChatService.mState in
	 * this class.
	 */
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device

	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	private WheelView freqMajorIdValue, freqMinorIdValue;

	private TextView majorIdValue, minorIdValue;

    private RelativeLayout mScanContainer;

    /**
     * Filled once in onCreate by loadPairedDevices, so it is non-null afterwards and holds only
     * devices that pass isValidPairedDevice; its size picks the branch in onResume.
     */
    private List<BluetoothDevice> mPairedDevices;

    /**
     * Captured when the name field gains focus, and written back when the change button is pressed
     * with an empty name.
     */
    private String mPreviousModuleName;
	/**
	 * Updated when a wheel finishes scrolling and when the popup is cancelled; setFMId reads the
	 * wheels directly rather than these values.
	 */
	private static int finalMajorValue, finalMinorValue;
	/**
	 * Shared by both wheels: true from scroll start to scroll end. The onChanged handlers test it
	 * but have an empty body.
	 */
	private boolean scrolling = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initializeViews, because findViewById returns null without
		// it.
		setContentView(R.layout.scan);

		// Views are bound before listeners are attached, and the paired list is loaded before
		// onResume reads its size.
		initializeViews();
		setListeners();
        loadPairedDevices();
        FMFreqMajorSetup();
		FMFreqMinorSetup();

		// Set after the wheels are built; initBluetoothViews later needs it as the adapter
		// context.
		scanscreen = ScanScreenActivity.this;
		isScFront = true;

		// Example: with fmMajorValue 101 and fmMinorValue 5, the message is the fmalertlbl text
		// followed by " 101.5 MHz.", shown through the "FM CFM" branch of dispAlertBoxPM.
		runnable = new Runnable() {
			@Override
			public void run() {
				dispAlertBoxPM(
						"FM CFM",
						getResources().getString(R.string.fmalertlbl) + " "
								+ Integer.toString(NavigationScreenActivity.fmMajorValue)
								+ "."
								+ Integer
										.toString(NavigationScreenActivity.fmMinorValue)
								+ " MHz.", "", "", true);
			}
		};

		namerunnable = new Runnable() {
			@Override
			public void run() {
				// Resets the button label to edit mode after a successful save, since the SET_NAME
				// send in onClick leaves it in save mode.
				showSettingsSavedDialog();
				ChangeBtn.setText(R.string.editModuleName);
				modName.clearFocus();
			}
		};

		LModerunnable = new Runnable() {
			@Override
			public void run() {
				dispAlertBoxPM(
						"Learning Mode activated",
						getResources().getString(R.string.learnact), "", "",
						true);
			}
		};

		Resources r = getResources();

		// A non-empty stored password starts the screen locked, with the lock icon and the overlay
		// visible; an empty one starts it unlocked with the overlay gone.
		if (!PasswordScreenActivity.getLockPwd(scanscreen).equals("")) {
			Lock = true;
			// getIdentifier looks the drawable up by name in the given package and returns 0 when
			// no match exists.
			switchBtn.setBackgroundResource(r.getIdentifier("lock", "drawable",
					"com.tranzitbluhf"));
			transparentView.setVisibility(View.VISIBLE);
		} else {
			Lock = false;
			switchBtn.setBackgroundResource(r.getIdentifier("unlock",
					"drawable", "com.tranzitbluhf"));
			transparentView.setVisibility(View.GONE);
		}
		// onResume sends FMREAD only when this label is visible, so the first resume after
		// creation does not send it; the label becomes visible only once initBluetoothViews finds
		// no connection.
		notConLble.setVisibility(View.GONE);
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
        Log.d(ISimpleApplication.TAG, "- ON RESUME -");
        isScFront = true;
		// A visible label means the last refresh found no connection, so a name/frequency read is
		// requested again on return to the screen.
		if (notConLble.getVisibility() == View.VISIBLE) {
            Log.d(ISimpleApplication.TAG, "- LOADING DATA -");
			NavigationScreenActivity.sendMessage("FMREAD", ProtocolList.NAMEREAD);
		}
        // Registered here and unregistered in onPause, so connection broadcasts are handled only
        // while the screen is resumed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectReceiver,
                new IntentFilter("bluetooth_device_initialized"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mFailedConnectReceiver,
                new IntentFilter("bluetooth_device_failed_connection"));
        // Example: not connected with one valid paired device starts the service with no address;
        // with two, the user picks from a list; when connected, or when there are no valid
        // devices, the views are filled directly, which shows the not-connected panel in the
        // second case.
        if (BluetoothChatService.mState != STATE_CONNECTED && mPairedDevices != null
                && mPairedDevices.size() == 1) {
            BluetoothChatService.startServiceWithButton(this);
        } else if (BluetoothChatService.mState != STATE_CONNECTED && mPairedDevices != null
                && mPairedDevices.size() > 1) {
            Log.d(ISimpleApplication.TAG, "ScanScreenActivity onResume " +
                    "STATE not equal to connected loading fragment STATE:" + Integer.toString(BluetoothChatService.mState));
            loadDeviceListFragment();
        } else {
            initBluetoothViews();
        }
	}

	/**
	 * Refreshes the views once a device reports it is initialized, which also removes the device
	 * list when the state is connected.
	 */
	private BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			initBluetoothViews();
		}
	};

	/**
	 * Passes the intent on so an optional "message" extra can replace the default error text.
	 */
	private BroadcastReceiver mFailedConnectReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
            Log.d(ISimpleApplication.TAG, "Failed Connect");
            showFailedToConnectDialog(intent);
		}
	};

	@Override
	public synchronized void onPause() {
        super.onPause();
        Log.d(ISimpleApplication.TAG, "- ON PAUSE -");
        isScFront = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFailedConnectReceiver);
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(ISimpleApplication.TAG, "-- ON STOP --");
		isScFront = false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        Log.d(ISimpleApplication.TAG, "ScanScreen--- ON DESTROY ---");
        isScFront = false;
	}

	/**
	 * Binds every view field; under a French locale several buttons and labels shrink to 13 sp,
	 * because setTextSize with a single argument uses scaled pixels.
	 */
	private void initializeViews() {
        mScanContainer = findViewById(R.id.scanContainer);
		mConfirm = findViewById(R.id.confirmId);
		ChangeBtn = findViewById(R.id.changeId);
		modName = findViewById(R.id.edtId);
        modName.setHint(getResources().getString(R.string.mdName));
		noneIdValue = findViewById(R.id.noneId);
		selectIdValue = findViewById(R.id.setFMId);
		FMPopUpValue = findViewById(R.id.FMPopUp);
		switchBtn = findViewById(R.id.SwitchId);
		ClearPDLBtn = findViewById(R.id.ClearPDLId);
		transparentView = findViewById(R.id.transparentId);
		notConnectedView = findViewById(R.id.notConnectedId);
		if (LocaleUtil.isFrance(this)) {
			mConfirm.setTextSize(13);
			ChangeBtn.setTextSize(13);
			ClearPDLBtn.setTextSize(13);
		}
		freqMajorIdValue = findViewById(R.id.freqMajorId);
		freqMinorIdValue = findViewById(R.id.freqMinorId);
		TextView freqlbl = findViewById(R.id.freqId);
		majorIdValue = findViewById(R.id.majorId);
		minorIdValue = findViewById(R.id.minorId);
		TextView mhIdValue = findViewById(R.id.mhId);
		if (LocaleUtil.isFrance(this)) {
			freqlbl.setTextSize(13);
			majorIdValue.setTextSize(13);
			minorIdValue.setTextSize(13);
			mhIdValue.setTextSize(13);
		}
		sw_ver = findViewById(R.id.SWNoId);
		hw_ver = findViewById(R.id.HWNoId);

		notConLble = findViewById(R.id.notConId);

        mProgressBar = findViewById(R.id.progressBar);
    }

    /**
     * All buttons, the overlay and the name field share this activity's onClick; focus and text
     * watchers on the name field drive its edit mode.
     */
    private void setListeners() {
        mConfirm.setOnClickListener(this);
        ChangeBtn.setOnClickListener(this);
        noneIdValue.setOnClickListener(this);
        selectIdValue.setOnClickListener(this);
        switchBtn.setOnClickListener(this);
        ClearPDLBtn.setOnClickListener(this);
        transparentView.setOnClickListener(this);
        modName.setOnClickListener(this);
        modName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The text is recorded when focus is gained. An empty entry can therefore be
                // rolled back to what was there before editing.
                if (hasFocus) {
                    mPreviousModuleName = modName.getText().toString();
                    // onClick compares the button label with this string to decide between sending
                    // the name and entering edit mode, so the label doubles as the mode flag.
                    ChangeBtn.setText(R.string.save_bluetooth_name);
                    modName.setBackgroundResource(android.R.drawable.edit_text);
                }
            }
        });
        modName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires on each change the user types once the text is 15 characters or
                // longer, not when a refresh sets it. It only warns and does not stop further input.
                if (s.length() >= 15 && modName.hasFocus()) {
                    showMaxLengthWarning();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread and posts it otherwise.
     * Version lines first get the app name as a placeholder; they are overwritten only when
     * connected and the version is known.
     */
    private void initBluetoothViews() {
        runOnUiThread(new Runnable() {
            public void run() {
                Log.d(ISimpleApplication.TAG, "-In Handler handler -");
                mProgressBar.setVisibility(View.VISIBLE);
                // Focus is cleared before the text changes, so the length watcher, which requires
                // focus, stays silent during a refresh.
                modName.clearFocus();
                sw_ver.setText(": " + getResources().getString(R.string.app_name));
                hw_ver.setText(": " + getResources().getString(R.string.app_name));
                Log.d(ISimpleApplication.TAG, " init Bluetooth views Connection State: " + BluetoothChatService.mState);
                if (BluetoothChatService.mState != STATE_CONNECTED) {
                    modName.setText("");
                    notConnectedView.setVisibility(View.VISIBLE);
                    notConLble.setVisibility(View.VISIBLE);
                } else {
                    modName.setText(NavigationScreenActivity.mConnectedDeviceName);
                    notConnectedView.setVisibility(View.GONE);
                    notConLble.setVisibility(View.GONE);
                    if (NavigationScreenActivity.SW_VERSION != null) {
                        sw_ver.setText(": " + NavigationScreenActivity.SW_VERSION);
                    }
                    if (NavigationScreenActivity.HW_VERSION != null) {
                        hw_ver.setText(": " + NavigationScreenActivity.HW_VERSION);
                    }
                    // Once connected, the device list fragment is no longer needed and is removed.
                    removeDeviceListFragment();
                }
                FMPopUpValue.setVisibility(View.GONE);
                // These adapters are used here and in onClick only for index lookups; the wheels
                // keep the adapters set in the setup methods. A stored value missing from the
                // lists, such as major 0, yields index -1, which goes to setCurrentItem unchanged.
                FMajor = new FreqMajorAdapter(scanscreen);
                FMinor = new FreqMinorAdapter(scanscreen);
                freqMajorIdValue.setCurrentItem(FMajor.getIndexMajor(Integer
                        .toString(NavigationScreenActivity.fmMajorValue)));
                freqMinorIdValue.setCurrentItem(FMinor.getIndexMinor(Integer
                        .toString(NavigationScreenActivity.fmMinorValue)));
                // The labels come from the wheel position, not from the stored value: item 13
                // gives 13 + 88 = 101, and minor item 5 gives ".5".
                majorIdValue.setText(Integer.toString(getMajorPosValue(freqMajorIdValue
                        .getCurrentItem())));
                minorIdValue.setText("."
                        + Integer.toString(getMinorPosValue(freqMinorIdValue
                        .getCurrentItem())));
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Delegates to dispAlertBox with a fixed title and the clearpairdevices text.
		case R.id.ClearPDLId:
			dispAlertBox("Clear Paired list!!", getResources().getString(
					R.string.clearpairdevices), "", "", true);
			break;
		case R.id.SwitchId:

			Intent userLock = new Intent(ScanScreenActivity.this,
					PasswordScreenActivity.class);
			Resources r = getResources();

			scrlView = findViewById(R.id.scrollId);
			Log.v("ImageName", switchBtn.getResources()
					.getResourceName(R.id.SwitchId));
			// Unlocking clears the flag and opens the password screen, leaving icon and overlay as
			// they are. Locking sets the flag, opens the password screen only when no password
			// exists yet, and immediately shows the overlay and the lock icon.
			if (Lock) {
				Lock = false;
				startActivity(userLock);
			} else {
				Lock = true;
				if (PasswordScreenActivity.getLockPwd(ScanScreenActivity.this).equals("")) {
					startActivity(userLock);
				}
				transparentView.setVisibility(View.VISIBLE);
				switchBtn.setBackgroundResource(r.getIdentifier("lock",
						"drawable", "com.tranzitbluhf"));
			}
			break;
		case R.id.changeId:
			// Non-empty name: in save mode it is sent with SET_NAME, otherwise the field enters
			// edit mode. Empty name: the previous name is restored, focus moves to the container
			// so the field leaves edit mode, and a toast explains the rule.
			if (modName.getText().length() > 0) {
				if (ChangeBtn.getText().toString().equalsIgnoreCase(getString(R.string.save_bluetooth_name))) {
					String name = modName.getText().toString();
					hideSoftKeyboard();
					// The label stays in save mode here; namerunnable switches it back after the
					// module confirms.
					NavigationScreenActivity.sendMessage(name, ProtocolList.SET_NAME);
				} else {
					ChangeBtn.setText(R.string.save_bluetooth_name);
					modName.requestFocus();
				}
			} else {
				modName.setText(mPreviousModuleName);
				ChangeBtn.setText(getString(R.string.editModuleName));
				mScanContainer.requestFocus();
				hideSoftKeyboard();
				Toast.makeText(this, "Bluetooth Device Name cannot be empty.", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.confirmId:
			// Opens the popup with the wheels at the stored frequency. Before the first refresh
			// the adapters are null, so both wheels go to item 0, which is 88.0. A stored 0.0 is
			// shown as 88.0 in the labels.
			FMPopUpValue.setVisibility(View.VISIBLE);
			FMPopUpValue.requestFocus();
			if (FMajor == null) {
				freqMajorIdValue.setCurrentItem(0);
			} else {
				freqMajorIdValue.setCurrentItem(FMajor
						.getIndexMajor(Integer
								.toString(NavigationScreenActivity.fmMajorValue)));
			}
			if (FMinor == null) {
				freqMinorIdValue.setCurrentItem(0);
			} else {
				freqMinorIdValue.setCurrentItem(FMinor
						.getIndexMinor(Integer
								.toString(NavigationScreenActivity.fmMinorValue)));
			}
			try {

				// Comparing the decimal strings with "0" is the same as testing both ints for
				// zero.
				if (Integer.toString(NavigationScreenActivity.fmMajorValue)
						.equals("0")
						&& Integer
								.toString(NavigationScreenActivity.fmMinorValue)
								.equals("0")) {

					majorIdValue.setText("88");
					minorIdValue.setText(".0");

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.noneId:
			// Cancels the popup: the wheels and labels go back to the stored frequency, and the
			// static final values are resynchronised with it.
			FMPopUpValue.setVisibility(View.GONE);
			if (FMajor == null) {
				freqMajorIdValue.setCurrentItem(0);
			} else {
				freqMajorIdValue.setCurrentItem(FMajor
						.getIndexMajor(Integer
								.toString(NavigationScreenActivity.fmMajorValue)));
			}
			if (FMinor == null) {
				freqMinorIdValue.setCurrentItem(0);
			} else {
				freqMinorIdValue.setCurrentItem(FMinor
						.getIndexMinor(Integer
								.toString(NavigationScreenActivity.fmMinorValue)));
			}
			try {

				// Integer.toString never returns null, so this condition always holds and the
				// inner block always runs.
				if ((Integer.toString(NavigationScreenActivity.fmMajorValue) != null && Integer
						.toString(NavigationScreenActivity.fmMinorValue) != null)) {

					if (Integer.toString(NavigationScreenActivity.fmMajorValue)
							.equals("0")
							&& Integer
									.toString(
											NavigationScreenActivity.fmMinorValue)
									.equals("0")) {

						majorIdValue.setText("88");
						minorIdValue.setText(".0");

					} else {
						majorIdValue.setText(Integer
								.toString(NavigationScreenActivity.fmMajorValue));
						minorIdValue.setText("."
								+ Integer
										.toString(NavigationScreenActivity.fmMinorValue));
					}
					finalMajorValue = NavigationScreenActivity.fmMajorValue;
					finalMinorValue = NavigationScreenActivity.fmMinorValue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.setFMId:
            // The frequency is sent as major, minor and a trailing zero: wheels at items 13 and 5
            // give "101" + "5" + "0" = "10150"; 88.0 gives "8800".
            String majorValue = Integer.toString(getMajorPosValue(freqMajorIdValue.getCurrentItem()));
            String minorValue = Integer.toString(getMinorPosValue(freqMinorIdValue.getCurrentItem()));
            String messageFreq = majorValue.concat(minorValue).concat("0");
            Log.d(TAG, messageFreq);
            NavigationScreenActivity.sendMessage(messageFreq, ProtocolList.FM_SET);
            // The stored frequency is updated right after the send, before any reply arrives, so a
            // later refresh shows the new value.
            NavigationScreenActivity.fmMajorValue = Integer
                    .valueOf(majorValue, 10);
            NavigationScreenActivity.fmMinorValue = Integer
                    .valueOf(minorValue, 10);
            FMPopUpValue.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Shows an error dialog when connecting to the device failed.
	 */
	public void showFailedToConnectDialog(Intent intent) {
		// Only shown while still not connected, so a failure broadcast that arrives after a later
		// success is ignored.
		if (BluetoothChatService.mState != STATE_CONNECTED) {
			String message;
			if (intent.hasExtra("message")) {
				message = intent.getStringExtra("message");
			} else {
				message = getString(R.string.failed_to_connect);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(ScanScreenActivity.this);
			builder.setMessage(message).setTitle(
					R.string.error);

			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
                            // Re-enables the device list so the user can choose a device again
                            // after dismissing the error.
                            enableDeviceList();
						}
					});

			AlertDialog dialog = builder.create();
			// AlertDialog box over everything, need permission in
			// manifest
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// The window type depends on the API level: an application panel from KitKat on, a
				// system alert below it.
				dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
			} else {
				dialog.getWindow().setType(
						WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			}
			dialog.show();
		}
	}

    /**
     * Yields an empty list when the device has no Bluetooth adapter or no bonded devices;
     * otherwise keeps only devices accepted by isValidPairedDevice.
     */
    private void loadPairedDevices() {
        mPairedDevices = new ArrayList<>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> currentPairedDevices = bluetoothAdapter.getBondedDevices();
            if (currentPairedDevices.size() > 0) {
                for (BluetoothDevice device : currentPairedDevices) {
                    if (BluetoothChatService.isValidPairedDevice(device)) {
                        mPairedDevices.add(device);
                    }
                }
            }
        }
    }

    /**
     * The fragment replaces the content of scanContainer under its TAG, which is how
     * enableDeviceList and removeDeviceListFragment find it later; the transaction is not added to
     * the back stack.
     */
    public void loadDeviceListFragment() {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        BluetoothDeviceItemFragment fragment = BluetoothDeviceItemFragment.getInstance(mPairedDevices);
        fragmentTransaction.replace(R.id.scanContainer, fragment, BluetoothDeviceItemFragment.TAG);
        fragmentTransaction.commit();
    }

    /**
     * Acts only on a fragment that exists and is visible; otherwise the call does nothing.
     */
    public void enableDeviceList() {
        BluetoothDeviceItemFragment bluetoothDeviceItemFragment = (BluetoothDeviceItemFragment) getFragmentManager()
                .findFragmentByTag(BluetoothDeviceItemFragment.TAG);

        if (bluetoothDeviceItemFragment != null && bluetoothDeviceItemFragment.isVisible()) {
            bluetoothDeviceItemFragment.enableRecyclerView();
            bluetoothDeviceItemFragment.hideProgressBar();
        }
    }

    public void removeDeviceListFragment() {
        Log.d(ISimpleApplication.TAG, "Removing Device List Fragment");
        BluetoothDeviceItemFragment bluetoothDeviceItemFragment = (BluetoothDeviceItemFragment) getFragmentManager()
                .findFragmentByTag(BluetoothDeviceItemFragment.TAG);

        if (bluetoothDeviceItemFragment != null) {
            Log.d(ISimpleApplication.TAG, "Removed Fragment");
            // Removal and the back-stack pop are both asynchronous and happen after this method
            // returns.
            getFragmentManager().beginTransaction().remove(bluetoothDeviceItemFragment).commit();
            getFragmentManager().popBackStack();
        } else {
            Log.d(ISimpleApplication.TAG, "Could NOT find Fragment");
        }

    }

    /**
     * Confirms a saved name; the same window-type choice as the error dialog lets it show over
     * other windows.
     */
    public void showSettingsSavedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ScanScreenActivity.this);
        builder.setMessage(R.string.saved_successfully)
                .setTitle(R.string.app_name);

        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        // AlertDialog box over everything, need permission in
        // manifest
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_PANEL);
        } else {
            dialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        dialog.show();
    }

    /**
     * The window token comes from the focused view, so nothing happens when no view has focus or
     * the input service is unavailable.
     */
    public void hideSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

	public void showMaxLengthWarning() {
		// Built on MainTabActivity.main as its context rather than on this activity.
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(MainTabActivity.main);
		alt_bld.setTitle(R.string.app_name);
		alt_bld.setMessage(R.string.module_character_limit);
		alt_bld.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = alt_bld.create();
		alert.show();
	}

	public void dispAlertBoxPM(final String title, String message, String ok,
			String cancel, boolean toExit) {
		// The parent activity is the dialog context. The branch is chosen by exact title match, a
		// dialog appears only when toExit is true, ok and cancel are not read, an unmatched title
		// shows nothing, and exceptions while building or showing are swallowed.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this.getParent());

		// Yes opens a second dialog by calling this method again with the "Firmawre update Alert2"
		// title; No just closes.
		if (title.equals("Firmawre update")) {
			if (toExit) {
				try {
					alertbox.setMessage(message);
					alertbox.setNegativeButton(getResources().getString(
							R.string.No),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							});
					alertbox.setPositiveButton(getResources().getString(
							R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									dispAlertBoxPM(
											"Firmawre update Alert2",
											getResources().getString(
													R.string.followsteps), "",
											"", true);
								}
							});
					alertbox.setCancelable(false);
					alertbox.show();
				} catch (Exception e) {
				}
			}
		} else if (title.equals("Firmawre update Alert2")) {
			if (toExit) {
				try {
					alertbox.setMessage(message);
					alertbox.setPositiveButton(
							getResources().getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									// Enter is sent only while connected; otherwise a short toast
									// appears through NavigationScreenActivity.navActivity.
									if (BluetoothChatService.mState == STATE_CONNECTED) {
										NavigationScreenActivity.sendMessage("Enter",
												ProtocolList.EnterPM);
									} else {
										Toast.makeText(
												NavigationScreenActivity.navActivity,
												getResources()
														.getString(
																R.string.sorrynodevice),
												Toast.LENGTH_SHORT).show();
									}
								}
							});
					alertbox.setCancelable(false);
					alertbox.show();
				} catch (Exception e) {
				}
			}
		} else if (title.equals("restart")) {
			if (toExit) {
				try {
					alertbox.setMessage(message);
					alertbox.setPositiveButton(
							getResources().getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							});
					alertbox.setCancelable(false);
					alertbox.show();
				} catch (Exception e) {
				}
			} else if (title.equals("module_name_updated") && toExit) {
				try {
					alertbox.setMessage(message);
					alertbox.setPositiveButton(
							getResources().getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							});
					alertbox.setCancelable(false);
					alertbox.show();
				} catch (Exception e) {
				}
			}
		} else if (title.equals("FM CFM")) {
			// The branch used by runnable to confirm the FM frequency; OK only closes it.
			Log.i(ISimpleApplication.TAG, "Alert for FM Cfm ");
			if (toExit) {
				try {
					alertbox.setMessage(message);
					alertbox.setPositiveButton(
							getResources().getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							});
					alertbox.setCancelable(false);
					alertbox.show();
				} catch (Exception e) {
				}
			}
		} else if (title.equals("clearpdl")) {
			Log.i(ISimpleApplication.TAG, "clearpdl alert");
			if (toExit) {
				try {
					alertbox.setMessage(message);
					alertbox.setPositiveButton(
							getResources().getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							});
					alertbox.setCancelable(false);
					alertbox.show();
				} catch (Exception e) {
				}
			}
		} else if (title.equals("Enter learning mode")) {
			// Yes sends the LEARNING_MODE command; No only closes the dialog.
			if (toExit) {
				try {
					alertbox.setMessage(message);
					alertbox.setNegativeButton(getResources().getString(
							R.string.No),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {

								}
							});
					alertbox.setPositiveButton(getResources().getString(
							R.string.yes),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									Log.v(ISimpleApplication.TAG, "In Enter learning mode Alert");
									NavigationScreenActivity.sendMessage(
											"LearningMode", ProtocolList.LEARNING_MODE);
								}
							});
					alertbox.setCancelable(false);
					alertbox.show();
				} catch (Exception e) {
				}
			}
		} else if (title.equals("Learning Mode activated")) {
			// The branch used by LModerunnable; OK just logs.
			if (toExit) {
				try {
					alertbox.setMessage(message);
					alertbox.setPositiveButton(
							getResources().getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0,
										int arg1) {
									Log.v(ISimpleApplication.TAG, "Learning mode activated");
								}
							});
					alertbox.setCancelable(false);
					alertbox.show();
				} catch (Exception e) {
				}
			}
		}
	}

	/** To setup the FM Major frequency in Pop-Up */
	private void FMFreqMajorSetup() {
		// Three items are visible at once. When a scroll ends, the chosen position is turned into
		// a frequency: position 5 gives 93, which updates finalMajorValue and the major label.
		freqMajorIdValue.setVisibleItems(3);
		freqMajorIdValue.setViewAdapter(new FreqMajorAdapter(this));

		freqMajorIdValue.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {

				}
			}
		});

		freqMajorIdValue.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				int majorPosition = freqMajorIdValue.getCurrentItem();
				finalMajorValue = getMajorPosValue(majorPosition);
				majorIdValue.setText(Integer.toString(finalMajorValue));
			}
		});
	}

    @Override
    public void onListFragmentInteraction(BluetoothDevice bluetoothDevice) {
        Log.d(ISimpleApplication.TAG, "Bluetooth Device Manually Selected.");
        // A manual pick starts the service with the chosen device's address, unlike onResume's
        // single-device path, which passes none.
        BluetoothChatService.startServiceWithButton(this, bluetoothDevice.getAddress());
    }

    /** Get the Major frequency value from the position passed */
	private int getMajorPosValue(int position) {
		// Inverse of the major adapter's list: index 0 is 88 and index 19 is 107.
		return position + 88;
	}

    /**
     * Adapter for major frequency wheel
     */
    public class FreqMajorAdapter extends AbstractWheelTextAdapter {
        /**
         * Twenty entries from "88" to "107", so index i holds 88 + i, matching getMajorPosValue.
         */
        String[] majorArray = getMajors();

        protected FreqMajorAdapter(Context context) {
            super(context, R.layout.freqmajor_layout, 0);
            setItemTextResource(R.id.freqmajor_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return majorArray.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return majorArray[index];
        }

        /**
         * Exact string match: "101" gives 13, while values outside the list such as "0" or "108"
         * give -1.
         */
        public int getIndexMajor(String val) {
            List<String> list = Arrays.asList(majorArray);
            return list.indexOf(val);
        }
    }

    private String[] getMajors() {
        String[] majorValues = {"88", "89", "90", "91", "92", "93", "94", "95", "96", "97",
                "98", "99", "100", "101", "102", "103", "104", "105", "106", "107"};
        return majorValues;
    }

    /** To setup the FM Minor frequency in Pop-Up */
	private void FMFreqMinorSetup() {
		// Built the same way as the major wheel and shares its scrolling flag; scroll end writes
		// the minor label with a leading dot, for example ".5".
		freqMinorIdValue.setVisibleItems(3);
		freqMinorIdValue.setViewAdapter(new FreqMinorAdapter(this));

		freqMinorIdValue.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {

				}
			}
		});

		freqMinorIdValue.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				int minorPosition = freqMinorIdValue.getCurrentItem();
				finalMinorValue = getMinorPosValue(minorPosition);
				minorIdValue.setText("." + Integer.toString(finalMinorValue));
			}
		});
	}

    /** Get the Minor frequency value from the position passed */
	private int getMinorPosValue(int position) {
        // Identity mapping, because the minor entries are "0" to "9" at indices 0 to 9.
        return position;
	}

    private String[] getMinors() {
		String[] minorValues = { "0", "1", "2", "3", "4", "5", "6", "7", "8",
				"9" };
		return minorValues;
	}

    /**
     * Adapter for minor frequency wheel
     */
    public class FreqMinorAdapter extends AbstractWheelTextAdapter {
        /**
         * Ten entries, "0" to "9"; the adapter reuses the major layout and text view ids.
         */
        String[] minorArray = getMinors();

        protected FreqMinorAdapter(Context context) {
            super(context, R.layout.freqmajor_layout, 0);
            setItemTextResource(R.id.freqmajor_name);
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            return super.getItem(index, cachedView, parent);
        }

        @Override
        public int getItemsCount() {
            return minorArray.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return minorArray[index];
        }

        /**
         * Exact string match: "5" gives 5; any value outside 0 to 9, such as "10", gives -1.
         */
        public int getIndexMinor(String val) {
            List<String> list = Arrays.asList(minorArray);
            return list.indexOf(val);
        }
	}
}
