/*
 * Dialog that offers the tiles covering the current map view for download at a chosen set of zoom
 * levels. The constructor builds parallel arrays of labels, zoom levels and checked flags, and it
 * starts a background size estimate that writes its result into the download button's label. The
 * zoom-level picker writes into the shared m_checkedItems array and repeats the estimate when it
 * closes. The download button turns the checked flags into a list, starts DownloadTilesTask with
 * the view bounds and tile source, shows a notice and closes the dialog.
 */
package com.zalledor.upmove.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.zalledor.upmove.R;
import com.zalledor.upmove.asynctask.DownloadTilesTask;
import com.zalledor.upmove.utilities.Compat;

import java.text.NumberFormat;
import java.util.Vector;

import microsoft.mappoint.TileSystem;

import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.util.BoundingBoxE6;

public class DownloadMapDialog extends Dialog implements View.OnClickListener {
	
private final static String TAG = DownloadMapDialog.class.getSimpleName();
	
	private Context m_context = null;
	private int m_currentZoomLevel;
	private BoundingBoxE6 m_screenRect;
	private ITileSource m_tileSource;
	
	private Button m_downloadBtn;
	private Button m_changeZoomLevelsBtn = null;
	
	private Vector<Integer> m_zoomLevelVector;
	private CharSequence[] m_zoomLevelStrings;
	private int[] m_zoomLevels;
	private boolean[] m_checkedItems;
	
	/**
	 * Requires the current zoom level to be no greater than the source's maximum; with zlCount of
	 * 0 or less, the label append at index zlCount-1 throws.
	 */
	public DownloadMapDialog(Context _context, int _currentZoomLevel, BoundingBoxE6 _screenRect, ITileSource _tileSource) {
		super(_context);
		m_context = _context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dia_downloadmap);
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		
		m_downloadBtn = (Button)findViewById(R.id.downloadmap_dl_btn);
		m_changeZoomLevelsBtn = (Button)findViewById(R.id.downloadmap_zoomlvls_btn);
		m_downloadBtn.setOnClickListener(this);
		m_changeZoomLevelsBtn.setOnClickListener(this);
		
		m_screenRect = _screenRect;
		m_tileSource = _tileSource;
		m_currentZoomLevel = _currentZoomLevel;
		
		// one entry per zoom level from the current one down to the deepest;
		// the three levels above the deepest one are checked initially
		
		int maxZL = m_tileSource.getMaximumZoomLevel();
		int zlCount = maxZL - m_currentZoomLevel + 1;
		
		m_zoomLevelVector = new Vector<Integer>();
		
		m_zoomLevelStrings = new CharSequence[zlCount];
		m_zoomLevels = new int[zlCount];
		m_checkedItems = new boolean[zlCount];
		// Example: current zoom 12 and maximum 18 give zlCount 7, so indices 0 to 6 hold levels 12
		// to 18 and indices 3, 4 and 5 (levels 15 to 17) start checked. With zlCount 2, only index
		// 0 meets the bounds.
		for (int i = zlCount-1; i >= 0; i--) {
			m_zoomLevelStrings[i] = "Zoomlevel " + (m_currentZoomLevel+i);
			m_zoomLevels[i] = m_currentZoomLevel+i;
			if(i >= zlCount-4 && i < zlCount-1) {
				m_checkedItems[i] = true;
			}
		}
		m_zoomLevelStrings[zlCount-1] += "(tiefster Zoomlevel)";	
		
		// Runs asynchronously, so the button shows its layout text until onPostExecute replaces
		// it.
		new CalculateDownloadSizeTask().execute();
		
	}

	@Override
	public void onClick(View _v) {
		if(_v == m_downloadBtn) {
			// Cleared first so that levels from an earlier click do not stay in the list.
			m_zoomLevelVector.clear();
			for(int i=0; i<m_checkedItems.length; i++) {
				if(m_checkedItems[i]) {
					m_zoomLevelVector.add(m_zoomLevels[i]);
				}
			}
			
			Compat.executeAsyncTask(new DownloadTilesTask(m_context, m_zoomLevelVector, m_screenRect, m_tileSource), new Void[0]);
			// The notice is built on the outer context rather than on this dialog, so it stays
			// visible after the dismiss below.
			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
			builder.setMessage("Download wird im Hintergrund ausgeführt.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			
			this.dismiss();
		}
		
		if(_v == m_changeZoomLevelsBtn) {
			// prepare data for alert dialog  
			AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
			builder.setTitle("Zoomlevel auswählen");
			// Passing m_checkedItems makes the picker open with the current selection, and the
			// listener edits that same array, so changes take effect without a separate save step.
			builder.setMultiChoiceItems(m_zoomLevelStrings, m_checkedItems, new DialogInterface.OnMultiChoiceClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// set the checked value when an item is selected or deselected
					m_checkedItems[which] = isChecked;
				}
				
			});
			AlertDialog alert = builder.create();
			// Recomputes the estimate on every close of the picker, whether or not anything
			// changed.
			alert.setOnDismissListener(new DialogInterface.OnDismissListener(){

				@Override
				public void onDismiss(DialogInterface dialog) {
					new CalculateDownloadSizeTask().execute();
				}
				
			});
			alert.show();
		}
		
	}
	
	/**
	 * Reads the outer dialog's checked flags, zoom levels and bounds from a background thread and
	 * keeps the total tile count for onPostExecute.
	 */
	class CalculateDownloadSizeTask extends AsyncTask<Void, Void, Void> {
		
		private int m_overallTileCount;
			
		protected Void doInBackground(Void... params) {
			// Reset so that a task instance never adds to an earlier count.
			m_overallTileCount = 0;
			
			// its own list: the download task gets the dialog's list, which this task must not refill
			Vector<Integer> zoomLevelVector = new Vector<Integer>();
			for (int i=0; i < m_checkedItems.length; i++) {
				if(m_checkedItems[i]){
					zoomLevelVector.add(m_zoomLevels[i]);
				}
			}
			
			Vector<Point> upperLeftPoints =  new Vector<Point>();
			Vector<Point> bottomRightPoints =  new Vector<Point>();
			
			int zoom;
			for(int j=0; j<zoomLevelVector.size(); j++) {
				zoom = zoomLevelVector.get(j);
				// The bounds are in microdegrees, so dividing by 1E6 gives degrees; the north-west
				// and south-east corners are projected to pixels at this zoom and then to tile
				// indices.
				Point upLeft = TileSystem.LatLongToPixelXY(m_screenRect.getLatNorthE6()/1E6, m_screenRect.getLonWestE6()/1E6, zoom, null);
				Point botRight = TileSystem.LatLongToPixelXY(m_screenRect.getLatSouthE6()/1E6, m_screenRect.getLonEastE6()/1E6, zoom, null);
				
				Point upperLeft = TileSystem.PixelXYToTileXY(upLeft.x , upLeft.y, null);
				// Widens the range by one tile above and to the left. Example: tiles x 10 to 12
				// and y 5 to 6 become x 9 to 12 and y 4 to 6, so 4 by 3 gives 12 tiles instead of
				// 3 by 2 giving 6.
				upperLeft.offset(-1, -1);
				upperLeftPoints.add(upperLeft);
				
				Point lowerRight = TileSystem.PixelXYToTileXY( botRight.x, botRight.y, null);
				bottomRightPoints.add(lowerRight);
								
				m_overallTileCount += (lowerRight.y-upperLeft.y+1)*(lowerRight.x-upperLeft.x+1);
			}
			
			return null;
		}
		
		protected void onPostExecute(Void param) {
			// Counts 0.02 MB per tile, so 1234 tiles show as about 24.68, formatted for the
			// default locale with at most two decimals.
			double mb = m_overallTileCount * 0.02;
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			m_downloadBtn.setText("Download (ca. " + nf.format(mb) + " mb)");
		}
		
	}
}
