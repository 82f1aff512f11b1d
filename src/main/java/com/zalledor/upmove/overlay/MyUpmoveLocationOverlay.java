package com.zalledor.upmove.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.MotionEvent;

import com.zalledor.upmove.listener.NavigationListener;
import com.zalledor.upmove.listener.StatsListener;
import com.zalledor.upmove.listener.UpmoveLocationListener;
import com.zalledor.upmove.views.Compass;
import com.zalledor.upmove.views.CompassNeedle;

import java.util.LinkedList;

import org.osmdroid.ResourceProxy;
import org.osmdroid.SensorEventListenerProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the current user location on top of a map. The location is drawn
 * using an arrow shaped icon, optionally accompanied by a circle whose radius
 * is proportional to the estimated accuracy of the fix.
 * <p>
 * Location updates are received through {@link #onLocationUpdate(Location)},
 * target updates through {@link #onTargetUpdate(GeoPoint)}. The map can follow
 * the user location, see {@link #enableFollowLocation()}.
 * </p>
 * <p>
 * The device orientation is read from the orientation sensor once
 * {@link #enableCompass()} has been called and is shown on the attached
 * {@link Compass} and {@link CompassNeedle} views.
 * </p>
 */
public final class MyUpmoveLocationOverlay extends Overlay implements SensorEventListener, UpmoveLocationListener, NavigationListener
{
	// ===========================================================
	// Constants
	// ===========================================================

	final private static float smoothFactorCompass 			= 0.50f;		//share of the difference applied per sensor update
	final private static float smoothThreshold 				= 30.0f;		//anything above 30 degrees will be set instantly (no smoothing)
	final private static float smoothMinThreshold 			= 1.5f;
	// ===========================================================
	// Fields
	// ===========================================================
	
    protected final MapView mMapView;
    private Location mLocation;
    protected final Paint mPaint = new Paint();
    protected final Paint mCirclePaint = new Paint();
 
    public SensorEventListenerProxy mSensorListener = null;
    private final SensorManager mSensorManager;
    private final LinkedList<Runnable> mRunOnFirstFix = new LinkedList<Runnable>();
    private final Point mMapCoords = new Point();

    private final MapController mMapController;
	
	private long mLocationUpdateMinTime = 0;
	private float mLocationUpdateMinDistance = 0.0f;
	protected boolean mFollow = false; // follow location updates
	protected boolean mDrawAccuracyEnabled = true;
    protected final Bitmap DIRECTION_ARROW;
	protected final float DIRECTION_ARROW_CENTER_X;
	protected final float DIRECTION_ARROW_CENTER_Y;
	private final Matrix directionRotater = new Matrix();
	protected final Picture mCompassFrame = new Picture();
	protected final Picture mCompassRose = new Picture();
	private final Matrix mCompassMatrix = new Matrix();
	protected final float COMPASS_FRAME_CENTER_X;
	protected final float COMPASS_FRAME_CENTER_Y;
	protected final float COMPASS_ROSE_CENTER_X;
	protected final float COMPASS_ROSE_CENTER_Y;
	
    private Compass m_compass = null;
    private CompassNeedle m_compassNeedle = null;
    private GeoPoint m_targetPoint = null;
	
	 /**
     * Bearing used to show orientation indicator, in degrees.
     * Float.NaN while no sensor value is available.
     */
    private float mAzimuth = Float.NaN;
    private final float mLastAzimuth = Float.NaN;
    private float mTargetBearing = Float.NaN;
    
    private float mCompassCenterX = 35.0f;
    private float mCompassCenterY = 35.0f;
	
	public static final int MAP_ORIENTATION_NORTH 				= 1001;
	public static final int MAP_ORIENTATION_DIRECTION 		= 1002;
	public static final int MAP_ORIENTATION_ROUTE 			= 1003;
	
	private int mOrientationMode 							= MAP_ORIENTATION_NORTH;
	
	/**
	 * Each call returns a new id, so the two menu items never share one.
	 */
	public static final int MENU_MY_LOCATION 				= getSafeMenuId(); 
	public static final int MENU_COMPASS 					= getSafeMenuId(); 
	private final float[] mMatrixValues 					= new float[9];
	private final GeoPoint mMyLocation             			= new GeoPoint(0, 0);
	private final Matrix mMatrix                   			= new Matrix();
	
	private long m_lastShowCurrentLocation 					= 0;
	private long downTimeStamp 								= 0;
	private boolean isDown 									= false;
	private boolean hasMovedToFar 							= false;
	private float histX 									= 0.0f;
	private float histY 									= 0.0f;

	// ===========================================================
	// Constructors
	// ===========================================================

	public MyUpmoveLocationOverlay(final Context ctx, final MapView mapView, ResourceProxy pResourceProxy,StatsListener _statsListener) {				
		super(pResourceProxy);
		mMapView = mapView;
		mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
		mMapController = (MapController) mapView.getController();
		// Only the color matters here: drawMyLocation sets the alpha to 50 for the fill and 150
		// for the outline before each draw.
		mCirclePaint.setARGB(0, 100, 100, 255);
		mCirclePaint.setAntiAlias(true);
		
		 // Load the direction arrow and compute the image centers
		 DIRECTION_ARROW = mResourceProxy.getBitmap(ResourceProxy.bitmap.direction_arrow);
		 // The width is an int, so 25 / 2 gives 12 and the center is 11.5; a width of 24 also
		 // gives 11.5.
		 DIRECTION_ARROW_CENTER_X = DIRECTION_ARROW.getWidth() / 2 - 0.5f;
		 DIRECTION_ARROW_CENTER_Y = DIRECTION_ARROW.getHeight() / 2 - 0.5f;
		 // These centers are final and are read once from the pictures' size at construction.
		 COMPASS_FRAME_CENTER_X = mCompassFrame.getWidth() / 2 - 0.5f;
		 COMPASS_FRAME_CENTER_Y = mCompassFrame.getHeight() / 2 - 0.5f;
		 COMPASS_ROSE_CENTER_X = mCompassRose.getWidth() / 2 - 0.5f;
		 COMPASS_ROSE_CENTER_Y = mCompassRose.getHeight() / 2 - 0.5f;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	/**
	 * @return The minimum interval between update events.
	 */
	public long getLocationUpdateMinTime() {
		return mLocationUpdateMinTime;
	}

	/**
	 * Set the minimum interval for update events of the MyLocationOverlay.
	 */
	public void setLocationUpdateMinTime(final long milliSeconds) {
		mLocationUpdateMinTime = milliSeconds;
	}

	/**
	 * @return The minimum distance between GPS position changes for update
	 *         events.
	 */
	public float getLocationUpdateMinDistance() {
		return mLocationUpdateMinDistance;
	}

	/**
	 * Set the minimum distance between GPS position changes for update events.
	 * 
	 * @param meters
	 *            minimum distance
	 */
	public void setLocationUpdateMinDistance(final float meters) {
		mLocationUpdateMinDistance = meters;
	}
	/**
	 * Change the compass position on the map
	 * @param x
	 * @param y
	 */
	public void setCompassCenter(float x, float y)
	{
		mCompassCenterX = x;
		mCompassCenterY = y;
	}

	/**
	 * Enable rendering of GPS accuracy circle.
	 */
	public void setDrawAccuracyEnabled(final boolean drawAccuracyEnabled) {
		mDrawAccuracyEnabled = drawAccuracyEnabled;
	}

	/**
	 * @return True if the accuracy circle will be drawn.
	 */
	public boolean isDrawAccuracyEnabled() {
		return mDrawAccuracyEnabled;
	}

	protected void drawMyLocation(Canvas canvas, final MapView mapView, final Location lastFix) 
	{
		final Projection pj = mapView.getProjection();
		// This uses mMyLocation, which draw refreshes from mLocation just before calling this
		// method.
		pj.toPixels(mMyLocation, mMapCoords);
		if (mDrawAccuracyEnabled) 
		{
			// The accuracy in meters is converted to pixels at the equator scale of the current
			// zoom.
			final float radius = pj.metersToEquatorPixels(lastFix.getAccuracy());

			mCirclePaint.setAlpha(50);
			mCirclePaint.setStyle(Paint.Style.FILL);
			canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);

			mCirclePaint.setAlpha(150);
			mCirclePaint.setStyle(Paint.Style.STROKE);
			canvas.drawCircle(mMapCoords.x, mMapCoords.y, radius, mCirclePaint);
		}

		// The canvas scale is read so the arrow can be scaled back to a constant size on screen.
		canvas.getMatrix(mMatrix);
		mMatrix.getValues(mMatrixValues);
		
		 if(mOrientationMode == MAP_ORIENTATION_NORTH)
		 {
	         // The arrow is rotated about its own center first, then its center is moved to the
	         // origin, scaled and placed on the location pixel. Changing this order would rotate
	         // or scale around the wrong point.
	         directionRotater.setRotate(mAzimuth, DIRECTION_ARROW_CENTER_X, DIRECTION_ARROW_CENTER_Y);
	         directionRotater.postTranslate(-DIRECTION_ARROW_CENTER_X, -DIRECTION_ARROW_CENTER_Y);
	         /* Counteract any scaling that may be happening so the icon stays the same size. */
	         directionRotater.postScale(1 / mMatrixValues[Matrix.MSCALE_X], 1 / mMatrixValues[Matrix.MSCALE_Y]);
	         directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);
	         canvas.drawBitmap(DIRECTION_ARROW, directionRotater, mPaint);
		 }
		 else
		 {
	         // Same placement as above, but without undoing the canvas scale.
	         directionRotater.setRotate(mAzimuth, DIRECTION_ARROW_CENTER_X, DIRECTION_ARROW_CENTER_Y);
	         directionRotater.postTranslate(-DIRECTION_ARROW_CENTER_X, -DIRECTION_ARROW_CENTER_Y);
	         directionRotater.postTranslate(mMapCoords.x, mMapCoords.y);
	         canvas.drawBitmap(DIRECTION_ARROW, directionRotater, mPaint);
		 }
	}
	///////////////////////////////////////////////////////////////////////////
	// Kompass zeichnen, sowohl Frame als auch die Rose auf den Canvas,
	// canvas.drawPicture macht alles
	///////////////////////////////////////////////////////////////////////////
	protected void drawCompass(final Canvas canvas, final float bearing) 
	{
		// The compass offset is scaled by mScale, and the y position is shifted by the height by
		// which the canvas exceeds the map view.
		final float centerX = mCompassCenterX * mScale;		// Position vom Nord Kompass skalieren
		final float centerY = mCompassCenterY * mScale + (canvas.getHeight() - mMapView.getHeight());
		
	    mCompassMatrix.setTranslate(-COMPASS_FRAME_CENTER_X, -COMPASS_FRAME_CENTER_Y); // Frame in den Mittelpunkt des Kompassrahmens bringen
		mCompassMatrix.postTranslate(centerX, centerY); // Matrix des Rahmens verschieben

		// setMatrix replaces the whole canvas matrix, so the state is saved here and restored
		// after the rose is drawn.
		canvas.save();
		canvas.setMatrix(mCompassMatrix);
		canvas.drawPicture(mCompassFrame); //Kompassframe malen
		
		// The rose turns against the bearing so that its north keeps pointing north.
		mCompassMatrix.setRotate(-bearing, COMPASS_ROSE_CENTER_X, COMPASS_ROSE_CENTER_Y); 
		//Die Matrix verschieben, erst Rose an Mittelpunkt des Kompassrahmens bringen
		mCompassMatrix.postTranslate(-COMPASS_ROSE_CENTER_X, -COMPASS_ROSE_CENTER_Y);
		mCompassMatrix.postTranslate(centerX, centerY); //Dann im Compassframe positionieren
		
		canvas.setMatrix(mCompassMatrix); 
		canvas.drawPicture(mCompassRose); //Rose gedreht malen
		canvas.restore();
	}

	@Override
	public void draw(final Canvas canvas, final MapView mapView, final boolean shadow) 
	{
		// Only the non-shadow pass draws, so everything is drawn once per frame.
		if (shadow)
		{
			return;
		}
		if (mLocation != null)
		{
			// Degrees become microdegrees, so 48.2 becomes 48200000; the cast truncates toward
			// zero.
			mMyLocation.setCoordsE6((int) (mLocation.getLatitude() * 1E6), (int) (mLocation.getLongitude() * 1E6));
			drawMyLocation(canvas, mapView, mLocation);
		}		

		// The map is rotated only once a heading is known. Outside direction mode it is reset to
		// 0, and route mode then overrides that in the block below.
		if(isCompassEnabled() && !Float.isNaN(mAzimuth) && m_compass != null)
		{
			m_compass.setAzimuth(mAzimuth);
			if(mOrientationMode == MAP_ORIENTATION_DIRECTION)
			{				
				mMapView.setMapOrientation((int)-mAzimuth);
			}
			else
			{
				mMapView.setMapOrientation(0);
			}
		}
		
		if(!Float.isNaN(mTargetBearing) && m_compassNeedle != null)
		{
			// The needle shows the target direction relative to the device heading, or to north
			// while there is no heading.
			m_compassNeedle.setAzimuth((Float.isNaN(mAzimuth) ? 0 : -mAzimuth)+mTargetBearing);
			
			if(mOrientationMode == MAP_ORIENTATION_ROUTE)
			{				
				// The cast applies before 180 is added: a bearing of 90.7 gives -90 + 180 = 90.
				mMapView.setMapOrientation((int)-mTargetBearing+180);
			}
		}
	}

	// ===========================================================
	// SensorListener
	// ===========================================================

	@Override
	public void onAccuracyChanged(final Sensor arg0, final int arg1) {
	}

	@Override
	public void onSensorChanged(final SensorEvent event) 
	{	
		// Only orientation readings are used, and an event without values is ignored.
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && event.values != null) 
		{ 	
			// The first reading is taken as is because smoothing needs a previous value.
			if(Float.isNaN(mAzimuth))
			{
				mAzimuth = event.values[0];
			}
			else
			{
				smoothCompass(event.values[0]);
			}

			// postInvalidate can be called from any thread.
			mMapView.postInvalidate();
        }
	}
	/**
	 * Moves mAzimuth halfway toward the new reading along the shorter arc, so 10 and 20 give 15.
	 * If the shorter arc exceeds 30 degrees, it jumps straight to the reading.
	 */
	private void smoothCompass(float _newValue)
	{
		float deltaAzimuth = Math.abs(_newValue - mAzimuth);
		// Below 180 the shorter arc does not cross 0/360, so no wrap is needed. A difference of
		// exactly 180 takes the other branch and jumps.
		if(deltaAzimuth < 180)
		{
			if(deltaAzimuth > smoothThreshold)
			{
				mAzimuth = _newValue;
			}
			else
			{
				mAzimuth += smoothFactorCompass*(_newValue - mAzimuth);
			}
		}
		else
		{
			// the shorter way between both values crosses 0/360 degrees
			if(360.0 - deltaAzimuth > smoothThreshold)
			{
				mAzimuth = _newValue;
			}
			else
			{
				if(mAzimuth > _newValue) 
				{
					// With 350 and a new reading of 10, the arc is (360 + 10 - 350) % 360 = 20,
					// and 350 + 10 = 360 wraps to 0.
					mAzimuth += smoothFactorCompass*((360.0f + _newValue - mAzimuth) % 360.0f); 
					// Keeps the result within 0 to 360.
					mAzimuth = (mAzimuth + 360.0f) % 360.0f; 
				}
				else 
				{
					// With 10 and a new reading of 350, the arc is (360 - 350 + 10) % 360 = 20, so
					// 10 - 10 = 0.
					mAzimuth -= smoothFactorCompass*((360.0f - _newValue + mAzimuth) % 360.0f); 
					mAzimuth = (mAzimuth + 360.0f) % 360.0f; 
				}
			}
		}
	}

	// ===========================================================
	// Public Methods
	// ===========================================================

	public GeoPoint getMyLocation() 
	{  
		// A new GeoPoint is returned on each call; the result is null until the first location
		// update.
		return mLocation == null ? null : new GeoPoint(mLocation);
	}
	
	public void enableFollowLocation() {

		mFollow = true;

		if (mLocation != null)
		{ // null checks for draw
			// Animates once here; later location updates recenter without animation while
			// following.
			mMapController.animateTo(new GeoPoint(mLocation));
		}
		// mapView can be null:
		if (mMapView != null)
		{
			mMapView.postInvalidate();
		}
	}
	public void showCurrentLocation()
	{	
		// isMyLocationEnabled always returns true, so only the presence of a fix decides.
		if (isMyLocationEnabled() && mLocation != null)
		{
			mMapController.animateTo(new GeoPoint(mLocation));
		}
		if (mMapView != null)
		{
			mMapView.postInvalidate();
		}
	}
	
	public void disableFollowLocation() {
		mFollow = false;
	}

	public boolean isFollowLocationEnabled() {
		return mFollow;
	}

	public boolean enableMyLocation() 
	{
		if (isFollowLocationEnabled() && mLocation != null)
		{ // null checks for draw
			mMapController.animateTo(new GeoPoint(mLocation));
		}
		// mapView can be null:
		if (mMapView != null)
		{
			mMapView.postInvalidate();
		}
		// Always true; this method keeps no enabled state.
		return true;
	}

	public void disableMyLocation() 
	{
		// mapView can be null:
		if (mMapView != null)
		{
			mMapView.postInvalidate();
		}
	}

	
	public boolean isMyLocationEnabled() {
		return true;
	}

	public boolean enableCompass() 
	{
		boolean result = true;
		// Only one sensor listener is registered; repeated calls skip registration and return
		// true.
		if (mSensorListener == null)
		{
			mSensorListener = new SensorEventListenerProxy(mSensorManager);

			result = mSensorListener.startListening(this, Sensor.TYPE_ORIENTATION, SensorManager.SENSOR_DELAY_UI);
		}
		// mapView can be null:

		if (mMapView != null)
		{
			mMapView.postInvalidate();
		}

		return result;		
	}

	public void disableCompass() 
	{		
			  if (mSensorListener != null)
			   {
				  mSensorListener.stopListening();
			   }
			  mSensorListener = null;
			  // NaN hides the compass in draw and makes the next reading apply unsmoothed.
			  mAzimuth = Float.NaN;

			  if (mMapView != null) 
			  {
			   mMapView.postInvalidate();
			  }
	}

	public boolean isCompassEnabled() {
		return mSensorListener != null;
	}
	
	   /**
     * Gets the direction the device is pointed.
     * @return the most recent azimuth / orientations values (in degrees) from
     *         (orientation sensor, yaw) or Float.NaN if none is available
     */
	public float getOrientation() {
		return mAzimuth;
	}
	
	/**
	 * With a fix present, the runnable runs on a new thread, not the UI thread. Otherwise it is
	 * queued and false is returned.
	 */
	public boolean runOnFirstFix(final Runnable runnable) {
		if (mLocation != null) {
			new Thread(runnable).start();
			return true;
		} else {
			mRunOnFirstFix.addLast(runnable);
			return false;
		}
	}

	public void setCompass(Compass _compass)
	{
		m_compass = _compass;
	}
	
	public void setCompassNeedle(CompassNeedle _compassNeedle)
	{
		m_compassNeedle = _compassNeedle;
	}
	
	@Override
	public void onLocationUpdate(Location _location) 
	{
		mLocation = _location;
		// Runnables queued by runOnFirstFix run now, each on a new thread.
		while (!mRunOnFirstFix.isEmpty()) {
			new Thread(mRunOnFirstFix.removeFirst()).start();
		}
		
		if(mFollow)
		{
			// setCenter jumps to the position without animation.
			mMapController.setCenter(new GeoPoint(_location));
		}
		else if( (System.currentTimeMillis() - m_lastShowCurrentLocation) > 20000 )
		{
			//follow the location again after 20 seconds without map interaction
			enableFollowLocation();
			m_lastShowCurrentLocation = System.currentTimeMillis();
		}
		else
		{
			mMapView.postInvalidate();
		}
	};
	
	@Override
	public void onTargetUpdate(GeoPoint _geoPoint)
	{
		m_targetPoint = _geoPoint;
		
		// The bearing runs from the target to mMyLocation. mMyLocation is refreshed only in draw,
		// so it holds the last drawn position, or (0,0) before any draw.
		mTargetBearing=(float)m_targetPoint.bearingTo(mMyLocation);
	}
	
	public void setMapOrientationMode(int _orientationMode)
	{
		mOrientationMode = _orientationMode;
	}
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	@Override
	public boolean onScroll(MotionEvent pEvent1, MotionEvent pEvent2, float pDistanceX, float pDistanceY, MapView pMapView) 
	{
		// Scrolling stamps the interaction time and stops following, which starts the 20 second
		// wait again.
		m_lastShowCurrentLocation = System.currentTimeMillis();
		if(isFollowLocationEnabled())
		{
			disableFollowLocation();
		}
		// Returning false leaves the gesture to the map and the other overlays.
		return false;
	}
	@Override
	public boolean onDoubleTap(MotionEvent e,MapView mapView) 
	{
		m_lastShowCurrentLocation = System.currentTimeMillis();
		return false;
	}
	
	
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView)
	{
		m_lastShowCurrentLocation = System.currentTimeMillis();
		return false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event,MapView mapView) 
	{ 
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			isDown = true;
			downTimeStamp = System.currentTimeMillis();
			histX = event.getX();
			histY = event.getY();
		}
		else if(event.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Only a move left or up by more than 32 pixels from the down position sets the flag.
			if(histX - event.getX() > 32 || histY - event.getY() > 32)
			{
				hasMovedToFar = true;
			}
		}

		return false;
	}
}
