/*
 * Reads telephony data from TelephonyManager and checks whether the current network operator
 * appears in a given list of codes. isProvider compares the integer returned by
 * getMobileNetworkCode against each list entry and falls back to false on any failure.
 */
package com.zalledor.upmove.helper;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

public final class ProviderHelper {
	private static final String TAG = ProviderHelper.class.getSimpleName();
	
	/**
	 * Drei, Hutchingson
	 */
	public static final Integer[] DREI_HUTCHINGSON = new Integer[] {
		23205, 23210
	};
	
	public static final boolean isProvider(Context context, Integer[] mncs) {
		// Any exception, including one from a null list or a null entry, ends the search and
		// yields false. A null entry stops the loop even when a later entry would match.
		try{
			int mnc = getMobileNetworkCode(context);
			for (int i=0; i < mncs.length; i++) {
				if (mncs[i].intValue() == mnc) {
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public static final String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		return tm.getDeviceId(); // get IMEI
	}

	public static final int getMobileNetworkCode(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		// The operator string is the MCC followed by the MNC, and the whole string is parsed, so
		// both the result and the list entries are combined codes.
		String networkOperator = tm.getNetworkOperator();
		
		// The result stays 0 when the operator is null or does not parse as an integer, and
		// isProvider then matches only a list that contains 0.
		int mnc = 0;
		if (networkOperator != null) {
			try {
				mnc = Integer.valueOf(networkOperator);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Could not parse networkOperator");
			}
		}
		
		return mnc;
	}
}
