/*
 * Stores and reads login credentials and a few feature flags in one private SharedPreferences
 * file, which every call reopens through getSharedPreferences. Setters write with commit, which
 * writes synchronously and reports whether it succeeded. Getters return the stored value or a
 * fixed default.
 */
package com.zalledor.upmove.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalledor.upmove.servergateway.UpmoveApiGateway;

public final class SettingsHelper {
	public static final String SP_USERNAME = "com.brisalor.username",
							   SP_PASSWORD = "com.brisalor.password";
	
	/**
	 * A null username removes the key and returns true without checking the commit result. A
	 * non-null username returns commit's outcome, so false means nothing was stored.
	 */
	public static final boolean setUsername(Context context, String username) {
		if (username == null) {
			getSharedPreferences(context).edit().remove(SP_USERNAME).commit();
			return true;
		} else {
			return getSharedPreferences(context).edit().putString(SP_USERNAME, username).commit();
		}
	}

	public static final String getUsername(Context context) {
		return getSharedPreferences(context).getString(SP_USERNAME, null);
	}

	/**
	 * Same rule as setUsername: null clears the entry and always returns true.
	 */
	public static final boolean setPassword(Context context, String password) {
		if (password == null) {
			getSharedPreferences(context).edit().remove(SP_PASSWORD).commit();
			return true;
		} else {
			return getSharedPreferences(context).edit().putString(SP_PASSWORD, password).commit();
		}
	}

	public static final String getPassword(Context context) {
		return getSharedPreferences(context).getString(SP_PASSWORD, null);
	}

	public static final boolean isEnergySavingOn(Context context) {
		return getSharedPreferences(context)
				.getBoolean("com.brisalor.saveenergy", false);
	}
	
	/**
	 * Map download defaults to true when never set, while energy saving defaults to false.
	 */
	public static final boolean isMapDownloadOn(Context context) {
		return getSharedPreferences(context)
				.getBoolean("com.brisalor.download", true);
	}

	public static final boolean isAutoPauseOn(Context context) {
		// The default comes from the UpmoveApiGateway singleton and is evaluated on every call,
		// even when a stored value exists, so the gateway must be obtainable whenever this runs.
		return getSharedPreferences(context).getBoolean("com.brisalor.configautomaticpause", UpmoveApiGateway.getInstance().getAutoPauseDefaultValue());
	}
	
	private static final SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences("com.zalledor.upmove",
				Context.MODE_PRIVATE);
	}
}
