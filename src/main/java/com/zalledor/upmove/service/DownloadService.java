/*
 * An abstract Android service that downloads a batch of remote files to local paths in a
 * background AsyncTask and reports progress through one notification. Subclasses supply the map of
 * remote URL to local path, plus the notification icon, flags and target activity, and they
 * receive the success count and the failed entries when the batch ends. onCreate starts the task
 * only while the static running flag is clear. A start with the stop action stops the service, and
 * onDestroy cancels the task. The task's callbacks share successCount, numTotalFiles and
 * targetFiles with the outer service.
 */
package com.zalledor.upmove.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.osmdroid.tileprovider.util.StreamUtils;

public abstract class DownloadService extends Service {
	
	/**
	 * Every progress, error and end notification is posted under this one id, so each replaces the
	 * last, and the stop action cancels it.
	 */
	public static final int SERVICE_ID = 1052932;
	public static final String I_ACTION_STOP = "stop";
	
	public static final int BYTES_BUFFER_SIZE = 32768;
	private final IBinder binder = new DownloadServiceBinder();
	private NotificationManager notificationManager;
	/**
	 * Static, so it is shared by every instance. It is set in onCreate and cleared in onDestroy,
	 * which keeps a second task from starting while one is alive.
	 */
	protected static boolean isRunning = false;
	private AsyncDownloadTask task = null;
	
	/**
	 * successCount counts files that already existed locally as well as files fully downloaded.
	 */
	private int successCount, numTotalFiles;
	
	private HashMap<String,String> targetFiles = null;
	
	public static boolean isRunning() {
		return isRunning;
	}

	@Override
	public void onCreate() {
		if(!isRunning) {
			isRunning = true;
			this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			
			task = new AsyncDownloadTask();
			task.execute();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			// The action is compared case-insensitively. If anything in the check throws, the
			// exception is printed and the start continues as a normal one.
			if(intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase(I_ACTION_STOP)) {
				stopSelf(startId);
				notificationManager.cancel(SERVICE_ID);
				
				return START_NOT_STICKY;
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		this.targetFiles = getTargetFiles();
		// A start while the download runs leaves the counters to the running task.
		if(this.targetFiles != null && (task == null || task.getStatus() == AsyncTask.Status.FINISHED)) {
			this.successCount = 0;
			this.numTotalFiles = this.targetFiles.size();
		}
		
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		// cancel(true) also interrupts the worker thread. The read loop checks isCancelled and
		// deletes the partly written file.
		if(task != null && !task.isCancelled()) {
		    task.cancel(true);
		}
		
		isRunning = false;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Returning null makes the read loop fall back to the text notification. Subclasses may
	 * override this to show a custom progress view.
	 */
	protected RemoteViews getProgressView(int currentNumFile, int totalNumFiles, int currentReceivedBytes, int totalNumBytes) {
		return null;
	}
	
	protected void showNotification(String textTicker, String title, String text) {

		// The notification opens the subclass's activity when tapped.
		Notification notification = new Notification(getNotificationIcon(),
				textTicker, System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getIntentForLatestInfo()), PendingIntent.FLAG_IMMUTABLE);

		notification.setLatestEventInfo(getApplicationContext(),
				title,
				text,
				contentIntent);
		
		notification.flags = getNotificationFlag();

		notificationManager.notify(SERVICE_ID, notification);
	}
	
	/**
	 * Builds the same notification as showNotification. It is used for the cancel and finish
	 * messages.
	 */
	protected void showNotificationEnd(String textTicker, String title, String text) {

		Notification notification = new Notification(getNotificationIcon(),
				textTicker, System.currentTimeMillis());

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, getIntentForLatestInfo()), PendingIntent.FLAG_IMMUTABLE);

		notification.setLatestEventInfo(getApplicationContext(),
				title,
				text,
				contentIntent);
		
		notification.flags = getNotificationFlag();

		notificationManager.notify(SERVICE_ID, notification);
	}
	
	/**
	 * Uses the given view as the notification's whole content instead of a title and text.
	 */
	protected void showNotification(RemoteViews remoteView, String text) {
		Notification notification = new Notification(getNotificationIcon(), text, System.currentTimeMillis());
        notification.contentView = remoteView;
		notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, getIntentForLatestInfo()), PendingIntent.FLAG_IMMUTABLE);
        notification.flags = getNotificationFlag();

		notificationManager.notify(SERVICE_ID, notification);
	}
	
	/**
	 * In milliseconds, so 1 second. This applies only to the download connection, not to the size
	 * probe in getFileSizeAtURL.
	 */
	protected int getConnectTimeout() {
		return 1000;
	}
	
	protected int getReadTimeout() {
		return 1000;
	}
	
	/**
	 * Thresholds are strict: 1024 gives "1024 B", 1536 gives "1.5 KB" and 2097152 gives "2.0 MB".
	 * The decimal separator follows the default locale.
	 */
	protected String getStringByteSize(int bytes) {
		if (bytes > (1024*1024)) {
			return String.format("%.1f MB", (bytes/(1024*1024f)));
		} else if (bytes > 1024) {
			return String.format("%.1f KB", (bytes/(1024f)));
		}
		return String.format("%d B", bytes);
	}
	
	protected abstract int getNotificationIcon();
	protected abstract int getNotificationFlag();
	protected abstract Class<?> getIntentForLatestInfo();
	/**
	 * Keys are remote URLs and values are local paths. A null map skips the counter reset in
	 * onStartCommand.
	 */
	protected abstract HashMap<String, String> getTargetFiles();
	/**
	 * Runs on the main thread from onPostExecute, before the end notification. failedFiles uses
	 * the same URL-to-path keys.
	 */
	protected abstract void onFinishDownload(int successCount, HashMap<String, String> failedFiles);

	private class AsyncDownloadTask extends AsyncTask<Void, Void, Void> {
		private HashMap<String, String> failedFiles = null;
		
        /**
         * Kept if the package info lookup in onPreExecute fails.
         */
        private String useragent = "upmove/android";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground and fetches the target map afresh for
			// this run.
			successCount = 0;
			
			targetFiles = getTargetFiles();
			numTotalFiles = targetFiles.size();
			
			this.failedFiles = new HashMap<String, String>();
			
			try {
				useragent = "upmove/android(Version: " + getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName + ")";
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Opens a plain connection with no timeouts or user agent. It returns the Content-Length,
		 * or -1 when that is unknown or any exception occurs.
		 */
		public int getFileSizeAtURL(URL url) {
			int filesize = -1;
			try {
		        HttpURLConnection http = (HttpURLConnection) url.openConnection();
		        filesize  = http.getContentLength();
		        http.disconnect();
		       
			} catch (Exception e) {}
			
			return filesize;
		}
		
		/**
		 * Only the immediate parent directory is checked; mkdirs then creates any missing
		 * ancestors.
		 */
		private final boolean assertFolderStructure(File folder) {
	        File parent = folder.getParentFile();
	        if (!parent.exists()) {
	            return createFolderAndCheckIfExists(parent);
	        }
	        return true;
	    }

	    /**
	     * If mkdirs reports false, the directory may have appeared anyway, so the method waits 500
	     * ms and rechecks that it exists.
	     */
	    private final boolean createFolderAndCheckIfExists(File parentStructure) {
	        boolean createdSuccessful = true;
	        if (!parentStructure.mkdirs()) {
	            try {
	                Thread.sleep(500);
	            } catch (InterruptedException ex) {}
	            if (!parentStructure.exists()) {
	                createdSuccessful = false;
	            }
	        }
	        return createdSuccessful;
	    }
	    
		@Override
		protected Void doInBackground(Void... params) {
		    // Entries come in HashMap order, so the download order is unspecified.
		    for(Map.Entry<String, String> entry : targetFiles.entrySet()) {
		    	String remoteFilepath = entry.getKey();
		    	String localFilepath = entry.getValue();
		    	FileOutputStream fos = null;
		    	BufferedInputStream bis = null;
			    
				try {
					if(isCancelled()) {
						return null;
					}

					URL downloadurl = new URL(remoteFilepath);
										
					// Open the connection and read the data
					int filesize = getFileSizeAtURL(downloadurl);
					// A size of 0 or -1 records the entry as failed without trying the download.
					if(filesize > 0) {
						URLConnection ucon = downloadurl.openConnection();
						ucon.setRequestProperty("User-Agent", useragent);
						ucon.setConnectTimeout(getConnectTimeout());
						ucon.setReadTimeout(getReadTimeout());
	
						File localFile = new File(localFilepath);
						// An existing local file is counted as a success without being downloaded.
						// The notification is refreshed with empty text.
						if(localFile.exists()) {
							getProgressView(successCount + 1, numTotalFiles, 0, 0);
							showNotification("Map-Download", "", "");
							successCount++;
							continue;
						}
						if(assertFolderStructure(localFile)) {
			        		fos = new FileOutputStream(localFile);;
	
			        		bis = new BufferedInputStream(ucon.getInputStream());
		
			        		int bytesRead = 0, count = 0, loopCount = 0;
			        		byte[] bytesIn = new byte[BYTES_BUFFER_SIZE];
		
			        		while(!isCancelled()) {
			        			bytesRead = bis.read(bytesIn);
			        			if(bytesRead == -1)
			        				break;
			        			count += bytesRead;
		
			        			fos.write(bytesIn, 0, bytesRead);
		
			        			// refresh the notification on every 20th read
			        			if(!isCancelled() && (loopCount++ % 20) == 0) {
					        		RemoteViews progressView = getProgressView(successCount+1, numTotalFiles, count, filesize);
					        		
					        		if(progressView == null) {
					        			String textTicker = String.format("Download Progress (%d / %d)", (successCount+1), numTotalFiles);
					        			String text = String.format("%s / %s", getStringByteSize(count), getStringByteSize(filesize));
		
					        			if(!isCancelled()) {
					        				showNotification("Downloading File(s)", textTicker, text);
					        			}
					        		} else {
					        			if(!isCancelled()) {
					        				showNotification(progressView, "Downloading File(s)");
					        			}
					        		}
			        			}
			        		}
		
			        		// Both streams are closed before the cancel check, so a partial file
			        		// can be deleted.
			        		fos.close();
			        		bis.close();
		
			        		// If cancelled mid-file, the partial file is removed, and onCancelled
			        		// runs instead of onPostExecute.
			        		if(isCancelled()) {
			        			localFile.delete();
					    		return null;
					    	}
			        		
			        		successCount++;
			            }
					} else {
						this.failedFiles.put(remoteFilepath, localFilepath);
					}
				} catch (Exception e) {
	                e.printStackTrace();
	                // The streams are closed and a file this run began is removed, or the next run
	                // would find it and count it as downloaded.
	                StreamUtils.closeStream(bis);
	                if(fos != null) {
	                	StreamUtils.closeStream(fos);
	                	new File(localFilepath).delete();
	                }
		            // The name shown is the last path segment of the URL.
		            showNotification("Download Failed", "Download Progress", "Failed: " + new File(remoteFilepath).getName());
		            this.failedFiles.put(remoteFilepath, localFilepath);
				}
			}

			return null;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// On a cancel, onFinishDownload is not called, so the subclass gets no result.
			showNotificationEnd("Download Cancelled", "Abgebrochen", "Cancelled");
		}

		@Override
		protected void onPostExecute(Void response) {
			super.onPostExecute(response);
			
			onFinishDownload(successCount, this.failedFiles);
			
			String text = "Finished";
			// For example, with 5 files and 3 successes the text reads "Finished (2 download(s)
			// failed)". Skipped existing files count as successes.
			if(successCount != numTotalFiles) {
				text = String.format("Finished (%d download(s) failed)", (numTotalFiles - successCount));
			}
			
			showNotificationEnd("Download Finished", "Synchronisation abgeschlossen", text);
			
			// Stopping the service leads to onDestroy, which clears the running flag so a later
			// start can run again.
			DownloadService.this.stopSelf();
		}
	}

	/**
	 * Lets clients bound in the same process reach the service instance. getService is visible
	 * only within this package.
	 */
	public class DownloadServiceBinder extends Binder {
		DownloadService getService() {
			return DownloadService.this;
		}
	}

}
