/*
 * Stand-in for the crash reporting SDK's entry point (no registry serves it): with() takes the
 * kits so that the app starts; nothing is reported anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

	public static void with(Context context, Object... kits) {
	}
}
