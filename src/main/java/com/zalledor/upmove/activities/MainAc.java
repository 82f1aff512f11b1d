/*
 * Runs the main map screen: an osmdroid map with the user's position, the path being recorded and
 * a tour or single target being navigated, plus swipeable pages for live stats, altitude charts,
 * POIs, road types and road-map entries. onCreate builds the views and overlays and then binds to
 * LocationAndTrackService. Once onServiceConnected has stored mServiceInterface, the click
 * handlers and dialogs drive recording, navigation, GPS and heart-rate monitoring through it. The
 * service calls back into the listener methods here, which copy values into fields and hand them
 * to writeChangeableStats, so the switchable stats fields are rendered from cached state chosen by
 * the toggle counters. The flags isRecording, isNavigating and isPaused mirror the service state
 * locally and gate most button actions.
 */
package com.zalledor.upmove.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dsi.ant.AntInterface;
import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.AddRoadMapAdapter;
import com.zalledor.upmove.adapter.POIAdapter;
import com.zalledor.upmove.adapter.RoadmapAdapter;
import com.zalledor.upmove.adapter.RoadtypeAdapter;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.TrackPoint;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.data.api.TrackProfileData;
import com.zalledor.upmove.data.parameter.DownloadTrackProfileDataParameter;
import com.zalledor.upmove.dialog.DownloadMapDialog;
import com.zalledor.upmove.dialog.LoginDialog;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.helper.SettingsHelper;
import com.zalledor.upmove.listener.HeartRateListener;
import com.zalledor.upmove.listener.LocTracServiceListener;
import com.zalledor.upmove.listener.OnMapGestureListener;
import com.zalledor.upmove.listener.RecordingTrackListener;
import com.zalledor.upmove.listener.StatsListener;
import com.zalledor.upmove.overlay.MyUpmoveLocationOverlay;
import com.zalledor.upmove.overlay.NavlineOverlay;
import com.zalledor.upmove.overlay.UpmovePathOverlay;
import com.zalledor.upmove.overlay.UpmoveScaleBarOverlay;
import com.zalledor.upmove.overlay.UpmoveTouchOverlay;
import com.zalledor.upmove.sensor.DeviceListActivity;
import com.zalledor.upmove.sensor.HeartRateZone;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;
import com.zalledor.upmove.service.LocationAndTrackService;
import com.zalledor.upmove.tilesources.AlpsteinTileSource;
import com.zalledor.upmove.tilesources.AlpsteinWinterTileOverlay;
import com.zalledor.upmove.tilesources.AlpsteinWinterTileSource;
import com.zalledor.upmove.tilesources.GoogleMapTileSource;
import com.zalledor.upmove.tilesources.GoogleSatelliteTileSource;
import com.zalledor.upmove.utilities.ChartUtils;
import com.zalledor.upmove.utilities.GPXUtilities;
import com.zalledor.upmove.utilities.Menu;
import com.zalledor.upmove.utilities.Storage;
import com.zalledor.upmove.utilities.Util;
import com.zalledor.upmove.views.AltitudeProfileImageView;
import com.zalledor.upmove.views.Compass;
import com.zalledor.upmove.views.CompassNeedle;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.achartengine.GraphicalView;
import org.achartengine.chart.LineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.chart.XYChart;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.osmdroid.ResourceProxy;
import org.osmdroid.http.HttpClientFactory;
import org.osmdroid.http.IHttpClientFactory;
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
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.TilesOverlay;

/**
 * Receives its own views' clicks, touches, list item and key events as well as the service's
 * stats, recording, navigation and heart-rate callbacks. onClick, onItemClick and onItemLongClick
 * tell the sources apart by comparing the view or adapter view against the stored fields. The view
 * fields are looked up in setupUI, so nothing that touches them may run before onCreate has called
 * it.
 */
public final class MainAc extends BaseMainAc implements View.OnClickListener, View.OnTouchListener, GestureDetector.OnGestureListener,
		AdapterView.OnItemClickListener, View.OnKeyListener, TextView.OnEditorActionListener, StatsListener, LocTracServiceListener,
		RecordingTrackListener, AdapterView.OnItemLongClickListener, View.OnLongClickListener, OnMapGestureListener, HeartRateListener {
	private static final String TAG = MainAc.class.getSimpleName();

	public static final int ACRC_WELCOME = 1001;
	/**
	 * Request code used to start the bike-computer activity; when it returns, onActivityResult
	 * checks again whether the service still runs heart-rate monitoring.
	 */
	public static final int ACRC_ACTIVITYLOG = 1002;

	/**
	 * The swipe thresholds start as dp values and are overwritten in place with pixel values by
	 * onCreate through Util.convertDPinPX. onFling then compares raw touch coordinates and
	 * velocities against them in pixels.
	 */
	private static int SWIPE_MIN_DISTANCE = 120;
	private static int SWIPE_MAX_OFF_PATH = 250;
	private static int SWIPE_THRESHOLD_VELOCITY = 200;

	/**
	 * Five map tile sources created in onCreate and indexed by mSelectedTileSource. In the ski
	 * app, slots 2 and 3 hold the winter and summer sources in the opposite order from the other
	 * app variants.
	 */
	private OnlineTileSourceBase[] mTileSources = null;
	/**
	 * Winter descent tiles drawn on top of the base map. onClickMapProvider removes this overlay
	 * on every provider switch and adds it back when MAP_PROVIDER_ALPSTEIN_2 is chosen.
	 */
	private TilesOverlay mWinterDescentOverlay = null;

	/**
	 * Index into mTileSources (0..4), persisted under "com.brisalor.lastusedmapprovider". onCreate
	 * indexes the array with the stored value directly, so it must stay within 0..4.
	 */
	private int mSelectedTileSource = MAP_PROVIDER_ALPSTEIN_1;
	private static final int MAP_PROVIDER_GOOGLE_MAPS = 0;
	private static final int MAP_PROVIDER_GOOGLE_SATELLITE = 1;
	private static final int MAP_PROVIDER_ALPSTEIN_1 = 2;
	private static final int MAP_PROVIDER_ALPSTEIN_2 = 3;
	private static final int MAP_PROVIDER_CYCLEMAP = 4;

	/**
	 * Binder interface of the location service; null until onServiceConnected and again after
	 * onServiceDisconnected. Most handlers call it directly, so they rely on the connection being
	 * up.
	 */
	private ILocationAndTrackService mServiceInterface = null;

	private GestureDetector m_gestureDetector = null;

	private ImageView m_headerLogo = null;
	private TextView m_headerGpsAccuracy = null;
	private TextView m_headerDistanceTrack = null;
	private TextView m_headerDistanceFinish = null;

	private Compass m_compass;
	private CompassNeedle m_compassNeedle;
	private Compass m_fscompass;
	private CompassNeedle m_fscompassNeedle;

	/**
	 * Selects what the header up/down field shows, from Ui.PAGE_ALTITUDE to Ui.PAGE_HR_MAX.
	 * toggleStatsAltitude reaches the heart-rate states 3 to 6 only while m_isHeartRateRunning is
	 * true.
	 */
	private int m_statsAltitudeCounter = Ui.PAGE_ALTITUDE;
	private int mSelectedUiSpeed = Ui.SPEED_CURRENT;
	private int mSelectedUiDistance = Ui.DISTANCE_CURRENT;
	/**
	 * States of the three full-screen stat fields, read by writeChangeableStats. Field 1 uses the
	 * PAGE_* numbers 0 to 6, field 2 the numbers 0 to 3 and field 3 the DISTANCE_* numbers 0 to 2;
	 * the initial constants only supply the value 0.
	 */
	private int m_mapStats1Counter = Ui.PAGE_ALTITUDE;
	private int m_mapStats2Counter = Ui.SPEED_CURRENT;
	private int m_mapStats3Counter = Ui.DISTANCE_CURRENT;
	/**
	 * mSelectedMapOrientation runs 0 to 2 under onClickMapOrientation. mSelectedUiFullScreen is
	 * cycled by toggleMapFSInfo and applied again each time onClickMapSizeToggle enters full
	 * screen.
	 */
	private int mSelectedMapOrientation = Ui.MAP_ORIENTATION_NORTH;
	private int mSelectedUiFullScreen = Ui.FULLSCREEN_ALL_HIDDEN;

	private View m_distanceRoot = null;
	private ImageView m_distanceImg = null;

	private TextView m_altitudeUpDown = null;

	/**
	 * Progress dialog shown while the service searches for a heart-rate sensor. Cancelling it
	 * stops monitoring, and onHRMStatusChange dismisses it on success or failure.
	 */
	private ProgressDialog m_hrmProgress = null;
	private boolean m_isHeartRateRunning = false;
	/**
	 * Latest heart-rate figures written by onHRMStatsUpdate and zeroed by resetHRMStats before a
	 * new monitoring session starts.
	 */
	private int m_hrCurrent;
	private int m_hrAverage;
	private int m_hrMin;
	private int m_hrMax;

	/**
	 * Cached stats for writeChangeableStats. m_alt, m_overallDistance and m_overallSpeed come from
	 * every onStatsUpdate, m_altUp and m_altDown only while recording, and m_altRest from
	 * navigation distance updates. Distances are metres; m_overallSpeed is multiplied by 3.6 for
	 * display, so it holds metres per second, while m_currentSpeedKmh is already in km/h.
	 */
	private double m_alt = 0d;
	private double m_altDown = 0d;
	private double m_altRest = 0d;
	private double m_altUp = 0d;
	private double m_overallDistance = 0d;
	private double m_overallSpeed = 0d;
	private double m_currentSpeedKmh = 0d;

	/**
	 * Heart-rate zone helper created when monitoring starts or resumes; onHRMStatsUpdate passes
	 * the current rate to it only when it is not null.
	 */
	private HeartRateZone m_hrz = null;

	/**
	 * Auto-pause state: mIsAutoPauseEnabled is read from the settings in onResume, m_isAutoPause
	 * marks a pause made by onStatsUpdate rather than by the user, and m_lastTimeSpeedOk is the
	 * time in ms of the last update at 2 km/h or faster.
	 */
	private boolean mIsAutoPauseEnabled = true;
	private boolean m_isAutoPause = false;
	private long m_lastTimeSpeedOk = 0;

	private LinearLayout m_actionBarRoot = null;
	private ImageView m_mainGpsBtn;
	private ImageView m_mainCycloBtn;
	private ImageView m_mainAntBtn = null;
	private ImageView m_mainStartBtn;
	private ImageView m_mainPauseBtn;
	private ImageView m_mainStopBtn;
	private ViewFlipper m_viewFlipper = null;
	private RelativeLayout m_altitudeChart1;
	private RelativeLayout m_altitudeChart2;

	private RelativeLayout m_mapProgressView = null;
	private ImageView m_roadMapOverlay = null;

	/**
	 * Passed tour distance in metres at which the road-map icon overlay is hidden again; -1 means
	 * no icon is waiting to be hidden.
	 */
	private int m_roadMapHideDistance = -1;

	private ListView m_poiList;
	private ListView m_roadMapList = null;
	private ImageView m_roadMapAddBtn = null;
	private ListView m_roadTypeList;
	private View m_roadTypeMaximizeTextBtn = null;
	private ImageView m_roadTypeMaximizeMapBtn = null;
	private EditText m_poiAddET = null;
	private View m_speedtRoot;
	private TextView m_currentDistance;
	private TextView m_currentAltitude;
	private TextView m_speed;
	private ImageView m_speedImg;
	private View m_altitudeCurrentRoot;
	private View m_altitudeUpDownRoot;
	private View m_fsmapStats1Root;
	private View m_fsmapStats2Root;
	private View m_fsmapStats3Root;
	private ImageView m_fsmapStats1Img;
	private ImageView m_fsmapStats1ImgUnit;
	private ImageView m_fsmapStats2Img;
	private ImageView m_fsmapStats3Img;
	private TextView m_fsmapStats1Text;
	private TextView m_fsmapStats2Text;
	private TextView m_fsmapStats3Text;
	private TextView m_fsmapGeoCoords;
	private ImageView m_altitudeUpDownTitle;
	private ImageView m_altitudeUpDownUnit;
	/**
	 * True while horizontal swipes flip pages and the map follows the user; false while the map
	 * itself takes drags for scrolling. enableSwipe and disableSwipe keep this flag, the touch
	 * overlay and the swipe icon in step.
	 */
	private boolean m_isViewflipperEnabled = true;
	/**
	 * Set when full screen was opened from the road-type page, so that leaving full screen returns
	 * to Ui.PAGE_ROAD_CONDITION instead of staying on the map page.
	 */
	private boolean m_isMapMaximizedFromRTView = false;
	private ImageView m_mapMaximizeBtn;
	private ImageView m_mapDownloadBtn;
	private ImageView m_mapDownloadBckgrnd = null;
	private ImageView m_mapInfoBtn;
	private ImageView m_mapAltBtn;
	private ImageView m_mapCenterBtn;
	private TextView m_mapDownloadText = null;
	private ImageView m_mapSwipeBtn;
	private TextView m_mapOrientationText;
	private View m_mapProviderBtn;
	private TextView m_mapProviderText;
	private TextView m_mapProviderCopyright = null;
	private org.osmdroid.views.MapView mMapView = null;

	private MapController mMapController = null;
	private POIAdapter m_poiAdapter = null;

	private RoadtypeAdapter m_roadtypeAdapter = null;

	private RoadmapAdapter m_roadmapAdapter = null;

	private boolean isMapFullscreen = false;
	/**
	 * Mirrors the map-download setting; setMapDownload and showHideMapButtons read it to switch
	 * data use and the "download off" background.
	 */
	private boolean mIsMapDownloadEnabled = false;

	private View mMenuButton = null;
	private View mMenu = null;
	private Handler mMenuHandler = null;
	private Runnable mMenuHideRunnable;

	private UpmoveTouchOverlay m_upmoveTouchOverlay = null;
	private MyUpmoveLocationOverlay m_myUpmoveLocationOverlay = null;
	private NavlineOverlay m_navLineOverlay = null;
	private UpmovePathOverlay m_myRecordingOverlay = null;
	private UpmovePathOverlay m_myNavTrackOverlay = null;

	/**
	 * Bounds of the displayed tour. It is a field because the delayed zoom runnable in displayTour
	 * reads it after the method has returned.
	 */
	private BoundingBoxE6 bb;
	/**
	 * Overlays belonging to the current tour or point target. displayTour, displayPointNavigation
	 * and handleStartBtnClick remove them from the map as one group before drawing anything new.
	 */
	private Vector<Overlay> m_tourOverlays = null;

	/**
	 * Full wake lock held while energy saving is off. onCreate and the delayed check in onResume
	 * acquire it; onStop releases it and sets it to null, so the next resume can create a fresh
	 * one.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private final Handler m_wakeLockHandler = new Handler();

	/**
	 * Local copies of the service state. isRecording is set by startRecording and by the append
	 * path and cleared by NameTourDialog.performStop; isNavigating is set by displayTour or
	 * displayPointNavigation and cleared by stopNavigation.
	 */
	private boolean isRecording = false;
	private boolean isNavigating = false;
	private boolean isPaused = false;

	/**
	 * Cursors into the road-map and POI lists during navigation: the index of the highlighted
	 * entry and the passed distance in metres at which the next entry takes over. A next distance
	 * of -1 means the list is used up.
	 */
	private int m_currentSelectedRoadmap = 0;
	private int m_distanceOfNextRoadmap = 0;
	private int m_currentSelectedPOI = 0;
	private int m_distanceOfNextPOI = 0;
	private AnimationDrawable m_logoAnimation = null;

	/**
	 * Chart data and renderers from initSwipeGraph; onStatsUpdate appends points to
	 * m_datasetDistance and rescales m_rendererDistance.
	 */
	private XYMultipleSeriesDataset m_datasetDistance = null;
	private XYMultipleSeriesDataset m_datasetMinutes = null;
	private XYMultipleSeriesRenderer m_rendererDistance = null;
	private XYMultipleSeriesRenderer m_rendererMinutes = null;

	/**
	 * m_distance is the recorded distance at the last plotted chart point. m_minAltitude starts at
	 * 9000 so that the first plotted altitude replaces it. m_tourDistance and m_restDistance come
	 * from navigation updates and are reset by stopNavigation.
	 */
	private double m_distance = 0d;
	private double m_tourDistance = 0d;
	private double m_restDistance = 0d;
	private double m_maxAltitude = 0d;
	private double m_minAltitude = 9000d;
	private double m_maxSpeed = 0d;
	private double m_minSpeed = 0d;

	/**
	 * Altitude profile state: displayTour sets the tour id and image URL, LoadTrackProfileData
	 * loads the samples lazily, and stopNavigation clears all three. m_trackProfileHandler
	 * schedules the 20 s auto-hide of the profile image.
	 */
	private int m_trackId = 0;
	private TrackProfileData[] m_trackProfileData = null;
	private final Handler m_trackProfileHandler = new Handler();
	private Runnable m_trackProfileRunnable = null;
	private AltitudeProfileImageView m_trackProfileImg = null;
	private String m_trackProfileUrl = null;
	/**
	 * True until the startup progress view is hidden, either by the first stats update with
	 * positive accuracy or by the user turning GPS off.
	 */
	private boolean m_isMapProgressStartup = true;

	/**
	 * Connection to LocationAndTrackService, bound in onCreate and unbound in onDestroy.
	 */
	ServiceConnection m_connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			Log.v(TAG, "[onServiceConnected] " + className + ", " + service);
			Storage.log(TAG, "onServiceConnected");
			mServiceInterface = (ILocationAndTrackService) service;
			// Registers this activity as stats and recording listener and the location overlay as
			// position receiver with the service.
			mServiceInterface.startLocationUpdates(MainAc.this, MainAc.this, m_myUpmoveLocationOverlay);
			if (mServiceInterface != null) {
				// A recording that outlived an earlier activity instance is shown as running.
				// isNewActivityStartup, kept by the base class, limits the restore of road maps,
				// POIs and road type to the first connection after creation.
				if (mServiceInterface.isRecording()) {
					Storage.log(TAG, "onServiceConnected - m_loctracService.isRecording()");
					m_mainStartBtn.setImageResource(R.drawable.ic_start_active);
					m_mainStopBtn.setImageResource(R.drawable.ic_stop);
					m_mainPauseBtn.setImageResource(R.drawable.ic_pause);
					if (isNewActivityStartup) {
						m_poiAddET.setVisibility(View.VISIBLE);
						Vector<RoadMap> roadMaps = mServiceInterface.getCurrentRecordingRoadMaps();
						Vector<PointOfInterest> pois = mServiceInterface.getCurrentRecordingPOIs();
						RoadType roadType = mServiceInterface.getCurrentRoadType();
						m_roadmapAdapter.setData(roadMaps);
						m_poiAdapter.setData(pois);
						m_roadtypeAdapter.setSelectedItemById(roadType.getType());
					}
				} else {
					Storage.log(TAG, "onServiceConnected - !m_loctracService.isRecording()");
				}
				// A navigation still running in the service is drawn again with initialStart true,
				// so the map zooms to the tour without asking for the direction a second time.
				if (mServiceInterface.isNavigating()) {
					displayTour(mServiceInterface.getNavigatingTour(), mServiceInterface.isReverseDirection(), true);
				}
				checkIfHRMisRunning();
			} else {
				m_mainStartBtn.setImageResource(R.drawable.ic_start);
				m_mainStopBtn.setImageResource(R.drawable.ic_stop_disabled);
				m_mainPauseBtn.setImageResource(R.drawable.ic_pause_disabled);
			}
			// Later reconnects no longer restore the recording lists.
			isNewActivityStartup = false;
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "onServiceDisconnected.");
			mServiceInterface = null;
		}
	};

	/**
	 * setupUI must come first because initSwipeGraph, setupUIListeners and everything below use
	 * the views it finds. m_myUpmoveLocationOverlay is created a few lines after bindService; that
	 * works because the connection callback arrives on the main thread after onCreate has
	 * returned.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		Log.v(TAG, "[onCreate]");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getWindow().setWindowAnimations(0);

		startUp();
		setupUI();
		initSwipeGraph();
		setupUIListeners();

		// osmdroid fetches tiles through the globally set HttpClientFactory, so this sets the
		// User-Agent header on the map's tile downloads.
		IHttpClientFactory factory = new IHttpClientFactory() {
			public HttpClient createHttpClient() {
				DefaultHttpClient client = new DefaultHttpClient();
				client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "upmove/android");
				return client;
			}
		};
		HttpClientFactory.setFactoryInstance(factory);

		// Devices at extra-high density or more get 512-pixel tiles instead of 256. The size is
		// passed to every tile source and to the winter overlay.
		int tileSizePixels = 256;
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		if (metrics.densityDpi >= DisplayMetrics.DENSITY_XHIGH) {
			tileSizePixels = 512;
		}
		mTileSources = new OnlineTileSourceBase[5];
		// The ski app swaps slots 2 and 3, so its default MAP_PROVIDER_ALPSTEIN_1 opens on the
		// winter source.
		if (UpmoveApiGateway.getInstance().isSkiApp()) {
			mTileSources[0] = new GoogleMapTileSource(tileSizePixels);
			mTileSources[1] = new GoogleSatelliteTileSource(tileSizePixels);
			mTileSources[2] = new AlpsteinWinterTileSource(tileSizePixels);
			mTileSources[3] = new AlpsteinTileSource(tileSizePixels);
			mTileSources[4] = new XYTileSource("CycleMap", ResourceProxy.string.cyclemap, 0, 17, tileSizePixels, ".png", new String[] {
					"http://a.tile.opencyclemap.org/cycle/", "http://b.tile.opencyclemap.org/cycle/",
					"http://c.tile.opencyclemap.org/cycle/" });
		} else {
			mTileSources[0] = new GoogleMapTileSource(tileSizePixels);
			mTileSources[1] = new GoogleSatelliteTileSource(tileSizePixels);
			mTileSources[2] = new AlpsteinTileSource(tileSizePixels);
			mTileSources[3] = new AlpsteinWinterTileSource(tileSizePixels);
			mTileSources[4] = new XYTileSource("CycleMap", ResourceProxy.string.cyclemap, 0, 17, tileSizePixels, ".png", new String[] {
					"http://a.tile.opencyclemap.org/cycle/", "http://b.tile.opencyclemap.org/cycle/",
					"http://c.tile.opencyclemap.org/cycle/" });
		}

		// The winter descent overlay has its own tile provider, so its tiles load independently of
		// the base map's source. The transparent loading background keeps the base map visible
		// under tiles that are not loaded yet.
		MapTileProviderBasic tileProvider = new MapTileProviderBasic(getApplicationContext());
		ITileSource winterTileSource = new AlpsteinWinterTileOverlay(tileSizePixels);
		tileProvider.setTileSource(winterTileSource);
		mWinterDescentOverlay = new TilesOverlay(tileProvider, this.getBaseContext());
		mWinterDescentOverlay.setLoadingBackgroundColor(Color.TRANSPARENT);
		// Restores the provider last chosen in onClickMapProvider.
		mSelectedTileSource = UpmoveApiGateway.getInstance().getShared()
				.getInt("com.brisalor.lastusedmapprovider", MAP_PROVIDER_ALPSTEIN_1);
		mMapView.setTileSource(mTileSources[mSelectedTileSource]);

		mMapView.setMultiTouchControls(true);

		m_mapProviderText.setText(mMapView.getTileProvider().getTileSource().name());
		m_mapProviderCopyright.setText("outdooractive.com");

		m_poiAdapter = new POIAdapter(getLayoutInflater());
		// The road-type list is filled with cached road types for category 2 in the ski app and
		// category 1 otherwise. Category 2 is also the one handleStartBtnClick records ski tracks
		// in.
		if (UpmoveApiGateway.getInstance().isSkiApp()) {
			m_roadtypeAdapter = new RoadtypeAdapter(getLayoutInflater(), UpmoveApiGateway.getInstance().getCachedCategoryRoadTypes(this, 2));
		} else {
			m_roadtypeAdapter = new RoadtypeAdapter(getLayoutInflater(), UpmoveApiGateway.getInstance().getCachedCategoryRoadTypes(this, 1));
		}
		m_roadmapAdapter = new RoadmapAdapter(getLayoutInflater(), getResources());
		m_poiList.setAdapter(m_poiAdapter);
		m_roadTypeList.setAdapter(m_roadtypeAdapter);
		m_roadMapList.setAdapter(m_roadmapAdapter);

		// With energy saving off, a full wake lock keeps the screen on while the activity runs;
		// onStop releases it.
		if (!SettingsHelper.isEnergySavingOn(this)) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
			mWakeLock.acquire();
		}

		// The alternating logo loops two frames of 3000 ms each; hideMenuStartLogoAnimation starts
		// it.
		if (UpmoveApiGateway.getInstance().isDreiApp()) {
			m_logoAnimation = new AnimationDrawable();
			m_logoAnimation.setOneShot(false);
			Drawable logoupmove = getResources().getDrawable(R.drawable.logo_upmove);
			Drawable logodrei = getResources().getDrawable(R.drawable.logo_drei);
			m_logoAnimation.addFrame(logoupmove, 3000);
			m_logoAnimation.addFrame(logodrei, 3000);

			// Fade durations exist from API level 11. A missing method is caught, and the frames
			// then switch without fading.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				try {
					m_logoAnimation.setEnterFadeDuration(200);
					m_logoAnimation.setExitFadeDuration(200);
				} catch (NoSuchMethodError e) {
				}
			}
			m_headerLogo.setImageDrawable(m_logoAnimation);
		} else {
			m_headerLogo.setImageResource(R.drawable.logo_upmove);
		}

		// Hides the slide-out menu; showMenu and triggerHideMenuCountdown post it 10 s ahead.
		mMenuHandler = new Handler();
		mMenuHideRunnable = new Runnable() {
			public void run() {
				Log.v(TAG, "Auto-hiding menu");
				hideMenu();
			}
		};
		m_gestureDetector = new GestureDetector(this, this);

		// The screen opens on the map.
		m_viewFlipper.setDisplayedChild(Ui.PAGE_MAP);
		// Touch listeners on the flipper, the map touch overlay view and the chart containers all
		// lead to onTouch, which feeds the shared gesture detector for page swipes.
		m_viewFlipper.setOnTouchListener(this);
		findViewById(R.id.mapview_touchoverlay).setOnTouchListener(this);
		m_altitudeChart1.setOnTouchListener(this);
		m_altitudeChart2.setOnTouchListener(this);

		// BIND_AUTO_CREATE starts the service if it is not running yet; onDestroy decides whether
		// to stop it or only unbind.
		Intent i = new Intent(this, LocationAndTrackService.class);
		bindService(i, m_connection, Context.BIND_AUTO_CREATE);

		mMapController = (MapController) mMapView.getController();
		mMapController.setZoom(15);
		// The location overlay reports back through this activity and is handed to the service in
		// onServiceConnected.
		m_myUpmoveLocationOverlay = new MyUpmoveLocationOverlay(this, mMapView, resourceProxy, this);
		m_myUpmoveLocationOverlay.enableMyLocation();
		m_upmoveTouchOverlay = new UpmoveTouchOverlay(this);
		m_upmoveTouchOverlay.setOnMapGestureListener(this);

		// Path overlays take colours as ARGB ints and get the display density for their stroke
		// width.
		float density = getResources().getDisplayMetrics().density;
		m_navLineOverlay = new NavlineOverlay(0xffff00ff, this, density);
		m_navLineOverlay.disable();
		m_myRecordingOverlay = new UpmovePathOverlay(0xff00ffff, this, density, Constants.PATHOVERLAY_STROKE_SIZE, false);
		m_myNavTrackOverlay = new UpmovePathOverlay(0xff888888, this, density, Constants.PATHOVERLAY_STROKE_SIZE, false);

		// Turns the dp swipe thresholds into pixels for this screen.
		SWIPE_MIN_DISTANCE = Util.convertDPinPX(density, SWIPE_MIN_DISTANCE);
		SWIPE_MAX_OFF_PATH = Util.convertDPinPX(density, SWIPE_MAX_OFF_PATH);
		SWIPE_THRESHOLD_VELOCITY = Util.convertDPinPX(density, SWIPE_THRESHOLD_VELOCITY);

		// GeoPoint with int arguments takes microdegrees. This fixed start centre holds until the
		// location overlay, which follows the user, moves the map.
		GeoPoint geoPoint = new GeoPoint(48303436, 14300637);
		mMapController.setCenter(geoPoint);

		UpmoveScaleBarOverlay sbo = new UpmoveScaleBarOverlay(this, resourceProxy);
		sbo.setOffsetBar(m_isNoBanner);
		m_myUpmoveLocationOverlay.setDrawAccuracyEnabled(false);
		m_myUpmoveLocationOverlay.setCompass(m_compass);
		m_myUpmoveLocationOverlay.setCompassNeedle(m_compassNeedle);
		m_myUpmoveLocationOverlay.enableCompass();
		m_myUpmoveLocationOverlay.enableFollowLocation();

		// Overlays are drawn in the order added. The touch overlay and scale bar lie at the bottom
		// and the location marker on top of the navigation and recording paths.
		mMapView.getOverlayManager().add(m_upmoveTouchOverlay);
		mMapView.getOverlayManager().add(sbo);
		mMapView.getOverlayManager().add(m_myNavTrackOverlay);
		mMapView.getOverlayManager().add(m_myRecordingOverlay);
		mMapView.getOverlayManager().add(m_navLineOverlay);
		mMapView.getOverlayManager().add(m_myUpmoveLocationOverlay);
		mMapView.invalidate();

		// In the standalone activity-log variant the activity finishes right after setup.
		if (UpmoveApiGateway.getInstance().isActivityLogStandalone()) {
			finish();
		}

		Analytics.view("Routing Map");
	}

	/**
	 * Wires every interactive view to this activity. It needs the fields set by setupUI, including
	 * m_hrmProgress.
	 */
	private final void setupUIListeners() {
		m_altitudeUpDownRoot.setOnClickListener(this);
		m_speedtRoot.setOnClickListener(this);
		m_distanceRoot.setOnClickListener(this);
		m_compassNeedle.setOnClickListener(this);
		m_fscompassNeedle.setOnClickListener(this);
		m_mainGpsBtn.setOnClickListener(this);
		m_mainCycloBtn.setOnClickListener(this);
		m_mainAntBtn.setOnClickListener(this);
		m_mainStartBtn.setOnClickListener(this);
		m_mainPauseBtn.setOnClickListener(this);
		m_mainStopBtn.setOnClickListener(this);
		m_poiList.setOnItemClickListener(this);
		m_poiList.setOnTouchListener(this);
		m_poiList.setOnItemLongClickListener(this);
		m_roadTypeList.setOnItemClickListener(this);
		m_roadTypeList.setOnTouchListener(this);
		m_roadMapList.setOnItemClickListener(this);
		registerForContextMenu(m_roadMapList);
		m_roadMapList.setOnTouchListener(this);
		m_poiAddET.setOnEditorActionListener(this);
		m_mapProgressView.setOnClickListener(this);
		m_mapMaximizeBtn.setOnClickListener(this);
		m_mapDownloadBtn.setOnClickListener(this);
		m_mapInfoBtn.setOnClickListener(this);
		m_mapAltBtn.setOnClickListener(this);
		m_mapOrientationText.setOnClickListener(this);
		m_mapProviderBtn.setOnClickListener(this);
		m_mapSwipeBtn.setOnClickListener(this);
		m_mapCenterBtn.setOnClickListener(this);
		m_mapCenterBtn.setOnLongClickListener(this);
		m_fsmapStats1Root.setOnClickListener(this);
		m_fsmapStats2Root.setOnClickListener(this);
		m_fsmapStats3Root.setOnClickListener(this);
		m_roadMapAddBtn.setOnClickListener(this);
		m_roadTypeMaximizeTextBtn.setOnClickListener(this);
		m_roadTypeMaximizeMapBtn.setOnClickListener(this);
		mMenuButton.setOnClickListener(this);
		new Menu(this, UpmoveApiGateway.getInstance().isActivityLogStandalone());

		// Cancelling the sensor search dialog stops heart-rate monitoring in the service and
		// resets the heart-rate UI.
		m_hrmProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				stopHRM();
			}
		});
	}

	/**
	 * Builds two altitude charts, one over distance in km and one over minutes, and places them in
	 * the two chart containers. The chart views also forward touches to onTouch, so swiping works
	 * across them.
	 */
	private void initSwipeGraph() {
		XYChart chart1 = buildAltitudeChart("km");
		m_datasetDistance = chart1.getDataset();
		m_rendererDistance = chart1.getRenderer();
		XYChart chart2 = buildAltitudeChart("min");
		m_datasetMinutes = chart2.getDataset();
		m_rendererMinutes = chart2.getRenderer();

		GraphicalView chartView1 = new GraphicalView(this, chart1);
		GraphicalView chartView2 = new GraphicalView(this, chart2);
		chartView1.setOnTouchListener(this);
		chartView2.setOnTouchListener(this);

		m_altitudeChart1.addView(chartView1);
		m_altitudeChart2.addView(chartView2);
	}

	/**
	 * Looks up each view field from R.layout.main and creates the heart-rate progress dialog. All
	 * later setup code expects these fields to be set.
	 */
	private void setupUI() {
		m_headerLogo = (ImageView) findViewById(R.id.main_header_logo);
		m_headerGpsAccuracy = (TextView) findViewById(R.id.main_header_accuracy);
		m_headerDistanceTrack = (TextView) findViewById(R.id.main_header_distance_track);
		m_headerDistanceFinish = (TextView) findViewById(R.id.main_header_distance_finish);
		m_compass = (Compass) findViewById(R.id.main_compass);
		m_fscompass = (Compass) findViewById(R.id.main_fscompass);
		m_compassNeedle = (CompassNeedle) findViewById(R.id.main_compass_needle);
		m_fscompassNeedle = (CompassNeedle) findViewById(R.id.main_fscompass_needle);
		m_compassNeedle.setImageResource(R.drawable.compass_gps_on);
		m_fscompassNeedle.setImageResource(R.drawable.compass_gps_on);

		m_speedtRoot = findViewById(R.id.main_speed_current_root);
		m_speed = (TextView) findViewById(R.id.main_speed_current);
		m_speedImg = (ImageView) findViewById(R.id.main_speed_img);
		m_distanceRoot = findViewById(R.id.main_distance_root);
		m_currentDistance = (TextView) findViewById(R.id.main_distance);
		m_distanceImg = (ImageView) findViewById(R.id.main_distance_img);
		m_altitudeCurrentRoot = findViewById(R.id.main_altitude_current_root);
		m_currentAltitude = (TextView) findViewById(R.id.main_altitude_current);
		m_altitudeUpDownRoot = findViewById(R.id.main_altitude_updown_root);
		m_altitudeUpDown = (TextView) findViewById(R.id.main_altitude_updown);
		m_altitudeUpDownTitle = (ImageView) findViewById(R.id.main_altitude_updown_title);
		m_altitudeUpDownUnit = (ImageView) findViewById(R.id.main_altitude_updown_unit);
		m_fsmapStats1Root = findViewById(R.id.main_fsmap_stats1_root);
		m_fsmapStats2Root = findViewById(R.id.main_fsmap_stats2_root);
		m_fsmapStats3Root = findViewById(R.id.main_fsmap_stats3_root);
		m_fsmapStats1Img = (ImageView) findViewById(R.id.main_fsmap_stats1_img_left);
		m_fsmapStats1ImgUnit = (ImageView) findViewById(R.id.main_fsmap_stats1_img_right);
		m_fsmapStats2Img = (ImageView) findViewById(R.id.main_fsmap_stats2_img_left);
		m_fsmapStats3Img = (ImageView) findViewById(R.id.main_fsmap_stats3_img_left);
		m_fsmapStats1Text = (TextView) findViewById(R.id.main_fsmap_stats1_img_text);
		m_fsmapStats2Text = (TextView) findViewById(R.id.main_fsmap_stats2_img_text);
		m_fsmapStats3Text = (TextView) findViewById(R.id.main_fsmap_stats3_img_text);
		m_fsmapGeoCoords = (TextView) findViewById(R.id.main_fsgeocords);

		m_actionBarRoot = (LinearLayout) findViewById(R.id.main_btn_container);
		m_mainGpsBtn = (ImageView) findViewById(R.id.main_gps_btn);
		m_mainCycloBtn = (ImageView) findViewById(R.id.main_comp_btn);

		m_mainAntBtn = (ImageView) findViewById(R.id.main_ant_btn);
		m_mainStartBtn = (ImageView) findViewById(R.id.main_start_btn);
		m_mainPauseBtn = (ImageView) findViewById(R.id.main_pause_btn);
		m_mainStopBtn = (ImageView) findViewById(R.id.main_stop_btn);
		m_viewFlipper = (ViewFlipper) findViewById(R.id.main_viewflipper);
		m_altitudeChart1 = (RelativeLayout) findViewById(R.id.main_altitude_chart1);
		m_altitudeChart2 = (RelativeLayout) findViewById(R.id.main_altitude_chart2);

		m_poiList = (ListView) findViewById(R.id.main_poilist);
		m_poiAddET = (EditText) findViewById(R.id.main_poiinput);
		m_roadTypeList = (ListView) findViewById(R.id.main_roadtypes);
		m_roadMapList = (ListView) findViewById(R.id.main_roadmap);
		m_roadMapAddBtn = (ImageView) findViewById(R.id.main_addroadmap_btn);
		m_roadTypeMaximizeTextBtn = findViewById(R.id.main_roadtypes_text);
		m_roadTypeMaximizeMapBtn = (ImageView) findViewById(R.id.main_roadtypes_maximizemap);

		mMapView = (MapView) findViewById(R.id.mapview);
		m_mapProgressView = (RelativeLayout) findViewById(R.id.main_map_progress_root);
		m_roadMapOverlay = (ImageView) findViewById(R.id.main_rm_overlay);
		m_mapMaximizeBtn = (ImageView) findViewById(R.id.map_maximize_btn);
		m_mapDownloadBtn = (ImageView) findViewById(R.id.map_download_btn);
		m_mapInfoBtn = (ImageView) findViewById(R.id.map_info_btn);
		m_mapAltBtn = (ImageView) findViewById(R.id.map_altitudeprofiel_btn);
		m_mapOrientationText = (TextView) findViewById(R.id.map_orientation_text);
		m_mapProviderBtn = findViewById(R.id.map_provider_btn);
		m_mapProviderText = (TextView) findViewById(R.id.map_provider_text);
		m_mapDownloadText = (TextView) findViewById(R.id.map_download_text);
		m_mapDownloadBckgrnd = (ImageView) findViewById(R.id.map_download_bckgrnd);
		m_mapProviderCopyright = (TextView) findViewById(R.id.map_provider_copyright_text);
		m_mapSwipeBtn = (ImageView) findViewById(R.id.map_swipe_btn);
		m_mapCenterBtn = (ImageView) findViewById(R.id.map_center_btn);
		m_trackProfileImg = (AltitudeProfileImageView) findViewById(R.id.mapview_altitude_img);

		mMenuButton = findViewById(R.id.main_menubutton);
		mMenu = findViewById(R.id.menu_ref);
		new Menu(this, UpmoveApiGateway.getInstance().isActivityLogStandalone());

		m_hrmProgress = new ProgressDialog(this);
	}

	/**
	 * Creates an empty single-series line chart titled "hm" with the given x-axis title.
	 * ChartUtils builds the dataset, renderer and axis settings, and onStatsUpdate fills the
	 * series later. Pan, zoom, legend and zoom buttons are off, so the chart only displays data.
	 */
	private static final org.achartengine.chart.XYChart buildAltitudeChart(String xTitle) {
		String[] titles = new String[] { "hm" };
		List<double[]> xyValues_x = new ArrayList<double[]>();
		xyValues_x.add(new double[] {});
		List<double[]> xyValues_y = new ArrayList<double[]>();
		xyValues_y.add(new double[] {});

		XYMultipleSeriesDataset dataset = ChartUtils.buildDataset(titles, xyValues_x, xyValues_y);

		int[] colors = new int[] { Color.BLUE, Color.GREEN };
		PointStyle[] styles = new PointStyle[] { PointStyle.POINT, PointStyle.POINT };
		XYMultipleSeriesRenderer renderer = ChartUtils.buildRenderer(colors, styles);
		int length = renderer.getSeriesRendererCount();
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
			seriesRenderer.setFillPoints(true);
		}
		ChartUtils.setChartSettings(renderer, "", xTitle, "hm", 0, 10, 200, 400, Color.LTGRAY, Color.LTGRAY);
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

	@Override
	protected void onResume() {
		Log.v(TAG, "[onResume]");
		super.onResume();
		// The needle image shows GPS off, navigation or GPS on, in that order of priority.
		if (isGPSDisabledByUser) {
			m_compassNeedle.setImageResource(R.drawable.compass_gps_off);
			m_fscompassNeedle.setImageResource(R.drawable.compass_gps_off);
		} else if (isNavigating) {
			m_compassNeedle.setImageResource(R.drawable.compass_needle);
			m_fscompassNeedle.setImageResource(R.drawable.compass_needle);
		} else {
			m_compassNeedle.setImageResource(R.drawable.compass_gps_on);
			m_fscompassNeedle.setImageResource(R.drawable.compass_gps_on);
		}
		final NavTour nt = UpmoveApiGateway.getInstance().getNavigateTour();
		// A tour chosen elsewhere is waiting in the gateway. With the service connected, the
		// current navigation stops and the direction dialog opens with initialStart true, so the
		// map zooms to the tour.
		if (nt != null && nt.getTourId() != 0 && mServiceInterface != null) {
			stopNavigation();
			displayStartTourNavigationDialog(nt, true);
		}
		// When the map cache is empty, the tour cache is reset as well.
		if (UpmoveApiGateway.getInstance().isMapCacheEmpty()) {
			UpmoveApiGateway.getInstance().resetTourCache();
		}
		// The bike-computer icon reflects whether the service has it active.
		if (mServiceInterface != null) {
			if (mServiceInterface.isCycloActive()) {
				m_mainCycloBtn.setImageResource(R.drawable.ic_comp_active);
			} else {
				m_mainCycloBtn.setImageResource(R.drawable.ic_comp);
			}
		}
		// The wake-lock check runs 500 ms after resume. With energy saving now on, the lock is
		// released; otherwise a new lock is created only when onStop has dropped the previous one.
		// onStop cancels a check that has not run yet.
		m_wakeLockHandler.postDelayed(new Runnable() {
			@SuppressLint("Wakelock")
			public void run() {
				final boolean energySaveMode = SettingsHelper.isEnergySavingOn(MainAc.this);
				if (energySaveMode) {
					if (mWakeLock != null && mWakeLock.isHeld()) {
						mWakeLock.release();
						mWakeLock = null;
					}
				} else {
					if (mWakeLock == null) {
						PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
						mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, TAG);
						mWakeLock.acquire();
					}
				}
			}
		}, 500);

		// Settings may change while the activity is away, so auto-pause and map download are read
		// again on every resume.
		mIsAutoPauseEnabled = SettingsHelper.isAutoPauseOn(this);

		mIsMapDownloadEnabled = SettingsHelper.isMapDownloadOn(this);
		setMapDownload();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Cancels the pending wake-lock check from onResume and releases the lock, so the screen
		// may turn off while the activity is not visible.
		Log.v(TAG, "[onStop]");
		super.onStop();
		m_wakeLockHandler.removeCallbacksAndMessages(null);
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			mWakeLock = null;
		}
	}

	@Override
	protected void onDestroy() {
		Log.w(TAG, "[onDestroy]");
		// The service is stopped only when nothing is running. With a recording, navigation or
		// heart-rate monitor active, the activity only unbinds and the service keeps running.
		// Destroyed before the service connected, the activity only unbinds.
		if (!isRecording && !isNavigating && mServiceInterface != null && !mServiceInterface.isRecording() && !m_isHeartRateRunning) {
			Log.i(TAG, System.currentTimeMillis() + " onDestroy - release and kill service");
			releaseListeners();
			unbindService(m_connection);
			Intent i = new Intent(this, LocationAndTrackService.class);
			UpmoveApiGateway.getInstance().destroy();
			stopService(i);
		} else {
			Log.i(TAG, System.currentTimeMillis() + " onDestroy - only unbind");
			UpmoveApiGateway.getInstance().destroy();
			unbindService(m_connection);
		}
		super.onDestroy();
	}

	/**
	 * Applies mIsMapDownloadEnabled. With it off, the map view may not use the data connection and
	 * shows tiles it already has, and the download background marks this on screen.
	 */
	private void setMapDownload() {
		Log.v(TAG, "[setMapDownload]" + mIsMapDownloadEnabled);
		if (mIsMapDownloadEnabled) {
			mMapView.setUseDataConnection(true);
			m_mapDownloadText.setText("Download ON");
			m_mapDownloadBckgrnd.setVisibility(View.INVISIBLE);
		} else {
			mMapView.setUseDataConnection(false);
			m_mapDownloadText.setText("Download OFF");
			m_mapDownloadBckgrnd.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Detaches the navigation line, recording listener and navigation listener from the service
	 * before onDestroy stops it.
	 */
	private void releaseListeners() {
		mServiceInterface.removePathLLFromLocationUpdates();
		mServiceInterface.removeRecordingTrackListener();
		mServiceInterface.setNavigatingTrackListener(null);
	}


	/**
	 * Asks whether to navigate from start to end or in reverse. The chosen button starts
	 * navigation in the service first and then draws the tour. A null tour or id 0 is only logged.
	 */
	private final void displayStartTourNavigationDialog(final NavTour tour, final boolean isInitialStart) {
		if (tour != null && tour.getTourId() != 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Navigationsrichtung");
			builder.setMessage("W\u00e4hle aus, ob du vom Anfang der Tour zum Ende fahren navigiert werden m\u00f6chtest, oder umgekehrt.");
			builder.setPositiveButton("Von Start zu Ende", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mServiceInterface.startNavigating(tour, false);
					displayTour(tour, false, isInitialStart);
				}
			});
			builder.setNegativeButton("Von Ende zu Start", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mServiceInterface.startNavigating(tour, true);
					displayTour(tour, true, isInitialStart);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Log.w(TAG, "Tour navigation could not be started, tour null or id 0");
		}
	}

	/**
	 * Draws a stored tour and hooks this screen into its navigation. It loads the track data,
	 * fills the POI and road-map lists, splits the GPX path into overlays coloured by road type,
	 * adds start, finish and POI markers, and then sets the navigation target and listeners in the
	 * service. Without track data, or with a GPX file that fails to parse or has fewer than two
	 * points, the navigation UI is not set up.
	 */
	private final void displayTour(final NavTour tour, final boolean reverseDirection, final boolean initialStart) {
		Log.v(TAG, "[displayTour] " + tour.getTourId() + ", " + reverseDirection + ", " + initialStart);
		Analytics.event("Routing", "Navigation Toggle", "Start");
		// Navigation needs positions, so GPS turned off by the user is switched back on.
		if (isGPSDisabledByUser) {
			enableLocationUpdatesAndGps();
		}
		final TrackData trackdata = UpmoveApiGateway.getInstance().loadTrackdataFromSd(tour.getTourId(), tour.isOwn());
		// On a load failure the map recentres on the user 200 ms later instead.
		if (trackdata == null) {
			Toast.makeText(this, "Tour konnte leider nicht geladen werden.", Toast.LENGTH_LONG).show();

			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (m_myUpmoveLocationOverlay.getMyLocation() != null) {
						final GeoPoint geoPoint = m_myUpmoveLocationOverlay.getMyLocation();
						mMapController.animateTo(geoPoint);
					}
				}
			}, 200);
		} else {
			// Removes the previous tour's overlays before a new group is collected.
			if (m_tourOverlays != null && !m_tourOverlays.isEmpty()) {
				mMapView.getOverlayManager().removeAll(m_tourOverlays);
			}
			m_tourOverlays = new Vector<Overlay>();

			// The lists are ordered for the chosen direction using the tour distance.
			m_poiAdapter.setData(trackdata.getPois(), reverseDirection, tour.getTourDistance());
			this.m_roadmapAdapter.setData(trackdata.getRoadMap(), reverseDirection, tour.getTourDistance());
			// The first entry is highlighted, and the next-distance cursor takes the second
			// entry's distance. With a single entry the cursor stays 0, so the first call of
			// calculateNextPoiRoadmap moves past the end and sets it to -1.
			m_currentSelectedRoadmap = 0;
			m_distanceOfNextRoadmap = 0;
			int rmSize = m_roadmapAdapter.getData().size();
			if (rmSize > 0) {
				m_roadmapAdapter.setSelection(m_currentSelectedRoadmap);
				if (rmSize > 1) {
					m_distanceOfNextRoadmap = m_roadmapAdapter.getData().get(1).getDistance();
				}
			}

			m_currentSelectedPOI = 0;
			m_distanceOfNextPOI = 0;
			int poiSize = m_poiAdapter.getData().size();
			if (poiSize > 0) {
				m_poiAdapter.setSelection(m_currentSelectedPOI);
				if (poiSize > 1) {
					m_distanceOfNextPOI = m_poiAdapter.getData().get(1).getDistance();
				}
			}

			// A null parse result ends here with an error toast.
			final GPXUtilities.GPXFile gpx = GPXUtilities.fromString(trackdata.getData());
			if (gpx == null) {
				Toast.makeText(this, "Problem beim Laden der Tour (zu wenig Speicher)", Toast.LENGTH_LONG).show();
			} else {
				// Without road types, a single road type 0 starting at distance 0 is used, giving
				// the loop below its first colour.
				RoadType[] roadTypes = trackdata.getRoadTypes();
				if (roadTypes == null) {
					final RoadType rt = new RoadType();
					rt.setDistance(0);
					rt.setType(0);
					roadTypes = new RoadType[1];
					roadTypes[0] = rt;
				}
				// Only the first segment of the first track is drawn and navigated.
				final List<GPXUtilities.WptPt> waypoints = gpx.tracks.get(0).segments.get(0).points;
				// Fewer than two points leave the map as it is.
				if (waypoints == null || waypoints.isEmpty() || waypoints.size() < 2) {
				} else {
					RoadType nextRoadType = roadTypes[0];
					final ArrayList<OverlayItem> startPoints = new ArrayList<OverlayItem>();
					startPoints.add(new OverlayItem("Start", "Start", new GeoPoint(
							waypoints.get(0).lat, waypoints.get(0).lon)));
					final ItemizedIconOverlay<OverlayItem> startOverlay = new ItemizedIconOverlay<OverlayItem>(startPoints,
							getResources().getDrawable(R.drawable.marker_start), null, resourceProxy);

					final ArrayList<OverlayItem> endPoints = new ArrayList<OverlayItem>();
					endPoints.add(new OverlayItem("Finish", "Finish", new GeoPoint(waypoints.get(waypoints.size() - 1).lat, waypoints
							.get(waypoints.size() - 1).lon)));
					final ItemizedIconOverlay<OverlayItem> endOverlay = new ItemizedIconOverlay<OverlayItem>(endPoints,
							getResources().getDrawable(R.drawable.marker_finish), null, resourceProxy);

					final ArrayList<OverlayItem> poiOverlay = getPOIOverlays(trackdata.getPois());
					ItemizedIconOverlay<OverlayItem> poiOverlays = new ItemizedIconOverlay<OverlayItem>(poiOverlay,
							getResources().getDrawable(R.drawable.marker_default), null, resourceProxy);

					// one path overlay per road type section, coloured by its road type
					UpmovePathOverlay tourOverlay = new UpmovePathOverlay(UpmoveApiGateway.getInstance().getColorForRoadType(nextRoadType.getType()),
							this, getResources().getDisplayMetrics().density, Constants.PATHOVERLAY_STROKE_SIZE, UpmoveApiGateway.getInstance().isRoadTypeDotted(nextRoadType.getType()));
					// RoadType distances are compared against the running distance along the
					// track, so they mark where each type begins. The first overlay takes
					// roadTypes[0]'s colour and the first threshold is the second entry. Example
					// with distances 0, 500 and 1200: points up to the one where the total reaches
					// 500 go into the first overlay; that point closes it and starts a new overlay
					// in the colour of the type at 500, and the threshold moves to 1200.
					int currentRoadTypeIndex = 1;
					if (roadTypes.length > 1) {
						nextRoadType = roadTypes[currentRoadTypeIndex];
					}
					GeoPoint gp = null;
					GPXUtilities.WptPt wp = new GPXUtilities.WptPt();
					int overallDistance = 0;
					for (int i = 0; i < waypoints.size(); i++) {
						wp = waypoints.get(i);
						final GeoPoint lastgp = gp;
						gp = new GeoPoint(wp.lat, wp.lon);
						if (nextRoadType != null && lastgp != null) {
							// GeoPoint.distanceTo returns whole metres, summed into an int.
							overallDistance += lastgp.distanceTo(gp);
							if (overallDistance >= nextRoadType.getDistance()) {
								// The crossing point goes into the closing overlay here and into
								// the new one through addPoint below, so adjacent sections join
								// without a gap.
								tourOverlay.addPoint(gp);
								mMapView.getOverlayManager().add(tourOverlay);
								m_tourOverlays.add(tourOverlay);
								tourOverlay = new UpmovePathOverlay(UpmoveApiGateway.getInstance().getColorForRoadType(nextRoadType.getType()),
										this, getResources().getDisplayMetrics().density, Constants.PATHOVERLAY_STROKE_SIZE, UpmoveApiGateway.getInstance().isRoadTypeDotted(nextRoadType.getType()));
								currentRoadTypeIndex++;
								if (currentRoadTypeIndex < roadTypes.length) {
									nextRoadType = roadTypes[currentRoadTypeIndex];
								}
							}
						}
						tourOverlay.addPoint(gp);
					}
					// The last open overlay and the markers are added after the loop and recorded
					// in m_tourOverlays for later removal.
					mMapView.getOverlayManager().add(tourOverlay);
					m_tourOverlays.add(tourOverlay);
					mMapView.getOverlayManager().add(startOverlay);
					m_tourOverlays.add(startOverlay);
					mMapView.getOverlayManager().add(endOverlay);
					m_tourOverlays.add(endOverlay);
					mMapView.getOverlayManager().add(poiOverlays);
					m_tourOverlays.add(poiOverlays);
					// Zooming only on an initial start keeps the user's map view when navigation
					// is restarted from the compass needle. The zoom runs 200 ms later and reads
					// the bb field.
					if (initialStart) {
						final double maxlat = gpx.bounds.maxlat;
						final double minlat = gpx.bounds.minlat;
						final double maxlong = gpx.bounds.maxlong;
						final double minlong = gpx.bounds.minlong;
						bb = new BoundingBoxE6(maxlat, maxlong, minlat, minlong);
						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								mMapController.zoomToSpan(bb);
								mMapController.animateTo(bb.getCenter());
							}
						}, 200);
					}
					m_compassNeedle.setImageResource(R.drawable.compass_needle);
					m_fscompassNeedle.setImageResource(R.drawable.compass_needle);
					m_navLineOverlay.enable();
					// The navigation line target is the tour start, or its end in reverse, in
					// microdegrees: a latitude of 47.25 becomes 47250000.
					final int lati, loni;
					if (reverseDirection) {
						lati = (int) (1E6 * gpx.tracks.get(0).segments.get(0).points.get(gpx.tracks.get(0).segments.get(0).points.size() - 1).lat);
						loni = (int) (1E6 * gpx.tracks.get(0).segments.get(0).points.get(gpx.tracks.get(0).segments.get(0).points.size() - 1).lon);
					} else {
						lati = (int) (1E6 * gpx.tracks.get(0).segments.get(0).points.get(0).lat);
						loni = (int) (1E6 * gpx.tracks.get(0).segments.get(0).points.get(0).lon);
					}

					m_navLineOverlay.setTargetPoint(lati, loni);
					// The service receives the navigation line for location updates, the full
					// point list and this activity as navigating-track listener.
					mServiceInterface.addPathLLToLocationUpdates(m_navLineOverlay);
					mServiceInterface.setNavigatingTrackListener(this);
					mServiceInterface.setNavigationPoints(gpx.tracks.get(0).segments.get(0).points);
					mServiceInterface.setNavigationListener(m_navLineOverlay, m_myUpmoveLocationOverlay);
					mMapView.getOverlayManager().add(m_navLineOverlay);
					// Kept for the altitude profile that toggleMapAltitude loads.
					m_trackId = tour.getTourId();
					m_trackProfileUrl = tour.getAltitudeUrl();
					isNavigating = true;
					m_headerDistanceFinish.setVisibility(View.VISIBLE);
					m_headerDistanceTrack.setVisibility(View.VISIBLE);
					// Navigation switches to the map page and refreshes the map buttons for it.
					m_viewFlipper.setDisplayedChild(Ui.PAGE_MAP);
					showHideMapButtons();
					mMapView.postInvalidate();
				}
			}
		}
	}

	/**
	 * Starts straight-line navigation to one point, from a long press on the map or a tapped POI.
	 * Tour overlays are removed and a running navigation is stopped first, so isNavigating is
	 * false while the new target is set up and true again at the end. Unlike displayTour, it
	 * changes neither the flipper page nor the track id and profile URL, so toggleMapAltitude has
	 * no profile URL to load.
	 */
	private void displayPointNavigation(final GeoPoint target) {
		if (m_tourOverlays != null && !m_tourOverlays.isEmpty()) {
			mMapView.getOverlayManager().removeAll(m_tourOverlays);
		}
		if (isNavigating) {
			stopNavigation();
		}
		if (isGPSDisabledByUser) {
			enableLocationUpdatesAndGps();
		}
		m_tourOverlays = new Vector<Overlay>();
		final GeoPoint finishPoint = new GeoPoint(target);

		final ArrayList<OverlayItem> itemsFinish = new ArrayList<OverlayItem>();
		itemsFinish.add(new OverlayItem("Finish", "Finish", finishPoint));
		final ItemizedIconOverlay<OverlayItem> targetPointMarkerOverlay = new ItemizedIconOverlay<OverlayItem>(itemsFinish, getResources().getDrawable(
				R.drawable.marker_finish), null, resourceProxy);
		mMapView.getOverlayManager().add(targetPointMarkerOverlay);
		m_tourOverlays.add(targetPointMarkerOverlay);
		m_compassNeedle.setImageResource(R.drawable.compass_needle);
		m_fscompassNeedle.setImageResource(R.drawable.compass_needle);
		m_navLineOverlay.enable();
		m_navLineOverlay.setTargetPoint(target.getLatitudeE6(), target.getLongitudeE6());
		mServiceInterface.addPathLLToLocationUpdates(m_navLineOverlay);
		mServiceInterface.setNavigatingTrackListener(this);
		mServiceInterface.setNavigationPoint(new TrackPoint(target));
		mServiceInterface.setNavigationListener(m_navLineOverlay, m_myUpmoveLocationOverlay);
		m_myUpmoveLocationOverlay.onTargetUpdate(target);
		m_navLineOverlay.onTargetUpdate(target);
		mMapView.getOverlayManager().add(m_navLineOverlay);
		m_headerDistanceTrack.setVisibility(View.VISIBLE);
		m_headerDistanceFinish.setVisibility(View.VISIBLE);
		isNavigating = true;
		mMapView.postInvalidate();
	}

	/**
	 * Turns POIs into map items. Null entries, entries without a location and those with a null
	 * latitude or longitude are skipped; null or empty input gives an empty list.
	 */
	private ArrayList<OverlayItem> getPOIOverlays(final PointOfInterest[] pointsOfInterest) {
		final ArrayList<OverlayItem> poiOverlays = new ArrayList<OverlayItem>();
		if (pointsOfInterest == null || pointsOfInterest.length == 0) {
		} else {
			for (int i = 0; i < pointsOfInterest.length; i++) {
				if (pointsOfInterest[i] == null || pointsOfInterest[i].getLocation() == null) {
				} else {
					final Double lat = pointsOfInterest[i].getLocation().getLatitude();
					final Double lon = pointsOfInterest[i].getLocation().getLongitude();
					if (lat == null || lon == null) {
					} else {
						GeoPoint gp = new GeoPoint(lat.doubleValue(), lon.doubleValue());
						poiOverlays.add(new OverlayItem(pointsOfInterest[i].getName(), "desc", gp));
					}
				}
			}
		}
		return poiOverlays;
	}

	@Override
	public boolean onCreateOptionsMenu(final android.view.Menu menu) {
		// Item FIRST opens the tour list, FIRST + 1 the login dialog.
		menu.add(android.view.Menu.NONE, android.view.Menu.FIRST, 0, "Touren");
		menu.add(android.view.Menu.NONE, android.view.Menu.FIRST + 1, 1, "Login");
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		if (menuItem.getItemId() == (android.view.Menu.FIRST)) {
			// The tour list needs a login; without one, a toast and the login dialog appear
			// instead.
			if (UpmoveApiGateway.getInstance().isLoggedIn()) {
				Intent i = new Intent(this, TourAc.class);
				startActivity(i);
			} else {
				Toast.makeText(this, "Bitte zuerst einloggen!", Toast.LENGTH_LONG).show();
				final LoginDialog ld = new LoginDialog(this);
				ld.show();
			}
		} else if (menuItem.getItemId() == (android.view.Menu.FIRST + 1)) {
			final LoginDialog ld = new LoginDialog(this);
			ld.show();
		}
		return true;
	}

	/**
	 * Dispatches clicks by comparing the source against the view fields; views not listed here go
	 * to the base class.
	 */
	public void onClick(View view) {
		if (view == m_compassNeedle || view == m_fscompassNeedle) {
			// The compass needle toggles navigation: while navigating it stops and restores the
			// GPS icons, otherwise it offers the last navigated tour again.
			if (isNavigating) {
				stopNavigation();
				if (isGPSDisabledByUser) {
					m_mainGpsBtn.setImageResource(R.drawable.ic_gps_off);
					m_compassNeedle.setImageResource(R.drawable.compass_gps_off);
					m_fscompassNeedle.setImageResource(R.drawable.compass_gps_off);
				} else {
					m_mainGpsBtn.setImageResource(R.drawable.ic_gps_on);
					m_compassNeedle.setImageResource(R.drawable.compass_gps_on);
					m_fscompassNeedle.setImageResource(R.drawable.compass_gps_on);
				}
			} else {
				NavTour nt = UpmoveApiGateway.getInstance().getLastNavigateTour();
				// Tour id 0 means there is no previous tour to resume.
				if (nt.getTourId() == 0) {
					new AlertDialog.Builder(this).setTitle("Navigation").setMessage(R.string.main_nav_start_impossible)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							}).show();
				} else {
					displayStartTourNavigationDialog(nt, false);
				}
			}
		} else if (view == m_altitudeUpDownRoot) {
			toggleStatsAltitude();
		} else if (view == m_speedtRoot) {
			onClickUiSpeed();
		} else if (view == m_distanceRoot) {
			onClickUiDistance();
		} else if (view == m_mapMaximizeBtn) {
			onClickMapSizeToggle();
		} else if (view == m_mapDownloadBtn) {
			onClickMapDownload();
		} else if (view == m_mapInfoBtn) {
			toggleMapFSInfo();
		} else if (view == m_mapAltBtn) {
			toggleMapAltitude();
		} else if (view == m_mapSwipeBtn) {
			onClickSwipe();
		} else if (view == m_mapCenterBtn) {
			onClickMapCenterToUser();
		} else if (view == m_mapProviderBtn) {
			onClickMapProvider();
		} else if (view == m_mapOrientationText) {
			onClickMapOrientation();
		} else if (view == m_mainStartBtn) {
			handleStartBtnClick();
		} else if (view == m_mainPauseBtn) {
			// Pause acts only during a recording or navigation, and switches GPS back on if the
			// user had turned it off.
			if (isRecording || isNavigating) {
				togglePause();
				if (isGPSDisabledByUser) {
					enableLocationUpdatesAndGps();
				}
			}
		} else if (view == m_mainStopBtn) {
			// Stopping a paused recording resumes it first; the name dialog then saves, discards
			// or continues.
			if (mServiceInterface.isRecording()) {
				if (isPaused) {
					togglePause();
				}
				final NameTourDialog ntd = new NameTourDialog(this);
				ntd.show();
			}
		} else if (view == m_mainGpsBtn) {
			if (isGPSDisabledByUser) {
				checkIfGpsIsEnabled();
				enableLocationUpdatesAndGps();
			} else {
				// Turning GPS off pauses an active recording or navigation first, then hides the
				// startup progress view that would otherwise wait for a position.
				if (isRecording || isNavigating || mServiceInterface.isRecording() || mServiceInterface.isNavigating()) {
					pause();
				}
				disableLocationUpdatesAndGps();

				if (m_isMapProgressStartup) {
					m_mapProgressView.setVisibility(View.GONE);
					m_isMapProgressStartup = false;
				}
			}
		} else if (view.equals(m_mainCycloBtn)) {
			// Without the bike-computer purchase the purchase flow opens instead. Every purchase
			// flow in this class uses request code 10001.
			if (UpmoveApiGateway.getInstance().isCycloCompEnabled()) {
				Analytics.event("Routing", "Bike Computer", "Open");
				Intent i = new Intent(this, CyclometerAc.class);
				startActivityForResult(i, ACRC_ACTIVITYLOG);
			} else {
				mHelper.launchPurchaseFlow(this, "upmove.billing.cyclocomp", 10001,
						mPurchaseFinishedListener, "");
			}
		} else if (view == m_mainAntBtn) {
			handleHRMBtnClick();
		} else if (view == mMenuButton) {
			showMenu();
		} else if (view == m_roadTypeMaximizeMapBtn || view == m_roadTypeMaximizeTextBtn) {
			m_viewFlipper.setDisplayedChild(Ui.PAGE_MAP);
			showHideMapButtons();
			m_isMapMaximizedFromRTView = true;
			onClickMapSizeToggle();
		} else if (view == m_roadMapAddBtn) {
			RoadMapDialog rmd = new RoadMapDialog(this);
			rmd.show();
		} else if (view == m_fsmapStats1Root) {
			toggleStats1();
		} else if (view == m_fsmapStats2Root) {
			toggleStats2();
		} else if (view == m_fsmapStats3Root) {
			toggleStats3();
		} else {
			super.onClick(view);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Code 1 is the sensor list from handleHRMBtnClick, carrying the chosen Bluetooth address.
		// Code 3 finishes the activity when Bluetooth stays disabled. ACRC_ACTIVITYLOG syncs the
		// heart-rate state again.
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// The search dialog is shown only when the service accepted the start.
				if (mServiceInterface.startHeartRateMonitoring(Constants.HRM_BLUETOOTH, address, this)) {
					m_hrmProgress.setTitle("Suche Bluetooth Ger\u00e4t...");
					m_hrmProgress.show();
				}
			}
			break;
		case 3:
			if (resultCode != Activity.RESULT_OK) {
				Log.d(TAG, "BT not enabled");
				Toast.makeText(this, "bluetooth still needs to be enabled", Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		case ACRC_ACTIVITYLOG:
			checkIfHRMisRunning();
			break;
		default:
			break;
		}
	}

	/**
	 * A long press on the centre button shows the coordinate overlay and consumes the event; other
	 * views return false.
	 */
	public boolean onLongClick(View view) {
		boolean b = false;
		if (view == m_mapCenterBtn) {
			toggleGeoCoordinates();
			b = true;
		}
		return b;
	}

	/**
	 * Without a recording it starts one, asking whether to append when the autosave preference is
	 * set. During a recording it resumes from a pause. Tour overlays are cleared from the map in
	 * both cases.
	 */
	private void handleStartBtnClick() {
		if (m_tourOverlays != null && !m_tourOverlays.isEmpty()) {
			mMapView.getOverlayManager().removeAll(m_tourOverlays);
		}
		if (!isRecording) {
			if (isGPSDisabledByUser) {
				enableLocationUpdatesAndGps();
			}
			// The recording path is cleared and this activity is registered as recording listener
			// before the service starts recording.
			m_myRecordingOverlay.clearPath();
			mServiceInterface.setRecordingTrackListener(this);
			if (UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.autosave", false)) {
				new AlertDialog.Builder(this)
						.setTitle("Aufzeichnung fortsetzen?")
						.setMessage("Aufzeichnung an aktuelle Tour anh\u00e4ngen oder neue Aufzeichnung starten?")
						.setCancelable(false)
						.setPositiveButton("Anh\u00e4ngen", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Appending passes category 0 and lets the service supply the
								// restored road maps, POIs, category and road type, which then
								// refill the lists.
								mServiceInterface.startRecording(0, m_roadtypeAdapter.getSelectedRoadType(), true, true);
								Vector<RoadMap> roadMaps = mServiceInterface.getCurrentRecordingRoadMaps();
								Vector<PointOfInterest> pois = mServiceInterface.getCurrentRecordingPOIs();
								RoadType roadType = mServiceInterface.getCurrentRoadType();
								m_roadmapAdapter.setData(roadMaps);
								m_poiAdapter.setData(pois);
								m_roadtypeAdapter.setData(UpmoveApiGateway.getInstance().getCachedCategoryRoadTypes(getApplicationContext(), mServiceInterface.getCurrentRecordingCategoryId()));
								m_roadtypeAdapter.setSelectedItemById(roadType.getType());
								isRecording = true;
								m_mainStartBtn.setImageResource(R.drawable.ic_start_active);
								m_mainStopBtn.setImageResource(R.drawable.ic_stop);
								m_mainPauseBtn.setImageResource(R.drawable.ic_pause);
								m_poiAddET.setVisibility(View.VISIBLE);
							}
						})
						.setNegativeButton("Neu", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// The ski app records in category 2 without asking; other variants
								// let the user pick a category.
								if (UpmoveApiGateway.getInstance().isSkiApp()) {
									startRecording(2, true);
								} else {
									new ChooseCategoryDialog(MainAc.this, true).show();
								}
							}
						}
						).show();
			} else {
				if (UpmoveApiGateway.getInstance().isSkiApp()) {
					startRecording(2, false);
				} else {
					new ChooseCategoryDialog(this, false).show();
				}
			}
		} else {
			if (isPaused) {
				if (isGPSDisabledByUser) {
					enableLocationUpdatesAndGps();
				}
				unpause();
			}
		}
	}

	/**
	 * Lists the cached categories and starts a recording with the tapped category, passing on
	 * whether an autosaved track exists.
	 */
	class ChooseCategoryDialog extends AlertDialog implements AdapterView.OnItemClickListener {
		private boolean m_hasAutosavedTrack = false;
		private final Vector<Categories> m_categories;
		private final ArrayAdapter<Categories> m_categoryAdapter;

		protected ChooseCategoryDialog(final Context context, boolean hasAutosavedTrack) {
			super(context);
			m_hasAutosavedTrack = hasAutosavedTrack;
			this.setTitle("Kategorie ausw\u00e4hlen");
			m_categories = UpmoveApiGateway.getInstance().getCachedCategories(getApplicationContext());
			m_categoryAdapter = new ArrayAdapter<Categories>(MainAc.this, android.R.layout.simple_spinner_dropdown_item, m_categories);
			ListView lv = new ListView(MainAc.this);
			lv.setBackgroundColor(Color.WHITE);
			lv.setCacheColorHint(Color.WHITE);
			lv.setAdapter(m_categoryAdapter);
			lv.setOnItemClickListener(this);
			setView(lv);
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			startRecording(m_categories.get(position).getId(), m_hasAutosavedTrack);
			dismiss();
		}

	}

	/**
	 * Loads the category's road types into the adapter before asking for the selected one, so the
	 * service starts with a road type from the new list.
	 */
	private void startRecording(int categoryId, boolean hasAutosavedTrack) {
		Analytics.event("Routing", "Record", "Start");
		m_roadtypeAdapter.setData(UpmoveApiGateway.getInstance().getCachedCategoryRoadTypes(getApplicationContext(), categoryId));
		mServiceInterface.startRecording(categoryId, m_roadtypeAdapter.getSelectedRoadType(), hasAutosavedTrack, false);
		isRecording = true;
		m_mainStartBtn.setImageResource(R.drawable.ic_start_active);
		m_mainStopBtn.setImageResource(R.drawable.ic_stop);
		m_mainPauseBtn.setImageResource(R.drawable.ic_pause);
		m_poiAddET.setVisibility(View.VISIBLE);
	}

	private void onClickMapDownload() {
		// Map download is refused while the service navigates or records.
		if (mServiceInterface.isNavigating() || mServiceInterface.isRecording()) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setTitle("Nicht verf\u00fcgbar!");
			adb.setMessage("W\u00e4hrend einer Navigation oder einer Aufzeichnung ist das Downloaden der Karte nicht m\u00f6glich.");
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int which) {
					dialog.dismiss();
				}
			});
			adb.create().show();
		} else {
			// The preference "com.brisalor.download" defaults to true. When it is off, the user
			// confirms each download.
			if (!UpmoveApiGateway.getInstance().getShared().getBoolean("com.brisalor.download", true)) {
				final AlertDialog.Builder adb = new AlertDialog.Builder(this);
				adb.setTitle("Kartendownload deaktiviert");
				adb.setMessage("In den Einstellungen ist das Nachladen der Karte aktuell deaktiviert. M\u00f6chtest du den Kartenausschnitt trotzdem herunterladen?");
				adb.setPositiveButton("Herunterladen", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						openDownloadDialog();
						dialog.dismiss();
					}
				});
				adb.setNegativeButton("Abbrechen", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});
				adb.create().show();
			} else {
				openDownloadDialog();
			}
		}
	}

	/**
	 * Offers a download of the visible area at the current zoom for the active source. CycleMap
	 * and the other sources need separate purchases; without the purchase the purchase flow opens.
	 */
	private void openDownloadDialog() {
		if (mTileSources[mSelectedTileSource].name().equalsIgnoreCase(TileSourceFactory.CYCLEMAP.name())) {
			if (UpmoveApiGateway.getInstance().isOCMEnabled()) {
				final ITileSource itls = TileSourceFactory.CYCLEMAP;
				new DownloadMapDialog(this, mMapView.getZoomLevel(), mMapView.getBoundingBox(), itls).show();
			} else {
				mHelper.launchPurchaseFlow(this, "upmove.billing.opencyclemap", 10001,
						mPurchaseFinishedListener, "");
			}
		} else {
			if (UpmoveApiGateway.getInstance().isWanderkarteEnabled()) {
				final ITileSource itls = mTileSources[mSelectedTileSource];
				new DownloadMapDialog(this, mMapView.getZoomLevel(), mMapView.getBoundingBox(), itls).show();
			} else {
				mHelper.launchPurchaseFlow(this, "upmove.billing.wanderkarte", 10001,
						mPurchaseFinishedListener, "");
			}
		}
	}

	/**
	 * Centring on the user needs the GPS expansion purchase; with no position yet the map stays
	 * where it is.
	 */
	private void onClickMapCenterToUser() {
		if (UpmoveApiGateway.getInstance().isGPSExpansionEnabled()) {
			GeoPoint gp = m_myUpmoveLocationOverlay.getMyLocation();
			if (gp != null) {
				mMapController.animateTo(gp);
				Analytics.event("Routing", "Current Location", "centered");
			} else {
				Analytics.event("Routing", "Current Location", "not available");
			}
		} else {
			Analytics.event("Routing", "Current Location", "needs purchase");
			mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001,
					mPurchaseFinishedListener, "");
		}
	}

	/**
	 * Clears the navigation UI and resets tour distances, remaining altitude and profile data when
	 * a navigation is shown. The service is told to stop navigating in every case, so callers can
	 * use this to clear navigation even when isNavigating is already false.
	 */
	private void stopNavigation() {
		if (isNavigating) {
			mMapView.getOverlayManager().remove(m_navLineOverlay);
			m_navLineOverlay.disable();
			mMapView.invalidate();
			m_headerDistanceFinish.setVisibility(View.INVISIBLE);
			m_headerDistanceTrack.setVisibility(View.INVISIBLE);
			isNavigating = false;
			this.m_poiAdapter.clearNavData();
			this.m_roadmapAdapter.clearNavData();
			m_myNavTrackOverlay.setInterrupted();
			m_tourDistance = 0;
			m_restDistance = 0;
			m_altRest = 0;
			m_trackId = 0;
			m_trackProfileData = null;
			m_trackProfileUrl = null;
			m_roadMapOverlay.setVisibility(View.GONE);
			m_compassNeedle.setImageResource(isGPSDisabledByUser ? R.drawable.compass_gps_off : R.drawable.compass_gps_on);
			m_fscompassNeedle.setImageResource(isGPSDisabledByUser ? R.drawable.compass_gps_off : R.drawable.compass_gps_on);
		}
		mServiceInterface.stopNavigating();
	}

	/**
	 * These two methods keep the GPS icon, isGPSDisabledByUser and the service's location updates
	 * in step. Re-enabling registers the same listeners as onServiceConnected.
	 */
	private void enableLocationUpdatesAndGps() {
		m_mainGpsBtn.setImageResource(R.drawable.ic_gps_on);
		isGPSDisabledByUser = false;
		mServiceInterface.startLocationUpdates(MainAc.this, MainAc.this, m_myUpmoveLocationOverlay);
	}

	private void disableLocationUpdatesAndGps() {
		m_mainGpsBtn.setImageResource(R.drawable.ic_gps_off);
		isGPSDisabledByUser = true;
		mServiceInterface.stopLocationUpdates();
	}

	/**
	 * Tapping a road type selects it and, during a recording, switches the service to it. Tapping
	 * a POI with coordinates starts point navigation to it.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == m_roadTypeList) {
			m_roadtypeAdapter.setSelectedItem(position);
			if (mServiceInterface.isRecording()) {
				CategorieRoadType crt = m_roadtypeAdapter.getItem(position);
				mServiceInterface.setRoadType(crt);
			}
		} else if (parent == m_poiList) {
			GPSPosition gps = m_poiAdapter.getItem(position).getLocation();
			if (gps != null && gps.getLatitude() != null && gps.getLongitude() != null) {
				GeoPoint gp = new GeoPoint(gps.getLatitude().doubleValue(), gps.getLongitude().doubleValue());
				displayPointNavigation(gp);
			} else {
				Toast.makeText(this, "POI hat keine Koordinaten", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * A long press on a POI or road-map row opens a delete confirmation for that position.
	 */
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == m_poiList) {
			RemoveInfoItemsFromTrack rmo = new RemoveInfoItemsFromTrack(this, position, RemoveInfoItemsFromTrack.TYPE_POI);
			rmo.show();
		} else if (parent == m_roadMapList) {
			RemoveInfoItemsFromTrack rmo = new RemoveInfoItemsFromTrack(this, position, RemoveInfoItemsFromTrack.TYPE_ROADMAP);
			rmo.show();
		}
		return false;
	}

	private void onClickSwipe() {
		if (m_isViewflipperEnabled) {
			Analytics.event("Routing", "Gesture Toggle", "mapscroll");
			disableSwipe();
		} else {
			Analytics.event("Routing", "Gesture Toggle", "swipe");
			enableSwipe();
		}
	}

	/**
	 * Swipe mode: map scrolling is off so drags reach the page flipper, and follow-location is
	 * turned back on.
	 */
	private void enableSwipe() {
		m_isViewflipperEnabled = true;
		m_upmoveTouchOverlay.setScrollingEnabled(false);
		m_mapSwipeBtn.setImageResource(R.drawable.ic_swipe);
		m_myUpmoveLocationOverlay.enableFollowLocation();
	}

	/**
	 * Map mode: the touch overlay scrolls the map and onFling ignores page swipes.
	 */
	private void disableSwipe() {
		m_isViewflipperEnabled = false;
		m_upmoveTouchOverlay.setScrollingEnabled(true);
		m_mapSwipeBtn.setImageResource(R.drawable.ic_swipe_off);
	}

	private void togglePause() {
		if (isPaused) {
			Analytics.event("Routing", "Pause", "Resume");
			unpause();
		} else {
			Analytics.event("Routing", "Pause", "Pause");
			pause();
		}
	}

	/**
	 * unpause and pause set the service's recording pause and the pause icon; the start icon
	 * changes only while recording.
	 */
	private void unpause() {
		isPaused = false;
		mServiceInterface.unpauseRecording();
		m_mainPauseBtn.setImageResource(R.drawable.ic_pause);
		if (isRecording) {
			m_mainStartBtn.setImageResource(R.drawable.ic_start_active);
		}
	}

	private void pause() {
		isPaused = true;
		mServiceInterface.pauseRecording();
		m_mainPauseBtn.setImageResource(R.drawable.ic_pause_active);
		if (isRecording) {
			m_mainStartBtn.setImageResource(R.drawable.ic_start_active_pause);
		}
	}

	/**
	 * Map controls are visible on the map page and removed from the layout on the others. Call it
	 * after each page change.
	 */
	private void showHideMapButtons() {
		if (m_viewFlipper.getDisplayedChild() == Ui.PAGE_MAP) {
			m_mapSwipeBtn.setVisibility(View.VISIBLE);
			m_mapMaximizeBtn.setVisibility(View.VISIBLE);
			m_mapProviderBtn.setVisibility(View.VISIBLE);
			m_mapProviderText.setVisibility(View.VISIBLE);
			m_mapProviderCopyright.setVisibility(View.VISIBLE);
			m_mapOrientationText.setVisibility(View.VISIBLE);
			m_mapDownloadText.setVisibility(View.VISIBLE);
			m_mapCenterBtn.setVisibility(View.VISIBLE);
			if (mIsMapDownloadEnabled) {
				m_mapDownloadBckgrnd.setVisibility(View.INVISIBLE);
			} else {
				m_mapDownloadBckgrnd.setVisibility(View.VISIBLE);
			}

		} else {
			m_mapSwipeBtn.setVisibility(View.GONE);
			m_mapMaximizeBtn.setVisibility(View.GONE);
			m_mapProviderBtn.setVisibility(View.GONE);
			m_mapProviderText.setVisibility(View.GONE);
			m_mapProviderCopyright.setVisibility(View.GONE);
			m_mapOrientationText.setVisibility(View.GONE);
			m_mapDownloadText.setVisibility(View.GONE);
			m_mapDownloadBckgrnd.setVisibility(View.GONE);
			m_mapCenterBtn.setVisibility(View.GONE);

		}
	}

	/**
	 * Toggles the full-screen map. Entering hides the stats, compass and action bar, switches to
	 * map scrolling, shows the download button for sources other than the two Google slots, and
	 * moves compass drawing to the full-screen views. Leaving restores all of it and returns to
	 * the road-type page when full screen was opened from there.
	 */
	private final void onClickMapSizeToggle() {
		isMapFullscreen = !isMapFullscreen;
		Analytics.event("Routing", "Map Size", isMapFullscreen ? "fullscreen" : "normal");
		if (isMapFullscreen) {
			m_altitudeCurrentRoot.setVisibility(View.GONE);
			m_altitudeUpDownRoot.setVisibility(View.GONE);
			m_speedtRoot.setVisibility(View.GONE);
			m_distanceRoot.setVisibility(View.GONE);
			m_compass.setVisibility(View.GONE);
			m_compassNeedle.setVisibility(View.GONE);
			m_actionBarRoot.setVisibility(View.GONE);
			hideMenu();
			disableSwipe();
			m_mapSwipeBtn.setVisibility(View.GONE);
			switch (mSelectedTileSource) {
			case MAP_PROVIDER_GOOGLE_MAPS:
				m_mapDownloadBtn.setVisibility(View.GONE);
				break;
			case MAP_PROVIDER_GOOGLE_SATELLITE:
				m_mapDownloadBtn.setVisibility(View.GONE);
				break;
			case MAP_PROVIDER_ALPSTEIN_1:
				m_mapDownloadBtn.setVisibility(View.VISIBLE);
				break;
			case MAP_PROVIDER_CYCLEMAP:
				m_mapDownloadBtn.setVisibility(View.VISIBLE);
				break;
			case MAP_PROVIDER_ALPSTEIN_2:
				m_mapDownloadBtn.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			m_mapInfoBtn.setVisibility(View.VISIBLE);
			m_mapAltBtn.setVisibility(View.VISIBLE);
			m_myUpmoveLocationOverlay.setCompass(m_fscompass);
			m_myUpmoveLocationOverlay.setCompassNeedle(m_fscompassNeedle);
			m_mapMaximizeBtn.setImageResource(R.drawable.ic_minimize);
			// Restores the full-screen overlay level last chosen in toggleMapFSInfo.
			switch (mSelectedUiFullScreen) {
			case Ui.FULLSCREEN_ALL_HIDDEN:
				break;
			case Ui.FULLSCREEN_ONEROW:
				m_fsmapStats1Root.setVisibility(View.VISIBLE);
				m_fsmapStats2Root.setVisibility(View.VISIBLE);
				m_fsmapStats3Root.setVisibility(View.VISIBLE);
				break;
			case Ui.FULLSCREEN_FULL:
				m_fsmapStats1Root.setVisibility(View.VISIBLE);
				m_fsmapStats2Root.setVisibility(View.VISIBLE);
				m_fsmapStats3Root.setVisibility(View.VISIBLE);
				m_fscompass.setVisibility(View.VISIBLE);
				m_fscompassNeedle.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		} else {
			m_altitudeCurrentRoot.setVisibility(View.VISIBLE);
			m_altitudeUpDownRoot.setVisibility(View.VISIBLE);
			m_speedtRoot.setVisibility(View.VISIBLE);
			m_distanceRoot.setVisibility(View.VISIBLE);
			m_compass.setVisibility(View.VISIBLE);
			m_compassNeedle.setVisibility(View.VISIBLE);
			m_actionBarRoot.setVisibility(View.VISIBLE);
			hideMenu();
			enableSwipe();
			m_mapSwipeBtn.setVisibility(View.VISIBLE);
			m_mapDownloadBtn.setVisibility(View.GONE);
			m_mapInfoBtn.setVisibility(View.GONE);
			m_mapAltBtn.setVisibility(View.GONE);
			m_fsmapStats1Root.setVisibility(View.GONE);
			m_fsmapStats2Root.setVisibility(View.GONE);
			m_fsmapStats3Root.setVisibility(View.GONE);
			m_fscompass.setVisibility(View.GONE);
			m_fscompassNeedle.setVisibility(View.GONE);
			m_trackProfileImg.setVisibility(View.GONE);
			m_myUpmoveLocationOverlay.setCompass(m_compass);
			m_myUpmoveLocationOverlay.setCompassNeedle(m_compassNeedle);
			m_mapMaximizeBtn.setImageResource(R.drawable.ic_maximize);
			if (m_isMapMaximizedFromRTView) {
				m_isMapMaximizedFromRTView = false;
				m_viewFlipper.setDisplayedChild(Ui.PAGE_ROAD_CONDITION);
				showHideMapButtons();
			}
		}
	}

	/**
	 * Shows or hides the tour's altitude profile image. It needs the GPS expansion purchase and a
	 * profile URL set by displayTour; without a URL nothing happens.
	 */
	private void toggleMapAltitude() {
		if (UpmoveApiGateway.getInstance().isGPSExpansionEnabled()) {
			if (m_trackProfileImg.getVisibility() == View.VISIBLE) {
				m_trackProfileHandler.removeCallbacks(m_trackProfileRunnable);
				m_trackProfileImg.setVisibility(View.GONE);
			} else {
				if (m_trackProfileUrl == null) {
				} else {
					// Sizes are in pixels. The image width is the screen width and the profile
					// width is that divided by 1.23, so a 720 px screen gives (int) 585.36 = 585.
					// The heights are 70 px plus 90 dp, and 70 dp.
					int screenWidth = getResources().getDisplayMetrics().widthPixels;
					float density = getResources().getDisplayMetrics().density;
					final int imgWidth = screenWidth;
					int imgHeight = 70 + Util.convertDPinPX(density, 90);
					final int profileWidth = (int) (imgWidth / 1.23d);
					final int profileHeight = Util.convertDPinPX(density, 70);

					// Loads profile samples in the background for the moving marker in
					// onNavigationDistanceUpdate.
					new LoadTrackProfileData(profileWidth).execute();

					// Screens up to 320 px wide get a bottom margin of -60 px.
					if (screenWidth <= 320) {
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(0, 0, 0, -60);
						m_trackProfileImg.setLayoutParams(lp);
					}
					// The size markers in the URL are replaced in the field itself, so a later
					// open finds the new values instead of the markers and loads the URL
					// unchanged.
					m_trackProfileUrl = m_trackProfileUrl.replace("image_width=696", "image_width=" + imgWidth);
					m_trackProfileUrl = m_trackProfileUrl.replace("image_height=230", "image_height=" + imgHeight);
					m_trackProfileUrl = m_trackProfileUrl.replace("profil_width=640", "profil_width=" + profileWidth);
					m_trackProfileUrl = m_trackProfileUrl.replace("profil_height=130", "profil_height=" + profileHeight);

					Log.e("deleteme", m_trackProfileUrl);
					Picasso.with(this).load(m_trackProfileUrl).into(m_trackProfileImg);
					m_trackProfileImg.setVisibility(View.VISIBLE);
					m_trackProfileRunnable = new Runnable() {
						public void run() {
							m_trackProfileImg.setVisibility(View.GONE);
						}
					};
					// The image hides itself after 20 s; hiding it by hand cancels that runnable.
					m_trackProfileHandler.postDelayed(m_trackProfileRunnable, 20000);
				}
			}
		} else {
			mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001,
					mPurchaseFinishedListener, "");
		}
	}

	/**
	 * Cycles the full-screen overlays 0, 1, 2, 0: one row of stats, then the compass added, then
	 * everything hidden including the coordinates. It needs the GPS expansion purchase.
	 */
	private final void toggleMapFSInfo() {
		if (UpmoveApiGateway.getInstance().isGPSExpansionEnabled()) {
			mSelectedUiFullScreen = (mSelectedUiFullScreen == Ui.FULLSCREEN_FULL) ? Ui.FULLSCREEN_ALL_HIDDEN : mSelectedUiFullScreen + 1;
			switch (mSelectedUiFullScreen) {
			case Ui.FULLSCREEN_ALL_HIDDEN:
				m_fscompass.setVisibility(View.GONE);
				m_fscompassNeedle.setVisibility(View.GONE);
				m_fsmapStats1Root.setVisibility(View.GONE);
				m_fsmapStats2Root.setVisibility(View.GONE);
				m_fsmapStats3Root.setVisibility(View.GONE);
				m_fsmapGeoCoords.setVisibility(View.GONE);
				break;
			case Ui.FULLSCREEN_ONEROW:
				m_fsmapStats1Root.setVisibility(View.VISIBLE);
				m_fsmapStats2Root.setVisibility(View.VISIBLE);
				m_fsmapStats3Root.setVisibility(View.VISIBLE);
				break;
			case Ui.FULLSCREEN_FULL:
				m_fscompass.setVisibility(View.VISIBLE);
				m_fscompassNeedle.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		} else {
			mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001,
					mPurchaseFinishedListener, "");
		}
	}

	/**
	 * Cycles the header field. With heart rate off the states run 0, 1, 2, 0; with it on they run
	 * 0 to 6, so from PAGE_ALTITUDE_REST (2) the next tap shows PAGE_HR_CUR (3). Images are set
	 * here and the value by writeChangeableStats.
	 */
	private void toggleStatsAltitude() {
		m_statsAltitudeCounter++;
		if ((m_isHeartRateRunning && m_statsAltitudeCounter > Ui.PAGE_HR_MAX)
				|| (!m_isHeartRateRunning && m_statsAltitudeCounter > Ui.PAGE_ALTITUDE_REST)) {
			m_statsAltitudeCounter = Ui.PAGE_ALTITUDE;
		}
		switch (m_statsAltitudeCounter) {
		case Ui.PAGE_ALTITUDE:
			m_altitudeUpDownTitle.setImageResource(R.drawable.stats_up);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_alt);
			break;
		case Ui.PAGE_ALTITUDE_DOWN:
			m_altitudeUpDownTitle.setImageResource(R.drawable.stats_down);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_alt);
			break;
		case Ui.PAGE_ALTITUDE_REST:
			m_altitudeUpDownTitle.setImageResource(R.drawable.txt_rest);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_alt);
			break;
		case Ui.PAGE_HR_CUR:
			m_altitudeUpDownTitle.setImageDrawable(null);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_heart);
			break;
		case Ui.PAGE_HR_AVG:
			m_altitudeUpDownTitle.setImageResource(R.drawable.stats_avg);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_heart);
			break;
		case Ui.PAGE_HR_MIN:
			m_altitudeUpDownTitle.setImageResource(R.drawable.txt_min);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_heart);
			break;
		case Ui.PAGE_HR_MAX:
			m_altitudeUpDownTitle.setImageResource(R.drawable.txt_max);
			m_altitudeUpDownUnit.setImageResource(R.drawable.stats_heart);
			break;
		default:
			break;
		}
		writeChangeableStats();
	}

	/**
	 * Cycles speed: current, average, maximum, current.
	 */
	private final void onClickUiSpeed() {
		mSelectedUiSpeed++;
		if (mSelectedUiSpeed > Ui.SPEED_MAX) {
			mSelectedUiSpeed = Ui.SPEED_CURRENT;
		}
		switch (mSelectedUiSpeed) {
		case Ui.SPEED_CURRENT:
			Analytics.event("Routing", "Speed Toggle", "current");
			m_speedImg.setImageDrawable(null);
			break;
		case Ui.SPEED_AVERAGE:
			Analytics.event("Routing", "Speed Toggle", "average");
			m_speedImg.setImageResource(R.drawable.stats_avg);
			break;
		case Ui.SPEED_MAX:
			Analytics.event("Routing", "Speed Toggle", "maximum");
			m_speedImg.setImageResource(R.drawable.txt_max);
			break;
		default:
			break;
		}
		writeChangeableStats();
	}

	/**
	 * Cycles distance. Outside navigation it stays on the current distance, since tour and rest
	 * distances are set only while navigating.
	 */
	private final void onClickUiDistance() {
		mSelectedUiDistance++;
		if (!isNavigating) {
			mSelectedUiDistance = Ui.DISTANCE_CURRENT;
		}
		if (mSelectedUiDistance > Ui.DISTANCE_REST) {
			mSelectedUiDistance = Ui.DISTANCE_CURRENT;
		}
		switch (mSelectedUiDistance) {
		case Ui.DISTANCE_CURRENT:
			Analytics.event("Routing", "Distance Toggle", "current");
			m_distanceImg.setImageDrawable(null);
			break;
		case Ui.DISTANCE_TOUR:
			Analytics.event("Routing", "Distance Toggle", "tour");
			m_distanceImg.setImageResource(R.drawable.txt_tour);
			break;
		case Ui.DISTANCE_REST:
			Analytics.event("Routing", "Distance Toggle", "rest");
			m_distanceImg.setImageResource(R.drawable.txt_rest);
			break;
		default:
			break;
		}
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		writeChangeableStats();
	}

	/**
	 * Same cycle and range as toggleStatsAltitude, but in full-screen field 1 state 0 shows the
	 * current altitude, 1 the ascent and 2 the descent.
	 */
	private void toggleStats1() {
		m_mapStats1Counter++;
		if ((m_isHeartRateRunning && m_mapStats1Counter > Ui.PAGE_HR_MAX)
				|| (!m_isHeartRateRunning && m_mapStats1Counter > Ui.PAGE_ALTITUDE_REST)) {
			m_mapStats1Counter = Ui.PAGE_ALTITUDE;
		}
		switch (m_mapStats1Counter) {
		case Ui.PAGE_ALTITUDE:
			m_fsmapStats1Img.setImageDrawable(null);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_alt);
			break;
		case Ui.PAGE_ALTITUDE_DOWN:
			m_fsmapStats1Img.setImageResource(R.drawable.stats_up);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_alt);
			break;
		case Ui.PAGE_ALTITUDE_REST:
			m_fsmapStats1Img.setImageResource(R.drawable.stats_down);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_alt);
			break;
		case Ui.PAGE_HR_CUR:
			m_fsmapStats1Img.setImageDrawable(null);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_heart);
			break;
		case Ui.PAGE_HR_AVG:
			m_fsmapStats1Img.setImageResource(R.drawable.stats_avg);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_heart);
			break;
		case Ui.PAGE_HR_MIN:
			m_fsmapStats1Img.setImageResource(R.drawable.txt_min);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_heart);
			break;
		case Ui.PAGE_HR_MAX:
			m_fsmapStats1Img.setImageResource(R.drawable.txt_max);
			m_fsmapStats1ImgUnit.setImageResource(R.drawable.stats_heart);
			break;
		default:
			break;
		}
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		writeChangeableStats();
	}

	/**
	 * Full-screen field 2 cycles four states, 0 to 3. writeChangeableStats shows current, average,
	 * minimum and maximum speed for them.
	 */
	private void toggleStats2() {
		m_mapStats2Counter++;
		m_mapStats2Counter = (m_mapStats2Counter > 3) ? Ui.PAGE_ALTITUDE : m_mapStats2Counter;
		switch (m_mapStats2Counter) {
		case Ui.PAGE_ALTITUDE:
			m_fsmapStats2Img.setImageDrawable(null);
			break;
		case Ui.PAGE_ALTITUDE_DOWN:
			m_fsmapStats2Img.setImageResource(R.drawable.stats_avg);
			break;
		case Ui.PAGE_ALTITUDE_REST:
			m_fsmapStats2Img.setImageResource(R.drawable.txt_min);
			break;
		case Ui.PAGE_HR_CUR:
			m_fsmapStats2Img.setImageResource(R.drawable.txt_max);
			break;
		default:
			break;
		}
		writeChangeableStats();
	}

	/**
	 * Full-screen field 3 follows the same rules as onClickUiDistance.
	 */
	private void toggleStats3() {
		m_mapStats3Counter++;
		m_mapStats3Counter = !isNavigating ? Ui.DISTANCE_CURRENT : m_mapStats3Counter;
		m_mapStats3Counter = (m_mapStats3Counter > Ui.DISTANCE_REST) ? Ui.DISTANCE_CURRENT : m_mapStats3Counter;
		switch (m_mapStats3Counter) {
		case Ui.DISTANCE_CURRENT:
			m_fsmapStats3Img.setImageDrawable(null);
			break;
		case Ui.DISTANCE_TOUR:
			m_fsmapStats3Img.setImageResource(R.drawable.txt_tour);
			break;
		case Ui.DISTANCE_REST:
			m_fsmapStats3Img.setImageResource(R.drawable.txt_rest);
			break;
		default:
			break;
		}
		writeChangeableStats();
	}

	/**
	 * Long-press overlay with the current position in decimal degrees, from microdegrees divided
	 * by 1E6. It hides after 15 s, or after 5 s when there is no position; the runnable hides it
	 * only if it is still visible.
	 */
	private void toggleGeoCoordinates() {
		Analytics.event("Routing", "Current Location", "overlay");
		if (UpmoveApiGateway.getInstance().isGPSExpansionEnabled()) {
			if (m_fsmapGeoCoords.getVisibility() == View.VISIBLE) {
				m_fsmapGeoCoords.setVisibility(View.GONE);
			} else {
				m_fsmapGeoCoords.setVisibility(View.VISIBLE);
				int timeDelay = 15000;
				if (m_myUpmoveLocationOverlay.getMyLocation() != null) {
					double lat = ((double) (m_myUpmoveLocationOverlay.getMyLocation().getLatitudeE6()) / 1E6);
					double lon = ((double) (m_myUpmoveLocationOverlay.getMyLocation().getLongitudeE6()) / 1E6);
					m_fsmapGeoCoords.setText("Lat: " + lat + "\nLon: " + lon);
				} else {
					m_fsmapGeoCoords.setText(" keine Position verf\u00fcgbar ");
					timeDelay = 5000;
				}
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						if (m_fsmapGeoCoords.getVisibility() == View.VISIBLE) {
							m_fsmapGeoCoords.setVisibility(View.GONE);
						}
					}
				}, timeDelay);
			}
		} else {
			mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001,
					mPurchaseFinishedListener, "");
		}
	}

	/**
	 * Cycles 0, 1, 2, 0 and passes the matching mode to the location overlay.
	 */
	private void onClickMapOrientation() {
		if (mSelectedMapOrientation > 1) {
			mSelectedMapOrientation = Ui.MAP_ORIENTATION_NORTH;
		} else {
			mSelectedMapOrientation++;
		}
		switch (mSelectedMapOrientation) {
		case Ui.MAP_ORIENTATION_NORTH:
			m_mapOrientationText.setText("Norden");
			m_myUpmoveLocationOverlay.setMapOrientationMode(MyUpmoveLocationOverlay.MAP_ORIENTATION_NORTH);
			Analytics.event("Routing", "Map Direction", "north");
			break;
		case Ui.MAP_ORIENTATION_COMPASS:
			m_mapOrientationText.setText("Fahrt");
			m_myUpmoveLocationOverlay.setMapOrientationMode(MyUpmoveLocationOverlay.MAP_ORIENTATION_DIRECTION);
			Analytics.event("Routing", "Map Direction", "compass");
			break;
		case Ui.MAP_ORIENTATION_ROUTE:
			m_mapOrientationText.setText("Route");
			m_myUpmoveLocationOverlay.setMapOrientationMode(MyUpmoveLocationOverlay.MAP_ORIENTATION_ROUTE);
			Analytics.event("Routing", "Map Direction", "route");
			break;
		default:
			break;
		}
	}

	/**
	 * Moves to the next tile source, wrapping from 4 to 0. When the winter map is not unlocked,
	 * the method calls itself again to skip MAP_PROVIDER_ALPSTEIN_2, so from 2 the result is 4.
	 * The choice is stored for the next onCreate.
	 */
	private void onClickMapProvider() {
		if (mSelectedTileSource < mTileSources.length - 1) {
			mSelectedTileSource++;
		} else {
			mSelectedTileSource = MAP_PROVIDER_GOOGLE_MAPS;
		}
		if (mSelectedTileSource == MAP_PROVIDER_ALPSTEIN_2 && !UpmoveApiGateway.getInstance().isWinterMapEnabled()) {
			onClickMapProvider();
		} else {
			// The winter overlay is removed before every switch and added back for
			// MAP_PROVIDER_ALPSTEIN_2.
			mMapView.getOverlayManager().remove(mWinterDescentOverlay);

			final OnlineTileSourceBase tileSource = mTileSources[mSelectedTileSource];
			mMapView.setTileSource(tileSource);
			m_mapProviderText.setText(tileSource.name());
			String provider = "";
			switch (mSelectedTileSource) {
			case MAP_PROVIDER_GOOGLE_MAPS:
				provider = "Google Maps";
				m_mapProviderCopyright.setText("\u00a9 2012 Google");
				m_mapDownloadBtn.setVisibility(View.GONE);
				break;
			case MAP_PROVIDER_GOOGLE_SATELLITE:
				provider = "Google Satellite";
				m_mapProviderCopyright.setText("\u00a9 2012 Google");
				m_mapDownloadBtn.setVisibility(View.GONE);
				break;
			case MAP_PROVIDER_ALPSTEIN_1:
				provider = "Wanderkarte";
				m_mapProviderCopyright.setText("outdooractive.com");
				if (isMapFullscreen) {
					m_mapDownloadBtn.setVisibility(View.VISIBLE);
				}
				break;
			case MAP_PROVIDER_ALPSTEIN_2:
				provider = "Winterkarte";
				m_mapProviderCopyright.setText("outdooractive.com");
				if (isMapFullscreen) {
					m_mapDownloadBtn.setVisibility(View.VISIBLE);
				}
				mMapView.getOverlayManager().add(mWinterDescentOverlay);
				break;
			case MAP_PROVIDER_CYCLEMAP:
				provider = "CycleMap";
				m_mapProviderCopyright.setText("OpenCycleMap.org");
				if (isMapFullscreen) {
					m_mapDownloadBtn.setVisibility(View.VISIBLE);
				}
				break;
			default:
				break;
			}
			Analytics.event("Routing", "Map Provider", provider);
			SharedPreferences.Editor edit = UpmoveApiGateway.getInstance().getShared().edit();
			edit.putInt("com.brisalor.lastusedmapprovider", mSelectedTileSource);
			edit.commit();
		}
	}

	/**
	 * Stats callback. It refreshes the cached values, feeds the altitude chart during a recording,
	 * tracks minimum and maximum speed, updates labels and runs auto-pause. speed arrives in
	 * metres per second: 5 m/s becomes 18 km/h.
	 */
	public void onStatsUpdate(Double speed, Double altitude, Double altUp, Double altDown, Double avgSpeed, Double distance, Float accuracy) {
		if (m_isMapProgressStartup && accuracy.floatValue() > 0) {
			m_mapProgressView.setVisibility(View.GONE);
			m_isMapProgressStartup = false;
		}

		m_alt = altitude.doubleValue();
		m_overallDistance = distance.doubleValue();
		m_overallSpeed = avgSpeed.doubleValue();
		if (isRecording) {
			m_altUp = altUp.doubleValue();
			m_altDown = altDown.doubleValue();
			// A chart point is added once the distance has grown by more than 5 m since the last
			// point and the altitude is non-zero. Example: at 2500 m, x = 2.5 km and the x axis
			// ends 20% further, at 3.0; the y axis runs from the lowest altitude minus 20 to the
			// highest plus 20.
			if (distance - m_distance > 5) {
				if (altitude != 0) {
					m_distance = distance.doubleValue();
					if (altitude > m_maxAltitude) {
						m_maxAltitude = altitude.doubleValue();
					}
					if (altitude < m_minAltitude) {
						m_minAltitude = altitude.doubleValue();
					}
					m_datasetDistance.getSeries()[0].add(m_distance / 1000, altitude.doubleValue());
					Log.e(TAG, "alt: " + altitude + " dist: " + (m_distance / 1000));
					double xaxis = m_distance / 1000;
					xaxis += 0.2 * xaxis;
					m_rendererDistance.setXAxisMax(xaxis);
					m_rendererDistance.setYAxisMin(m_minAltitude - 20);
					m_rendererDistance.setYAxisMax(m_maxAltitude + 20);
					Log.e(TAG, "setXAxisMax: " + xaxis + " setYAxisMin: " + (m_minAltitude - 20) + " setYAxisMax: " + (m_maxAltitude + 20));
				}
			}
		}
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		// m_maxSpeed and m_minSpeed are in km/h and keep their extremes until the activity is
		// recreated.
		double speedKmh = speed * 3.6;
		m_currentSpeedKmh = speedKmh;
		if (m_currentSpeedKmh > m_maxSpeed) {
			m_maxSpeed = m_currentSpeedKmh;
		} else if (m_currentSpeedKmh < m_minSpeed) {
			m_minSpeed = m_currentSpeedKmh;
		}
		nf.setMaximumFractionDigits(0);
		m_currentAltitude.setText(nf.format(altitude.doubleValue()));

		writeChangeableStats();
		nf.setMaximumFractionDigits(0);
		m_headerGpsAccuracy.setText(nf.format(accuracy.doubleValue()) + " m");

		// Auto-pause: the recording pauses when speed stays below 2 km/h for more than 5 s since
		// the last faster update. Only a pause set this way is lifted automatically when speed
		// returns. m_lastTimeSpeedOk starts at 0, so a slow first update before any faster one
		// pauses at once. A recording the user paused is left to the user.
		if (mIsAutoPauseEnabled && isRecording) {
			if (speedKmh < 2) {
				if (!isPaused && System.currentTimeMillis() - m_lastTimeSpeedOk > 5000) {
					m_isAutoPause = true;
					pause();
				}
			} else {
				m_lastTimeSpeedOk = System.currentTimeMillis();
				if (m_isAutoPause) {
					m_isAutoPause = false;
					unpause();
				}
			}
		}
	}

	/**
	 * Renders the six switchable fields from cached values according to their counters; toggles
	 * and callbacks call it after changing either. Speeds and km get one fraction digit, altitudes
	 * none, and heart rates appear as plain ints.
	 */
	private final void writeChangeableStats() {
		NumberFormat nf = NumberFormat.getInstance();
		switch (m_statsAltitudeCounter) {
		case Ui.PAGE_ALTITUDE:
			nf.setMaximumFractionDigits(0);
			m_altitudeUpDown.setText(nf.format(m_altUp));
			break;
		case Ui.PAGE_ALTITUDE_DOWN:
			nf.setMaximumFractionDigits(0);
			m_altitudeUpDown.setText(nf.format(m_altDown));
			break;
		case Ui.PAGE_ALTITUDE_REST:
			nf.setMaximumFractionDigits(0);
			m_altitudeUpDown.setText(nf.format(m_altRest));
			break;
		case Ui.PAGE_HR_CUR:
			m_altitudeUpDown.setText(String.valueOf(m_hrCurrent));
			break;
		case Ui.PAGE_HR_AVG:
			m_altitudeUpDown.setText(String.valueOf(m_hrAverage));
			break;
		case Ui.PAGE_HR_MIN:
			m_altitudeUpDown.setText(String.valueOf(m_hrMin));
			break;
		case Ui.PAGE_HR_MAX:
			m_altitudeUpDown.setText(String.valueOf(m_hrMax));
			break;
		default:
			break;
		}
		switch (mSelectedUiSpeed) {
		case Ui.SPEED_CURRENT:
			nf.setMaximumFractionDigits(1);
			m_speed.setText(nf.format(m_currentSpeedKmh));
			break;
		case Ui.SPEED_AVERAGE:
			nf.setMaximumFractionDigits(1);
			m_speed.setText(nf.format(m_overallSpeed * 3.6));
			break;
		case Ui.SPEED_MAX:
			nf.setMaximumFractionDigits(1);
			m_speed.setText(nf.format(m_maxSpeed));
			break;
		default:
			break;
		}
		switch (mSelectedUiDistance) {
		case Ui.DISTANCE_CURRENT:
			nf.setMaximumFractionDigits(1);
			m_currentDistance.setText(nf.format(m_overallDistance / 1000));
			break;
		case Ui.DISTANCE_TOUR:
			nf.setMaximumFractionDigits(1);
			m_currentDistance.setText(nf.format(m_tourDistance / 1000));
			break;
		case Ui.DISTANCE_REST:
			nf.setMaximumFractionDigits(1);
			m_currentDistance.setText(nf.format(m_restDistance / 1000));
			break;
		default:
			break;
		}

		switch (m_mapStats1Counter) {
		case Ui.PAGE_ALTITUDE:
			nf.setMaximumFractionDigits(0);
			m_fsmapStats1Text.setText(nf.format(m_alt));
			break;
		case Ui.PAGE_ALTITUDE_DOWN:
			nf.setMaximumFractionDigits(0);
			m_fsmapStats1Text.setText(nf.format(m_altUp));
			break;
		case Ui.PAGE_ALTITUDE_REST:
			nf.setMaximumFractionDigits(0);
			m_fsmapStats1Text.setText(nf.format(m_altDown));
			break;
		case Ui.PAGE_HR_CUR:
			m_fsmapStats1Text.setText(String.valueOf(m_hrCurrent));
			break;
		case Ui.PAGE_HR_AVG:
			m_fsmapStats1Text.setText(String.valueOf(m_hrAverage));
			break;
		case Ui.PAGE_HR_MIN:
			m_fsmapStats1Text.setText(String.valueOf(m_hrMin));
			break;
		case Ui.PAGE_HR_MAX:
			m_fsmapStats1Text.setText(String.valueOf(m_hrMax));
			break;
		default:
			break;
		}
		switch (m_mapStats2Counter) {
		case Ui.SPEED_CURRENT:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_currentSpeedKmh));
			break;
		case Ui.SPEED_AVERAGE:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_overallSpeed * 3.6));
			break;
		case Ui.SPEED_MAX:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_minSpeed));
			break;
		case 3:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats2Text.setText(nf.format(m_maxSpeed));
			break;
		default:
			break;
		}
		switch (m_mapStats3Counter) {
		case Ui.DISTANCE_CURRENT:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats3Text.setText(nf.format(m_overallDistance / 1000));
			break;
		case Ui.DISTANCE_TOUR:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats3Text.setText(nf.format(m_tourDistance / 1000));
			break;
		case Ui.DISTANCE_REST:
			nf.setMaximumFractionDigits(1);
			m_fsmapStats3Text.setText(nf.format(m_restDistance / 1000));
			break;
		default:
			break;
		}
	}

	/**
	 * Syncs the UI with the service's heart-rate state. If the service reports monitoring but
	 * cannot resume it for this activity, monitoring is stopped; if nothing runs, stopHRM resets
	 * the UI.
	 */
	private void checkIfHRMisRunning() {
		if (mServiceInterface.isHRMRunning()) {
			if (mServiceInterface.resumeHeartRateMonitoring(this)) {
				m_hrz = new HeartRateZone();
				startHRM();
			} else {
				Log.e(TAG, "service said hrm was running, but couldnt resume so had to stop it. this should not be possible!!");
				mServiceInterface.stopHeartRateMonitoring();
			}
		} else {
			stopHRM();
		}
	}

	public boolean onDown(final MotionEvent arg0) {
		return false;
	}

	/**
	 * A page swipe needs more than SWIPE_MIN_DISTANCE horizontally, a horizontal velocity above
	 * SWIPE_THRESHOLD_VELOCITY, and no more than SWIPE_MAX_OFF_PATH vertical drift. Right to left
	 * shows the next page, left to right the previous one. In map mode, or with a missing event,
	 * nothing happens.
	 */
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
		boolean processed = false;
		if (!m_isViewflipperEnabled || e1 == null || e2 == null) {
		} else if (Math.abs(e1.getRawY() - e2.getRawY()) > SWIPE_MAX_OFF_PATH) {
		} else if ((e1.getRawX() - e2.getRawX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			if (m_viewFlipper.getDisplayedChild() < m_viewFlipper.getChildCount()) {
				m_viewFlipper.showNext();
				showHideMapButtons();
				processed = true;
			}
		} else if ((e2.getRawX() - e1.getRawX()) > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
			if (m_viewFlipper.getDisplayedChild() > 0) {
				m_viewFlipper.showPrevious();
				showHideMapButtons();
				processed = true;
			}
		}
		return processed;
	}

	public void onLongPress(MotionEvent arg0) {
	}

	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2, float arg3) {
		return false;
	}

	public void onShowPress(MotionEvent arg0) {
	}

	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}

	/**
	 * Returns the detector's result, which is true when onFling flipped a page.
	 */
	public boolean onTouch(View view, MotionEvent me) {
		return m_gestureDetector.onTouchEvent(me);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent me) {
		return m_gestureDetector.onTouchEvent(me);
	}

	/**
	 * A visible menu button means the menu is closed.
	 */
	private final void toggleMenu() {
		if (mMenuButton.getVisibility() == View.VISIBLE) {
			showMenu();
		} else {
			hideMenu();
		}
	}

	/**
	 * Opens the menu and restarts the 10 s auto-hide timer.
	 */
	private final void showMenu() {
		mMenuButton.setVisibility(View.GONE);
		mMenu.setVisibility(View.VISIBLE);
		isMenuVisible = true;
		mMenuHandler.removeCallbacks(mMenuHideRunnable);
		mMenuHandler.postDelayed(mMenuHideRunnable, 10000);
	}

	private final void hideMenu() {
		mMenuHandler.removeCallbacks(mMenuHideRunnable);
		mMenuButton.setVisibility(View.VISIBLE);
		mMenu.setVisibility(View.GONE);
		isMenuVisible = false;
	}

	/**
	 * Restarts the 10 s hide timer without opening the menu.
	 */
	public void triggerHideMenuCountdown() {
		mMenuHandler.removeCallbacks(mMenuHideRunnable);
		mMenuHandler.postDelayed(mMenuHideRunnable, 10000);
	}

	/**
	 * The menu key toggles the slide-out menu. The back key asks before leaving, and confirming
	 * stops navigation and finishes. Both return true, so the system does not also handle them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			toggleMenu();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setTitle("App schlie\u00dfen?").setMessage("M\u00f6chtest du die App wirklich verlassen?").setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							Analytics.event("App", "Exit", "cancel");
						}
					})
					.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Analytics.event("App", "Exit", "yes");
							Storage.log(TAG, "KeyEvent.KEYCODE_BACK - user confirms closing the app");
							stopNavigation();
							MainAc.this.finish();
						}
					})
					.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Analytics.event("App", "Exit", "no");
							dialog.cancel();
						}
					}).show();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Done on the POI field records a POI with the typed name in the service. The text is cleared
	 * only when a POI comes back, and returning false leaves the editor action to the keyboard's
	 * default handling.
	 */
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v == m_poiAddET && actionId == EditorInfo.IME_ACTION_DONE) {
			PointOfInterest poi = mServiceInterface.setPOI(m_poiAddET.getText().toString());
			if (poi != null) {
				m_poiAdapter.recordPOI(poi);
				m_poiAddET.setText("");
			}
		}
		return false;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event) {
		return false;
	}

	/**
	 * GPS timeout from the service. During a recording it asks to pause and turn GPS off;
	 * otherwise it reports GPS turned off and offers to turn it back on. When the user already
	 * turned GPS off, nothing happens.
	 */
	public void onGPSTimeout() {
		if (!isGPSDisabledByUser) {
			if (isRecording) {
				new AlertDialog.Builder(this).setTitle("GPS ausschalten?").setMessage("Deine Aufzeichnung ist seit mehreren Minuten pausiert. Soll das GPS ausgeschaltet werden?")
						.setCancelable(true)
						.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								pause();
								disableLocationUpdatesAndGps();
							}
						})
						.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
			} else {
				new AlertDialog.Builder(this).setTitle("GPS").setMessage("GPS wurde automatisch ausgeschalten.").setCancelable(true)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								disableLocationUpdatesAndGps();
							}
						})
						.setNegativeButton("Einschalten", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								enableLocationUpdatesAndGps();
							}
						}).show();
			}
		}
	}

	public void onGPSStatusUpdate(boolean isGpsEnabled) {
		checkIfGpsIsEnabled();
	}

	public void onNavigationStatusUpdate(final int navStatus) {
		// Reaching the finish shows the arrival dialog, and navigation stops only on OK. The
		// callback may come from another thread, so the dialog is posted to the UI thread.
		if (navStatus == Constants.NAV_STATUS_AT_FINISH) {
			runOnUiThread(new Runnable() {
				public void run() {
					new AlertDialog.Builder(MainAc.this).setTitle("Ziel erreicht!").setMessage("Sie haben das Ziel erreicht.")
							.setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									stopNavigation();
								}
							}).show();
				}
			});
		}
	}

	/**
	 * Called with metres to the track, metres to the finish and metres passed along the tour. The
	 * remaining altitude is stored at once; the UI work is posted to the UI thread.
	 */
	public void onNavigationDistanceUpdate(final int distanceToTrack, final int distanceToFinish, final int passedDistance, final double remainingAltitude) {
		m_altRest = remainingAltitude;
		runOnUiThread(new Runnable() {
			public void run() {
				calculateNextPoiRoadmap(passedDistance);
				// The profile marker moves to the first sample at or beyond the passed distance.
				// It needs at least two samples, so the empty array left by a failed load keeps it
				// still.
				if (m_trackProfileData != null && m_trackProfileData.length > 1) {
					for (int i = 0; i < m_trackProfileData.length; i++) {
						if (m_trackProfileData[i].getDistance() >= passedDistance) {
							m_trackProfileImg.setData(i, m_trackProfileData[i].getAltitude(), m_trackProfileData[i].getDistance());
							break;
						}
					}
				}
				// Tour length is passed plus remaining distance: 3200 m passed and 4800 m left
				// give 8000 m.
				m_tourDistance = passedDistance + distanceToFinish;
				m_restDistance = distanceToFinish;
				// Above 1000 m the header shows km rounded to one decimal, so 1540 becomes "1.5km
				// "; 1000 m and below stay in metres.
				if (distanceToTrack > 1000) {
					float km = ((float) distanceToTrack) / 1000;
					km = Util.round(km, 1);
					m_headerDistanceTrack.setText(km + "km ");
				} else {
					m_headerDistanceTrack.setText(distanceToTrack + "m ");
				}
				if (distanceToFinish > 1000) {
					float km = ((float) distanceToFinish) / 1000;
					km = Util.round(km, 1);
					m_headerDistanceFinish.setText("/ " + km + "km");
				} else {
					m_headerDistanceFinish.setText("/ " + distanceToFinish + "m");
				}
			}
		});
	}

	/**
	 * Advances the highlighted road-map and POI entries by passed distance. Road-map entries
	 * switch 75 m early and show their icon until the entry's own distance is passed: with the
	 * next entry at 2000 m, the cursor advances at 1925 and the icon hides at 2000. POIs switch at
	 * their exact distance. Past the last entry the next distance becomes -1.
	 */
	private void calculateNextPoiRoadmap(int passedDistance) {
		if (m_roadMapHideDistance != -1 && passedDistance >= m_roadMapHideDistance) {
			m_roadMapOverlay.setVisibility(View.GONE);
			m_roadMapHideDistance = -1;
		}

		if (m_distanceOfNextRoadmap != -1 && passedDistance >= (m_distanceOfNextRoadmap - 75)) {
			m_currentSelectedRoadmap++;
			if (m_currentSelectedRoadmap < m_roadmapAdapter.getData().size()) {
				final RoadMap rm = m_roadmapAdapter.getItem(m_currentSelectedRoadmap);
				if (rm != null) {
					final int resourceId = UpmoveApiGateway.getInstance().getRoadMapResourceId(rm.getIconId());
					m_roadMapOverlay.setImageResource(resourceId);
					m_roadMapOverlay.setVisibility(View.VISIBLE);
					m_roadMapHideDistance = m_distanceOfNextRoadmap;
				}
				m_roadmapAdapter.setSelection(m_currentSelectedRoadmap);
				if (m_currentSelectedRoadmap < m_roadmapAdapter.getData().size() - 1) {
					m_distanceOfNextRoadmap = m_roadmapAdapter.getData().get(m_currentSelectedRoadmap + 1).getDistance();
				}
			} else {
				m_distanceOfNextRoadmap = -1;
			}
		}
		if (m_distanceOfNextPOI != -1 && passedDistance >= m_distanceOfNextPOI) {
			m_currentSelectedPOI++;
			if (m_currentSelectedPOI < m_poiAdapter.getData().size()) {
				m_poiAdapter.setSelection(m_currentSelectedPOI);
				if (m_currentSelectedPOI < m_poiAdapter.getData().size() - 1) {
					m_distanceOfNextPOI = m_poiAdapter.getData().get(m_currentSelectedPOI + 1).getDistance();
				}
			} else {
				m_distanceOfNextPOI = -1;
			}
		}
	}

	/**
	 * Adds the new position to the recording path while recording and to the navigation path while
	 * navigating; both can grow at the same time.
	 */
	public void onNewTrackPointUpate(GeoPoint geoPoint) {
		if (m_myRecordingOverlay != null && isRecording) {
			m_myRecordingOverlay.addPoint(geoPoint);
		}
		if (m_myNavTrackOverlay != null && isNavigating) {
			m_myNavTrackOverlay.addPoint(geoPoint);
		}
	}

	/**
	 * Context menu for the road-map list: 1001 deletes, 1002 edits the text, both handled in
	 * onContextItemSelected.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		menu.add(android.view.Menu.NONE, 1001, 0, "L\u00f6schen");
		menu.add(android.view.Menu.NONE, 1002, 0, "Texteingabe");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Positions come from the road-map list, the one view registered for this menu.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case 1001:
			RemoveInfoItemsFromTrack rmo = new RemoveInfoItemsFromTrack(this, info.position, RemoveInfoItemsFromTrack.TYPE_ROADMAP);
			rmo.show();
			return true;
		case 1002:
			EditInfoItemsFromTrack eo = new EditInfoItemsFromTrack(this, info.position, RemoveInfoItemsFromTrack.TYPE_ROADMAP);
			eo.show();
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * A long press on the map starts point navigation to that spot.
	 */
	public void onMapLongPress(GeoPoint geoPoint) {
		displayPointNavigation(geoPoint);
	}

	/**
	 * Flings on the map overlay go through the same page-swipe rules as touches elsewhere.
	 */
	public boolean onMapFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return this.onFling(e1, e2, velocityX, velocityY);
	}

	/**
	 * Constant groups overlap in value, and each is only meaningful for its own field.
	 * PAGE_POILIST..PAGE_ROADMAP are ViewFlipper child indexes. PAGE_ALTITUDE..PAGE_HR_MAX are
	 * states of the cycling stat fields, and toggleStats1 and toggleStats2 reuse the PAGE_* names
	 * for the states of full-screen fields 1 and 2.
	 */
	private static final class Ui {
		private static final int PAGE_ALTITUDE = 0;
		private static final int PAGE_ALTITUDE_DOWN = 1;
		private static final int PAGE_ALTITUDE_REST = 2;
		private static final int PAGE_HR_CUR = 3;
		private static final int PAGE_HR_AVG = 4;
		private static final int PAGE_HR_MIN = 5;
		private static final int PAGE_HR_MAX = 6;
		/**
		 * View flipper child indexes; onCreate opens on PAGE_MAP, and onFling moves between
		 * neighbours.
		 */
		private static final int PAGE_POILIST = 1;
		private static final int PAGE_MAP = 2;
		private static final int PAGE_ROAD_CONDITION = 3;
		private static final int PAGE_ROADMAP = 4;
		private static final int SPEED_CURRENT = 0;
		private static final int SPEED_AVERAGE = 1;
		private static final int SPEED_MAX = 2;
		private static final int DISTANCE_CURRENT = 0;
		private static final int DISTANCE_TOUR = 1;
		private static final int DISTANCE_REST = 2;
		private static final int MAP_ORIENTATION_NORTH = 0;
		private static final int MAP_ORIENTATION_COMPASS = 1;
		private static final int MAP_ORIENTATION_ROUTE = 2;
		private static final int FULLSCREEN_ALL_HIDDEN = 0;
		private static final int FULLSCREEN_ONEROW = 1;
		private static final int FULLSCREEN_FULL = 2;
	}

	/**
	 * Handles a data intent once; clearing it keeps the next onStart from importing again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		handleImportIntent(getIntent());
		setIntent(null);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		handleImportIntent(intent);
	}

	/**
	 * Forwards the data URI and MIME type to TourAc with the import flag; intents without data are
	 * ignored.
	 */
	private void handleImportIntent(Intent intent) {
		if (intent != null && intent.getData() != null) {
			Log.e(TAG, "data url: " + intent.getDataString());
			intent.getType();

			Intent i = new Intent(this, TourAc.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			i.putExtra("com.brisalor.tour.import", true);
			i.setDataAndType(intent.getData(), intent.getType());
			startActivity(i);
		}
	}

	/**
	 * Toggles heart-rate monitoring and needs the GPS expansion purchase. Starting resets the
	 * stats and creates a new zone helper. ANT+ is offered when the device supports it; otherwise
	 * the Bluetooth device list opens with request code 1, answered in onActivityResult.
	 */
	private void handleHRMBtnClick() {
		if (UpmoveApiGateway.getInstance().isGPSExpansionEnabled()) {
			if (mServiceInterface.isHRMRunning()) {
				stopHRM();
				Analytics.event("Routing", "Heartrate", "Stop");
			} else {
				Analytics.event("Routing", "Heartrate", "Start");
				m_hrz = new HeartRateZone();
				resetHRMStats();
				if (AntInterface.hasAntSupport(this)) {
					AlertDialog.Builder d = new AlertDialog.Builder(this);
					d.setTitle("Technologie w\u00e4hlen");
					d.setMessage("Bitte w\u00e4hle aus, ob der Brustgurt mit Ant+ oder Bluetooth betrieben wird");
					d.setPositiveButton("Ant+", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mServiceInterface.startHeartRateMonitoring(Constants.HRM_ANTPLUS, null, MainAc.this);
							m_hrmProgress.setTitle("Suche Ant+ Ger\u00e4t...");
							m_hrmProgress.show();
						}
					});
					d.setNegativeButton("Bluetooth", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Intent serverIntent = new Intent(MainAc.this, DeviceListActivity.class);
							startActivityForResult(serverIntent, 1);
						}
					});
					d.create().show();
				} else {
					Intent serverIntent = new Intent(this, DeviceListActivity.class);
					startActivityForResult(serverIntent, 1);
				}
			}
		} else {
			mHelper.launchPurchaseFlow(this, "upmove.billing.gpsexpansion", 10001,
					mPurchaseFinishedListener, "");
		}
	}

	/**
	 * Stops monitoring, then moves the counters off heart-rate states. m_isHeartRateRunning is
	 * cleared first, so the toggles wrap: the header goes from 4 to 5 to 0, and from 2 to 3 to 0,
	 * while field 1 at 3 or more goes to 0.
	 */
	private void stopHRM() {
		mServiceInterface.stopHeartRateMonitoring();
		m_isHeartRateRunning = false;
		m_mainAntBtn.setImageResource(R.drawable.ic_ant);
		if (m_statsAltitudeCounter >= Ui.PAGE_ALTITUDE_REST) {
			toggleStatsAltitude();
		}
		if (m_mapStats1Counter >= Ui.PAGE_HR_CUR) {
			toggleStats1();
		}
	}

	public void onHRMStatusChange(final int status, final String message) {
		switch (status) {
		// Connected closes the search dialog and switches the UI to heart-rate mode. Failed shows
		// the service's message and stops monitoring.
		case Constants.HRM_STATUS_CONNECTED:
			m_hrmProgress.dismiss();
			startHRM();
			break;
		case Constants.HRM_STATUS_FAILED:
			m_hrmProgress.dismiss();
			AlertDialog.Builder ab = new AlertDialog.Builder(this);
			ab.setTitle("Problem");
			ab.setMessage(message);
			ab.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			ab.create().show();
			stopHRM();
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the active sensor icon and sets the flag that lets the stat toggles reach heart-rate
	 * states.
	 */
	private void startHRM() {
		m_mainAntBtn.setImageResource(R.drawable.ic_antplus_active);
		// Jumps the header field straight to the current heart rate.
		m_statsAltitudeCounter = Ui.PAGE_HR_CUR;
		m_altitudeUpDownTitle.setImageDrawable(null);
		m_altitudeUpDownUnit.setImageResource(R.drawable.stats_heart);
		m_isHeartRateRunning = true;
	}

	/**
	 * Stores the figures on the calling thread; the refresh and the zone display are posted to the
	 * UI thread.
	 */
	public void onHRMStatsUpdate(final int currentHR, final int averageHR, final int minimumHR, final int maximumHR) {
		m_hrCurrent = currentHR;
		m_hrAverage = averageHR;
		m_hrMin = minimumHR;
		m_hrMax = maximumHR;
		runOnUiThread(new Runnable() {
			public void run() {
				writeChangeableStats();
			}
		});

		if (m_hrz != null) {
			runOnUiThread(new Runnable() {
				public void run() {
					m_hrz.calculateAndDisplayHRZ(currentHR, null, m_mainAntBtn);
				}
			});
		}

	}

	/**
	 * Zeroed so an earlier session's figures do not show before the first update.
	 */
	public void resetHRMStats() {
		m_hrCurrent = 0;
		m_hrAverage = 0;
		m_hrMin = 0;
		m_hrMax = 0;
	}

	/**
	 * Base-class hook: closes the menu and starts the alternating logo when one was set up.
	 */
	@Override
	protected void hideMenuStartLogoAnimation() {
		hideMenu();
		if (m_logoAnimation != null) {
			m_logoAnimation.start();
		}
	}

	/**
	 * Background fetch of profile samples for m_trackId at the given width. It loads only while
	 * m_trackProfileData is null, and a failed download stores an empty array, so later opens do
	 * not retry until stopNavigation resets the field.
	 */
	private class LoadTrackProfileData extends AsyncTask<Void, Void, Void> {
		private int m_profileWidth = 0;

		public LoadTrackProfileData(final int profileWidth) {
			m_profileWidth = profileWidth;
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (m_trackProfileData == null) {
				final DownloadTrackProfileDataParameter dtpdp = new DownloadTrackProfileDataParameter(m_trackId, m_profileWidth);
				m_trackProfileData = UpmoveApiGateway.getInstance().downloadTrackProfile(dtpdp);
				if (m_trackProfileData == null) {
					Log.e(TAG, "couldn't get the track profile data - setting to empty array");
					m_trackProfileData = new TrackProfileData[0];
				}
			}
			return null;
		}
	}

	/**
	 * Dialog shown on stop: save under a name, discard after confirmation, or continue recording.
	 * It cannot be cancelled with the back key.
	 */
	class NameTourDialog extends Dialog implements View.OnClickListener {
		private EditText m_tourNameField = null;
		private final Button m_saveTourBtn;
		private final Button m_cancelTourBtn;
		private Button m_continueBtn = null;

		public NameTourDialog(final Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dia_nametour);
			setCancelable(false);
			m_tourNameField = (EditText) findViewById(R.id.nametour_name);
			m_saveTourBtn = (Button) findViewById(R.id.nametour_ok_button);
			m_cancelTourBtn = (Button) findViewById(R.id.nametour_cancel_button);
			m_continueBtn = (Button) findViewById(R.id.nametour_continue_button);
			m_saveTourBtn.setOnClickListener(this);
			m_cancelTourBtn.setOnClickListener(this);
			m_continueBtn.setOnClickListener(this);
			final Date d = new Date();
			final DateFormat sdf = DateFormat.getDateTimeInstance();
			d.getTime();
			// The default name adds the locale's date and time to a fixed prefix.
			m_tourNameField.setText("Aufzeichnung " + sdf.format(d));
			Analytics.view("Routing Record Track");
		}

		public void onClick(View view) {
			if (view == m_saveTourBtn) {
				final String tourName = m_tourNameField.getText().toString();
				// With an empty name nothing happens and the dialog stays open.
				if (!tourName.equals("")) {
					// stopRecording returns whether points were recorded; without points, the
					// toast says the tour was not saved.
					boolean pointsRecorded = mServiceInterface.stopRecording(tourName);
					if (!pointsRecorded) {
						Toast.makeText(MainAc.this, "Tour wurde nicht gespeichert, da keine Punkte aufgezeichnet wurden.", Toast.LENGTH_LONG).show();
					}
					m_mainStopBtn.setImageResource(R.drawable.ic_stop_disabled);
					m_mainPauseBtn.setImageResource(R.drawable.ic_pause_disabled);
					m_myRecordingOverlay.clearPath();
					performStop();
				}
			} else if (view == m_cancelTourBtn) {
				new AlertDialog.Builder(MainAc.this).setTitle("Tour verwerfen?").setMessage("M\u00f6chtest du die Tour wirklich verwerfen?").setCancelable(true)
						.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								mServiceInterface.stopRecording(null);
								m_mainStopBtn.setImageResource(R.drawable.ic_stop_disabled);
								m_mainPauseBtn.setImageResource(R.drawable.ic_pause_disabled);
								m_myRecordingOverlay.clearPath();
								performStop();
								dismiss();
							}
						})
						.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).show();
			} else if (view == m_continueBtn) {
				dismiss();
			}
		}

		/**
		 * Resets the recording UI and lists. If a navigation is still running, it registers this
		 * activity with the service as navigating-track listener again.
		 */
		void performStop() {
			m_mainStartBtn.setImageResource(R.drawable.ic_start);
			m_poiAddET.setVisibility(View.GONE);
			m_roadtypeAdapter.setSelectedItem(0);
			m_roadmapAdapter.clearData();
			m_poiAdapter.clearData();
			isRecording = false;
			if (isNavigating) {
				mServiceInterface.setNavigatingTrackListener(MainAc.this);
			}
			dismiss();
		}
	}

	/**
	 * Grid of road-map icons. A tap records the entry in the service and adds it to the list when
	 * the service returns one.
	 */
	class RoadMapDialog extends Dialog implements AdapterView.OnItemClickListener {
		private GridView m_gridView = null;
		private AddRoadMapAdapter m_roadMapDialogAdapter = null;

		public RoadMapDialog(final Context context) {
			super(context);
			this.setContentView(R.layout.dia_roadmap);
			this.setTitle("RoadMap hinzuf\u00fcgen");
			this.setCancelable(true);
			m_gridView = (GridView) findViewById(R.id.roadmap_grid);
			DisplayMetrics m = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(m);
			m_roadMapDialogAdapter = new AddRoadMapAdapter(MainAc.this, m.density);
			m_gridView.setAdapter(m_roadMapDialogAdapter);
			m_gridView.setOnItemClickListener(this);
		}

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (parent == m_gridView) {
				// Adapter items are Integer ids.
				int roadMapId = ((Integer) m_roadMapDialogAdapter.getItem(position)).intValue();
				RoadMap tmpRm = mServiceInterface.setRoadMap(roadMapId);
				if (tmpRm != null) {
					m_roadmapAdapter.recordRoadMap(tmpRm);
				}
				dismiss();
			}
		}
	}

	/**
	 * Confirms deleting a list entry. The adapter returns the entry's index among recorded items,
	 * or -1 for navigation entries, and the service deletes by that index rather than by list
	 * position.
	 */
	class RemoveInfoItemsFromTrack extends Dialog implements View.OnClickListener {
		public static final int TYPE_ROADMAP = 11;
		public static final int TYPE_POI = 12;
		private int m_type = 0;
		private int m_position = 0;
		private TextView m_message = null;
		private final Button m_okBtn;
		private Button m_cancleBtn = null;

		public RemoveInfoItemsFromTrack(final Context context, final int position, final int type) {
			super(context);
			m_type = type;
			m_position = position;
			this.setContentView(R.layout.dia_delete_info_item);
			m_message = (TextView) findViewById(R.id.dia_delete_message);
			m_okBtn = (Button) findViewById(R.id.dia_delete_ok);
			m_cancleBtn = (Button) findViewById(R.id.dia_delete_cancel);
			m_okBtn.setOnClickListener(this);
			m_cancleBtn.setOnClickListener(this);

			switch (m_type) {
			case TYPE_ROADMAP:
				this.setTitle("Roadmap l\u00f6schen?");
				m_message.setText("M\u00f6chtest du diese RoadMap wirklich l\u00f6schen?");
				break;
			case TYPE_POI:
				this.setTitle("Point of Interest l\u00f6schen?");
				m_message.setText("M\u00f6chtest du diesen Point of Interest wirklich l\u00f6schen?");
				break;
			default:
				break;
			}
			this.setCancelable(true);
		}

		public void onClick(View view) {
			if (view == m_okBtn) {
				switch (m_type) {
				case TYPE_ROADMAP:
					int recPosition = m_roadmapAdapter.deleteRoadMap(m_position);
					if (recPosition == -1) {
						Toast.makeText(MainAc.this, "Dieser Eintrag konnte nicht gel\u00f6scht werden, da es sich um einen Navigationseintrag handelt", Toast.LENGTH_LONG).show();
					} else {
						mServiceInterface.deleteRoadMap(recPosition);
					}
					break;
				case TYPE_POI:
					int recPositionPOI = m_poiAdapter.deletePOI(m_position);
					if (recPositionPOI == -1) {
						Toast.makeText(MainAc.this, "Dieser Eintrag konnte nicht gel\u00f6scht werden, da es sich um einen Navigationseintrag handelt", Toast.LENGTH_LONG).show();
					} else {
						mServiceInterface.deletePointOfInterest(recPositionPOI);
					}
					break;
				default:
					break;
				}
				dismiss();
			} else if (view == m_cancleBtn) {
				dismiss();
			}
		}
	}

	/**
	 * Edits the text of a road-map entry. The adapter returns the recorded index, or -1 for
	 * navigation entries, and the service receives that index with the new text. Callers pass
	 * RemoveInfoItemsFromTrack.TYPE_ROADMAP, which has the same value 11.
	 */
	class EditInfoItemsFromTrack extends Dialog implements View.OnClickListener {
		public static final int TYPE_ROADMAP = 11;
		public static final int TYPE_POI = 12;
		private int m_type = 0;
		private int m_position = 0;
		private EditText m_edit = null;
		private final Button m_okBtn;
		private Button m_cancleBtn = null;

		public EditInfoItemsFromTrack(final Context context, final int position, final int type) {
			super(context);
			m_type = type;
			m_position = position;
			this.setContentView(R.layout.dia_edit_info_item);
			m_edit = (EditText) findViewById(R.id.dia_edit_edit);
			m_okBtn = (Button) findViewById(R.id.dia_edit_ok);
			m_cancleBtn = (Button) findViewById(R.id.dia_edit_cancel);
			m_okBtn.setOnClickListener(this);
			m_cancleBtn.setOnClickListener(this);
			this.setTitle("Texteingabe");
			this.setCancelable(true);
		}

		public void onClick(View view) {
			if (view == m_okBtn) {
				switch (m_type) {
				case TYPE_ROADMAP:
					int recPosition = m_roadmapAdapter.editRoadMap(m_position, m_edit.getText().toString());
					if (recPosition == -1) {
						Toast.makeText(MainAc.this, "Dieser Eintrag konnte nicht bearbeitet werden, da es sich um einen Navigationseintrag handelt", Toast.LENGTH_LONG).show();
					} else {
						mServiceInterface.editRoadMap(recPosition, m_edit.getText().toString());
					}
					break;
				case TYPE_POI:
					int recPositionPOI = m_poiAdapter.deletePOI(m_position);
					if (recPositionPOI == -1) {
						Toast.makeText(MainAc.this, "Dieser Eintrag konnte nicht gel\u00f6scht werden, da es sich um einen Navigationseintrag handelt", Toast.LENGTH_LONG).show();
					} else {
						mServiceInterface.deletePointOfInterest(recPositionPOI);
					}
					break;
				default:
					break;
				}
				dismiss();
			} else if (view == m_cancleBtn) {
				dismiss();
			}
		}
	}

}
