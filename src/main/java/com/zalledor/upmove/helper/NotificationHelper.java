/*
 * Shows and updates one ongoing progress notification per helper instance. showNotification
 * creates the manager and builder, then update and finish reuse that builder to change the text or
 * progress and post it again under the given id. showNotification must therefore run first;
 * otherwise later calls hit a null builder, whose exception update prints and finish drops
 * silently. Tapping the notification sends a broadcast instead of opening an activity.
 */
package com.zalledor.upmove.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zalledor.upmove.R;

public final class NotificationHelper {
	/**
	 * Each showNotification call overwrites both fields, so a second notification from the same
	 * instance takes over the builder used by update and finish.
	 */
	private NotificationManager mManager;
	private NotificationCompat.Builder mBuilder;

	public void showNotification(Context _context, int id,
			String _title, String _subtitle) {
		try {
			mManager = (NotificationManager) _context
					.getSystemService(Context.NOTIFICATION_SERVICE); 
			
			mBuilder = new NotificationCompat.Builder(_context);
			mBuilder.setOngoing(true);

			mBuilder.setContentTitle(_title).setContentText(_subtitle)
					.setSmallIcon(R.drawable.notification_icon);

			// A max of 0 with indeterminate set to true shows an animated bar with no value until
			// update(id, progress, max) supplies one.
			mBuilder.setProgress(0, 0, true);
			
			Intent iClick = new Intent("com.brisalor.tasks.tilesdownload.click");
			// With request code 0 and no flags, getBroadcast hands back the existing PendingIntent
			// for an equal Intent, so every notification shares the same click broadcast.
			PendingIntent piClick = PendingIntent.getBroadcast(_context,
					0, iClick, 0);
			
			mBuilder.setContentIntent(piClick);
			
			mManager.notify(id, mBuilder.build());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void addStopAction(Context _context) {
		Intent iStop = new Intent("com.brisalor.tasks.tilesdownload.stop");
		PendingIntent piStop = PendingIntent.getBroadcast(_context,
				0, iStop, 0);
		
		mBuilder.addAction(android.R.drawable.ic_media_pause, "Stop", piStop);
	}

	public final void update(int id, int progress, int max) {
		try {
			// The builder takes max before progress, so update(id, 30, 120) shows a determinate
			// bar at 30 of 120.
			mBuilder.setProgress(max, progress, false);
			mManager.notify(id, mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void update(int id, String subtitle) {
		try {
			mBuilder.setContentText(subtitle);
			mManager.notify(id, mBuilder.build());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * cancel follows the final notify at once, so the finish text and the cleared bar are at most
	 * briefly visible before the notification is removed. Exceptions are dropped without any
	 * output.
	 */
	public void finish(int id, String subtitle) {
		try {
			mBuilder.setContentText(subtitle);
			mBuilder.setProgress(0, 0, false);
			mManager.notify(id, mBuilder.build());
			mManager.cancel(id);

		} catch (Exception e) {

		}
	}

}
