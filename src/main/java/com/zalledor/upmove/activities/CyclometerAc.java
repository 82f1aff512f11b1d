/*
 * Runs the bike-computer screen. It binds to LocationAndTrackService and registers itself as the
 * service's stats and heart-rate listener. The values pushed back through onStatsUpdate,
 * onHRMStatsUpdate and onChronometerTick become text in the main panel and four map panels.
 * Tapping a panel advances its counter, which picks both the label image and the value that
 * writeMainStats or writeStats prints. Flings move a ViewFlipper between pages of statistic lists,
 * which LoadStatisticFromDB fills at start-up, after a saved recording and after a successful
 * sync. Standalone mode adds an osmdroid map with a location overlay, a self-hiding menu panel and
 * a confirmation on the back key.
 */
package com.zalledor.upmove.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.dsi.ant.AntInterface;
import com.zalledor.upmove.R;
import com.zalledor.upmove.adapter.AllLapsStatisticAdapter;
import com.zalledor.upmove.adapter.PeriodStatisticAdapter;
import com.zalledor.upmove.adapter.StatisticAdapter;
import com.zalledor.upmove.adapter.YearStatisticAdapter;
import com.zalledor.upmove.asynctask.AsyncTaskProgressListener;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.CycloDB;
import com.zalledor.upmove.data.PeriodStatistic;
import com.zalledor.upmove.data.YearStatistic;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.Categories;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.helper.Analytics;
import com.zalledor.upmove.listener.CycleStatsListener;
import com.zalledor.upmove.listener.HeartRateListener;
import com.zalledor.upmove.overlay.MyUpmoveLocationOverlay;
import com.zalledor.upmove.overlay.UpmoveScaleBarOverlay;
import com.zalledor.upmove.sensor.DeviceListActivity;
import com.zalledor.upmove.sensor.HeartRateZone;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.service.ILocationAndTrackService;
import com.zalledor.upmove.service.LocationAndTrackService;
import com.zalledor.upmove.utilities.Compat;
import com.zalledor.upmove.utilities.Storage;
import com.zalledor.upmove.utilities.Util;
import com.zalledor.upmove.views.UpmoveChronometer;

import java.text.NumberFormat;
import java.util.Vector;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

/**
 * Implements several listener interfaces so that the activity itself receives service stats,
 * heart-rate updates, chronometer ticks, clicks, touches and gestures; wherever one is wired up,
 * the code passes `this`.
 */
public final class CyclometerAc extends BaseMainAc implements CycleStatsListener, View.OnClickListener, 
	View.OnTouchListener, GestureDetector.OnGestureListener, HeartRateListener, UpmoveChronometer.OnChronometerTickListener
{
	private static final String TAG = CyclometerAc.class.getSimpleName();
	
	/**
	 * Null until onServiceConnected runs and again after onServiceDisconnected, so start, stop,
	 * sync and heart-rate taps check it and do nothing while no connection exists.
	 */
	ILocationAndTrackService m_loctracService = null;
	
	private ImageView 
			m_compBtn = null,
			m_antBtn = null,
			m_startBtn = null,
			m_stopBtn = null,
			m_fsmapStats1Img = null,
			m_fsmapStats2Img = null,
			m_fsmapStats3Img = null,
			m_fsmapStats4Img = null,
			m_mainTopRight = null,
			m_mainBotRight = null,
			m_mainBotHeart = null,
			m_mainBotLeft = null,
			m_mapSwipeBtn = null,
			m_mapOrientationBtn = null;
	
	private TextView
			m_headerGpsAccuracy = null,
			m_mainStatsTop = null,
			m_mainStatsBot = null,
			m_mapOrientationText = null,
			m_fsmapStats1Text = null,
			m_fsmapStats2Text = null,
			m_fsmapStats3Text = null,
			m_fsmapStats4Text = null;
		
	private RelativeLayout 
			m_mainStatsRoot = null,
			m_fsmapStats1Root = null,
			m_fsmapStats2Root = null,
			m_fsmapStats3Root = null,
			m_fsmapStats4Root = null,
			m_menu_gps = null,
			m_menu_upgrade = null;
	
	/**
	 * Positions of the main panel (0 to 3) and map panels 1 to 4 (0 to 4, 0 to 4, 0 to 3, 0 to 1).
	 * The toggle methods advance them and choose the label, and the write methods switch on the
	 * same values to choose the number, so both sides must keep the same ranges.
	 */
	private int	m_mainStatsCounter = 0,
			m_mapStats1Counter = 0, m_mapStats2Counter = 0, 
			m_mapStats3Counter = 0, m_mapStats4Counter = 0;
	
	// data
	private double m_alt = 0, m_altUp = 0, m_altDown = 0, m_maxAltitude = 0, m_minAltitude = 9000,
			m_incline = 0, m_maxIncline = 0, m_maxDecline = 0, m_avgIncline = 0, m_avgDecline = 0,
			m_currentSpeedKmh = 0.0f, m_maxSpeed = 0.0f, m_minSpeed = 0.0f, m_avgSpeed = 0.0f,
			m_distance = 0, m_totalDistance = 0; 
	
	/**
	 * Chronometer time from onChronometerTick and moving time from the service, both in
	 * milliseconds, as writeMainStats divides them by 1000.
	 */
	private long	m_bruttoTime = 0, m_nettoTime = 0; 
	
	/**
	 * Latest pulse values from onHRMStatsUpdate; resetHRMStats sets them back to zero whenever a
	 * new session is started from the button.
	 */
	private int		m_hrCurrent = 0, m_hrAverage = 0, m_hrMin = 0, m_hrMax = 0; 
	
    // gestures 
	private static final int SWIPE_MIN_DISTANCE = 120; 
	/**
	 * Fling limits, in pixels and pixels per second as onFling compares them: a fling changes the
	 * page only if vertical drift is at most 250, horizontal travel is over 120 and horizontal
	 * speed is over 200.
	 */
	private static final int SWIPE_MAX_OFF_PATH = 250; 
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Index of the ViewFlipper child taken to be shown. onFling updates it by hand next to every
	 * flip, because showNext and showPrevious do not return the new index. It starts at 1 in
	 * standalone mode and at 0 otherwise.
	 */
	private int	m_current = 0;
	
	private ViewFlipper	m_viewFlipper = null;
	private GestureDetector m_gestureDetector = null;
	
	private ListView
		m_liveStatisticList = null,
		m_dayStatisticList = null,
		m_weekStatisticList = null,
		m_monthStatisticList = null,   
		m_yearStatisticList = null;
	
	private View mSync = null;
	
	/**
	 * Written by LoadStatisticFromDB on its worker thread and handed to the adapters only in its
	 * onPostExecute.
	 */
	private Vector<FitnessData> m_fdLapStatistic = null;
	private Vector<FitnessData> m_fdDayStatistic = null;
	private Vector<PeriodStatistic> m_weekStatistic = null;
	private Vector<PeriodStatistic> m_monthStatistic = null;
	private Vector<YearStatistic> m_yearStatistic = null;
	
	/**
	 * Last lap and today's totals for the live statistic list; they are still null when the
	 * adapter is first built in onCreate.
	 */
	private FitnessData m_fitnessDataLastLap = null;
	private FitnessData m_fitnessDataToday = null;
	
	private StatisticAdapter m_liveStatsAdapter = null;
	private AllLapsStatisticAdapter m_allLapsStatsAdapter = null;
	private PeriodStatisticAdapter m_weekStatsAdapter = null;
	private PeriodStatisticAdapter m_monthStatsAdapter = null;
	private YearStatisticAdapter m_yearStatsAdapter = null;
	
	/**
	 * start() begins timing from now, while start(long) is given the service's recorded start so
	 * that a running recording keeps its elapsed time; ticks arrive in onChronometerTick.
	 */
	private UpmoveChronometer m_upc = null;
	/**
	 * Search dialog shown while a sensor connects; onHRMStatusChange dismisses it when the status
	 * is connected or failed.
	 */
	private ProgressDialog m_hrmProgress = null;
	/**
	 * Created whenever monitoring starts or resumes. While it is non-null, each pulse update
	 * passes the current rate, the heart icon and the sensor button to it on the UI thread.
	 */
	private HeartRateZone m_hrz = null;

	// map and overlays
	private boolean m_isViewflipperEnabled = true;
	/**
	 * 0 north, 1 direction of travel, 2 route, matching the labels that useNextMapOrientationMode
	 * sets.
	 */
	private int m_currentMapOrientation = 0;
	private LinearLayout m_menu_main = null;
	private RelativeLayout m_menu_more = null;
	private MapView m_mapView = null;
	private MapController m_mapController = null;
	/**
	 * Created only in standalone mode. The orientation button, the swipe toggle and the location
	 * feed in onServiceConnected all use it only on that path.
	 */
	private MyUpmoveLocationOverlay m_myUpmoveLocationOverlay = null;
	
    /// The communication channel to the Service.
    ServiceConnection m_connection = new ServiceConnection() { 
    	
    	// Runs on the main thread once the bind completes. In standalone mode the service starts
    	// feeding locations to the map overlay. In every mode the activity registers for stats. If
    	// the service already has a recording or a heart-rate session running, the chronometer,
    	// buttons and zone display are restored to match it.
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected start stream.");            
            m_loctracService = (ILocationAndTrackService) service;
            
            if( m_loctracService != null ) {
				if( UpmoveApiGateway.getInstance().isActivityLogStandalone() ) {
					m_loctracService.startLocationUpdates( null, null, m_myUpmoveLocationOverlay );
				}
				m_loctracService.setCycloStatsListener( CyclometerAc.this );            
				if( m_loctracService.isCycloActive() ) { 
					// Resumes from the recording's own start time so that brutto time also counts
					// the period before this activity was created.
					m_upc.start( m_loctracService.getStartTimeChrono() );
					m_startBtn.setImageResource( R.drawable.ic_start_active );
					m_stopBtn.setImageResource( R.drawable.ic_stop );
				}
           
            } else {
            	Toast.makeText( CyclometerAc.this, "problem, couldn't connect service", Toast.LENGTH_LONG ).show();
            }
           
            // If HRM is already running then we resume this!
            if( m_loctracService.isHRMRunning() ) {
            	// Re-attaches this activity as the listener of the running session. If that fails,
            	// the session is stopped so that the service's state and the sensor button do not
            	// disagree.
            	if( m_loctracService.resumeHeartRateMonitoring( CyclometerAc.this ) ) {
            		m_hrz = new HeartRateZone();
            		m_antBtn.setImageResource( R.drawable.ic_hrm_black );
            	} else {
            		Log.e( TAG, "service said hrm was running, but couldnt resume so had to stop it. this should not be possible!!" );
            		m_loctracService.stopHeartRateMonitoring();
            	}
            }
        }
    	
    	@Override
    	public void onServiceDisconnected(ComponentName className) {
           // This is called when the connection with the service has been
           // unexpectedly disconnected -- that is, its process crashed.
           Log.i(TAG, "onServiceDisconnected.");

           // After this, taps see null and do nothing until a new connection arrives through the
           // auto-create binding.
           m_loctracService = null; 
           }
       };
       
    // Handlers on the UI thread.
    Runnable m_hideMenuRunnable;
    /**
     * Created only in standalone mode, so triggerHideMenuCountdown and the menu key handling
     * depend on that mode.
     */
    Handler m_hideMenuHandler = null;
	
	/**
	 * Chooses the standalone or embedded layout and then looks up the views both layouts share.
	 * The standalone branch also builds the map, the overlays and the hide-menu runnable, and
	 * starts the flipper on page 1. Views and adapters are all created before bindService and
	 * before the load task, because onServiceConnected and LoadStatisticFromDB.onPostExecute write
	 * to them.
	 */
	@Override
    protected void onCreate( Bundle _savedInstanceState ) {
    	super.onCreate( _savedInstanceState );
    	if( UpmoveApiGateway.getInstance().isActivityLogStandalone() ) { 
    		setContentView( R.layout.ac_cyclometer_standalone );
    		
    		startUp();
    		// Create view objects
    		m_mapView = (MapView)findViewById( R.id.mapview );
    		m_mapSwipeBtn = (ImageView)findViewById( R.id.map_swipe_btn );
    		m_mapOrientationBtn = (ImageView)findViewById( R.id.map_orientation_btn );
    		m_mapOrientationText = (TextView)findViewById( R.id.map_orientation_text );

    		m_mapSwipeBtn.setOnClickListener( this );
    		m_mapOrientationBtn.setOnClickListener( this );

    		// Uses CYCLEMAP tiles with multi-touch zoom; zoom 15 and the fixed point below only
    		// set the initial view.
    		m_mapView.setTileSource( TileSourceFactory.CYCLEMAP );
    		m_mapView.setMultiTouchControls( true );
    		m_mapController = (MapController)m_mapView.getController();
    		m_mapController.setZoom( 15 );
    		GeoPoint geoPoint = new GeoPoint( 48303436, 14300637 );
    		m_mapController.setCenter( geoPoint );
    		
    		// Create overlays
    		m_myUpmoveLocationOverlay = new MyUpmoveLocationOverlay( this, m_mapView, resourceProxy, null );
    		// The overlay is configured before it is added to the overlay manager. The same
    		// instance is later handed to the service in onServiceConnected.
    		m_myUpmoveLocationOverlay.enableMyLocation();
			m_myUpmoveLocationOverlay.setDrawAccuracyEnabled( false );
    		m_myUpmoveLocationOverlay.enableCompass();
    		m_myUpmoveLocationOverlay.enableFollowLocation();
    		m_mapView.getOverlayManager().add( m_myUpmoveLocationOverlay );
    		
    		UpmoveScaleBarOverlay sbo = new UpmoveScaleBarOverlay( this, resourceProxy );
    		m_mapView.getOverlayManager().add( sbo );
    		
    		// Handler which removes the panel after some time
    		m_hideMenuHandler = new Handler();
    		// Hides the menu panel and clears the inherited isMenuVisible flag;
    		// triggerHideMenuCountdown posts it.
    		m_hideMenuRunnable = new Runnable() {
				
				@Override
				public void run() {
					m_menu_main.setVisibility( View.INVISIBLE );
					isMenuVisible = false;
				}
			};
			
			m_current = 1; // Start on the day statistics
    	} else {
    		setContentView( R.layout.ac_cyclometer );
    	}
        
        // Created for both layouts; its ticks reach onChronometerTick, which stores brutto time
        // and redraws it.
        m_upc = new UpmoveChronometer( this ); 
        
        m_headerGpsAccuracy = (TextView)findViewById( R.id.cyclo_header_accuracy );
        m_mainStatsRoot = (RelativeLayout)findViewById( R.id.cyclo_main_stats );
        m_mainStatsTop = (TextView)findViewById( R.id.cyclo_mainstats_top );
        m_mainTopRight = (ImageView)findViewById( R.id.cyclo_mainstats_topright );
        
        m_mainStatsBot = (TextView)findViewById( R.id.cyclo_mainstats_bot );
        m_mainBotRight = (ImageView)findViewById( R.id.cyclo_mainstats_botright );
        m_mainBotHeart = (ImageView)findViewById( R.id.cyclo_mainstats_botheart );
        m_mainBotLeft = (ImageView)findViewById( R.id.cyclo_mainstats_botleft );
        
        m_fsmapStats1Root = (RelativeLayout)findViewById( R.id.cyclo_stats1_root );
        m_fsmapStats2Root = (RelativeLayout)findViewById( R.id.cyclo_stats2_root );
        m_fsmapStats3Root = (RelativeLayout)findViewById( R.id.cyclo_stats3_root );
        m_fsmapStats4Root = (RelativeLayout)findViewById( R.id.cyclo_stats4_root );
        
        m_fsmapStats1Img = (ImageView)findViewById( R.id.cyclo_stats1_img_left );
        m_fsmapStats2Img = (ImageView)findViewById( R.id.cyclo_stats2_img_left );
        m_fsmapStats3Img = (ImageView)findViewById( R.id.cyclo_stats3_img_left );
        m_fsmapStats4Img = (ImageView)findViewById( R.id.cyclo_stats4_img_left );
        
        m_fsmapStats1Text = (TextView)findViewById( R.id.cyclo_stats1_img_text);
        m_fsmapStats2Text = (TextView)findViewById( R.id.cyclo_stats2_img_text);
        m_fsmapStats3Text = (TextView)findViewById( R.id.cyclo_stats3_img_text);
        m_fsmapStats4Text = (TextView)findViewById( R.id.cyclo_stats4_img_text);
        
        m_compBtn = (ImageView)findViewById( R.id.cyclo_comp_btn );
        // The comp button only finishes the activity, and it is hidden in standalone mode, where
        // the back key already asks before closing.
        if( UpmoveApiGateway.getInstance().isActivityLogStandalone() ) {
        	m_compBtn.setVisibility( View.GONE );
        }
        m_antBtn = (ImageView)findViewById( R.id.cyclo_ant_btn );
        m_startBtn = (ImageView)findViewById( R.id.cyclo_start_btn );
        m_stopBtn = (ImageView)findViewById( R.id.cyclo_stop_btn );
        mSync = findViewById( R.id.cyclo_sync_btn );
        
        // The activity is the gesture listener. onTouch and onTouchEvent feed events to the
        // detector so that onFling can change pages.
        m_gestureDetector = new GestureDetector( this  );
        m_viewFlipper = (ViewFlipper)findViewById( R.id.cyclo_viewflipper );
        m_viewFlipper.setOnTouchListener(this);
        
        m_liveStatisticList = (ListView)findViewById( R.id.cyclo_statistic_list );
        m_dayStatisticList = (ListView)findViewById( R.id.cyclo_statistic_day_list );
        m_weekStatisticList = (ListView)findViewById( R.id.cyclo_statistic_week_list );
        m_monthStatisticList = (ListView)findViewById( R.id.cyclo_statistic_month_list );        
        m_yearStatisticList = (ListView)findViewById( R.id.cyclo_statistic_year_list );
        // The menu views exist only in the standalone layout, so they are looked up and wired only
        // there and stay null in the embedded one.
        if( UpmoveApiGateway.getInstance().isActivityLogStandalone() ) {
        	m_menu_main = (LinearLayout)findViewById( R.id.menu_ref );
    		m_menu_gps = (RelativeLayout)findViewById( R.id.menu_gps );
    		m_menu_upgrade = (RelativeLayout)findViewById( R.id.menu_upgrade ); 
        	m_menu_more = (RelativeLayout)findViewById( R.id.menu_more );
    		
    		m_menu_gps.setOnClickListener( this );
    		m_menu_upgrade.setOnClickListener( this ); 
        	m_menu_more.setOnClickListener( this );
    	}
        
        // Set gesture listener for all lists
		m_liveStatisticList.setOnTouchListener( this );
		// Each list forwards its touches to the gesture detector so that a fling over a list still
		// changes the page. The gesture callbacks here all return false, so the detector's result
		// normally leaves the touch to the list for scrolling.
		m_dayStatisticList.setOnTouchListener( this );
		m_weekStatisticList.setOnTouchListener( this );
		m_monthStatisticList.setOnTouchListener( this );
		m_yearStatisticList.setOnTouchListener( this );
		
        // set listeners on UI Elements 
        m_mainStatsRoot.setOnClickListener( this );
        m_fsmapStats1Root.setOnClickListener( this );
        m_fsmapStats2Root.setOnClickListener( this );
        m_fsmapStats3Root.setOnClickListener( this );
        m_fsmapStats4Root.setOnClickListener( this );
        
        m_compBtn.setOnClickListener( this );
        m_antBtn.setOnClickListener( this );
        m_startBtn.setOnClickListener( this );
        m_stopBtn.setOnClickListener( this );
        mSync.setOnClickListener( this );
        
        // Shows the start page: 0 in the embedded layout and 1 in standalone mode.
        m_viewFlipper.setDisplayedChild( m_current );
        
        Analytics.view( "Activity Log" );
        
        // Finally load the data lists
        m_liveStatsAdapter = new StatisticAdapter( getLayoutInflater(), m_fitnessDataLastLap, m_fitnessDataToday ); 
        m_liveStatisticList.setAdapter( m_liveStatsAdapter );
        m_allLapsStatsAdapter = new AllLapsStatisticAdapter( getLayoutInflater() ); 
        m_dayStatisticList.setAdapter( m_allLapsStatsAdapter );
        m_weekStatsAdapter = new PeriodStatisticAdapter( getLayoutInflater() );
        m_weekStatisticList.setAdapter( m_weekStatsAdapter );
        m_monthStatsAdapter = new PeriodStatisticAdapter( getLayoutInflater() );
        m_monthStatisticList.setAdapter( m_monthStatsAdapter );
        m_yearStatsAdapter = new YearStatisticAdapter( getLayoutInflater() );
        m_yearStatisticList.setAdapter( m_yearStatsAdapter );
        
        // bind the service
        Intent i = new Intent( this, LocationAndTrackService.class );
        // BIND_AUTO_CREATE creates the service if needed. onServiceConnected follows later, so
        // nothing after this in onCreate can use m_loctracService.
        bindService( i, m_connection, Context.BIND_AUTO_CREATE );
        
        // populate statistics from db
        Compat.executeAsyncTask( new LoadStatisticFromDB(), new Void[0] );
    }
	
	/**
	 * Refreshes the comp button to show whether the service is recording. On the first resume
	 * after onCreate the connection has normally not arrived yet, so the check is skipped.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		Analytics.view( "Bike Computer" );
		if( m_loctracService != null ) {
			if( m_loctracService.isRecording() ) {
				m_compBtn.setImageResource( R.drawable.ic_cycloexit_active );
			} else {
				m_compBtn.setImageResource( R.drawable.ic_cycloexit );
			}
		}
	}
	
	@Override
    protected void onDestroy() {
		// The service is unbound first. Only in standalone mode with the service connected and no
		// recording active are its listeners removed, the gateway destroyed and the service stopped.
		// Otherwise the service keeps running, so an active recording continues after the activity
		// is gone.
		unbindService( m_connection );
		// Only stop this service if cyclo is not running
		if( UpmoveApiGateway.getInstance().isActivityLogStandalone() && m_loctracService != null && m_loctracService.isCycloActive() == false ) {
			m_loctracService.removePathLLFromLocationUpdates(); 
			m_loctracService.removeRecordingTrackListener();
			m_loctracService.setNavigatingTrackListener( null );
			Intent i = new Intent( this, LocationAndTrackService.class );
			UpmoveApiGateway.getInstance().destroy(); // Gateway muss beendet werden wenn wir den Activitylog auch beenden
			
			stopService( i );
		}
		super.onDestroy();
	}

	///
	/// ACTIVITY LOG SPECIFIC MENU AND HANDLING
	///
	public void triggerHideMenuCountdown() {
		// Removing the pending run first restarts the 10 second countdown instead of stacking
		// hides. For example, opening the menu at 0 s and retriggering at 4 s hides it at 14 s.
		m_hideMenuHandler.removeCallbacks( m_hideMenuRunnable );
		m_hideMenuHandler.postDelayed( m_hideMenuRunnable, 10000 ); 
	}

	/**
	 * In standalone mode the menu key toggles the menu panel and the back key asks before
	 * finishing, and both report the key as handled. Every other key, and every key in embedded
	 * mode, goes to the base class.
	 */
	@Override
	public boolean onKeyDown(int _keyCode, KeyEvent _event) {
		boolean ret = false;
		if( UpmoveApiGateway.getInstance().isActivityLogStandalone() ) {
			if ( _keyCode == KeyEvent.KEYCODE_MENU ) {
				if( m_menu_main.getVisibility() != View.VISIBLE ) { 
					// Opening starts the auto-hide countdown. Closing by key leaves any pending
					// hide posted, which later sets the already hidden panel invisible again.
					triggerHideMenuCountdown();
					isMenuVisible = true;
					m_menu_main.setVisibility( View.VISIBLE );
				} else {
					m_menu_main.setVisibility( View.INVISIBLE );
					isMenuVisible = false;
				}
				ret = true;
				
			} else if ( _keyCode == KeyEvent.KEYCODE_BACK ) {
				
				// ask after back key that user really want to exit the app
				new AlertDialog.Builder( this )
					.setTitle( "App schließen?" )
					.setMessage( "Möchtest du die App wirklich verlassen?" )
					.setCancelable( true )
					.setPositiveButton( "Ja", new DialogInterface.OnClickListener() {
	
						public void onClick( DialogInterface dialog, int id ) {
							Storage.log( TAG, "KeyEvent.KEYCODE_BACK - user confirms closing the app" );
							finish();
						}
					} ).setNegativeButton( "Nein", new DialogInterface.OnClickListener() {
	
						public void onClick( DialogInterface dialog, int id ) {
							dialog.cancel();
						}
					} ).show();
				
				// Returning true stops the default back handling, so the activity finishes only
				// through the dialog's positive button.
				ret = true;
			} else {
				ret = super.onKeyDown( _keyCode, _event );
			}
		} else {
			ret = super.onKeyDown( _keyCode, _event );
		}
		return ret; 
	}

	///
	/// STATS TOGGLING
	///
	private void toggleMainStats() {
		
		// Steps through 0, 1, 2, 3 and back to 0: brutto time, netto time, average and current
		// pulse, then max and min pulse. Only the label images change here; writeMainStats fills
		// in the matching numbers.
		m_mainStatsCounter++;
		
		if( m_mainStatsCounter > 3 )
			m_mainStatsCounter = 0;
		
		switch( m_mainStatsCounter ) {
			
			case 0: // bruttozeit
	           	m_mainBotHeart.setVisibility( View.GONE );
	        	m_mainBotLeft.setVisibility( View.VISIBLE );
				m_mainTopRight.setImageResource( R.drawable.txt_hmin );
				m_mainBotRight.setImageResource( R.drawable.txt_sec );
				m_mainBotLeft.setImageResource( R.drawable.txt_brutto );
				break;
				
			case 1: // nettozeit
	           	m_mainBotHeart.setVisibility( View.GONE );
	        	m_mainBotLeft.setVisibility( View.VISIBLE );
				m_mainTopRight.setImageResource( R.drawable.txt_hmin );
				m_mainBotRight.setImageResource( R.drawable.txt_sec );
				m_mainBotLeft.setImageResource( R.drawable.txt_netto );
				break;
				
			case 2: // puls
	        	m_mainBotHeart.setVisibility( View.VISIBLE );
	        	m_mainBotLeft.setVisibility( View.GONE );
				m_mainTopRight.setImageResource( R.drawable.txt_avg );
				m_mainBotRight.setImageResource( R.drawable.txt_bpm );
				break;
				
			case 3: // puls 
	        	m_mainBotHeart.setVisibility( View.VISIBLE );
	        	m_mainBotLeft.setVisibility( View.GONE );
				m_mainTopRight.setImageResource( R.drawable.txt_max );
				m_mainBotRight.setImageResource( R.drawable.txt_min );
				break;
		}
		
		// Writes at once so that the new labels are never shown next to the previous mode's
		// numbers until the next update arrives.
		writeMainStats();
	}

	/**
	 * Steps through 0 to 4, which writeStats shows as current altitude, climb, descent, max
	 * altitude and min altitude; position 0 clears the label image.
	 */
	private void toggleStats1() {
		
		m_mapStats1Counter++;
		
		if( m_mapStats1Counter > 4 )
			m_mapStats1Counter = 0;
	
		switch( m_mapStats1Counter ) {
	
			case 0: 
				
				m_fsmapStats1Img.setImageDrawable( null );
				break;
				
			case 1:
				
				m_fsmapStats1Img.setImageResource( R.drawable.stats_up );
				break;
				
			case 2:
				
				m_fsmapStats1Img.setImageResource( R.drawable.stats_down );
				break;
				
			case 3:
				
				m_fsmapStats1Img.setImageResource( R.drawable.txt_max );
				break;
	
			case 4:
				
				m_fsmapStats1Img.setImageResource( R.drawable.txt_min );
				break;
		} 
	
		writeStats();
		
	}

	/**
	 * Steps through 0 to 4, which writeStats shows as incline, max incline, max decline, average
	 * incline and average decline.
	 */
	private void toggleStats2() {
	
		m_mapStats2Counter++;
		
		if( m_mapStats2Counter > 4 ) 
			m_mapStats2Counter = 0; 
	
		switch( m_mapStats2Counter ) {
	
			case 0: 
				
				m_fsmapStats2Img.setImageDrawable( null );
				break;
				
			case 1: 
				
				m_fsmapStats2Img.setImageResource( R.drawable.txt_max );
				break;
				
			case 2:	
				
				m_fsmapStats2Img.setImageResource( R.drawable.txt_max );
				break;
				
			case 3:	
				
				m_fsmapStats2Img.setImageResource( R.drawable.stats_avg );
				break;
				
			case 4:	
				
				m_fsmapStats2Img.setImageResource( R.drawable.stats_avg );
				break;
	
		}
	
		writeStats();
	}

	/**
	 * Steps through 0 to 3, which writeStats shows as current, max, min and average speed in km/h.
	 */
	private void toggleStats3() {
		
		m_mapStats3Counter++;
		
		if( m_mapStats3Counter > 3 )
			m_mapStats3Counter = 0;
	
		switch( m_mapStats3Counter ) {
	
			case 0: 
				
				m_fsmapStats3Img.setImageDrawable( null );
				break;
				
			case 1:	
				
				m_fsmapStats3Img.setImageResource( R.drawable.txt_max );
				break;
				
			case 2:	
				
				m_fsmapStats3Img.setImageResource( R.drawable.txt_min );
				break;
				
			case 3:	
				
				m_fsmapStats3Img.setImageResource( R.drawable.stats_avg );
				break;
		}
		
		writeStats();
	
	}

	/**
	 * Switches between current distance and total distance, both shown in kilometres.
	 */
	private void toggleStats4() {
	
		m_mapStats4Counter++;
		
		if( m_mapStats4Counter > 1 )
			m_mapStats4Counter = 0;
	
		switch( m_mapStats4Counter ) {
	
			case 0:
				
				m_fsmapStats4Img.setImageDrawable( null );
				break;
				
			case 1:
				
				m_fsmapStats4Img.setImageResource( R.drawable.txt_total );
				break;
		}
		
		writeStats();
	}

	///
	/// LISTENER STUFF
	///
	@Override
	public void onStatsUpdate(
			double _alt, double _altUp, double _altDown, double _maxAlt, double _minAlt, 
			double _incline, double _maxIncline, double _maxDecline, double _avgIncline, double _avgDecline,
			double _speed, double _maxSpeed, double _minSpeed, double _avgSpeed, 
			double _distance, double _totalDistance, Float _accuracy, long _nettoTime ) {
		// The fields are only copied and converted here, and writeStats renders whichever values
		// the panel counters select. Accuracy is printed in whole metres, for example 4.6 becomes
		// "5 m".
		NumberFormat nf = NumberFormat.getInstance(); 
		nf.setMaximumFractionDigits( 0 );
		m_headerGpsAccuracy.setText( nf.format( _accuracy.doubleValue() ) + " m" );
		// Highest Prio Data 
		m_alt = _alt;
		m_altUp = _altUp;
		m_altDown = _altDown;
		m_maxAltitude = _maxAlt;
		m_minAltitude = _minAlt;
		// Count Data 
		m_incline = _incline; 
		m_maxIncline = _maxIncline; 
		m_maxDecline = _maxDecline;
		m_avgIncline = _avgIncline;
		m_avgDecline = _avgDecline;

		// If an incline or decline couldn't be calculated its NAN, set this to 0.0 then!
		m_incline = returnZeroIfNAN( m_incline );
		m_maxIncline = returnZeroIfNAN( m_maxIncline );
		m_maxDecline = returnZeroIfNAN( m_maxDecline );
		m_avgIncline = returnZeroIfNAN( m_avgIncline );
		m_avgDecline = returnZeroIfNAN( m_avgDecline );
		
		// Speeds arrive in metres per second and are stored in km/h; for example, 5.0 times 3.6
		// gives 18.0.
		m_maxSpeed = _maxSpeed * 3.6d;
		
		m_minSpeed = _minSpeed * 3.6d;
		
		// Distances stay in metres here; writeStats divides them by 1000 for display.
		m_distance = _distance;
		m_totalDistance = _totalDistance; 
		
		m_avgSpeed = _avgSpeed * 3.6d;
		
		m_currentSpeedKmh = _speed * 3.6d;
		
		m_nettoTime = _nettoTime;
		
		writeStats(); 
	}
	
	/**
	 * Turns NaN into 0.0 so that the formatter prints a number instead of a NaN symbol.
	 */
	private double returnZeroIfNAN( double _value ) {
		return Double.isNaN( _value ) ? 0.0d : _value;
	}
	
	/**
	 * Formats the value chosen by m_mainStatsCounter. For the two time modes the top line is
	 * hours:minutes and the bottom line is seconds.
	 */
	private void writeMainStats() {
		
		switch( m_mainStatsCounter ) {
		
			case 0: // Bruttozeit
			{
				// Example: 3,725,000 ms gives 3725 s, so seconds are 5, minutes 2 and hours 1.
				// Hours are not reduced modulo 24, so 25 hours stays 25.
				int durationSeconds = (int) (m_bruttoTime / 1000);
		        int seconds = durationSeconds % 60;
		        int minutes = (durationSeconds / 60) % 60;
		        int hours = (durationSeconds / 60) / 60;
		        String hmin = Util.formatIntWithLeadingZeros( 1, hours ) + ":" +
		                Util.formatIntWithLeadingZeros( 2, minutes );
		        m_mainStatsTop.setText( hmin );
		        m_mainStatsBot.setText( Util.formatIntWithLeadingZeros( 2, seconds ) );
				break;
			}
				
			case 1: // Nettozeit
			{
				// Same split as brutto time, but using the service's moving time instead of the
				// chronometer.
				int durationSeconds = (int) (m_nettoTime / 1000);
		        int seconds = durationSeconds % 60;
		        int minutes = (durationSeconds / 60) % 60;
		        int hours = (durationSeconds / 60) / 60;
		        String hmin = Util.formatIntWithLeadingZeros( 1, hours ) + ":" +
		                Util.formatIntWithLeadingZeros( 2, minutes );
		        m_mainStatsTop.setText( hmin );
		        m_mainStatsBot.setText( Util.formatIntWithLeadingZeros( 2, seconds ) );
				break;
			}
			    
			case 2: // Puls
				
				// Average pulse on top and current pulse below, matching the labels set in case 2
				// of toggleMainStats.
				m_mainStatsTop.setText( Integer.toString( m_hrAverage ) );
				m_mainStatsBot.setText( Integer.toString( m_hrCurrent ) );
				break;
				
			case 3: // Puls
				
				m_mainStatsTop.setText( Integer.toString( m_hrMax ) );
				m_mainStatsBot.setText( Integer.toString( m_hrMin ) );
				break;
		}
		
	}
	
	/**
	 * Rewrites all four map panels on every call, each from the value its counter selects.
	 * Altitudes use no decimals and everything else one decimal. Each case sets its own digit
	 * count because the one formatter keeps whatever was set last.
	 */
	private void writeStats() {
		
		NumberFormat nf = NumberFormat.getInstance(); 
		nf.setMaximumFractionDigits( 1 );
		
		// Mapstats 1 - Highest Priority Data ( HPD ) 
		switch( m_mapStats1Counter ) {
		
			case 0:
				
				nf.setMaximumFractionDigits( 0 );
				m_fsmapStats1Text.setText( nf.format( m_alt ) );
				break;
				
			case 1:
				
				nf.setMaximumFractionDigits( 0 );
				m_fsmapStats1Text.setText( nf.format( m_altUp ) );
				break;
				
			case 2:
				
				nf.setMaximumFractionDigits( 0 );
				m_fsmapStats1Text.setText( nf.format( m_altDown ) );
				break;
				
			case 3:
				
				nf.setMaximumFractionDigits( 0 );
				m_fsmapStats1Text.setText( nf.format( m_maxAltitude ) );
				break;
				
			case 4:
				
				nf.setMaximumFractionDigits( 0 );
				m_fsmapStats1Text.setText( nf.format( m_minAltitude ) );
				break;
		}
		
		// Mapstats 2 - Medium Priority Data ( MPD )
		switch( m_mapStats2Counter ) {
		
			case 0:
				
				nf.setMaximumFractionDigits( 1 );
				// Incline values are shown as delivered, with one decimal; onStatsUpdate has
				// already turned NaN into 0.
				m_fsmapStats2Text.setText( nf.format( m_incline ) );
				break;
				
			case 1:
				
				nf.setMaximumFractionDigits( 1 );
				m_fsmapStats2Text.setText( nf.format( m_maxIncline ) );
				break;
				
			case 2:
				
				nf.setMaximumFractionDigits( 1 );
				m_fsmapStats2Text.setText( nf.format( m_maxDecline ) );
				break;
				
			case 3:
				
				nf.setMaximumFractionDigits( 1 );
				m_fsmapStats2Text.setText( nf.format( m_avgIncline ) );
				break;

			case 4:
				
				nf.setMaximumFractionDigits( 1 );
				m_fsmapStats2Text.setText( nf.format( m_avgDecline ) );
				break;
		}
		
		// Mapstats 3 - Medium Priority Data ( MPD )
		switch( m_mapStats3Counter ) {
			
			case 0:
			{
				nf.setMaximumFractionDigits( 1 );
				m_fsmapStats3Text.setText( nf.format( m_currentSpeedKmh ) );
				break;
			}
				
			case 1:	
			{
				nf.setMaximumFractionDigits( 1 );
				m_fsmapStats3Text.setText( nf.format( m_maxSpeed ) );
				break;
			}
				
			case 2:
			{
				nf.setMaximumFractionDigits( 1 );
				m_fsmapStats3Text.setText( nf.format( m_minSpeed ) );
				break;
			}
				
			case 3:	
			{
				nf.setMaximumFractionDigits( 1 );
				m_fsmapStats3Text.setText( nf.format( m_avgSpeed ) );
				break;
			}
		}
		
		// Mapstats 4
		switch( m_mapStats4Counter ) {
			
			case 0:
			{
				nf.setMaximumFractionDigits( 1 );
				// Metres to kilometres; for example, 12,345 m gives 12.345, shown as 12.3.
				double distance = m_distance / 1000;
				m_fsmapStats4Text.setText( nf.format( distance ) );
				break;
			}
				
			case 1:
			{
				nf.setMaximumFractionDigits( 1 );
				double distance = m_totalDistance / 1000;
				m_fsmapStats4Text.setText( nf.format( distance ) );
				break;
			}
		}
	}
	
	///
	/// UI EVENT HANDLING
	///
	public void onClick( View view ) {
		
		// Picks the action by comparing the clicked view with the stored references; any view not
		// matched here goes to the base class's onClick.
		if( view == m_mainStatsRoot ) // left main stats
			
			toggleMainStats();
		
		else if( view == m_compBtn ) { // comp btn
			// Leaves the bike computer. onDestroy then unbinds, and outside standalone mode it
			// does not stop the service.
			finish();
		
		} else if( view == m_antBtn ) { // HRM 
			
			// In standalone mode, monitoring requires the heart-rate flag from the gateway.
			// Without it, the inherited billing helper launches a purchase flow instead.
			if( UpmoveApiGateway.getInstance().isActivityLogStandalone() ) {
				if( UpmoveApiGateway.getInstance().isHeartRateEnabled() ) {
					handleHRMBtnClick();
				} else {
					mHelper.launchPurchaseFlow( this, "upmove.billing.heartrate",
							 10001, mPurchaseFinishedListener, "" );
				}
			} else {
				handleHRMBtnClick();
			}
			
			
		} else if( view == m_startBtn ) { // start
			
			// Only start if not already recording; before the service is connected a tap does nothing
			if( m_loctracService == null ) {
			} else if( m_loctracService.isCycloActive() == false ) {
				// With isSkiApp set, recording starts at once with a fixed category id. Otherwise
				// ChooseCategoryDialog asks for a category and starts recording when one is
				// picked.
				if ( UpmoveApiGateway.getInstance().isSkiApp() )
				{
					startRecording( 2 );
				}
				else
				{
					ChooseCategoryDialog ccd = new ChooseCategoryDialog();
					ccd.show();
				}
			} else {
				// A second start tap does not restart anything; it only brings the chronometer and
				// buttons back in line with the recording already running.
				Toast.makeText( this, "Aufzeichnung läuft bereits.", Toast.LENGTH_LONG ).show();
				m_upc.start( m_loctracService.getStartTimeChrono() );
				// Set start button colour
				m_startBtn.setImageResource( R.drawable.ic_start_active );
				m_stopBtn.setImageResource( R.drawable.ic_stop );
			}
			
		} else if( view == m_stopBtn ) { // stop
			if( m_loctracService == null ) {
			} else if( m_loctracService.isCycloActive() == true ) {
				
				// StopCyclo stops and saves on a worker thread behind a progress dialog, then
				// updates the buttons when it finishes.
				StopCyclo stopCyclo = new StopCyclo();
				stopCyclo.execute( new Void[0] );
			} else {
				// Not recording: the buttons are simply reset to their idle look.
				m_startBtn.setImageResource( R.drawable.ic_start );
				m_stopBtn.setImageResource( R.drawable.ic_stop_disabled );
			}
		} else if (view.equals(mSync)) {
			onSyncClicked();
		} else if( view == m_fsmapStats1Root ) { // Stats over the map
			
			toggleStats1();
			
		} else if( view == m_fsmapStats2Root ) {

			toggleStats2();
			
		} else if( view == m_fsmapStats3Root ) {

			toggleStats3();
			
		} else if( view == m_fsmapStats4Root ) {

			toggleStats4();
			
		} else if( view == m_menu_gps ) {
			
			// nothing to do here
			
		} else if( view == m_menu_upgrade ) {

			Intent i = new Intent( this, UpgradeALStandalonAc.class );
			startActivity( i );
			
		} else if( view == m_menu_more ) {
			
			Intent i = new Intent( this, MoreAc.class );
			// NO_ANIMATION suppresses the window transition when the more screen opens.
			i.setFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION ); 
			startActivity( i );
			
		} else if( view == m_mapOrientationBtn ) {
			
			useNextMapOrientationMode();
			
		} else if( view == m_mapSwipeBtn ) {
			
			toggleSwipe();
			
		} else {
			super.onClick( view );
		}
	}
	
	/**
	 * This will reset all stored activities in the local database.
	 * A dialog will be opened asking the user to confirm this.
	 */
	private final void onSyncLongClicked()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Synchronisation");
		builder.setMessage("Möchtest du den gesammten Activitylog zurücksetzen?");
		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Deletion runs on a separate thread. After deleteAll returns, LoadStatisticFromDB
				// is started so that the lists reflect the emptied database.
				new Thread()
				{
					public void run() {
						CycloDB cycloDb = new CycloDB(CyclometerAc.this);
						cycloDb.deleteAll();
						
						(new LoadStatisticFromDB()).execute();
					}
				}.start();
				
				dialog.dismiss();
			}
		});
		
		AlertDialog ad = builder.create();
		ad.show();
	}

	/**
	 * This will show a dialog asking to upload this device's activities.
	 */
	private final void onSyncClicked()
	{
		// only allow synchonizing if not recording, known once the service is connected
		if (m_loctracService == null)
		{
			return;
		}
		if (m_loctracService.isCycloActive() == true)
		{
			Toast.makeText(this, "Während der Aufzeichnung kann nicht synchronisiert werden!", Toast.LENGTH_LONG).show();
			return;
		}
		
		// only allowed if logged in
		if ( !UpmoveApiGateway.getInstance().isLoggedIn() )
		{
			// Not logged in: the welcome screen opens instead of the dialog, and sync only
			// continues if the user taps it again later.
			Intent it = new Intent( this, WelcomeAc.class );
			startActivity(it);
			return;
		}
				
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Synchronisieren");
		builder.setMessage("Möchtest du deine Activitylog-Aufzeichnungsn mit dem upmove Touren-Portal synchronisieren?");
		builder.setNegativeButton("Nein", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton("Ja", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SyncActivitiesFromBackend sync= new SyncActivitiesFromBackend(); // Starts backend upload thread
				Compat.executeAsyncTask(sync, new Void[0]);
				
				dialog.dismiss();
			}
		});
		
		AlertDialog ad = builder.create();
		ad.show();
	}
	
	/**
	 * Called from the category dialog and from the ski path, both of which are reached only after
	 * onClick has seen a connected service. The chronometer starts from now, unlike the resume
	 * paths, which pass the service's start time.
	 */
	private void startRecording( int _categoryId ) {
		
		m_loctracService.startCycloStats( _categoryId );
		
		m_upc.start();
		// Set start button colour
		m_startBtn.setImageResource( R.drawable.ic_start_active );
		m_stopBtn.setImageResource( R.drawable.ic_stop );
	}
	
	///
	/// Helper Functions ---
	///
	
	private void useNextMapOrientationMode() {
		
		// Steps through 0, 1, 2 and back to 0. The check runs before the increment, so from 2 the
		// next value is 0. The first call after start switches to direction mode.
		if( m_currentMapOrientation > 1 ) {
			m_currentMapOrientation = 0;
		} else {
			m_currentMapOrientation++;
		}
		switch( m_currentMapOrientation ) {
			
			case 0: // norden oben
				
				m_mapOrientationText.setText( "Norden" );
				m_myUpmoveLocationOverlay.setMapOrientationMode( MyUpmoveLocationOverlay.MAP_ORIENTATION_NORTH ); 
				break;
				
			case 1: // fahrtrichtung oben
				
				m_mapOrientationText.setText( "Fahrt" );
				m_myUpmoveLocationOverlay.setMapOrientationMode( MyUpmoveLocationOverlay.MAP_ORIENTATION_DIRECTION ); 
				break;
				
			case 2: // routenrichtung oben
				
				m_mapOrientationText.setText( "Route" );
				m_myUpmoveLocationOverlay.setMapOrientationMode( MyUpmoveLocationOverlay.MAP_ORIENTATION_ROUTE ); 
				break;
		}
	}
	
	private void toggleSwipe() {
		
		if( m_isViewflipperEnabled )
			disableSwipe(); 
		else 
			enableSwipe();
	}
	
	private void enableSwipe() {
		m_isViewflipperEnabled = true;
		m_mapSwipeBtn.setImageResource( R.drawable.ic_swipe );
		// Re-enabling also turns the overlay's follow mode back on; disabling only changes the
		// flag and the icon.
		m_myUpmoveLocationOverlay.enableFollowLocation();
	}
	
	private void disableSwipe() {
		m_isViewflipperEnabled = false;
		m_mapSwipeBtn.setImageResource( R.drawable.ic_swipe_off );
	}
	
	///
	/// / Helper Functions
	///
	
	/**
	 * Hides the menu panel.
	 */
	@Override
	protected void hideMenuStartLogoAnimation() {
		// Uses GONE, whereas the menu key and the hide countdown use INVISIBLE; m_menu_main is set
		// only in standalone mode.
		m_menu_main.setVisibility( View.GONE );
	}
	
	///
	/// HRM specific STUFF
	///
	private void handleHRMBtnClick() {
		
		// before the service is connected a tap does nothing
		if( m_loctracService == null )
			return;
		// A tap toggles monitoring: with a session running it stops it; otherwise it resets the
		// stats, creates a new zone calculator and starts connecting.
		if( m_loctracService.isHRMRunning() ) {
			
			Analytics.event( "Bike Computer", "Heartrate", "Stop" );
			stopHRM();
			
		} else {
			
			// otherwise let the user pick the protocol and start monitoring
			Analytics.event( "Bike Computer", "Heartrate", "Start" );
			m_hrz = new HeartRateZone();
			resetHRMStats();
			// With ANT support the user picks ANT+ or Bluetooth. Bluetooth, and every device
			// without ANT support, goes through DeviceListActivity with request code 1, which
			// onActivityResult handles.
			if( AntInterface.hasAntSupport( this ) ) {
				
				AlertDialog.Builder d = new AlertDialog.Builder( this );
				d.setTitle( "Technologie wählen" );
				d.setMessage( "Bitte wähle aus, ob der Brustgurt mit Ant+ oder Bluetooth betrieben wird" );
				d.setPositiveButton( "Ant+", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
						// ANT+ needs no device address, so monitoring starts at once. The search
						// dialog stays open until onHRMStatusChange reports connected or failed.
						m_loctracService.startHeartRateMonitoring( Constants.HRM_ANTPLUS, null, CyclometerAc.this );
						m_hrmProgress = new ProgressDialog( CyclometerAc.this );
						m_hrmProgress.setTitle( "Suche Ant+ Gerät..." );
						m_hrmProgress.show();
					}
				});
				d.setNegativeButton( "Bluetooth", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick( DialogInterface dialog, int which ) {
						dialog.dismiss();
						Intent serverIntent = new Intent( CyclometerAc.this, DeviceListActivity.class );
		                startActivityForResult( serverIntent, 1 );
					}
				});
				d.create().show();
				
			} else {
			
				Intent serverIntent = new Intent( this, DeviceListActivity.class );
	            startActivityForResult( serverIntent, 1 );
	            
			}
			
		}
		
	}
	
	/**
	 * Used by the button toggle and by the failure path in onHRMStatusChange; it restores the idle
	 * sensor icon after the service stops.
	 */
	private void stopHRM() {
		
		m_loctracService.stopHeartRateMonitoring(); 
		
		m_antBtn.setImageResource( R.drawable.ic_ant );
		
	}
	
	@Override
	public void onHRMStatusChange( int _status, String _message ) {
		// Only the connected and failed statuses are acted on, and both close the search dialog. Any other
		// status is ignored.
		switch( _status ) {
		
			case Constants.HRM_STATUS_CONNECTED:
				
				if( m_hrmProgress != null ) {
					m_hrmProgress.dismiss();
				}
				m_antBtn.setImageResource( R.drawable.ic_hrm_black );
				
				break;
				
			case Constants.HRM_STATUS_FAILED:
				
				if( m_hrmProgress != null ) {
					m_hrmProgress.dismiss();
				}
				// Shows the service's message and stops the session, so the next tap starts a
				// fresh search.
				AlertDialog.Builder ab = new AlertDialog.Builder( this );
				ab.setTitle( "Problem" );
				ab.setMessage( _message );
				ab.setPositiveButton( "Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						dialog.dismiss();
					}
				});
				ab.create().show();
				
				stopHRM();
				break;
		}
	}
	
	/**
	 * The fields are written on the caller's thread, and all view work is posted with
	 * runOnUiThread, so the method works whichever thread the service calls from. writeMainStats
	 * runs in every mode and redraws whatever the main panel currently shows.
	 */
	@Override
	public void onHRMStatsUpdate( int _currentHR, int _averageHR, int _minimumHR, int _maximumHR ) {
		
		m_hrCurrent = _currentHR;
		m_hrAverage = _averageHR; 
		m_hrMin = _minimumHR;
		m_hrMax = _maximumHR;
		
		runOnUiThread( new Runnable() {
			
			@Override
			public void run() {
				writeMainStats();
			}
		});
		
		if( m_hrz != null ) {
			// determine if hr zone changed and update the bl/or ant button
			runOnUiThread( new Runnable() {
				
				@Override
				public void run() {
					m_hrz.calculateAndDisplayHRZ( _currentHR, m_mainBotHeart, m_antBtn );
				}
			});
		}
	}
	
	/**
	 * Called before each new session so that it starts from zero instead of showing the last
	 * session's numbers until the first update.
	 */
	public void resetHRMStats() {
		m_hrCurrent = 0;
		m_hrAverage = 0;
		m_hrMin = 0;
		m_hrMax = 0;
	}

	///
	/// B-T STUFF
	///
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data) {
		
	    // Request 1 is the device picker started from handleHRMBtnClick. On success the chosen
	    // address starts Bluetooth monitoring, and the search dialog appears only if the service
	    // accepted the start. Request 3 finishes the activity when Bluetooth was not enabled.
	    switch( requestCode ) {
	    
	    	case 1:
	            // When DeviceListActivity returns with a device to connect
	            if( resultCode == RESULT_OK ) {
	            	if( m_loctracService.startHeartRateMonitoring( Constants.HRM_BLUETOOTH, data.getExtras()
	                        .getString( DeviceListActivity.EXTRA_DEVICE_ADDRESS ),
	                        this ) ) {

	            		m_hrmProgress = new ProgressDialog( this );
	    				m_hrmProgress.setTitle( "Suche Bluetooth Gerät..." );
	    				m_hrmProgress.show();
	            	}
	            }
	            break;
	
	        case 3:
	            // When the request to enable Bluetooth returns
	            if( resultCode != RESULT_OK ) {
	                // User did not enable Bluetooth or an error occured
	                Log.d( TAG, "BT not enabled" );
	                Toast.makeText( this, "Bitte Bluetooth aktivieren.", Toast.LENGTH_SHORT )
	                        .show();
	                finish();
	            }
	    }
	}

	///
	///  ON TOUCH CALLBACK/ IMPLEMENTATION
	///
	@Override
	public boolean onTouch( View view, MotionEvent _me ) {
		// Feeds touches from the lists and the flipper to the gesture detector and returns the
		// detector's result.
		return m_gestureDetector.onTouchEvent( _me );
	} 
	
	///
	///  ON GESTURE DETECTOR IMPLEMENTATION
	///
	@Override
	public boolean onTouchEvent( MotionEvent _me ) {
		return m_gestureDetector.onTouchEvent( _me );
	}
	
	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	/**
	 * A fling to the left by more than 120 px at over 200 px/s moves forward, and a fling to the
	 * right moves back; both are ignored when vertical drift exceeds 250 px. In standalone mode
	 * without the ALOCM flag, page 0 is skipped: forward from the last page jumps to page 1, and
	 * back from page 1 jumps to the last page. A null start event throws inside the outer try and
	 * is swallowed. The method always returns false.
	 */
	@Override
	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {

		try {  
			
			if ( Math.abs( e1.getY() - e2.getY() ) > SWIPE_MAX_OFF_PATH)
				return false;
			
			try {  
			
				// right to left swipe  
				if( e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs( velocityX ) > SWIPE_THRESHOLD_VELOCITY ) {
					
					// m_current changes next to every flip. setDisplayedChild is used for the
					// jumps because showNext and showPrevious move only one page.
					if( m_current == m_viewFlipper.getChildCount() - 1 ) {
						// last child set 
						if( UpmoveApiGateway.getInstance().isActivityLogStandalone()
								&& UpmoveApiGateway.getInstance().isALOCMEnabled() == false ) {
							m_current = 1;
							m_viewFlipper.setDisplayedChild( m_current ); 
						} else {
							m_current = 0;
							m_viewFlipper.showNext();
						}
					} else {
						m_current++;
						m_viewFlipper.showNext(); 
					}
					showHideMapButtons();
				// left to right swipe  
				} else if ( e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs( velocityX ) > SWIPE_THRESHOLD_VELOCITY ) {
					
					if( m_current == 0 ) {
						// From page 0, showPrevious wraps to the last child, which matches the
						// index set here.
						m_current = m_viewFlipper.getChildCount() - 1;
						m_viewFlipper.showPrevious();
					} else {
						if( UpmoveApiGateway.getInstance().isActivityLogStandalone()
								&& UpmoveApiGateway.getInstance().isALOCMEnabled() == false
								&& m_current == 1 ) {
							m_current = m_viewFlipper.getChildCount() - 1;
							m_viewFlipper.setDisplayedChild( m_current );
						} else {
							m_current--;
							m_viewFlipper.showPrevious();
						}
					}
					showHideMapButtons();
				}  
			} catch ( Exception _e) {  
				System.out.println("exception: " + _e.getMessage());
			}  
		} catch ( NullPointerException n ) {
			  
		}
		
		return false;
	}
	
	/**
	 * Logs a view event for the new page. In standalone mode it shows the map swipe and
	 * orientation controls only on page 0.
	 */
	private void showHideMapButtons() {
		switch( m_current ) { 
			case 0:
				Analytics.view( "Activity Log" );
				break;
			case 1:
				Analytics.view( "Activity Log Day" );
				break;
			case 2:
				Analytics.view( "Activity Log Week" );
				break;
			case 3: 
				Analytics.view( "Activity Log Month" );
				break;
			case 4:
				Analytics.view( "Activity Log Year" );
				break;
		}
		if( UpmoveApiGateway.getInstance().isActivityLogStandalone() ) {
			if( m_current == 0 ) {
				m_mapSwipeBtn.setVisibility( View.VISIBLE );
				m_mapOrientationBtn.setVisibility( View.VISIBLE );
				m_mapOrientationText.setVisibility( View.VISIBLE );
			} else {
				m_mapSwipeBtn.setVisibility( View.GONE );
				m_mapOrientationBtn.setVisibility( View.GONE );
				m_mapOrientationText.setVisibility( View.GONE );
			}
		}
	}
	
    @Override
    public void onLongPress(MotionEvent e) {
    }

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
		
	}

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
		return false;
        
    }
	
    /**
     * Stores the time on every tick but redraws only in brutto mode, because no other main mode
     * shows this value.
     */
    @Override
    public void onChronometerTick( long _time ) {
    	m_bruttoTime = _time;
    	
    	// Only write main stats if currently bruttotime is shown
    	if( m_mainStatsCounter == 0 )
    		writeMainStats();
    }
    
	///
	/// LOAD CYCLO STATS FROM DB STUFF
	///
	final private class LoadStatisticFromDB extends AsyncTask<Void, Void, Void> {
		
		@Override
		protected void onPreExecute() {
			
		}
		
		/**
		 * Reads every period from CycloDB into the activity's fields on the worker thread. An
		 * exception is only printed, so the field being read and all later ones keep their
		 * previous values, and onPostExecute still passes them to the adapters.
		 */
		@Override
		protected Void doInBackground( Void... params ) {

			try {
				
				CycloDB db = new CycloDB( CyclometerAc.this );
				m_fitnessDataLastLap = db.getLastLapFitnessData();
				m_fitnessDataToday = db.getTodaysFitnessData();
				
				m_fdLapStatistic = db.getAllLapStatistics();
				m_fdDayStatistic = db.getDayStatistics();
				
				m_weekStatistic = db.getWeekStatistics();
				m_monthStatistic = db.getMonthStatistics();
				
				m_yearStatistic = db.getYearStatistics();
				
			} catch( Exception e ) {
				e.printStackTrace();
			}
			
			return null;
	    }
		
		@Override
		protected void onPostExecute( Void parameter ) {
			// Runs on the main thread, so this is the only place the adapters receive the loaded
			// data.
			m_liveStatsAdapter.setData( m_fitnessDataLastLap, m_fitnessDataToday );
			m_allLapsStatsAdapter.setData( m_fdLapStatistic );
			m_weekStatsAdapter.setData( m_weekStatistic, PeriodStatisticAdapter.PERIOD_WEEK );
			m_monthStatsAdapter.setData( m_monthStatistic, PeriodStatisticAdapter.PERIOD_MONTH );
			m_yearStatsAdapter.setData( m_yearStatistic );
		}
	} 
	
	///
	/// DIALOGS & STOP ASYNC TASK 
	///
	class ChooseCategoryDialog extends AlertDialog implements AdapterView.OnItemClickListener {
		
		/**
		 * Categories from the gateway's cache. The list rows use this same vector, so a clicked
		 * position indexes straight into it in onItemClick.
		 */
		private final Vector<Categories> c;
		private final ArrayAdapter<Categories> ad;
		
		/**
		 * Uses a plain ListView as the dialog content, with a white background and a white cache
		 * hint so that rows keep that background while scrolling.
		 */
		protected ChooseCategoryDialog() {
			super( CyclometerAc.this ); 
			setTitle( "Kategorie auswählen" );
			c = UpmoveApiGateway.getInstance().getCachedCategories( CyclometerAc.this.getApplicationContext() );
			ad = new ArrayAdapter<Categories>( CyclometerAc.this, android.R.layout.simple_spinner_dropdown_item, c );
			ListView lv = new ListView( CyclometerAc.this );
			lv.setBackgroundColor( Color.WHITE );
			lv.setCacheColorHint(Color.WHITE);
			lv.setAdapter( ad );
			lv.setOnItemClickListener( this );	
			setView( lv );
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int _position, long id) {
			// Starts recording with the picked category's id, then closes the dialog.
			startRecording( c.get( _position ).getId() );
			dismiss();
		}
	}
	
	/**
	 * A progress dialog opens, then the chronometer and the service recording stop on a worker
	 * thread. The result decides whether the lists reload or the user is told that no GPS data was
	 * saved; the buttons return to idle in both cases.
	 */
	class StopCyclo extends AsyncTask<Void, Void, Boolean> {
		
		private ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog( CyclometerAc.this );
			pd.setMessage( "Activity wird gespeichert..." );
			pd.show();
		}
		
		@Override
		protected Boolean doInBackground( Void... params ) {
			m_upc.stop();
			
			// The service's boolean says whether the recording was saved; false leads to the
			// no-GPS-data message in onPostExecute.
			return m_loctracService.stopCycloStats(); 
		}
		
		@Override
		protected void onPostExecute( Boolean success ) {
			if( success ) {
				m_startBtn.setImageResource( R.drawable.ic_start );
				m_stopBtn.setImageResource( R.drawable.ic_stop_disabled );
				// Reload the statistics
				(new LoadStatisticFromDB()).execute( new Void[0] );
			} else {
				m_startBtn.setImageResource( R.drawable.ic_start );
				m_stopBtn.setImageResource( R.drawable.ic_stop_disabled );
				Toast.makeText( CyclometerAc.this, "Keine GPS Daten vorhanden, die Activity wurde deshalb nicht gespeichert.", Toast.LENGTH_LONG ).show();
			}
			pd.dismiss();
		}
		
	}
	
	/**
	 * This will sync all local activities with the backend.
	 */
	private final class SyncActivitiesFromBackend extends AsyncTask<Void, Integer, Boolean> implements AsyncTaskProgressListener {
		
		/**
		 * Shadows the activity's TAG, so log lines name the task.
		 */
		private final String TAG = SyncActivitiesFromBackend.class.getSimpleName();
		private ProgressDialog m_progress = null;
		/**
		 * Full wake lock taken in onPreExecute and released in onPostExecute.
		 */
		private PowerManager.WakeLock m_wl = null;
		
		private int m_syncCount = 0;
		private int m_errorCount = 0;
		/**
		 * Activities the gateway reports as needing upload; null or empty skips the upload loop
		 * and goes straight to the pull step.
		 */
		private Vector<Activity> ToUpload = null;
		
		/**
		 * Runs on the main thread before doInBackground. It takes the wake lock and shows a
		 * horizontal progress dialog that a touch outside cannot close.
		 */
		@Override
		protected void onPreExecute() {
			Log.v(TAG, "[onPreExecute]");
			
			// make sure device doesnt die during download
			PowerManager pm = (PowerManager) CyclometerAc.this.getSystemService(Context.POWER_SERVICE);
			m_wl = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK,
                    TAG);
			m_wl.acquire();
			
			m_progress = new ProgressDialog(CyclometerAc.this);
			m_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_progress.setTitle("Synchronisieren");
			m_progress.setCanceledOnTouchOutside(false);
			m_progress.show();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			
			Log.v(TAG, "[doInBackground]");
			
			// activities that were recorded offline get uploaded to the backend first
			ToUpload = UpmoveApiGateway.getInstance().readActivitiesThatNeedUpload();
			if (ToUpload != null && ToUpload.size() > 0)
			{
				// tell progress currently syncing this much
				m_progress.setMax(ToUpload.size());
				// m_syncCount starts as the number of uploads attempted, and the pull step below adds the
				// number of records the pull step returns. m_errorCount counts only failed
				// uploads.
				m_syncCount = ToUpload.size();
				
				// upload
				Log.v(TAG, "Uploading " + ToUpload.size() + " activities");
				for (int i = 0; i < ToUpload.size(); i++) {
					Activity activity = ToUpload.get(i);
					
					Log.v(TAG, "Uploading activity [" + activity + "]");
					// Every upload is attempted even after an earlier one fails; a failure only
					// raises m_errorCount. Progress advances by index, so the third upload
					// publishes 2.
					boolean success = UpmoveApiGateway.getInstance().uploadActivity(CyclometerAc.this, activity);
					if (success != true) {
						m_errorCount++;
					}
					publishProgress(i);
				}
			}
			
			// check for new data from backend and store locally
			m_syncCount += UpmoveApiGateway.getInstance().syncAllActivitiesData(CyclometerAc.this, this);
			
			// Success means items were handled and no upload failed. Three uploads with one failure
			// give false, as does nothing to upload and nothing pulled.
			return m_syncCount > 0 && m_errorCount == 0 ? true : false;
		}
		
        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread with the values from publishProgress, whether they come from
            // the upload loop or from the pull step.
            m_progress.setProgress(progress[0]);
        }

		
		@Override
		protected void onPostExecute(Boolean success) {
			
			Log.v(TAG, "[onPostExecute]");
			// The lock is released before any message is shown, whatever the result; the isHeld
			// check skips the release when the lock is no longer held.
			if (m_wl != null && m_wl.isHeld()) {
				m_wl.release();
			}
			if(success) {
				// Only a full success reloads the statistic lists.
				Compat.executeAsyncTask(new LoadStatisticFromDB(), new Void[0]);
				Toast.makeText(
						CyclometerAc.this, 
						"Deine Aktivitäten wurden erfolgreich synchronisiert!", 
						Toast.LENGTH_LONG).show();
			} else {
				// A false result with nothing handled means there was nothing to upload and nothing
				// on the server, so the user is told nothing new was found. Any other false result
				// is reported as a partial failure.
				if (m_syncCount == 0)
				{
					Toast.makeText(
							CyclometerAc.this, 
							"Es wurden keine neuen Aktivitäten gefunden.", 
							Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(
							CyclometerAc.this, 
							"Es wurden nicht alle Aktivitäten korrekt synchronisiert.", 
							Toast.LENGTH_LONG).show();
				}
			}
			m_progress.dismiss();
		}
		
		/**
		 * The gateway calls this during the pull step through the listener passed in
		 * doInBackground; it sets the bar's maximum for that step.
		 */
		@Override
		public void onProgressStart(int _progressSize) {
			m_progress.setMax(_progressSize);
		}

		/**
		 * Passes the gateway's progress through publishProgress, so that the dialog is updated on
		 * the main thread by onProgressUpdate above.
		 */
		@Override
		public void onProgressUpdate(int _progress) {
			publishProgress(_progress);
		}
	}
}
