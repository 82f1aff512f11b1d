/*
 * Shows one tour's details on a paged ViewFlipper: a map with the route, a statistics table and an
 * altitude profile, plus header buttons to download, navigate, upload and edit the tour. onCreate
 * binds the views and tile sources, then LoadTourTask fetches the Track and TrackData in the
 * background. Its onPostExecute fills the header and the table and starts DisplayTourTask. That
 * task parses the GPX into path overlays coloured by road type and into altitude arrays, then
 * zooms the map and draws the charts. The click handlers, dialogs and tasks all share m_track,
 * m_trackData, m_tourId and m_isDownloaded, so they rely on LoadTourTask having set both track
 * fields; horizontal flings from the scroll views, the flipper and the map all end in onFling,
 * which pages the flipper.
 */
package com.zalledor.upmove.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.zalledor.upmove.R;
import com.zalledor.upmove.asynctask.DeleteTourTask;
import com.zalledor.upmove.asynctask.EditTourTask;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.data.api.RoadTypePercentage;
import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.parameter.DownloadTrackDataParameter;
import com.zalledor.upmove.data.parameter.MarkAsDownloadedParameter;
import com.zalledor.upmove.data.response.MarkAsDownloadedResponse;
import com.zalledor.upmove.dialog.DownloadMapDialog;
import com.zalledor.upmove.dialog.FullScreenImageDialog;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.helper.ProviderHelper;
import com.zalledor.upmove.listener.OnMapGestureListener;
import com.zalledor.upmove.overlay.UpmovePathOverlay;
import com.zalledor.upmove.overlay.UpmoveScaleBarOverlay;
import com.zalledor.upmove.overlay.UpmoveTouchOverlay;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.tilesources.AlpsteinTileSource;
import com.zalledor.upmove.tilesources.AlpsteinWinterTileOverlay;
import com.zalledor.upmove.tilesources.AlpsteinWinterTileSource;
import com.zalledor.upmove.tilesources.GoogleMapTileSource;
import com.zalledor.upmove.tilesources.GoogleSatelliteTileSource;
import com.zalledor.upmove.utilities.ChartUtils;
import com.zalledor.upmove.utilities.Compat;
import com.zalledor.upmove.utilities.GPXUtilities;
import com.zalledor.upmove.utilities.Util;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.MapTileProviderBasic;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.XYTileSource;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Acts as its own click, touch, gesture and map-gesture listener, so each handler either compares
 * the source view against stored fields or forwards the event to the single GestureDetector.
 * mHelper, mPurchaseFinishedListener and setWaitScreen, used for purchases here, come from
 * BillingActivity.
 */
public final class TourDetailActivity extends BillingActivity implements View.OnTouchListener,
		GestureDetector.OnGestureListener, View.OnClickListener, OnMapGestureListener {
	private static final String TAG = TourDetailActivity.class.getSimpleName();

	/**
	 * These constants are indexes into mTileSources and must match the order set in onCreate; the
	 * names follow the non-ski order, because the ski app swaps positions 2 and 3.
	 */
	private static final int MAP_PROVIDER_GOOGLE_MAPS = 0;
	private static final int MAP_PROVIDER_GOOGLE_SATELLITE = 1;
	private static final int MAP_PROVIDER_ALPSTEIN_1 = 2;
	private static final int MAP_PROVIDER_ALPSTEIN_2 = 3;
	private static final int MAP_PROVIDER_CYCLEMAP = 4;

	/**
	 * True while the map fills the screen; toggleMapViewFullscreen flips it and onClickMapProvider
	 * reads it to decide whether to show the map download button.
	 */
	private boolean isMapFullscreen = false;
	/**
	 * Positive ids are treated as server tours and negative ids as locally recorded ones (see
	 * setTourDetailData); -1 is what onCreate gets when the intent carries no id.
	 */
	private int m_tourId = 0;

	/**
	 * Chooses the load path in LoadTourTask and the header button state; SaveTrackToSD sets it to
	 * true after a successful save.
	 */
	private boolean m_isDownloaded = false;
	/**
	 * Written by LoadTourTask on a background thread and read by nearly every handler afterwards;
	 * both track fields stay null until that task has run.
	 */
	private Track m_track = null;
	private TrackData m_trackData = null;

	private Button m_uploadBtn;
	private Button m_startNavBtn;

	private View m_menu_gps;
	private View m_menu_tour;
	private View m_menu_more = null;

	private GestureDetector m_gestureDetector = null;
	private ViewFlipper m_viewFlipper = null;

	private View m_headerRoot;
	private TableLayout m_table = null;
	private ScrollView m_statsScroll;
	private ImageView m_mapDownloadBtn = null;
	private MapView m_mapView = null;
	private ImageView m_mapSwipeBtn;
	private ImageView m_mapFullScreenBtn;
	private ImageView m_tourImage = null;
	private ImageView m_tourAltitudeImg = null;
	private View m_tourAltitudeContainerRoot = null;
	private ViewGroup m_tourAltitudeContainer = null;
	private ViewGroup m_tourAltitudeContainer2 = null;
	private TextView m_tourTitle = null;
	private ImageView m_tourAltitudeImg2 = null;
	private TextView m_descriptionText = null;
	private View m_navContainer = null;

	private ScrollView m_hmScroll = null;
	private Button m_editBtn = null;
	private View m_btnLine = null;

	private MapController m_mapController = null;

	/**
	 * Five map sources built in onCreate; mSelectedTileSource indexes this array and
	 * onClickMapProvider cycles through it.
	 */
	private OnlineTileSourceBase[] mTileSources = null;
	/**
	 * Extra tile layer drawn on top of the base map, present only while the source at index 3 is
	 * selected.
	 */
	private TilesOverlay mWinterDescentOverlay = null;
	private int mSelectedTileSource = MAP_PROVIDER_ALPSTEIN_1;

	private UpmoveTouchOverlay m_upmoveTouchOverlay = null;

	/**
	 * 1-based number of the flipper page on screen; onFling moves it and updateIndicators maps 1,
	 * 2 and 3 to the three dots.
	 */
	private int m_current = 1;
	private ImageView mIndicator1;
	private ImageView mIndicator2;
	private ImageView mIndicator3;

	/**
	 * Pixel thresholds for onFling: a fling drifting more than 250 px vertically is ignored, and a
	 * page change needs over 120 px of horizontal travel at more than 200 px/s.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * When false, onFling ignores flings so the map can be dragged instead; the swipe button and
	 * fullscreen mode switch it.
	 */
	private boolean m_isViewflipperEnabled = true;

	/**
	 * Screen density read in onCreate; addRow uses it to turn 20 dp of padding into pixels.
	 */
	private float m_density = 0f;

	private ImageView m_mapProviderBtn = null;
	private TextView m_mapProviderText = null;

	/**
	 * Start values chosen so real elevations replace them: any point above 0 raises the maximum
	 * and any point below 9000 lowers the minimum. displayTour pads both by 2 m for the chart
	 * axis.
	 */
	private double m_maxAlt = 0;
	private double m_minAlt = 9000;

	/**
	 * Parallel arrays with one entry per GPX point, elevation in metres and cumulative distance in
	 * km; displayTour fills them only when the track has no profile image URL.
	 */
	private double[] m_altitudes = null;
	private double[] m_distances = null;

	/**
	 * One progress dialog spans both loading tasks: LoadTourTask shows it, DisplayTourTask
	 * relabels it and dismisses it once the map and charts are ready.
	 */
	private ProgressDialog mProgress = null;

	/**
	 * Builds the tile sources, overlays and view bindings before reading the intent, because the
	 * results of LoadTourTask and DisplayTourTask write into these views and overlays.
	 */
	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		Log.v(TAG, "onCreate");
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.ac_tourdetail);

		mProgress = new ProgressDialog(this);

		m_menu_gps = findViewById(R.id.menu_gps);
		m_menu_tour = findViewById(R.id.menu_tour);
		m_menu_more = findViewById(R.id.menu_more);

		m_menu_gps.setOnClickListener(this);
		m_menu_tour.setOnClickListener(this);
		m_menu_more.setOnClickListener(this);

		// Tiles are requested at 512 px on screens of 320 dpi or more and at 256 px otherwise,
		// e.g. 480 dpi gives 512 and 240 dpi gives 256.
		int tileSize = 256;
		final int densityDpi = getResources().getDisplayMetrics().densityDpi;
		if (densityDpi >= 320) {
			tileSize = 512;
		}

		mTileSources = new OnlineTileSourceBase[5];

		// In the ski app AlpsteinWinterTileSource sits at index 2, the default selection, so the
		// map opens on it; otherwise index 2 holds AlpsteinTileSource and the winter source moves
		// to index 3.
		if (UpmoveApiGateway.getInstance().isSkiApp()) {
			mTileSources[0] = new GoogleMapTileSource(tileSize);
			mTileSources[1] = new GoogleSatelliteTileSource(tileSize);
			mTileSources[2] = new AlpsteinWinterTileSource(tileSize);
			mTileSources[3] = new AlpsteinTileSource(tileSize);
			mTileSources[4] = new XYTileSource("CycleMap",//
					ResourceProxy.string.cyclemap, 0, 17, tileSize, ".png",//
					new String[] { "http://a.tile.opencyclemap.org/cycle/",
							"http://b.tile.opencyclemap.org/cycle/", "http://c.tile.opencyclemap.org/cycle/" });
		} else {
			mTileSources[0] = new GoogleMapTileSource(tileSize);
			mTileSources[1] = new GoogleSatelliteTileSource(tileSize);
			mTileSources[2] = new AlpsteinTileSource(tileSize);
			mTileSources[3] = new AlpsteinWinterTileSource(tileSize);
			mTileSources[4] = new XYTileSource("CycleMap",//
					ResourceProxy.string.cyclemap, 0, 17, tileSize, ".png",//
					new String[] { "http://a.tile.opencyclemap.org/cycle/",
							"http://b.tile.opencyclemap.org/cycle/", "http://c.tile.opencyclemap.org/cycle/" });
		}

		// A separate tile provider feeds mWinterDescentOverlay; its transparent loading colour
		// keeps the base map visible while overlay tiles are still loading.
		final MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
		final ITileSource tileSource = new AlpsteinWinterTileOverlay(tileSize);

		tileProvider.setTileSource(tileSource);

		mWinterDescentOverlay = new TilesOverlay(tileProvider, this.getBaseContext());
		mWinterDescentOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);

		m_headerRoot = findViewById(R.id.tourdetail_header_root);
		m_startNavBtn = (Button) findViewById(R.id.tourdetail_header_start_btn);
		m_uploadBtn = (Button) findViewById(R.id.tourdetail_header_upload_btn);
		m_btnLine = findViewById(R.id.tourdetail_header_line2);
		m_editBtn = (Button) findViewById(R.id.tourdetail_header_edit_btn);

		mIndicator1 = (ImageView) findViewById(R.id.tourdetail_footer_nav_1);
		mIndicator2 = (ImageView) findViewById(R.id.tourdetail_footer_nav_2);
		mIndicator3 = (ImageView) findViewById(R.id.tourdetail_footer_nav_3);

		m_viewFlipper = (ViewFlipper) findViewById(R.id.tourdetail_viewflipper);
		m_mapView = (MapView) findViewById(R.id.tourdetail_mapview);
		m_mapSwipeBtn = (ImageView) findViewById(R.id.tourdetail_swipe_btn);
		m_mapFullScreenBtn = (ImageView) findViewById(R.id.tourdetail_maximize_btn);
		m_mapDownloadBtn = (ImageView) findViewById(R.id.tourdetail_download_btn);
		m_tourImage = (ImageView) findViewById(R.id.tourdetail_img);
		m_tourTitle = (TextView) findViewById(R.id.tourdetail_title);

		m_tourAltitudeImg = (ImageView) findViewById(R.id.tourdetail_graph_img);
		m_tourAltitudeContainerRoot = findViewById(R.id.tourdetail_graph_container_root);
		m_tourAltitudeContainer = (ViewGroup) findViewById(R.id.tourdetail_graph_container);
		m_tourAltitudeContainer2 = (ViewGroup) findViewById(R.id.tourdetail_graph2_root);
		m_tourAltitudeImg2 = (ImageView) findViewById(R.id.tourdetail_graph_img2);

		m_descriptionText = (TextView) findViewById(R.id.tourdetail_description);
		m_navContainer = findViewById(R.id.tourdetail_container_pagerindicator);

		m_table = (TableLayout) findViewById(R.id.tourdetail_stats_table);

		m_mapProviderBtn = (ImageView) findViewById(R.id.tourdetail_provider_btn);
		m_mapProviderText = (TextView) findViewById(R.id.tourdetail_provider_text);

		m_statsScroll = (ScrollView) findViewById(R.id.tourdetail_vf_stats_scrollview);
		m_hmScroll = (ScrollView) findViewById(R.id.tourdetail_vf_hm_scrollview);

		// Init Touch Handler
		m_statsScroll.setOnTouchListener(this);
		m_hmScroll.setOnTouchListener(this);

		// Set the Listeners
		m_startNavBtn.setOnClickListener(this);
		m_uploadBtn.setOnClickListener(this);
		m_editBtn.setOnClickListener(this);

		m_tourAltitudeImg.setOnClickListener(this);
		m_tourAltitudeImg2.setOnClickListener(this);

		m_mapProviderBtn.setOnClickListener(this);
		m_mapSwipeBtn.setOnClickListener(this);
		m_mapFullScreenBtn.setOnClickListener(this);
		m_mapDownloadBtn.setOnClickListener(this);

		// The detector calls back into this activity; of its callbacks only onFling acts, the
		// others return false or do nothing.
		m_gestureDetector = new GestureDetector(this);
		// The flipper, both scroll views and the map's touch view all forward to the same
		// detector, so a horizontal fling anywhere on the page reaches onFling.
		m_viewFlipper.setOnTouchListener(this);
		findViewById(R.id.mapview_touchoverlay).setOnTouchListener(this);

		// mSelectedTileSource starts at MAP_PROVIDER_ALPSTEIN_1, so the label shows the name of
		// whichever source onCreate put at index 2.
		m_mapView.setTileSource(mTileSources[mSelectedTileSource]);
		m_mapView.setMultiTouchControls(true);
		m_mapView.setUseDataConnection(true);
		m_mapProviderText.setText(m_mapView.getTileProvider().getTileSource().name());

		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		m_density = dm.density;

		// Zoom 15 and this E6 coordinate are only the start view; DisplayTourTask later centres
		// and zooms to the tour's bounding box.
		m_mapController = (MapController) m_mapView.getController();
		m_mapController.setZoom(15);
		final GeoPoint geoPoint = new GeoPoint(48303436, 14300637);
		m_mapController.setCenter(geoPoint);

		final UpmoveScaleBarOverlay sbo = new UpmoveScaleBarOverlay(this, new ResourceProxyImpl(this));
		// The touch overlay reports map flings and long presses back here through
		// OnMapGestureListener; enableSwipe and disableSwipe switch its scrolling flag.
		m_upmoveTouchOverlay = new UpmoveTouchOverlay(this);
		m_upmoveTouchOverlay.setOnMapGestureListener(this);

		m_mapView.getOverlayManager().add(m_upmoveTouchOverlay);
		m_mapView.getOverlayManager().add(sbo);

		// Get the TourId from the Intent and load the Tour via Asynctask
		final Intent callingIntent = getIntent();
		// -1 is the fallback when the id extra is missing; that case shows an error toast and
		// finishes instead of starting LoadTourTask.
		m_tourId = callingIntent.getIntExtra("upmove.tourdetail.id", -1);
		m_isDownloaded = callingIntent.getBooleanExtra("upmove.tourdetail.isdown", false);

		if (m_tourId != -1) {
			final Void[] v = {};
			Compat.executeAsyncTask(new LoadTourTask(), v);
		} else {
			Toast.makeText(this, "Tourdetail konnte nicht geladen werden!", Toast.LENGTH_LONG).show();
			finish();
		}

		// m_current starts at 1, so the first dot is marked before any data arrives.
		updateIndicators();

	}

	@Override
	protected void onResume() {
		super.onResume();

		Analytics.view("Tour Detail");
	}

	/**
	 * Builds a single line series named "hm" from parallel x (distance) and y (altitude) arrays.
	 * The x axis is fixed from 0 to distance and the y axis from minAlt to maxAlt, both passed to
	 * ChartUtils.setChartSettings. The chart has a white background, a grid, ten x labels and two
	 * y labels, no legend, and pan and zoom switched off, so it cannot be moved.
	 */
	private XYChart createChart(String legend, final double minAlt, final double maxAlt, final double distance,
			final double[] xvalues, final double[] yvalues) {
		final String[] titles = new String[] { "hm" };
		final List<double[]> x = new ArrayList<double[]>();
		x.add(xvalues);
		final List<double[]> values = new ArrayList<double[]>();
		values.add(yvalues);

		final XYMultipleSeriesDataset dataset = ChartUtils.buildDataset(titles, x, values);
		final int[] colors = new int[] { Color.BLUE, Color.GREEN };
		final PointStyle[] styles = new PointStyle[] { PointStyle.POINT, PointStyle.POINT };
		final XYMultipleSeriesRenderer renderer = ChartUtils.buildRenderer(colors, styles);
		final int length = renderer.getSeriesRendererCount();
		// Every series renderer that ChartUtils built gets filled points.
		for (int i = 0; i < length; i++) {
			final XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
			seriesRenderer.setFillPoints(true);
		}
		ChartUtils.setChartSettings(renderer, "", legend, "hm", 0, distance, minAlt, maxAlt, Color.LTGRAY,
				Color.LTGRAY);
		renderer.setXLabels(10);
		renderer.setYLabels(2);
		renderer.setShowGrid(true);
		renderer.setXLabelsAlign(Paint.Align.RIGHT);
		renderer.setYLabelsAlign(Paint.Align.RIGHT);
		renderer.setZoomButtonsVisible(false);
		renderer.setApplyBackgroundColor(true);
		renderer.setBackgroundColor(Color.WHITE);
		renderer.setMarginsColor(Color.WHITE);
		renderer.setShowLegend(false);
		renderer.setInScroll(false);
		renderer.setPanEnabled(false);
		renderer.setZoomEnabled(false);
		return new LineChart(dataset, renderer);
	}

	/**
	 * Covers three states. A tour not yet downloaded shows only the main button, labelled for
	 * downloading. A downloaded tour not yet uploaded shows navigate, upload and edit. A
	 * downloaded and uploaded tour hides upload. INVISIBLE keeps the hidden buttons' space, so the
	 * header layout does not shift between states.
	 */
	private final void setHeaderButtons() {
		if (!m_isDownloaded) {
			m_startNavBtn.setText("Downloaden");
			m_uploadBtn.setVisibility(View.INVISIBLE);
			m_btnLine.setVisibility(View.INVISIBLE);
			m_editBtn.setVisibility(View.INVISIBLE);
		} else {
			if (UpmoveApiGateway.getInstance().isTrackNotUploaded(m_tourId)) {
				m_startNavBtn.setText("Nav starten");
				m_startNavBtn.setVisibility(View.VISIBLE);
				m_uploadBtn.setVisibility(View.VISIBLE);
				m_btnLine.setVisibility(View.VISIBLE);
				m_editBtn.setVisibility(View.VISIBLE);
			} else {
				m_startNavBtn.setText("Nav starten");
				m_startNavBtn.setVisibility(View.VISIBLE);
				m_uploadBtn.setVisibility(View.INVISIBLE);
				m_btnLine.setVisibility(View.VISIBLE);
				m_editBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fills the title, cover image, profile images, statistics rows and description from m_track,
	 * and starts DisplayTourTask for the map and charts. Rows are appended to m_table, which
	 * starts empty. If either track field is null it shows an error toast and closes the activity.
	 */
	private final void setTourDetailData() {
		if ((m_track != null) && (m_trackData != null)) {

			m_tourTitle.setText(m_track.getName());

			// The cover depends on the id's sign. A positive id loads the thumbnail from the
			// server. A negative id either downloads an http URL or decodes a local media URI, and
			// an own tour without a cover gets a camera placeholder. An id of 0 gets no cover
			// here.
			if ((m_track.getThumbnailUrl() != null) && (m_tourId > 0)) {
				// It is not an offline track so get the cover image from the
				// upmove server
				UpmoveApiGateway.getInstance().downloadImage(m_track.getThumbnailUrl(), m_tourImage,
						R.drawable.ic_missing, null);
			} else if (m_tourId < 0) {
				// It is a downloaded track. The cover image is either
				// a) an http url, so it has to be downloaded
				// OR
				// b) a local image, so the file path has to be loaded.
				if (m_track.getThumbnailUrl() != null) {
					// Only strings containing "http:" are downloaded; anything else, such as the
					// content URI stored by onActivityResult, is resolved through
					// loadBitmapFromMediaStore.
					if (m_track.getThumbnailUrl().contains("http:")) {
						UpmoveApiGateway.getInstance().downloadImage(m_track.getThumbnailUrl(), m_tourImage,
								R.drawable.ic_missing, null);
					} else {
						final Uri selectedImage = Uri.parse(m_track.getThumbnailUrl());
						final Bitmap coverBitmap = loadBitmapFromMediaStore(selectedImage);
						m_tourImage.setImageBitmap(coverBitmap);
						// The click listener lets the user replace a local cover through
						// TakePictureDialog; server covers never receive it, so onClick ignores
						// taps on them.
						m_tourImage.setOnClickListener(this);
					}
				} else {
					// No cover image. The user can choose a picture
					if (m_track.getIsOwn()) {
						m_tourImage.setImageResource(R.drawable.ic_missing_banner_camera);
						m_tourImage.setOnClickListener(this);
					}
				}
			}

			if (m_track.getTrackProfileImageUrl() != null) {
				// Load the altitude profile image from the server
				Picasso.with(this).load(m_track.getTrackProfileImageUrl()).into(m_tourAltitudeImg);
			}

			final Void[] v = {};
			// Runs in parallel with the rest of this method; its onPostExecute draws both altitude
			// charts once m_altitudes and m_distances are filled.
			Compat.executeAsyncTask(new DisplayTourTask(), v);

			if (m_track.getLength() != null) {
				// The length is in metres, e.g. 12345 becomes 12.345 km, which Util.round shortens
				// to one decimal before the row is added.
				float km = m_track.getLength() / 1000f;
				km = Util.round(km, 1);
				addRow("Länge: ", "" + km + " km", false);
			} else {
				addRow("Länge: ", "- km", false);
			}

			if (m_track.getElevationDifference() != null) {
				addRow("Höhendifferenz: ", Integer.toString(m_track.getElevationDifference()) + " m", false);
			} else {
				addRow("Höhendifferenz: ", "- m", false);
			}

			if (m_track.getElevationDifferenceDown() != null) {
				addRow("Höhendifferenz abwärts: ", Integer.toString(m_track.getElevationDifferenceDown()) + " m",
						false);
			} else {
				addRow("Höhendifferenz abwärts: ", "- m", false);
			}

			if (m_track.getDuration() != null) {
				// The duration is in minutes, e.g. 135 gives hours 2 and minutes 15, joined as
				// hours:minutes with the minutes padded to two digits by Util.
				final int durationMinutes = m_track.getDuration();

				final int minutes = durationMinutes % 60;
				final int hours = durationMinutes / 60;
				final String hmin = Util.formatIntWithLeadingZeros(1, hours) + ":"
						+ Util.formatIntWithLeadingZeros(2, minutes);

				// A true last argument adds bottom padding to the row's title, which closes a
				// group of rows; each group's last row passes true.
				addRow("Dauer: ", hmin + " h:m", true);
			} else {
				addRow("Dauer: ", "- h:m", true);
			}

			if (m_track.getUphill() != null) {
				addRow("Schwierigkeit Uphill: ", m_track.getUphill(), false);
			}

			if (m_track.getDownhill() != null) {
				addRow("Schwierigkeit Downhill: ", m_track.getDownhill(), false);
			}

			if (m_track.getFitness() != null) {
				addRow("Schwierigkeit: Fitness ", m_track.getFitness(), false);
			}

			if (m_track.getTechnique() != null) {
				addRow("Schwierigkeit: Fahrtechnik", m_track.getTechnique(), true);
			}

			// Adds one row per road type with its percentage. Only the array's last entry gets the
			// group padding, so when that entry is null the group ends without it.
			final RoadTypePercentage[] roadTypesPercentages = m_track.getRoadTypesPercentage();
			if (roadTypesPercentages != null) {
				for (int i = 0; i < roadTypesPercentages.length; i++) {
					final RoadTypePercentage rtp = roadTypesPercentages[i];
					if (rtp != null) {
						final String txt = UpmoveApiGateway.getInstance().getTitleForRoadType(rtp.getType());
						if (i == (roadTypesPercentages.length - 1)) {
							addRow(txt, Integer.toString(rtp.getPercentage()) + "%", true);
						} else {
							addRow(txt, Integer.toString(rtp.getPercentage()) + "%", false);
						}
					}
				}
			}

			if (m_track.getCreated() != null) {
				// Dates are shown in the device locale's medium date format.
				String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(m_track.getCreated());
				addRow("Erstellt", date, false);
			}

			if (m_track.getLastUpdate() != null) {
				String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(m_track.getLastUpdate());
				addRow("Zuletzt aktualisiert", date, true);
			}

			// This row appears only when both counts are present; the next row likewise needs the
			// guide count, an owner and that owner's nickname.
			if ((m_track.getDownloads() != null) && (m_track.getDriven() != null)) {
				addRow("Downloads / Gefahren: ", m_track.getDownloads() + " / " + m_track.getDriven(), false);
			}

			if ((m_track.getLocalGuides() != null) && (m_track.getOwner() != null)
					&& (m_track.getOwner().getNickName() != null)) {
				addRow("Local Guides / Ersteller: ",
						m_track.getLocalGuides() + " / " + m_track.getOwner().getNickName(), true);
			}

			if (m_track.getTrackProfileImageUrl() != null) {
				// Load the altitude profile image from the server
				Picasso.with(this).load(m_track.getTrackProfileImageUrl()).into(m_tourAltitudeImg2);
			}

			// A missing or empty description is replaced by a fixed placeholder text.
			if ((m_track.getDescription() == null) || (m_track.getDescription().equals(""))) {
				m_descriptionText.setText("Leider keine Beschreibung verfügbar.");
			} else {
				m_descriptionText.setText(m_track.getDescription());
			}
		} else {
			Toast.makeText(this, "Fehler beim laden der Detailinformationen", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Appends a two-column row to m_table: a blue title cell and a black value cell. With the flag
	 * set, 20 dp of bottom padding on the title cell spaces this row from the next.
	 */
	private void addRow(String title, String value, boolean addEmptyLinePaddingAfter) {
		// Create a TableRow
		final TableRow tr = new TableRow(this);

		final TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(layout);

		// Create a TextView to house the title
		final TextView tv = new TextView(this);
		tv.setText(title);
		tv.setTextColor(Color.parseColor("#2AA6D8"));

		if (addEmptyLinePaddingAfter == true) {
			tv.setPadding(0, 0, 0, Util.convertDPinPX(m_density, 20));
		}

		// Add the TextView to the new TableRow
		tr.addView(tv);

		// Create a TextView to house the value
		final TextView tv2 = new TextView(this);
		tv2.setText(value);
		tv2.setTextColor(Color.BLACK);
		tr.addView(tv2);

		// Add the TableRow to the TableLayout
		m_table.addView(tr);
	}

	/**
	 * Appends a row whose value is a five-star rating inflated from stub_stars. The integer part
	 * of value sets that many stars to full, and an exact .5 remainder makes the next star half:
	 * 3.5 gives three full stars and a half fourth, while 3.7 gives three full stars and no half.
	 * A null value leaves the stub's own images. The five images cover values from 0 to 5.
	 */
	private void addRow(String title, Float value, boolean addEmptyLinePaddingAfter) {
		// Create a TableRow
		final TableRow tr = new TableRow(this);
		final TableRow.LayoutParams layout = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(layout);

		final TextView tv = new TextView(this);
		tv.setText(title);
		tv.setTextColor(Color.parseColor("#2AA6D8"));

		if (addEmptyLinePaddingAfter == true) {
			tv.setPadding(0, 0, 0, Util.convertDPinPX(m_density, 20));
		}

		tr.addView(tv);

		// Inflate the star rating to house the value
		final LinearLayout lin = (LinearLayout) getLayoutInflater().inflate(R.layout.stub_stars, null);

		if (value != null) {
			final ImageView[] imageViews = { (ImageView) lin.findViewById(R.id.star1),
					(ImageView) lin.findViewById(R.id.star2), (ImageView) lin.findViewById(R.id.star3),
					(ImageView) lin.findViewById(R.id.star4), (ImageView) lin.findViewById(R.id.star5) };

			final int countFullstars = (int) Math.floor(value);

			for (int i = 0; i < countFullstars; i++) {
				imageViews[i].setImageResource(R.drawable.star_full);
			}

			// Only a remainder of exactly 0.5 counts; 0.5 is exact in binary floating point, so
			// values such as 2.5f compare equal here.
			if ((value - countFullstars) == 0.5f) {
				imageViews[countFullstars].setImageResource(R.drawable.star_half);
			}
		}

		tr.addView(lin);
		// Add the TableRow to the TableLayout
		m_table.addView(tr);
	}

	/**
	 * Runs on DisplayTourTask's background thread. It parses the GPX text and adds start and
	 * finish markers and the route, split into path overlays styled by road type. It also fills
	 * m_altitudes, m_distances and the altitude range, and returns the box around all points. It
	 * returns null when the GPX can't be parsed or the first segment has fewer than two points.
	 */
	public BoundingBoxE6 displayTour() {

		final GPXUtilities.GPXFile gpx = GPXUtilities.fromString(m_trackData.getData());

		if (gpx == null) {
			// displayTour runs in DisplayTourTask's background thread, which has no looper for a toast.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(TourDetailActivity.this, "Problem beim Laden der Tour (zu wenig Speicher)", Toast.LENGTH_LONG).show();
				}
			});
			return null;
		}

		// Without road types the whole route is drawn in the style of type 0, starting at distance
		// 0.
		RoadType[] roadTypes = m_trackData.getRoadTypes();
		if (roadTypes == null) {
			final RoadType rt = new RoadType();
			rt.setDistance(0);
			rt.setType(0);
			roadTypes = new RoadType[1];
			roadTypes[0] = rt;
		}

		// Read the points of the gpx data
		int overallDistance = 0;
		// Only the first segment of the first track is drawn; it needs at least two points so that
		// the start and finish markers are separate points.
		final List<GPXUtilities.WptPt> wpts = gpx.tracks.get(0).segments.get(0).points;
		if ((wpts == null) || wpts.isEmpty() || (wpts.size() < 2)) {
			return null;
		}

		// The index starts at 1 because roadTypes[0] styles the first overlay below; nextRoadType
		// then holds the entry whose distance starts the next style.
		int currentRoadTypeIndex = 1;
		GeoPoint gp = null;
		RoadType nextRoadType = new RoadType();
		if (roadTypes.length > 0) {
			nextRoadType = roadTypes[0];
		} else {
			nextRoadType.setDistance(0);
			nextRoadType.setType(0);
		}

		// Show the start and stopmarker
		final ArrayList<OverlayItem> startPoints = new ArrayList<OverlayItem>();
		startPoints.add(new OverlayItem("Start", "Start",//
				new GeoPoint(wpts.get(0).lat, wpts.get(0).lon)));
		final ItemizedIconOverlay<OverlayItem> startOverlay = new ItemizedIconOverlay<OverlayItem>(startPoints,
				getResources().getDrawable(R.drawable.marker_start), null, new ResourceProxyImpl(this));

		final ArrayList<OverlayItem> endPoints = new ArrayList<OverlayItem>();
		endPoints.add(new OverlayItem("Finish", "Finish", new GeoPoint(wpts.get(wpts.size() - 1).lat, wpts.get(
				wpts.size() - 1).lon)));
		final ItemizedIconOverlay<OverlayItem> endOverlay = new ItemizedIconOverlay<OverlayItem>(endPoints,
				getResources().getDrawable(R.drawable.marker_finish), null, new ResourceProxyImpl(this));

		// Create roadType dependent Overlay
		UpmovePathOverlay tourOverlay = new UpmovePathOverlay(
				UpmoveApiGateway.getInstance().getColorForRoadType(nextRoadType.getType()),//
				this, getResources().getDisplayMetrics().density, Constants.PATHOVERLAY_STROKE_SIZE,//
				UpmoveApiGateway.getInstance().isRoadTypeDotted(nextRoadType.getType()));
		if (roadTypes.length > 1) {
			nextRoadType = roadTypes[currentRoadTypeIndex];
		}

		// The bounds start at opposite extremes, so the first point sets all four edges.
		double north = -Double.MAX_VALUE;
		double east = -Double.MAX_VALUE;
		double south = Double.MAX_VALUE;
		double west = Double.MAX_VALUE;

		m_altitudes = new double[wpts.size()];
		m_distances = new double[wpts.size()];

		for (int i = 0; i < wpts.size(); i++) {

			final GPXUtilities.WptPt wpt = wpts.get(i);
			final double lat = wpt.lat;
			final double lon = wpt.lon;
			north = Math.max(north, lat);
			east = Math.max(east, lon);
			south = Math.min(south, lat);
			west = Math.min(west, lon);
			// lgp is the previous point and is null on the first pass, so the first point adds no
			// distance and no seed point.
			final GeoPoint lgp = gp;
			gp = new GeoPoint(lat, lon);

			if (nextRoadType != null) {

				if (lgp != null) {
					// add part for road length
					overallDistance = overallDistance + lgp.distanceTo(gp);
				}

				// Altitude data is collected only when there is no server profile image; otherwise
				// the arrays stay all zeros and DisplayTourTask draws no chart from them.
				if (m_track.getTrackProfileImageUrl() == null) {
					if (wpt.ele > m_maxAlt) {
						m_maxAlt = wpt.ele;
					}

					if (wpt.ele < m_minAlt) {
						m_minAlt = wpt.ele;
					}
					m_altitudes[i] = wpt.ele;
					// distanceTo gives whole metres, summed as an int and stored here in km, e.g.
					// 1530 m becomes 1.53.
					m_distances[i] = overallDistance / 1000d;
				}

				// Each RoadType's distance is the cumulative metre count where its style begins.
				// With types at 0 and 800 m, the first overlay takes the first style; once the sum
				// reaches 800, that overlay goes on the map and a new one in the second style
				// starts from the previous point, so the line has no gap. After the last entry
				// nextRoadType keeps its value, so later points keep meeting the condition, each
				// opening a new overlay in that same style.
				if (overallDistance >= nextRoadType.getDistance()) {

					m_mapView.getOverlayManager().add(tourOverlay);

					tourOverlay = new UpmovePathOverlay(
							UpmoveApiGateway.getInstance().getColorForRoadType(nextRoadType.getType()),//
							this, getResources().getDisplayMetrics().density, Constants.PATHOVERLAY_STROKE_SIZE,//
							UpmoveApiGateway.getInstance().isRoadTypeDotted(nextRoadType.getType()));

					if (lgp != null) {
						tourOverlay.addPoint(lgp);
					}

					currentRoadTypeIndex++;
					if (currentRoadTypeIndex < roadTypes.length) {
						nextRoadType = roadTypes[currentRoadTypeIndex];
					}
				}

			}

			// Add every point to the overlay
			tourOverlay.addPoint(gp);

		}
		m_mapView.getOverlayManager().add(tourOverlay);

		// Two metres of headroom above and below keep the line off the chart's edges.
		m_minAlt = m_minAlt - 2;
		m_maxAlt = m_maxAlt + 2;

		// The markers are added after the path overlays, so they are drawn on top of the route.
		m_mapView.getOverlayManager().add(startOverlay);
		m_mapView.getOverlayManager().add(endOverlay);

		// BoundingBoxE6 takes its edges in north, east, south, west order.
		return new BoundingBoxE6(north, east, south, west);
	}

	private void toggleSwipe() {
		if (m_isViewflipperEnabled) {
			disableSwipe();
		} else {
			enableSwipe();
		}
	}

	/**
	 * Flinging pages the flipper and map dragging is off: the touch overlay stops scrolling the
	 * map, so flings over it reach onFling instead.
	 */
	private void enableSwipe() {
		m_isViewflipperEnabled = true;
		m_upmoveTouchOverlay.setScrollingEnabled(false);
		m_mapSwipeBtn.setImageResource(R.drawable.ic_swipe);
	}

	/**
	 * Does the reverse of enableSwipe: the map can be dragged and onFling ignores every fling.
	 */
	private void disableSwipe() {
		m_isViewflipperEnabled = false;
		m_upmoveTouchOverlay.setScrollingEnabled(true);
		m_mapSwipeBtn.setImageResource(R.drawable.ic_swipe_off);
	}

	/**
	 * Entering fullscreen hides the header, page dots, title, cover and altitude views so the map
	 * gets the space. It also shows the map download button and turns swipe off so the map can be
	 * dragged. Leaving restores all of them and turns swipe back on. The download button appears
	 * here whatever source is selected; onClickMapProvider hides it again for indexes 0 and 1.
	 */
	private void toggleMapViewFullscreen() {
		isMapFullscreen = !isMapFullscreen;

		if (isMapFullscreen) {
			m_mapSwipeBtn.setVisibility(View.GONE);
			m_headerRoot.setVisibility(View.GONE);
			m_navContainer.setVisibility(View.GONE);
			m_tourAltitudeImg.setVisibility(View.GONE);
			m_tourAltitudeContainerRoot.setVisibility(View.GONE);
			m_tourAltitudeContainer.setVisibility(View.GONE);
			m_tourImage.setVisibility(View.GONE);
			m_tourTitle.setVisibility(View.GONE);
			m_mapDownloadBtn.setVisibility(View.VISIBLE);
			disableSwipe();
		} else {
			m_mapSwipeBtn.setVisibility(View.VISIBLE);
			m_headerRoot.setVisibility(View.VISIBLE);
			m_navContainer.setVisibility(View.VISIBLE);
			m_tourAltitudeImg.setVisibility(View.VISIBLE);
			m_tourAltitudeContainerRoot.setVisibility(View.VISIBLE);
			m_tourAltitudeContainer.setVisibility(View.VISIBLE);
			m_tourImage.setVisibility(View.VISIBLE);
			m_tourTitle.setVisibility(View.VISIBLE);
			m_mapDownloadBtn.setVisibility(View.GONE);
			enableSwipe();
		}

	}

	/**
	 * Both touch handlers return the detector's result, which here is true only when onFling
	 * handled the gesture, because the other callbacks all return false.
	 */
	@Override
	public boolean onTouch(View arg0, MotionEvent _me) {
		return m_gestureDetector.onTouchEvent(_me);
	}

	@Override
	public boolean onTouchEvent(MotionEvent _me) {
		return m_gestureDetector.onTouchEvent(_me);
	}

	/**
	 * With swipe enabled, a mostly horizontal fling pages the flipper. Right-to-left shows the
	 * next page until m_current reaches the flipper's child count; left-to-right shows the
	 * previous page, and on page 1 it closes the activity instead. E.g. a fling from x=500 to
	 * x=300 at 900 px/s with 40 px vertical drift moves from page 1 to page 2.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		boolean result = false;
		if (m_isViewflipperEnabled && (e1 != null) && (e2 != null)) {

			if (Math.abs(e1.getRawY() - e2.getRawY()) > SWIPE_MAX_OFF_PATH) {
				result = false;
			}
			// right to left swipe .. Swipe only right
			else if ((e1.getRawX() - e2.getRawX()) > SWIPE_MIN_DISTANCE && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {
				if (m_current < m_viewFlipper.getChildCount()) {
					m_current++;
					m_viewFlipper.showNext();
					updateIndicators();
					result = true;
				}
			} // left to right swipe .. Swipe only left
			else if ((e2.getRawX() - e1.getRawX()) > SWIPE_MIN_DISTANCE && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)) {

				// Unlike the forward case, a backward fling is always reported as handled, even on
				// page 1 where it finishes the activity.
				if (m_current > 1) {
					m_current--;
					m_viewFlipper.showPrevious();
					updateIndicators();
				} else {
					finish();
				}
				result = true;

			}
		}
		return result;
	}

	// The Nav Indicator should be updated according to the scrolling
	// postion. Therefore, the <int>m_current is checked
	public void updateIndicators() {
		// Values of m_current outside 1 to 3 leave the dots unchanged.
		try {

			switch (m_current) {
			case 1:
				mIndicator1.setImageResource(R.drawable.sh_nav_circle_selected);
				mIndicator2.setImageResource(R.drawable.sh_nav_circle);
				mIndicator3.setImageResource(R.drawable.sh_nav_circle);
				break;

			case 2:
				mIndicator1.setImageResource(R.drawable.sh_nav_circle);
				mIndicator2.setImageResource(R.drawable.sh_nav_circle_selected);
				mIndicator3.setImageResource(R.drawable.sh_nav_circle);
				break;

			case 3:
				mIndicator1.setImageResource(R.drawable.sh_nav_circle);
				mIndicator2.setImageResource(R.drawable.sh_nav_circle);
				mIndicator3.setImageResource(R.drawable.sh_nav_circle_selected);
				break;

			default:
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The remaining gesture callbacks consume nothing, so flings are the only touches this
	 * activity acts on.
	 */
	@Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent arg0) {
	}

	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent arg0) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * A single dispatcher for every clickable view; it identifies the source by comparing it
	 * against each stored view field.
	 */
	@Override
	public void onClick(View _v) {
		if (_v == m_mapProviderBtn) {
			onClickMapProvider();
		} else if (_v == m_startNavBtn) {
			// A stored tour is handed to the gateway as the tour to navigate, MainAc opens and
			// this screen finishes.
			if (m_isDownloaded) {
				// A tour without a stored length navigates with distance 0, the value the gateway also
				// reads when none was saved.
				final NavTour nt = new NavTour(m_track.getId(), m_track.getLength() == null ? 0 : m_track.getLength(),
						m_track.getIsOwn(), m_track.getTrackProfileImageUrl());
				UpmoveApiGateway.getInstance().setNavigateTour(nt);
				final Intent i = new Intent(this, MainAc.class);
				startActivity(i);
				finish();
			} else {
				// Downloading needs a login: without one the welcome screen opens, otherwise the
				// user must accept the notice before SaveTrackToSD runs.
				if (!UpmoveApiGateway.getInstance().isLoggedIn()) {
					final Intent it = new Intent(this, WelcomeAc.class);
					startActivity(it);
				} else {
					new AlertDialog.Builder(this).setTitle("Tour Download")
							.setMessage(
									"Die Autoren weisen besonders darauf hin, dass sämtliche Touren auf manchen Teilen einem Fahrverbot unterliegen können. Auf diesen Teilen ist das Rad bzw. Mountainbike zu schieben. Jegliche Haftung für den Autor als auch upmove ist ausgeschlossen. Siehe hierzu auch Online AGB’S upmove.")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									new SaveTrackToSD().execute();
								}
							}).setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Nothing to do here, just clearly define
									// the actions when canceled
								}
							}).show();
				}
			}
		} else if (_v == m_uploadBtn) {
			if (!UpmoveApiGateway.getInstance().isLoggedIn()) {
				final Intent it = new Intent(this, WelcomeAc.class);
				startActivity(it);
			} else {
				new UploadTour().execute();
			}
		} else if (_v == m_editBtn) {
			final EditDialog ed = new EditDialog(this);
			ed.show();
		} else if (_v == m_mapSwipeBtn) {
			toggleSwipe();
		} else if (_v == m_mapFullScreenBtn) {
			toggleMapViewFullscreen();
		} else if (_v == m_mapDownloadBtn) {
			handleMapDownloadBtn();
		} else if (_v == m_menu_gps) {
			final Intent i = new Intent(this, MainAc.class);
			startActivity(i);
		} else if (_v == m_menu_tour) {
			// Do Nothing
		} else if (_v == m_menu_more) {
			final Intent i = new Intent(this, MoreAc.class);
			startActivity(i);
		} else if (_v == m_tourImage) {
			final TakePictureDialog tpd = new TakePictureDialog(this);
			tpd.show();
		} else if ((_v == m_tourAltitudeImg) || (_v == m_tourAltitudeImg2)) {
			final FullScreenImageDialog fsid = new FullScreenImageDialog(this, m_track.getTrackProfileImageUrl());
			fsid.show();
		}
	}

	/**
	 * The "com.brisalor.download" preference defaults to true. When it is off, the user must confirm
	 * before the download dialog opens.
	 */
	private void handleMapDownloadBtn() {
		final boolean isEnabled = UpmoveApiGateway.getInstance().getShared()
				.getBoolean("com.brisalor.download", true);
		if (!isEnabled) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Kartendownload deaktiviert");
			adb.setMessage(
					"In den Einstellungen ist das Nachladen der Karte aktuell deaktiviert. Möchtest du den Kartenausschnitt trotzdem herunterladen?");
			adb.setPositiveButton("Herunterladen", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					openDownloadDialog();
					dialog.dismiss();
				}
			});
			adb.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			adb.create().show();
		} else {
			openDownloadDialog();
		}
	}

	/**
	 * The selected source is matched by name, ignoring case, against the library's CYCLEMAP; that
	 * case checks the OCM flag and every other source checks the Wanderkarte flag. With the flag
	 * set, DownloadMapDialog gets the current zoom and visible box; otherwise a purchase flow
	 * starts for the matching product, using request code 10001 like the other purchases. The
	 * CycleMap branch passes TileSourceFactory.CYCLEMAP rather than the local XYTileSource.
	 */
	private void openDownloadDialog() {
		if (mTileSources[mSelectedTileSource].name().equalsIgnoreCase(TileSourceFactory.CYCLEMAP.name())) {
			if (UpmoveApiGateway.getInstance().isOCMEnabled()) {
				final ITileSource itls1 = TileSourceFactory.CYCLEMAP;
				new DownloadMapDialog(this, m_mapView.getZoomLevel(), m_mapView.getBoundingBox(), itls1).show();
			} else {
				mHelper.launchPurchaseFlow(this, "upmove.billing.opencyclemap", 10001,
						mPurchaseFinishedListener, "");
			}
		} else {
			if (UpmoveApiGateway.getInstance().isWanderkarteEnabled()) {
				final ITileSource itls = mTileSources[mSelectedTileSource];
				new DownloadMapDialog(this, m_mapView.getZoomLevel(), m_mapView.getBoundingBox(), itls).show();
			} else {
				mHelper.launchPurchaseFlow(this, "upmove.billing.wanderkarte",
						10001, mPurchaseFinishedListener, "");
			}
		}
	}

	/**
	 * Moves to the next source, wrapping from 4 to 0. Index 3 is skipped when the winter map isn't
	 * enabled, e.g. from 2 the next click lands on 4. The winter overlay is removed first and
	 * added again only for index 3, so it stays on top of no other map. The chosen index is stored
	 * under "com.brisalor.lastusedmapprovider".
	 */
	private void onClickMapProvider() {
		if (mSelectedTileSource < (mTileSources.length - 1)) {
			mSelectedTileSource++;
		} else {
			mSelectedTileSource = 0;
		}

		// Skip the winter map if it isn't enabled
		if (mSelectedTileSource == 3) {
			// The recursive call advances past index 3 and returns, so the rest of this method
			// runs once, for the final index.
			if (!UpmoveApiGateway.getInstance().isWinterMapEnabled()) {
				onClickMapProvider();
				return;
			}
		}

		m_mapView.getOverlayManager().remove(mWinterDescentOverlay);
		final OnlineTileSourceBase tileSource = mTileSources[mSelectedTileSource];

		m_mapView.setTileSource(tileSource);
		m_mapProviderText.setText(tileSource.name());

		// provider is used only as the label for the Analytics event.
		String provider = "";
		switch (mSelectedTileSource) {
		case MAP_PROVIDER_GOOGLE_MAPS:
			m_mapDownloadBtn.setVisibility(View.GONE);
			provider = "Google Maps";
			break;
		case MAP_PROVIDER_GOOGLE_SATELLITE:
			m_mapDownloadBtn.setVisibility(View.GONE);
			provider = "Google Satellite";
			break;
		case MAP_PROVIDER_ALPSTEIN_1:
			if (isMapFullscreen) {
				m_mapDownloadBtn.setVisibility(View.VISIBLE);
			}
			provider = "Wanderkarte";
			break;
		case MAP_PROVIDER_ALPSTEIN_2:
			if (isMapFullscreen) {
				m_mapDownloadBtn.setVisibility(View.VISIBLE);
			}
			// This is the only case that adds back the overlay removed above.
			m_mapView.getOverlayManager().add(mWinterDescentOverlay);
			provider = "Winterkarte";
			break;
		case MAP_PROVIDER_CYCLEMAP:
			if (isMapFullscreen) {
				m_mapDownloadBtn.setVisibility(View.VISIBLE);
			}
			provider = "CycleMap";
			break;
		}

		Analytics.event("Routing", "Map Provider", provider);

		final SharedPreferences.Editor edit = UpmoveApiGateway.getInstance().getShared().edit();
		edit.putInt("com.brisalor.lastusedmapprovider", mSelectedTileSource);
		// commit writes the preference synchronously on the UI thread.
		edit.commit();
	}

	// Camera
	static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1001;
	/**
	 * These request codes tell camera and gallery results apart in onActivityResult; purchases use
	 * 10001, so their results never match these cases.
	 */
	static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 1002;

	/**
	 * The camera writes its photo to the path TakePictureDialog passed as EXTRA_OUTPUT, so that
	 * path is rebuilt from the track id here. The gallery returns a content URI, whose string is
	 * stored as the thumbnail and resolved again by setTourDetailData. In both cases the tour is
	 * saved again with its new thumbnail; cancelled results change nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		Uri selectedImage;
		Bitmap coverBitmap;

		switch (requestCode) {
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {

				final File f = new File(Environment.getExternalStorageDirectory() + "/upmove/images/"
						+ m_track.getId() + ".jpg");

				final BitmapFactory.Options opt = new BitmapFactory.Options();
				// inSampleSize 4 decodes at a quarter of each side, e.g. a 4000x3000 photo becomes
				// 1000x750, about a sixteenth of the pixels.
				opt.inSampleSize = 4;
				coverBitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opt);

				m_tourImage.setImageBitmap(coverBitmap);
				m_track.setThumbnailUrl(f.getAbsolutePath());
				UpmoveApiGateway.getInstance().saveTourToSd(m_track, m_trackData, true, getApplicationContext());

			}
			break;

		case PICK_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				selectedImage = imageReturnedIntent.getData();
				coverBitmap = loadBitmapFromMediaStore(selectedImage);

				m_tourImage.setImageBitmap(coverBitmap);
				m_track.setThumbnailUrl(selectedImage.toString());
				UpmoveApiGateway.getInstance().saveTourToSd(m_track, m_trackData, true, getApplicationContext());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Resolves a media URI to a file path through the DATA column and decodes it at a quarter of
	 * each side. When the query returns no cursor or no value, the URI's own path is used instead.
	 */
	private Bitmap loadBitmapFromMediaStore(final Uri _selectedImage) {
		final String[] filePathColumn = { MediaStore.Images.Media.DATA };
		final Cursor cursor = getContentResolver().query(_selectedImage, filePathColumn, null, null, null);
		String filePath = null;
		if (cursor != null) {
			cursor.moveToFirst();
			final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			filePath = cursor.getString(columnIndex);
			cursor.close();
		}

		if (filePath == null) {
			filePath = _selectedImage.getPath();
		}

		final BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = 4;
		return BitmapFactory.decodeFile(filePath, opt);
	}

	@Override
	public void onMapLongPress(GeoPoint _geoPoint) {
		// Not in use so far
	}

	@Override
	public boolean onMapFling(MotionEvent pEvent1, MotionEvent pEvent2, float pVelocityX, float pVelocityY) {
		return onFling(pEvent1, pEvent2, pVelocityX, pVelocityY);
	}

	/**
	 * Loads m_track and m_trackData in the background. A stored tour comes from the cache and the
	 * SD card; an online tour comes from the cache, with its GPX data downloaded from the server.
	 * Cancelling the progress dialog closes the activity, and the dialog stays open after this
	 * task until DisplayTourTask dismisses it.
	 */
	private final class LoadTourTask extends AsyncTask<Void, Void, Void> implements DialogInterface.OnCancelListener {
		@Override
		protected void onPreExecute() {
			mProgress.setMessage("Lade Tour");
			mProgress.show();
			mProgress.setOnCancelListener(this);
		}

		@Override
		protected Void doInBackground(Void... params) {

			if (m_isDownloaded) {
				// Load the data from the SD Card
				m_track = UpmoveApiGateway.getInstance().loadTrackFromCache(m_tourId);
				// A track missing from the cache loads no data, so onPostExecute shows the error.
				m_trackData = m_track == null ? null
						: UpmoveApiGateway.getInstance().loadTrackdataFromSd(m_tourId, m_track.getIsOwn());
			} else {
				// Load the track from the cache
				m_track = UpmoveApiGateway.getInstance().loadTrackFromCache(m_tourId);

				// Download the GPX Data from the server
				final DownloadTrackDataParameter dp = new DownloadTrackDataParameter(m_tourId);
				m_trackData = UpmoveApiGateway.getInstance().downloadTrackData(dp);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void parameter) {
			Log.v(TAG, "onPostExecute");

			// On success setHeaderButtons and setTourDetailData run on the UI thread, and the
			// latter starts DisplayTourTask; a missing field shows an error and closes the screen.
			if ((m_track != null) && (m_trackData != null)) {
				setHeaderButtons();
				setTourDetailData();
			} else {
				Toast.makeText(TourDetailActivity.this, "Leider trat ein Fehler beim laden der Tourdetails auf.",
						Toast.LENGTH_LONG).show();
				finish();
			}
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			finish();
		}
	}

	/**
	 * Runs displayTour off the UI thread, then zooms the map to the returned box and builds the
	 * altitude charts from the arrays displayTour filled. An exception from displayTour is only
	 * printed and counts as a null box, so the map keeps its start view.
	 */
	private final class DisplayTourTask extends AsyncTask<Void, Void, BoundingBoxE6> {

		@Override
		protected void onPreExecute() {
			mProgress.setMessage("Tour geladen");
		}

		@Override
		protected BoundingBoxE6 doInBackground(Void... params) {
			BoundingBoxE6 bb = null;
			try {
				bb = displayTour();
			} catch (final Exception e) {
				e.printStackTrace();
			}

			return bb;
		}

		@Override
		protected void onPostExecute(BoundingBoxE6 bb) {
			Log.v(TAG, "DisplayTourTask done " + bb);

			if (bb != null) {
				m_mapController.setCenter(bb.getCenter());
				m_mapController.zoomToSpan(bb);
			}

			// With no profile image the same chart is shown twice, in the first graph container
			// and in the second container, whose image view is hidden in its place.
			if (m_track.getTrackProfileImageUrl() == null) {
				if ((m_distances != null) && (m_distances.length > 0) && (m_altitudes != null)
						&& (m_altitudes.length > 0)) {

					// Without a stored length the chart ends at the last point's distance.
					final XYChart graph = createChart("km", m_minAlt, m_maxAlt, m_track.getLength() == null
							? m_distances[m_distances.length - 1] : m_track.getLength() / 1000d,
							m_distances, m_altitudes);

					final GraphicalView chartView1 = new GraphicalView(TourDetailActivity.this, graph);
					m_tourAltitudeContainer.addView(chartView1);
					m_tourAltitudeContainer.setVisibility(View.VISIBLE);
					m_tourAltitudeImg2.setVisibility(View.GONE);
					m_tourAltitudeContainer2.addView(new GraphicalView(TourDetailActivity.this, graph));
				} else {
					Log.e(TAG, "couldn't create chart because values are missing.");
				}
			}

			// This ends the loading dialog that LoadTourTask opened.
			mProgress.dismiss();
		}
	}

	/**
	 * Registers the download with the server and, only if the server allows it, clears the tour
	 * cache and writes the tour to storage. On a successful save the screen switches to its
	 * downloaded state, and any server message is then shown in a dialog.
	 */
	class SaveTrackToSD extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog m_progress = null;
		/**
		 * This flag tells a server refusal (no save attempt, no toast) apart from a failed save
		 * (error toast).
		 */
		private boolean m_isDownloadOk = false;
		private String m_responseMessage = null;

		@Override
		protected void onPreExecute() {
			m_progress = new ProgressDialog(TourDetailActivity.this);
			m_progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			m_isDownloadOk = markAsDownloaded();

			boolean success = false;
			if (m_isDownloadOk) {
				UpmoveApiGateway.getInstance().resetTourCache();
				success = UpmoveApiGateway.getInstance().saveTourToSd(m_track, m_trackData, false,
						getApplicationContext());
			}

			return success;
		}

		@Override
		protected void onPostExecute(final Boolean _success) {
			if (m_isDownloadOk) {
				if (_success) {
					m_isDownloaded = true;
					setHeaderButtons();
				} else {
					Toast.makeText(TourDetailActivity.this, "Tour konnte nicht gespeichert werden.",
							Toast.LENGTH_LONG).show();
				}
			}

			m_progress.dismiss();

			if (m_responseMessage != null) {
				// The message dialog opens after the progress dialog closes, for allowed and
				// refused downloads alike.
				new AlertDialog.Builder(TourDetailActivity.this).setTitle("Tour Download").setMessage(m_responseMessage)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Nothing to do here, just clearly define the
								// actions when canceled
							}
						}).show();

			}
		}

		/**
		 * Maps the server's answer to a permission and a message. No response refuses. With
		 * limited downloads, an unauthorized device refuses, a remaining count above 0 or exactly
		 * 0 allows, and a negative count refuses. With unlimited downloads it always allows, and
		 * only one mobile provider gets a message. E.g. downloadsLeft 3 allows and tells the user
		 * three more are left. The device id and network code go with the request, and the code is
		 * appended to the limit messages.
		 */
		private boolean markAsDownloaded() {
			boolean downloadResult = false;
			final String udid = ProviderHelper.getDeviceId(TourDetailActivity.this);
			final int mnc = ProviderHelper.getMobileNetworkCode(TourDetailActivity.this);

			final MarkAsDownloadedParameter markPara = new MarkAsDownloadedParameter(m_track.getId(), udid, mnc);
			final MarkAsDownloadedResponse response = UpmoveApiGateway.getInstance().markAsDownloaded(markPara);
			if (response == null) {
				m_responseMessage = "Problem beim download.";
			} else if (response.isDownloadsLimited()) {
				if (response.isDeviceUnauthorized()) {
					m_responseMessage = "Dieser upmove Benutzer ist schon mit anderen Geräten verbunden und kann mit diesem Gerät nichtmehr verwendet werden. Für weiter Fragen wende dich an www.portal.example.";
				} else {
					if (response.getDownloadsLeft() > 0) {
						m_responseMessage = "Die Tour wurde erfolgreich heruntergeladen. Du darfst noch "
								+ response.getDownloadsLeft()
								+ " weitere Touren herunterladen. Werde upmover um Zugriff auf alle Touren zu erhalten. Auf www.portal.example findest du alle weiteren Details dazu. (" + mnc + ")";
						downloadResult = true;
					} else if (response.getDownloadsLeft() == 0) {
						m_responseMessage = "Die Tour wurde erfolgreich heruntergeladen. Du darfst jedoch keine weitere Touren mehr herunterladen. Werde upmover um Zugriff auf alle Touren zu erhalten. Auf www.portal.example findest du alle weiteren Details dazu. (" + mnc + ")";
						downloadResult = true;
					} else {
						m_responseMessage = "Du darfst keine weiteren Touren mehr herunterladen. Werde upmover um Zugriff auf alle Touren zu erhalten. Auf www.portal.example findest du alle weiteren Details dazu. (" + mnc + ")";
					}
				}
			} else {
				if (ProviderHelper.isProvider(TourDetailActivity.this, ProviderHelper.DREI_HUTCHINGSON)) {
					m_responseMessage = "Die Tour wurde erfolgreich heruntergeladen. Als Drei Kunde steht dir der Tourendownload uneingeschränkt zur Verfügung!";
				}
				downloadResult = true;
			}
			return downloadResult;
		}

	}

	/**
	 * Lets the user pick the cover from the camera or the gallery; both buttons start an activity
	 * for result and close the dialog, and the image comes back in onActivityResult under the
	 * matching request code.
	 */
	class TakePictureDialog extends Dialog implements View.OnClickListener {

		private Button m_cancel = null;
		private final Button m_camera, m_gallery;

		public TakePictureDialog(Context _context) {
			super(_context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dia_takepicture);
			setCancelable(true);

			m_camera = (Button) findViewById(R.id.takepicture_camera_button);
			m_gallery = (Button) findViewById(R.id.takepicture_gallery_button);
			m_cancel = (Button) findViewById(R.id.takepicture_cancel_button);

			m_camera.setOnClickListener(this);
			m_gallery.setOnClickListener(this);
			m_cancel.setOnClickListener(this);
		}

		@Override
		public void onClick(View _v) {
			if (_v == m_camera) {
				final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// The photo goes to a fixed path built from the track id, the same path
				// onActivityResult uses to read it back.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment
						.getExternalStorageDirectory() + "/upmove/images/" + m_track.getId() + ".jpg")));

				startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
				dismiss();

			} else if (_v == m_gallery) {
				final Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(i, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
				dismiss();
			} else if (_v == m_cancel) {
				dismiss();
			}
		}
	}

	/**
	 * Uploads the track and its data, then reports the result with a toast and, on success, closes
	 * the screen of the local tour.
	 */
	class UploadTour extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog m_progress = null;

		@Override
		protected void onPreExecute() {
			m_progress = new ProgressDialog(TourDetailActivity.this);
			m_progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean result = false;

			if (m_track.getThumbnailUrl() == null) {
				result = UpmoveApiGateway.getInstance().uploadTrack(m_track, m_trackData, getApplicationContext());
			} else {
				result = UpmoveApiGateway.getInstance().uploadTrack(m_track, m_trackData, getApplicationContext());
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean _success) {
			if (_success) {
				Toast.makeText(TourDetailActivity.this, "Tour wurde erfolgreich upgeloadet.", Toast.LENGTH_LONG).show();
				// The local tour now lives under the server's id; the list shows it from there.
				finish();
			} else {
				Toast.makeText(TourDetailActivity.this, "Tour konnte nicht gespeichert werden.", Toast.LENGTH_LONG)
						.show();
			}
			m_progress.dismiss();
		}

	}

	/**
	 * Offers renaming, sharing by email as an app file or a GPX file, and deleting. Renaming is
	 * shown only for tours not yet uploaded and sharing only for own tours; both rules are applied
	 * once, when the dialog is built.
	 */
	class EditDialog extends Dialog implements View.OnClickListener {

		private EditText m_tourNameTv = null;
		private View m_editDivider = null;
		private final View m_editBtn, m_sendEmailUpmoveData, m_sendEmailGPXData, m_deleteBtn, m_cancleBtn;
		private final View m_sendDivider;

		public EditDialog(Context _context) {
			super(_context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dia_tour_edit);
			setCancelable(true);

			m_editBtn = findViewById(R.id.tour_edit_btn);
			m_sendEmailUpmoveData = findViewById(R.id.tour_sendupmove_btn);
			m_sendEmailGPXData = findViewById(R.id.tour_sendgpx_btn);
			m_deleteBtn = findViewById(R.id.tour_delete_btn);
			m_cancleBtn = findViewById(R.id.tour_cancle_btn);
			m_tourNameTv = (EditText) findViewById(R.id.tour_edit_tv);
			m_editDivider = findViewById(R.id.tour_edit_divider);
			m_sendDivider = findViewById(R.id.tour_send_divider);

			m_editBtn.setOnClickListener(this);
			m_sendEmailUpmoveData.setOnClickListener(this);
			m_sendEmailGPXData.setOnClickListener(this);
			m_deleteBtn.setOnClickListener(this);
			m_cancleBtn.setOnClickListener(this);

			// Only a track that isn't uploaded yet can be renamed
			if (!UpmoveApiGateway.getInstance().isTrackNotUploaded(m_tourId)) {
				m_tourNameTv.setVisibility(View.GONE);
				m_editBtn.setVisibility(View.GONE);
				m_editDivider.setVisibility(View.GONE);
			}

			// Only own tracks can be shared
			if (!m_track.getIsOwn()) {
				m_sendEmailUpmoveData.setVisibility(View.GONE);
				m_sendEmailGPXData.setVisibility(View.GONE);
				m_editDivider.setVisibility(View.GONE);
				m_sendDivider.setVisibility(View.GONE);
			}
		}

		@Override
		public void onClick(View _v) {
			if (_v == m_editBtn) {

				// A new name must be non-blank after trimming and differ from the current one. It
				// is saved locally with the upload flag, and for a tour already on the server it
				// is also sent through EditTourTask.
				final boolean isNotUploaded = UpmoveApiGateway.getInstance().isTrackNotUploaded(m_tourId);

				String newTourName = m_tourNameTv.getText().toString();
				newTourName = newTourName.trim();
				if ((newTourName == null) || newTourName.equalsIgnoreCase("")) {
					Toast.makeText(TourDetailActivity.this, "Du musst einen korrekten Tournamen angeben!",
							Toast.LENGTH_LONG).show();
				} else if (!newTourName.equals(m_track.getName())) {
					// Change the name locally
					m_track.setName(newTourName);
					m_tourTitle.setText(m_track.getName());
					UpmoveApiGateway.getInstance().saveTourToSd(m_track, m_trackData,//
							isNotUploaded,//
							getApplicationContext());

					// If the track is already uploaded, change the name on the server too
					if (!isNotUploaded) {
						final Void[] voidParams = {};
						Compat.executeAsyncTask(new EditTourTask(m_track.getId(), newTourName), voidParams);
					}

					dismiss();
				} else {
					Toast.makeText(TourDetailActivity.this, "Die Tour trägt schon diesen Namen.", Toast.LENGTH_LONG)
							.show();
				}

			} else if (_v == m_sendEmailUpmoveData) {
				// Sharing is a paid feature. When enabled, an ACTION_SEND chooser opens with the
				// file attached, or without an attachment after an error toast if the file
				// couldn't be built; otherwise the wait screen shows and the purchase flow starts.
				if (UpmoveApiGateway.getInstance().isShareEmailEnabled()) {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Upmove Tour: " + m_track.getName());
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Upmove Tour: " + m_track.getName());
					emailIntent.setType("application/upmove");

					final File attachment = UpmoveApiGateway.getInstance().createEmailUpmoveFile(m_track, m_trackData);

					if (attachment != null) {
						emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(attachment));
					} else {
						Toast.makeText(TourDetailActivity.this, "Konnte Tour nicht laden!", Toast.LENGTH_LONG).show();
					}

					TourDetailActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					dismiss();
				} else {
					setWaitScreen(true);
					mHelper.launchPurchaseFlow(TourDetailActivity.this, "upmove.billing.shareemail",
							10001, mPurchaseFinishedListener, "");
				}
			} else if (_v == m_sendEmailGPXData) {
				// Works like the app-file share above, but with the GPX file and the GPX MIME
				// type.
				if (UpmoveApiGateway.getInstance().isShareEmailEnabled()) {
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Upmove Tour: " + m_track.getName());
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Upmove Tour: " + m_track.getName());
					emailIntent.setType("application/gpx");

					final File attachment = UpmoveApiGateway.getInstance().createEmailGpxFile(m_trackData);

					if (attachment != null) {
						emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(attachment));
					} else {
						Toast.makeText(TourDetailActivity.this, "Konnte Tour nicht laden!", Toast.LENGTH_LONG).show();
					}

					TourDetailActivity.this.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
					dismiss();
				} else {
					setWaitScreen(true);
					mHelper.launchPurchaseFlow(TourDetailActivity.this, "upmove.billing.shareemail",
							10001, mPurchaseFinishedListener, "");
				}
			} else if (_v == m_deleteBtn) {
				// The confirmation is built on the activity, not on this dialog, so this dialog
				// can be dismissed right after the confirmation is shown.
				final AlertDialog.Builder alert = new AlertDialog.Builder(TourDetailActivity.this);
				alert.setMessage(
						"Willst du diese Tour tatsächlich löschen? Mit dem Löschvorgang wird die Tour auf der upmove GPS App und am upmove Portal gelöscht!");
				alert.setPositiveButton("JA", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the local files first, then the tour on the server through
						// DeleteTourTask, and closes the screen of the deleted tour.
						boolean isNotUploaded = UpmoveApiGateway.getInstance().isTrackNotUploaded(m_tourId);
						// Delete track Locally
						UpmoveApiGateway.getInstance().deleteTrackAndDataFromSD(m_tourId,//
								isNotUploaded,//
								m_track.getIsOwn());

						final Void[] voidParams = {};
						Compat.executeAsyncTask(new DeleteTourTask(m_tourId), voidParams);
						finish();
					}
				});

				alert.setNegativeButton("NEIN", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				});
				final AlertDialog alertDialog = alert.create();
				alertDialog.show();

				dismiss();
			} else if (_v == m_cancleBtn) {
				dismiss();
			}
		}
	}
}
