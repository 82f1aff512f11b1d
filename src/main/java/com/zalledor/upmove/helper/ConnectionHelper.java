/*
 * Checks network connectivity through ConnectivityManager and sends the user to the system Wi-Fi
 * settings, either directly or through a confirmation dialog. isConnected looks only at the active
 * network. openWifiSettingsIfOffline checks the mobile and Wi-Fi types separately and counts a
 * connecting network as available. Both routes end in openWifiSettings, which starts the settings
 * screen from the given context.
 */
package com.zalledor.upmove.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

public final class ConnectionHelper {
	public static final boolean isDisconnected(Context context) {
		return !isConnected(context);
	}

	public static final boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A missing active network (null) counts as disconnected, and so does an active network
		// that is not yet connected.
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static final void openWifiSettingsIfOffline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		// A device without a mobile radio (or without Wi-Fi) has no NetworkInfo for that type.
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		Boolean mobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		Boolean wifi = wifiInfo != null && wifiInfo.isConnectedOrConnecting();        
		// The settings open only when neither radio is connected or connecting, so a mobile link
		// that is still coming up keeps the user where they are.
		if (!mobile && !wifi) {
			openWifiSettings(context);
		}
	}

	/**
	 * The dialog is shown at once and nothing is returned. The positive button opens Wi-Fi
	 * settings and the negative one only dismisses, so the caller learns neither outcome. The
	 * context must be able to show a dialog, such as an Activity.
	 */
	public static final void askUserToConnect(final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Keine Verbindung");
		builder.setMessage("Um fortzufahren aktivieren Sie bitte Ihre Datenverbindung");
		builder.setPositiveButton("Verbinden", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ConnectionHelper.openWifiSettings(context);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public static final void openWifiSettings(Context context) {
		// The intent carries no FLAG_ACTIVITY_NEW_TASK, so startActivity needs an Activity context
		// here.
		Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
		context.startActivity(intent);
	}

	/**
	 * Prevents instances, since all members are static.
	 */
	private ConnectionHelper() {

	}
}
