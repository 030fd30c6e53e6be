/*
 * Shared base for screens hosted inside a parent activity. It pushes new screens onto the parent's
 * ISimpleActivityStack, starts GPS and network location updates, and shows a fixed set of
 * confirmation dialogs chosen by title. setProviders registers the two listeners, which write the
 * latest fix into latitude, longitude and the shared static speed; removeLocationUpdates detaches
 * them. Both replaceContentView and dispAlertBox work through getParent(), so this activity must
 * have a parent.
 */
package com.soldanix.tranzitbluhf.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.protocol.ProtocolList;

import java.util.Locale;

public class BaseActivity extends Activity {

	public static final boolean MOCK_FR_LOCALE = false;
	/**
	 * Static, so every instance shares one value: the last reported speed in metres per second,
	 * overwritten only when a fix carries a speed.
	 */
	static public float speed = 0.0f;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * The parent must be an ISimpleActivityStack or the cast throws; the intent is pushed under
	 * the serial that incrementActSerial returns.
	 */
	public void replaceContentView(Activity act, Intent intent)
	{
		ISimpleActivityStack iSStack = (ISimpleActivityStack) act.getParent();
		iSStack.push(iSStack.incrementActSerial(), intent);
	}

	/**
	 * Null until setProviders runs; removeLocationUpdates checks this before detaching anything.
	 */
	LocationManager lm;
	boolean gps_enabled = false, network_enabled = false;
	double latitude;
	double longitude;

	public void setProviders()
	{
		Log.w("setProviders()", "LocationManager started");
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// With both providers off nothing is registered, and only the enable-GPS dialog below
		// appears.
		if ((gps_enabled == false) && (network_enabled == false))
			Log.w("GPS and Network Providers are", "Disabled");

		// When GPS is off the enable-GPS dialog is shown even if the network provider is on;
		// network updates are still registered below.
		if (gps_enabled)
		{
			Log.w("GPS", "Enabled");
			// A minimum time and distance of 0 means the listener receives every update the
			// provider delivers.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListenerGps);
		}
	else
		dispAlertBox(
			"Enable GPS",
			getResources().getString(R.string.gps), "", "", true);
		if (network_enabled)
		{
			Log.w("Network Provider", "Enabled");
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListenerNetwork);
		}

	}
	
	/**
	 * The branch is chosen by exact title text, and any other title shows nothing. Button labels
	 * come from resources, and toExit is checked only in the enable-GPS branch, which shows
	 * nothing when it is false.
	 */
	public void dispAlertBox(String title, String msg, String yes,
			String no, final boolean toExit)
	{
		// Built on the parent activity's context rather than this activity.
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this
				.getParent());
		if (title.equals("Enable GPS"))
		{
			if (toExit)
			{
				try
				{
					alertbox.setMessage(msg);

					alertbox.setNegativeButton(getResources().getString(R.string.No),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{

								}
							});

					alertbox.setPositiveButton(
							getResources().getString(R.string.Enable),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1)
								{
									// Request code 1 is matched in onActivityResult when the user
									// comes back from location settings.
									startActivityForResult(
											new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS),
											1);
								}
							});

					// Not cancelable, so the user must press one of the two buttons to close it.
					alertbox.setCancelable(false);
					alertbox.show();
				} catch (Exception e)
				{

				}
			}
		}
		else if (title.equals("Clear Paired list!!"))
		{
			try
			{
				alertbox.setMessage(msg);

				alertbox.setNegativeButton(getResources().getString(R.string.No),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{

							}
						});

				alertbox.setPositiveButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								// Yes here opens a second confirmation titled Clear PDL, so
								// clearing needs two confirmations.
								dispAlertBox("Clear PDL", getResources().getString(R.string.clearpdl2), "", "", true);
							}
						});

				alertbox.setCancelable(false);
				alertbox.show();
			} catch (Exception e)
			{

			}
		}
		else if (title.equals("Clear PDL"))
		{
			try
			{
				alertbox.setMessage(msg);

				alertbox.setNegativeButton(getResources().getString(R.string.No),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{

							}
						});

				alertbox.setPositiveButton(
						getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								// Only this second yes sends the ClearPDL message with the byte
								// code passed here.
								NavigationScreenActivity.sendMessage("ClearPDL", ProtocolList.ClearPDL);
							}
						});

				alertbox.setCancelable(false);
				alertbox.show();
			} catch (Exception e)
			{

			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 1:
				// Only request code 1, the settings screen started above, is handled, and a result
				// code of 1 is only logged.
				if (resultCode == 1)
				{
					Log.w("BaseActivity", "GPS Location Serives are enabled");
				}

				break;

			default:
				break;
		}
	}
	/**
	 * GPS and network fixes both write these fields, so they hold whichever fix arrived last.
	 */
	LocationListener locationListenerGps = new LocationListener() {
		public void onLocationChanged(Location location)
		{
			Log.w("GPS", "onLocationChanged");
			if (location != null)
			{
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				Log.w("GPS Latitude is", Double.toString(latitude));
				Log.w("GPS Longitude is", Double.toString(longitude));

				Log.w("GPS Listener", "is removed");
				Log.w("Network Provider Listener", "is removed");

				// When a fix has no speed, the previous static value stays.
				if (location.hasSpeed())
				{
					speed = location.getSpeed();
					Log.w("Speed", Float.toString(speed));
				}
			}
		}

		public void onProviderDisabled(String provider)
		{
			Log.w(provider, "Disabled");
		}

		public void onProviderEnabled(String provider)
		{
			Log.w(provider, "Enabled");
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}
	};

	/**
	 * Same handling as the GPS listener, so network fixes also update latitude, longitude and
	 * speed.
	 */
	LocationListener locationListenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location)
		{
			Log.w("Network Provider", "onLocationChanged");
			if (location != null)
			{
				latitude = location.getLatitude();
				longitude = location.getLongitude();
				Log.w("Network Provider Latitude is", Double.toString(latitude));
				Log.w("Network Provider Longitude is", Double.toString(longitude));

				Log.w("Network Provider Listener", "is removed");

				Log.w("GPS Listener", "is removed");

				if (location.hasSpeed())
				{
					speed = location.getSpeed();
					Log.w("Speed", Float.toString(speed));
				}
			}

		}

		public void onProviderDisabled(String provider)
		{
			Log.w(provider, "Disabled");
		}

		public void onProviderEnabled(String provider)
		{
			Log.w(provider, "Enabled");
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{

		}
	};

	/**
	 * Detaches both listeners, and does nothing if setProviders never ran.
	 */
	public void removeLocationUpdates()
	{
		if (lm != null)
		{
			lm.removeUpdates(locationListenerGps);
			lm.removeUpdates(locationListenerNetwork);
		}
	}

	/**
	 * Always changes the default locale, but updates the resource configuration only on API 17 and
	 * newer.
	 */
	private void mockLocale(Locale locale)
	{
		Locale.setDefault(locale);
		Configuration config = getApplicationContext().getResources().getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			config.setLocale(locale);
			getApplicationContext().createConfigurationContext(config);
			getApplicationContext().getResources().updateConfiguration(config,
					getApplicationContext().getResources().getDisplayMetrics());
		}
	}

}
