/*
 * Reports whether the configured locale equals Locale.FRANCE exactly; French in any other country
 * returns false.
 */
package com.soldanix.tranzitbluhf.util;

import android.content.Context;

import java.util.Locale;

public class LocaleUtil {

	public static boolean isFrance(Context context) {
		Locale currentLocale = context.getResources().getConfiguration().locale;
		if (currentLocale.equals(Locale.FRANCE)) {
			return true;
		}
		return false;
	}
}
