package com.syleren.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	/** The Constant ISO_US. */
	private static final String ISO_US = "us";

	/** Operator name and model of a US device that is not treated as international. */
	private static final String MODEL_HUAWEI_M860 = "metropcs huawei-m860";
	
	/**
	 * Push notification support is tied only to the platform version check below.
	 */
	public static boolean deviceSupportPNS() {
		return isVersionHigherThanFroyo();
	}

	public static boolean isVersionHigherThanFroyo() {
		return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Determine if the device is a US or international device.
	 *
	 * @return true, if is international device
	 */
	public static boolean isInternationalDevice(Context context) {
		// The service is fetched through the application context, so any Context passed in will
		// do.
		TelephonyManager teleManager = (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		String countryISO = teleManager.getNetworkCountryIso();
		String model = teleManager.getNetworkOperatorName() + " " + android.os.Build.MODEL;

		// Only a network country ISO of "us" or an exact operator-plus-model match counts as US; a
		// null ISO or any other value makes the device international.
		return !((countryISO != null && countryISO.equalsIgnoreCase(ISO_US)) || (model != null && model.equalsIgnoreCase(MODEL_HUAWEI_M860)));
	}
}
