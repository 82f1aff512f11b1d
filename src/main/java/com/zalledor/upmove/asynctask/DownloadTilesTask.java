/*
 * Downloads each map tile covering a bounding box at each requested zoom level on a background
 * thread, reporting progress through a notification. The constructor registers a broadcast
 * receiver for three notification actions and shows the notification. The receiver flips two
 * volatile flags that the download loop polls around each tile to pause, resume or stop.
 * doInBackground first sizes each zoom's tile rectangle to get the total, then fetches tiles one
 * by one. onPostExecute or onCancel closes the notification and unregisters the receiver.
 */
package com.zalledor.upmove.asynctask;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.zalledor.upmove.helper.NotificationHelper;
import com.zalledor.upmove.utilities.MapDownloadUtils;

import java.util.Random;
import java.util.Vector;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.MyMath;

/** A Task which downloads tiles for a MapScreen */
public class DownloadTilesTask extends AsyncTask<Void, Integer, Boolean> implements
		DialogInterface.OnCancelListener {
	private static final String TAG = Receiver.class.getSimpleName();
	
	public static final String I_ACTION_PAUSE_RESUME = "com.brisalor.tasks.tilesdownload.pause";
	public static final String I_ACTION_ON_CLICK = "com.brisalor.tasks.tilesdownload.click";
	public static final String I_ACTION_STOP = "com.brisalor.tasks.tilesdownload.stop";
	
	private Context context;
	private String m_userAgent = "upmove/android";
	/**
	 * Written by the receiver on the main thread and read by the download loop, hence volatile;
	 * isCancelled below follows the same rule.
	 */
	private volatile boolean isPaused = false;

	private Receiver receiver = new Receiver();
	
	private final Vector<Integer> m_zoomLevels;
	private final BoundingBoxE6 m_screenRect;
	private final ITileSource m_tileSource;
	
	private int mTileCount;
	private int mProgress;
	private volatile boolean isCancelled;

	private NotificationHelper notificationHelper = new NotificationHelper();
	
	private int id = 0;
	
	/**
	 * Constructor.
	 *
	 * @param _context - Context of the application.
	 * @param _zoomLevels - Vector of zoom levels which shall be downloaded.
	 * @param _screenRect - screen bounding box which references the area to be downloaded.
	 * @param _tileSource - source of map tiles.
	 */
	public DownloadTilesTask(final Context _context,
			final Vector<Integer> _zoomLevels, final BoundingBoxE6 _screenRect,
			final ITileSource _tileSource) {
		super();
		this.context = _context;
		this.m_zoomLevels = _zoomLevels;
		this.m_screenRect = _screenRect;
		this.m_tileSource = _tileSource;
		this.mTileCount = 0;
		this.mProgress = 0;
		this.isCancelled = false;
		
		//init user agent
		try {
			final PackageInfo pInfo = _context.getPackageManager().getPackageInfo(
					_context.getPackageName(), 0);
			// If the package lookup fails, the default agent set on the field stays in use.
			m_userAgent = "upmove/android(Version: " + pInfo.versionName + ")";
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(I_ACTION_ON_CLICK);
		intentFilter.addAction(I_ACTION_PAUSE_RESUME);
		intentFilter.addAction(I_ACTION_STOP);
		// The receiver stays registered from construction until onPostExecute or onCancel
		// unregisters it.
		_context.registerReceiver(receiver, intentFilter);
		
		// A random int keys this task's notification, so the later update and finish calls reach
		// the same entry.
		id = new Random().nextInt();
		notificationHelper.showNotification(_context, id, "Kartendownload", "Karte wird heruntergeladen...");
	}
	
	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		final Vector<Point>	upperLeftPoints = new Vector<Point>();
		final Vector<Point>	bottomRightPoints = new Vector<Point>();
		int j = 0;
		int zoom;
		//count tiles
		for (j = 0; j < m_zoomLevels.size(); j++) {
			zoom = m_zoomLevels.get(j);
			Point upLeft = TileSystem.LatLongToPixelXY(m_screenRect.getLatNorthE6() / 1E6,
					m_screenRect.getLonWestE6() / 1E6, zoom, null);
			Point botRight = TileSystem.LatLongToPixelXY(m_screenRect.getLatSouthE6() / 1E6,
					m_screenRect.getLonEastE6() / 1E6, zoom, null);
			
			Point upperLeft = TileSystem.PixelXYToTileXY(upLeft.x, upLeft.y, null);
			// Widens the range by one tile up and to the left; for example, corner tiles (10,20)
			// and (12,22) become (9,19) to (12,22), which counts as 4 × 4 = 16 tiles toward
			// mTileCount.
			upperLeft.offset(-1, -1);
			upperLeftPoints.add(upperLeft);
			
			Point lowerRight = TileSystem.PixelXYToTileXY(botRight.x, botRight.y, null);
			bottomRightPoints.add(lowerRight);
			
			mTileCount += (lowerRight.y - upperLeft.y + 1)
					* (lowerRight.x - upperLeft.x + 1);
		}
		
		int i = 0;
		int y, x;
		//download tiles
		for (i = 0; i < m_zoomLevels.size(); i++) {
			final Point upperLeft = upperLeftPoints.get(i);
			final Point lowerRight = bottomRightPoints.get(i);

			// Number of tiles per axis at this zoom. The mod below wraps out-of-range indices,
			// such as the -1 from the offset, back into 0 to bound-1; at zoom 3 the bound is 8 and
			// x = -1 becomes 7.
			final int mapTileUpperBound = 1 << m_zoomLevels.get(i);
			for (y = upperLeft.y; y <= lowerRight.y; y++) {
				for (x = upperLeft.x; x <= lowerRight.x; x++) {
					//handle pause/resume by user; a stop or cancel while paused ends the wait
					while (isPaused && !isCancelled) {
						try {
							// Polls every half second while paused; an interrupt is swallowed and
							// the flags are simply checked again.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							
						}
					}
					
					//handle cancel by user
					if (isCancelled)
						return false;
					
					final int tileY = MyMath.mod(y, mapTileUpperBound);
					final int tileX = MyMath.mod(x, mapTileUpperBound);
					final MapTile tile = new MapTile(m_zoomLevels.get(i), tileX,
							tileY);
					// A blocking fetch. Cancel is tested again afterwards, so a stop that arrives
					// during a slow download takes effect before the next tile. Progress is
					// published before the increment, so the first tile reports 0.
					MapDownloadUtils.loadTile(m_tileSource, tile, m_userAgent);
					//update progress
					publishProgress(mProgress++);
					
					//handle cancel by user
					if (isCancelled)
						return false;
				}
			}
		}

		return true;
		
	}
	
	@Override
	protected void onProgressUpdate(Integer... progress) {
		// The count shown lags one behind the tiles fetched because of the post-increment; the
		// last tile reports mTileCount - 1.
		notificationHelper.update(id, "Karte wird heruntergeladen... " + progress[0] + " / " + mTileCount);
		notificationHelper.update(id, progress[0], mTileCount);
	}
	
	@Override
	protected void onPostExecute(Boolean _success) {
		// Both cancel paths return false from doInBackground and arrive here as normal completion,
		// so isCancelled chooses the abort toast. A false result without cancel shows neither
		// toast.
		if (_success) {
			Toast.makeText(context, "Deine Kartenausschnitte wurden erfolgreich heruntergeladen und stehen nun offline zur Verfügung.", Toast.LENGTH_LONG).show();
		}
		
		if (isCancelled) {
			Toast.makeText(context, "Der Kartendownload wurde abgebrochen.", Toast.LENGTH_LONG).show();
		}
		
		notificationHelper.finish(id, "");
		// unregisterReceiver throws IllegalArgumentException when the receiver is no longer
		// registered, for example after onCancel already ran, so the exception is swallowed.
		try {
			this.context.unregisterReceiver(receiver);
		}
		catch(Exception e) {
			//ignore it
		}
	}
	
	@Override
	public void onCancel(DialogInterface arg0) {
		// Dialog-cancel path: it sets the flag the loop polls and closes the notification at once,
		// without waiting for the current tile to finish.
		isCancelled = true;
		notificationHelper.finish(id, "");
		try {
			this.context.unregisterReceiver(receiver);
		}
		catch(Exception e) {
			//ignore it
		}
	}
	
    /**
     * Receiver for binding the actions for the notification
     */
    private final class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.i(TAG, "[onReceive] " + intent.getAction());
        	// Tapping the notification pauses the download and asks what to do.
        	// setCancelable(false) forces a choice: index 0 resumes, and any other index clears
        	// the pause and cancels, so the loop leaves its wait and returns false.
        	if (intent.getAction().equalsIgnoreCase(I_ACTION_ON_CLICK)) {             	
             	isPaused = true;
				//ask whether to resume or cancel the download
        		AlertDialog.Builder builder = new AlertDialog.Builder(context);
        		builder.setTitle("Download abbrechen?");
        		builder.setCancelable(false);
    			String[] items = new String[] {"Fortsetzen", "Abbrechen"};
            
            	builder.setItems(items, new DialogInterface.OnClickListener() {
            		@Override
                    public void onClick(DialogInterface dialog, int which) {
            			switch (which) {
            			case 0:
            				isPaused = false;
            				break;
            			default:
            				isPaused = false;
                			isCancelled = true;
        				}
                    }
            	});
            	
            	builder.create().show();
        	}
        	else if (intent.getAction().equalsIgnoreCase(I_ACTION_PAUSE_RESUME)) {
				//set flag
        		isPaused = !isPaused;
        	}
        	else if (intent.getAction().equalsIgnoreCase(I_ACTION_STOP)) {
				//cancel the download
        		isCancelled = true;
        	}
        }
    }

}
