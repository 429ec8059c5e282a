/*
 * Maps the connectivity code to one of three fixed phrases; any code other than Wi-Fi or mobile
 * yields the not-connected phrase.
 */
package com.weldenia.utills;

import android.content.Context;

public class NetworkUtil {

	/**
	 * Describes FunctionUtills.getConnectivityStatus in words; NetStartReceiver compares them.
	 */
	public static String getConnectivityStatusString(Context context) {
		int conn = FunctionUtills.getConnectivityStatus(context);
		if (conn == FunctionUtills.TYPE_WIFI)
			return "Wifi enabled";
		else if (conn == FunctionUtills.TYPE_MOBILE)
			return "Mobile data enabled";
		return "Not connected to Internet";
	}
}
