/*
 * Screen that only inflates the learnmore layout; onResume logs under the application-wide tag,
 * not this class's TAG.
 */
package com.soldanix.tranzitbluhf.activity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.soldanix.tranzitbluhf.R;
import com.soldanix.tranzitbluhf.application.ISimpleApplication;

public class LearnMoreScreenActivity extends Activity {
	private static final String TAG = "LearnMoreScreen";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.learnmore);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		Log.d(ISimpleApplication.TAG, "onCreate ");

	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}
}
