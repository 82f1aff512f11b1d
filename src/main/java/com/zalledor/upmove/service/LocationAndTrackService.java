/*
 * Runs every GPS fix through one chain on the main thread: the accuracy alarm, barometer
 * auto-calibration, altitude correction and smoothing, then the recording, the bike-computer lap,
 * the location and path listeners, the stats listener and finally navigation. The LocalBinder
 * methods change the shared fields this chain reads, and starting a recording, navigation or a lap
 * switches GPS on through ensureGps. One main-looper handler carries the GPS timeout check, the
 * repeating autosave and the heart-rate status posts, and onDestroy clears it. Each strap beat
 * updates running heart-rate statistics for the lap builder and the listener, and the lap builder
 * is locked because stopCycloStats may arrive from a worker thread.
 */
package com.zalledor.upmove.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.dsi.ant.AntInterface;
import com.google.gson.Gson;
import com.zalledor.upmove.R;
import com.zalledor.upmove.barometer.PressureReferencePoint;
import com.zalledor.upmove.config.Constants;
import com.zalledor.upmove.data.AutoSaveTrack;
import com.zalledor.upmove.data.ElevationDifferenceContainer;
import com.zalledor.upmove.data.NavTour;
import com.zalledor.upmove.data.TrackPoint;
import com.zalledor.upmove.data.api.CategorieRoadType;
import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.listener.CycleStatsListener;
import com.zalledor.upmove.listener.HeartRateListener;
import com.zalledor.upmove.listener.LocTracServiceListener;
import com.zalledor.upmove.listener.NavigationListener;
import com.zalledor.upmove.listener.RecordingTrackListener;
import com.zalledor.upmove.listener.StatsListener;
import com.zalledor.upmove.listener.UpmoveLocationListener;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.GPXUtilities;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.osmdroid.util.GeoPoint;

import strap.ChestStrap;

/**
 * Started and locally bound service that owns GPS, the tour recording (TrackBuilder), navigation
 * along a tour or to a point, the bike-computer lap (CycloCompBuilder), the heart-rate strap and
 * the barometer. Fixes arrive on the main looper, so all listeners are called on the main thread.
 */
public class LocationAndTrackService extends Service implements LocationListener, SensorEventListener {
	private static final String TAG = LocationAndTrackService.class.getSimpleName();
	/**
	 * The autosave JSON file lives in the app's files directory; it is deleted when a recording
	 * stops, or when a new one starts without appending to it.
	 */
	private static final String AUTOSAVE_FILE = "autosave.json";

	/**
	 * All delayed work goes to the main looper, so it runs on the same thread as the fixes and the
	 * binder calls.
	 */
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final LocalBinder m_binder = new LocalBinder();
	private SharedPreferences m_shared;
	private LocationManager m_locationManager;
	private SensorManager m_sensorManager;
	private TrackBuilder m_trackBuilder;
	private CycloCompBuilder m_cycloCompBuilder;

	/**
	 * These three are set by startLocationUpdates and kept when GPS stops, so ensureGps can
	 * restart updates with them.
	 */
	private StatsListener m_statsListener;
	private LocTracServiceListener m_serviceListener;
	private UpmoveLocationListener m_locationListener;
	private final Vector<UpmoveLocationListener> m_pathListeners = new Vector<UpmoveLocationListener>();

	/**
	 * Tracks only this service's own request for updates, not whether the GPS provider is enabled.
	 */
	private boolean m_isGpsOn = false;
	private boolean m_isRecording = false;
	private boolean m_isPaused = false;
	/**
	 * Ascent and descent of the current recording, replaced on every recorded fix by the container
	 * the track builder returns, and reported to the stats listener.
	 */
	private ElevationDifferenceContainer m_edc = new ElevationDifferenceContainer();
	private double m_distance = 0;
	/**
	 * Sum and count of the speeds of moving, unpaused fixes, from which the average speed is
	 * formed.
	 */
	private double m_speedSum = 0;
	private int m_speedCount = 0;
	/**
	 * A sliding window of the last ELEVATION_SMOOTHING_FACTOR corrected altitudes, whose average
	 * is passed to both builders.
	 */
	private final LinkedList<Double> m_altitudes = new LinkedList<Double>();
	/**
	 * Set after a barometer recalibration, so the altitude jump between the old and the new
	 * reference is not counted as ascent or descent.
	 */
	private boolean m_ignoreNextAltitudeDifference = false;
	/**
	 * Set by startCycloStats, so the lap's first fix adds no altitude difference.
	 */
	private boolean m_isNewLap = false;

	// navigation: the tour's points in travel order with cumulative distance and ascent
	private NavTour m_navTour;
	private boolean m_isReverse;
	/**
	 * Parallel arrays where index 0 is the first point in travel direction; distance and ascent
	 * add up from that point, and a null m_navLat means there are no usable tour points.
	 */
	private double[] m_navLat, m_navLon, m_navDist, m_navAscent;
	private TrackPoint m_navTarget;
	private NavigationListener m_navListener1, m_navListener2;
	private RecordingTrackListener m_navTrackListener;
	private boolean m_navStarted, m_navFinished;
	/**
	 * m_navIndex only moves forward, so the search skips segments before the last match;
	 * m_navStatus is the last status sent and is used to report changes only.
	 */
	private int m_navIndex, m_navStatus;

	// heart rate
	private boolean m_isHRMRunning = false;
	private HeartRateListener m_hrmListener;
	private ChestStrap m_strap;
	/**
	 * Running statistics since the last startHeartRateMonitoring; a count of 0 means no beat has
	 * arrived yet.
	 */
	private int m_hrCurrent, m_hrMin, m_hrMax, m_hrCount;
	private long m_hrSum;

	// settings and barometer
	private int m_gpsTimeoutMinutes = 0;
	private int m_gpsWarningMeters = 50;
	/**
	 * Remembers whether the previous fix was inaccurate, so the alarm sounds only when the
	 * accuracy turns bad.
	 */
	private boolean m_isAccuracyBad = false;
	private boolean m_isBarometerOn, m_isBarometerAutomatic;
	/**
	 * The reference pair for barometric height, a pressure measured at a known altitude; a
	 * reference pressure of 0 means no calibration yet.
	 */
	private float m_refPressure, m_refAltitude;
	/**
	 * Latest pressure reading in hPa; 0 means no reading, which turns barometric altitude off.
	 */
	private float m_pressure = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		m_shared = getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		m_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		m_sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		m_trackBuilder = new TrackBuilder();
		m_cycloCompBuilder = new CycloCompBuilder(this);
		// readConfig needs m_shared and m_sensorManager, so it must run after both are set above.
		readConfig();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky restart; no intent data is read, so every start command has the same effect.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return m_binder;
	}

	@Override
	public void onDestroy() {
		m_locationManager.removeUpdates(this);
		m_sensorManager.unregisterListener(this);
		// Closes the strap and drops the heart-rate listener through the binder's own stop method.
		m_binder.stopHeartRateMonitoring();
		// Removing every callback ends the autosave loop and any pending timeout check or status
		// post, which would otherwise still run after destruction.
		m_handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	private void readConfig() {
		m_gpsTimeoutMinutes = m_shared.getInt(Constants.CONFIG_GPSTIMEOUT, 0);
		m_gpsWarningMeters = m_shared.getInt(Constants.CONFIG_GPSWARNING, 50);
		m_isBarometerOn = m_shared.getBoolean(Constants.CONFIG_BAROMETER, false);
		m_isBarometerAutomatic = m_shared.getBoolean(Constants.CONFIG_BAROMETER_AUTOMATIC, true);
		m_refPressure = m_shared.getFloat(Constants.BAROMETER_REFERENCE_PRESSURE, 0f);
		m_refAltitude = m_shared.getFloat(Constants.BAROMETER_REFERENCE_ALTITUDE, 0f);
		// Unregistering first means a later settings change cannot register the pressure listener
		// twice, and it drops the listener when the barometer was switched off.
		m_sensorManager.unregisterListener(this);
		Sensor pressure = m_sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
		if (m_isBarometerOn && pressure != null) {
			m_sensorManager.registerListener(this, pressure, SensorManager.SENSOR_DELAY_NORMAL);
		} else {
			// With the barometer off or no pressure sensor, a zero pressure makes
			// barometricAltitude return null, so the GPS altitude is used instead.
			m_pressure = 0;
		}
	}

	/** Height from the last pressure reading against the stored reference point, or null. */
	private Double barometricAltitude() {
		// Both a pressure reading and a calibrated reference are needed.
		if (m_pressure <= 0 || m_refPressure <= 0) {
			return null;
		}
		float std = SensorManager.PRESSURE_STANDARD_ATMOSPHERE;
		// The difference between the two standard-atmosphere heights is added to the reference
		// altitude; for example, a reading 40 m higher than the reference with a reference
		// altitude of 500 gives 540.
		return (double) (m_refAltitude + SensorManager.getAltitude(std, m_pressure) - SensorManager.getAltitude(std, m_refPressure));
	}

	// ---- GPS

	@Override
	public void onLocationChanged(Location _location) {
		// The work is done on a copy, so the altitude corrections below leave the Location handed
		// in by LocationManager unchanged.
		Location fix = new Location(_location);
		// while tracking, the warning signal sounds once when the accuracy turns worse than the set value
		boolean bad = (m_isRecording || m_cycloCompBuilder.isActive()) && _location.getAccuracy() > m_gpsWarningMeters;
		if (bad && !m_isAccuracyBad) {
			// Each alarm gets its own MediaPlayer, released when playback completes; create
			// returns null on failure, and then nothing plays.
			MediaPlayer alarm = MediaPlayer.create(this, R.raw.alarm);
			if (alarm != null) {
				alarm.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer _player) {
						_player.release();
					}
				});
				alarm.start();
			}
		}
		// Stored after the check, so a fix back within the limit re-arms the alarm for the next
		// inaccurate fix.
		m_isAccuracyBad = bad;
		// Auto-calibration takes the current pressure as reference and the GPS altitude minus
		// DELTA_GEOID_WSG84 as its height. It needs a reading, automatic mode, a precise fix and
		// the gateway flag; clearing the flag makes it happen once per request.
		if (m_pressure > 0 && m_isBarometerAutomatic && _location.hasAltitude()
				&& _location.getAccuracy() <= Constants.DEFAULT_MIN_REQUIRED_ACCURACY
				&& UpmoveApiGateway.getInstance().isAutomaticBarometerCalibrationNeeded()) {
			m_refPressure = m_pressure;
			m_refAltitude = (float) (_location.getAltitude() - Constants.DELTA_GEOID_WSG84);
			m_shared.edit().putFloat(Constants.BAROMETER_REFERENCE_PRESSURE, m_refPressure)
					.putFloat(Constants.BAROMETER_REFERENCE_ALTITUDE, m_refAltitude).commit();
			UpmoveApiGateway.getInstance().setAutomaticBarometerCalibrationNeeded(false);
			m_ignoreNextAltitudeDifference = true;
		}
		// Altitude precedence: barometric height when available, otherwise GPS altitude minus
		// DELTA_GEOID_WSG84; a fix without altitude is left as it is.
		Double baroAltitude = barometricAltitude();
		if (baroAltitude != null) {
			fix.setAltitude(baroAltitude);
		} else if (fix.hasAltitude()) {
			fix.setAltitude(fix.getAltitude() - Constants.DELTA_GEOID_WSG84);
		}
		// For a fix without altitude, getAltitude gives 0.0 and the average stays at that value;
		// only real altitudes enter the window.
		double averageAltitude = fix.getAltitude();
		if (fix.hasAltitude()) {
			m_altitudes.add(fix.getAltitude());
			// Example with a factor of 3: a window of 500, 502 and 504 that receives 506 drops 500
			// and averages 504.
			if (m_altitudes.size() > Constants.ELEVATION_SMOOTHING_FACTOR) {
				m_altitudes.removeFirst();
			}
			double sum = 0;
			for (Double a : m_altitudes) {
				sum += a;
			}
			averageAltitude = sum / m_altitudes.size();
		}
		// The flag is used up by this one fix, whether or not a recording or lap receives it.
		boolean ignore = m_ignoreNextAltitudeDifference;
		m_ignoreNextAltitudeDifference = false;

		ElevationDifferenceContainer recordingEdc = null;
		if (m_isRecording) {
			recordingEdc = m_trackBuilder.addLocation(fix, averageAltitude, ignore);
			m_edc = recordingEdc;
			// The distance is taken from the builder's current track rather than summed up here.
			m_distance = m_trackBuilder.getCurrentTrackAsAutoSaveTrack().m_distanceToDisplay;
			// Speeds at or below 0.5 m/s and paused fixes are left out, so standing still does not
			// pull the average down.
			if (!m_isPaused && fix.getSpeed() > 0.5) {
				m_speedSum += fix.getSpeed();
				m_speedCount++;
			}
		}
		// Locked because startCycloStats and stopCycloStats change the lap builder, the latter
		// possibly from a worker thread; the recording's container, null when not recording, is
		// passed along.
		synchronized (m_cycloCompBuilder) {
			if (m_cycloCompBuilder.isActive()) {
				// a new lap's first fix keeps its altitude but adds no difference to the last lap's
				m_cycloCompBuilder.addLocation(fix, averageAltitude, recordingEdc, ignore || m_isNewLap);
				m_isNewLap = false;
			}
		}
		if (m_locationListener != null) {
			m_locationListener.onLocationUpdate(fix);
		}
		// Iterating over a copy means a listener that changes the path listeners during its
		// callback cannot disturb the loop.
		for (UpmoveLocationListener l : new Vector<UpmoveLocationListener>(m_pathListeners)) {
			l.onLocationUpdate(fix);
		}
		if (m_statsListener != null) {
			// The average speed is 0 before the first counted fix. The ascent, descent and
			// distance of a finished recording are still reported until the next startRecording
			// resets them.
			m_statsListener.onStatsUpdate((double) fix.getSpeed(), fix.getAltitude(), m_edc.altitudeUp, m_edc.altitudeDown,
					m_speedCount > 0 ? m_speedSum / m_speedCount : 0.0, m_distance, fix.getAccuracy());
		}
		// Navigation runs last and returns at once when neither a target point nor tour points are
		// set.
		navigate(fix);
	}

	@Override
	public void onProviderEnabled(String _provider) {
		// Only the GPS provider matters, because updates are only ever requested from it.
		if (m_serviceListener != null && LocationManager.GPS_PROVIDER.equals(_provider)) {
			m_serviceListener.onGPSStatusUpdate(true);
		}
	}

	@Override
	public void onProviderDisabled(String _provider) {
		if (m_serviceListener != null && LocationManager.GPS_PROVIDER.equals(_provider)) {
			m_serviceListener.onGPSStatusUpdate(false);
		}
	}

	@Override
	public void onStatusChanged(String _provider, int _status, Bundle _extras) {
	}

	private void ensureGps() {
		if (!m_isGpsOn) {
			// Restarts updates with the listeners kept from the last startLocationUpdates, which
			// also arms the timeout.
			m_binder.startLocationUpdates(m_statsListener, m_serviceListener, m_locationListener);
		}
	}

	/**
	 * Checks once the GPS timeout (minutes, 0 = off) has passed: a recording still paused is
	 * reported, while with nothing running GPS is switched off and then reported.
	 */
	private final Runnable m_gpsTimeoutCheck = new Runnable() {
		public void run() {
			if (m_isRecording) {
				if (m_isPaused && m_serviceListener != null) {
					m_serviceListener.onGPSTimeout();
				}
			} else if (m_isGpsOn && m_navTour == null && m_navTarget == null && !m_cycloCompBuilder.isActive()) {
				m_binder.stopLocationUpdates();
				if (m_serviceListener != null) {
					m_serviceListener.onGPSTimeout();
				}
			}
		}
	};

	private void scheduleGpsTimeout() {
		// Any earlier check is dropped first, so each call restarts the full wait; 5 minutes, for
		// example, gives a check 300000 ms after the last call.
		m_handler.removeCallbacks(m_gpsTimeoutCheck);
		// With GPS off there is nothing to time out.
		if (m_gpsTimeoutMinutes > 0 && m_isGpsOn) {
			m_handler.postDelayed(m_gpsTimeoutCheck, m_gpsTimeoutMinutes * 60000L);
		}
	}

	// ---- autosave

	private File autosaveFile() {
		return new File(getFilesDir(), AUTOSAVE_FILE);
	}

	private final Runnable m_autosave = new Runnable() {
		public void run() {
			try {
				// The whole current track is rewritten on every round, and the AUTOSAVE preference
				// is set after each successful write.
				Writer w = new FileWriter(autosaveFile());
				new Gson().toJson(m_trackBuilder.getCurrentTrackAsAutoSaveTrack(), w);
				w.close();
				m_shared.edit().putBoolean(Constants.AUTOSAVE, true).commit();
			} catch (Exception e) {
				Log.w(TAG, "autosave failed", e);
			}
			// The loop reschedules itself even after a failed write, so it ends only through
			// removeCallbacks in startRecording, stopRecording or onDestroy.
			m_handler.postDelayed(this, Constants.AUTOSAVE_TIMER);
		}
	};

	/**
	 * Any failure, including a missing file, gives null, and startRecording passes that null on to
	 * startTrack when appending.
	 */
	private AutoSaveTrack loadAutosave() {
		try {
			Reader r = new FileReader(autosaveFile());
			AutoSaveTrack ast = new Gson().fromJson(r, AutoSaveTrack.class);
			r.close();
			return ast;
		} catch (Exception e) {
			Log.w(TAG, "no autosaved track", e);
			return null;
		}
	}

	// ---- navigation

	private void resetNavigation() {
		m_navTour = null;
		m_navTarget = null;
		// Clearing m_navLat makes isNavigating return false and makes navigate ignore the tour.
		m_navLat = null;
		m_navStarted = false;
		m_navFinished = false;
		m_navIndex = 0;
		m_navStatus = 0;
	}

	private static double distance(double _lat1, double _lon1, double _lat2, double _lon2) {
		float[] result = new float[1];
		// Location.distanceBetween writes the distance in metres into result[0].
		Location.distanceBetween(_lat1, _lon1, _lat2, _lon2, result);
		return result[0];
	}

	/**
	 * Tour navigation: before the start the target is the start point; within
	 * NAV_START_FINISH_TOLERANCE of it (or, farther than NAV_START_TOLERANCE from it, on the track)
	 * the tour is entered. Then the fix is matched to the nearest track segment from the current
	 * progress on: within NAV_ON_TRACK_TOLERANCE it is on track (target: the next track point),
	 * otherwise outside (target: the nearest track point). Within NAV_FINISH_TOLERANCE of the
	 * finish with less than NAV_ON_TRACK_TOLERANCE of track left it is at the finish, reported once.
	 */
	private void navigate(Location _fix) {
		double lat = _fix.getLatitude();
		double lon = _fix.getLongitude();
		int status;
		double toTrack, passed, remainingAltitude, targetLat, targetLon, toFinish;
		// Point navigation: the distance to the target serves as both the distance to the track
		// and the distance to the finish; once within NAV_FINISH_TOLERANCE, every later fix
		// reports AFTER_FINISH.
		if (m_navTarget != null) {
			toTrack = distance(lat, lon, m_navTarget.lat, m_navTarget.lon);
			toFinish = toTrack;
			passed = 0;
			remainingAltitude = 0;
			targetLat = m_navTarget.lat;
			targetLon = m_navTarget.lon;
			status = Constants.NAV_STATUS_POINT_NAV;
			if (m_navFinished) {
				status = Constants.NAV_STATUS_AFTER_FINISH;
			} else if (toTrack <= Constants.NAV_FINISH_TOLERANCE) {
				m_navFinished = true;
				status = Constants.NAV_STATUS_AT_FINISH;
			}
		} else if (m_navTour != null && m_navLat != null) {
			int n = m_navLat.length;
			// nearest point on the segments from the current progress on, in a local metric plane
			double cos = Math.cos(Math.toRadians(lat));
			double mPerDeg = 111319.49;
			// best is at most n-2, and the loop always checks at least one segment because
			// setNavigationPoints keeps two or more points, so best+1 below is always a valid
			// index.
			int best = m_navIndex;
			double bestD = Double.MAX_VALUE, bestT = 0;
			for (int i = m_navIndex; i < n - 1; i++) {
				// Coordinates are shifted so that the fix sits at the origin; a and b are the ends
				// of the segment, in metres.
				double ax = (m_navLon[i] - lon) * cos * mPerDeg, ay = (m_navLat[i] - lat) * mPerDeg;
				double bx = (m_navLon[i + 1] - lon) * cos * mPerDeg, by = (m_navLat[i + 1] - lat) * mPerDeg;
				double dx = bx - ax, dy = by - ay, len2 = dx * dx + dy * dy;
				// t projects the origin onto the segment, clamped to [0,1], and a zero-length
				// segment uses its start; for example, a=(-10,5) and b=(10,5) give t=0.5 and d=5.
				double t = len2 > 0 ? Math.max(0, Math.min(1, -(ax * dx + ay * dy) / len2)) : 0;
				double d = Math.hypot(ax + t * dx, ay + t * dy);
				// Strict less-than keeps the earliest segment on a tie, so progress does not jump
				// ahead past an equally close match.
				if (d < bestD) {
					bestD = d;
					best = i;
					bestT = t;
				}
			}
			double toStart = distance(lat, lon, m_navLat[0], m_navLon[0]);
			double total = m_navDist[n - 1];
			status = Constants.NAV_STATUS_BEFORE_START;
			if (!m_navStarted) {
				if (toStart <= Constants.NAV_START_FINISH_TOLERANCE) {
					m_navStarted = true;
					status = Constants.NAV_STATUS_AT_START;
				} else if (toStart > Constants.NAV_START_TOLERANCE && bestD <= Constants.NAV_ON_TRACK_TOLERANCE) {
					m_navStarted = true;
					status = Constants.NAV_STATUS_AT_TRACK;
				}
			}
			if (m_navStarted) {
				// Progress is fixed at this segment, so the next fix searches only from here on.
				m_navIndex = best;
				// Example: cumulative distances of 1000 and 1200 at best and best+1, with t 0.25,
				// give 1050 passed.
				passed = m_navDist[best] + bestT * (m_navDist[best + 1] - m_navDist[best]);
				toTrack = bestD;
				// Remaining ascent is interpolated the same way: the total ascent minus the ascent
				// reached at the matched point.
				remainingAltitude = m_navAscent[n - 1] - m_navAscent[best] - bestT * (m_navAscent[best + 1] - m_navAscent[best]);
				double toEnd = distance(lat, lon, m_navLat[n - 1], m_navLon[n - 1]);
				if (m_navFinished) {
					status = Constants.NAV_STATUS_AFTER_FINISH;
				} else if (toEnd <= Constants.NAV_FINISH_TOLERANCE && total - passed <= Constants.NAV_ON_TRACK_TOLERANCE) {
					m_navFinished = true;
					status = Constants.NAV_STATUS_AT_FINISH;
				} else if (status != Constants.NAV_STATUS_AT_START) {
					status = bestD <= Constants.NAV_ON_TRACK_TOLERANCE ? Constants.NAV_STATUS_AT_TRACK : Constants.NAV_STATUS_OUTSIDE_TRACK;
				}
				if (m_navFinished) {
					targetLat = m_navLat[n - 1];
					targetLon = m_navLon[n - 1];
				} else if (status == Constants.NAV_STATUS_OUTSIDE_TRACK) {
					targetLat = m_navLat[best] + bestT * (m_navLat[best + 1] - m_navLat[best]);
					targetLon = m_navLon[best] + bestT * (m_navLon[best + 1] - m_navLon[best]);
				} else {
					// At the end of a segment (t=1) the target moves one point further on, capped
					// at the last point.
					int next = Math.min(bestT < 1 ? best + 1 : best + 2, n - 1);
					targetLat = m_navLat[next];
					targetLon = m_navLon[next];
				}
			} else {
				passed = 0;
				// Before the start all distances refer to the start point, so toFinish is the
				// whole tour length.
				toTrack = toStart;
				remainingAltitude = m_navAscent[n - 1];
				targetLat = m_navLat[0];
				targetLon = m_navLon[0];
			}
			toFinish = total - passed;
		} else {
			return;
		}
		// Every navigated fix is passed on as a path point, before the targets and the status.
		if (m_navTrackListener != null) {
			m_navTrackListener.onNewTrackPointUpate(new GeoPoint(lat, lon));
		}
		GeoPoint target = new GeoPoint(targetLat, targetLon);
		if (m_navListener1 != null) {
			m_navListener1.onTargetUpdate(target);
		}
		if (m_navListener2 != null) {
			m_navListener2.onTargetUpdate(target);
		}
		if (m_serviceListener != null) {
			// The status is announced only when it changes, while the distances are sent on every
			// fix.
			if (status != m_navStatus) {
				m_serviceListener.onNavigationStatusUpdate(status);
			}
			m_serviceListener.onNavigationDistanceUpdate((int) toTrack, (int) toFinish, (int) passed, remainingAltitude);
		}
		m_navStatus = status;
	}

	// ---- heart rate

	private void postHRMStatus(final int _status, final String _message) {
		// The post moves delivery to the main thread, and the listener is read only when the
		// runnable runs, so a status posted before a listener change reaches the new listener, or
		// none.
		m_handler.post(new Runnable() {
			public void run() {
				if (m_hrmListener != null) {
					m_hrmListener.onHRMStatusChange(_status, _message);
				}
			}
		});
	}

	private final ChestStrap.BeatListener m_beatListener = new ChestStrap.BeatListener() {
		public void onBeat(int _bpm) {
			m_hrCurrent = _bpm;
			m_hrSum += _bpm;
			m_hrCount++;
			// The first beat seeds the minimum because m_hrMin starts at 0; for example, beats of
			// 120, 110 and 130 give a minimum of 110, a maximum of 130 and an average of 120.
			m_hrMin = m_hrCount == 1 ? _bpm : Math.min(m_hrMin, _bpm);
			m_hrMax = Math.max(m_hrMax, _bpm);
			// Integer division truncates, so a sum of 241 over 2 beats gives 120.
			int avg = (int) (m_hrSum / m_hrCount);
			// The lap builder receives every beat, even when no listener is set.
			m_cycloCompBuilder.addHeartBeat(m_hrCurrent, avg, m_hrMin, m_hrMax);
			// The listener is read once into a local, so a stopHeartRateMonitoring that nulls the
			// field between the check and the call does no harm.
			HeartRateListener l = m_hrmListener;
			if (l != null) {
				l.onHRMStatsUpdate(m_hrCurrent, avg, m_hrMin, m_hrMax);
			}
		}
	};

	// ---- sensor

	@Override
	public void onSensorChanged(SensorEvent _event) {
		// For TYPE_PRESSURE, values[0] is the pressure in hPa; only the latest reading is kept,
		// and it takes effect on the next fix.
		m_pressure = _event.values[0];
	}

	@Override
	public void onAccuracyChanged(Sensor _sensor, int _accuracy) {
	}

	/**
	 * The binder the screens cast to ILocationAndTrackService; it works on the service's state.
	 */
	public class LocalBinder extends Binder implements ILocationAndTrackService {

		public void startLocationUpdates(StatsListener _stats, LocTracServiceListener _service, UpmoveLocationListener _location) {
			m_statsListener = _stats;
			m_serviceListener = _service;
			m_locationListener = _location;
			// Minimum interval 1000 ms and minimum distance 0 m, delivered on the main looper;
			// calling again re-registers the same listener with these settings.
			m_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, LocationAndTrackService.this, Looper.getMainLooper());
			m_isGpsOn = true;
			scheduleGpsTimeout();
		}

		public void stopLocationUpdates() {
			m_locationManager.removeUpdates(LocationAndTrackService.this);
			m_isGpsOn = false;
			m_handler.removeCallbacks(m_gpsTimeoutCheck);
		}

		public void addPathLLToLocationUpdates(UpmoveLocationListener _listener) {
			// contains uses equals, so the same listener object is held only once.
			if (!m_pathListeners.contains(_listener)) {
				m_pathListeners.add(_listener);
			}
		}

		public void removePathLLFromLocationUpdates() {
			m_pathListeners.clear();
		}

		public void startRecording(int _categoryId, CategorieRoadType _roadType, boolean _hasAutosavedTrack, boolean _appendToAutosavedTrack) {
			int roadType = _roadType != null ? _roadType.getId() : 0;
			// When appending, the track loaded from the autosave file is continued, or null if it
			// could not be read; otherwise an old autosave file is deleted so it cannot be loaded
			// later.
			if (_appendToAutosavedTrack) {
				m_trackBuilder.startTrack(_categoryId, roadType, true, loadAutosave());
			} else {
				if (_hasAutosavedTrack) {
					autosaveFile().delete();
				}
				m_trackBuilder.startTrack(_categoryId, roadType, false, null);
			}
			// A new track always starts unpaused, whatever state the previous one was left in.
			m_trackBuilder.unpauseTrack();
			m_isRecording = true;
			m_isPaused = false;
			// The statistics start from zero for every recording, including one that appends to an
			// autosave.
			m_edc = new ElevationDifferenceContainer();
			m_distance = 0;
			m_speedSum = 0;
			m_speedCount = 0;
			// Removing first prevents two autosave loops if startRecording is called twice.
			m_handler.removeCallbacks(m_autosave);
			m_handler.postDelayed(m_autosave, Constants.AUTOSAVE_TIMER);
			ensureGps();
		}

		public boolean stopRecording(String _tourName) {
			if (!m_isRecording) {
				return false;
			}
			// The autosave loop stops before the builder finishes the track, and the autosave file
			// is removed whether or not saving succeeded.
			m_handler.removeCallbacks(m_autosave);
			m_isRecording = false;
			boolean saved = m_trackBuilder.stopTrack(_tourName, LocationAndTrackService.this);
			autosaveFile().delete();
			m_trackBuilder.setRecordingListener(null);
			// GPS is left on; only the timeout is re-armed.
			scheduleGpsTimeout();
			return saved;
		}

		public boolean isRecording() {
			return m_isRecording;
		}

		public void pauseRecording() {
			if (m_isRecording) {
				m_isPaused = true;
				m_trackBuilder.pauseTrack();
				// Re-arming lets m_gpsTimeoutCheck report a long pause; unpausing does not cancel
				// the check, which then finds the recording running and does nothing.
				scheduleGpsTimeout();
			}
		}

		public void unpauseRecording() {
			if (m_isRecording) {
				m_isPaused = false;
				m_trackBuilder.unpauseTrack();
			}
		}

		public void setRoadType(CategorieRoadType _roadType) {
			if (m_isRecording && _roadType != null) {
				// A null getRising_aid counts as false.
				m_trackBuilder.setRoadType(_roadType.getId(), Boolean.TRUE.equals(_roadType.getRising_aid()));
			}
		}

		public PointOfInterest setPOI(String _name) {
			return m_isRecording ? m_trackBuilder.setPOI(_name) : null;
		}

		public RoadMap setRoadMap(int _iconId) {
			return m_isRecording ? m_trackBuilder.setRoadMap(_iconId) : null;
		}

		public void deleteRoadMap(int _recordingIndex) {
			if (m_isRecording) {
				m_trackBuilder.deleteRoadMap(_recordingIndex);
			}
		}

		public void editRoadMap(int _recordingIndex, String _text) {
			if (m_isRecording) {
				m_trackBuilder.editRoadMap(_recordingIndex, _text);
			}
		}

		public void deletePointOfInterest(int _recordingIndex) {
			if (m_isRecording) {
				m_trackBuilder.deletePOI(_recordingIndex);
			}
		}

		public Vector<RoadMap> getCurrentRecordingRoadMaps() {
			return m_trackBuilder.getRoadMaps();
		}

		public Vector<PointOfInterest> getCurrentRecordingPOIs() {
			return m_trackBuilder.getPOIs();
		}

		public RoadType getCurrentRoadType() {
			return m_isRecording ? m_trackBuilder.getCurrentRoadType() : null;
		}

		public int getCurrentRecordingCategoryId() {
			return m_trackBuilder.getCategoryId();
		}

		public void setRecordingTrackListener(RecordingTrackListener _listener) {
			m_trackBuilder.setRecordingListener(_listener);
		}

		public void removeRecordingTrackListener() {
			m_trackBuilder.setRecordingListener(null);
		}

		public void startNavigating(NavTour _tour, boolean _reverseDirection) {
			// The reset also clears any target point, so tour and point navigation never run
			// together; the tour's points must follow through setNavigationPoints.
			resetNavigation();
			m_navTour = _tour;
			m_isReverse = _reverseDirection;
			ensureGps();
		}

		public void setNavigationPoints(List<GPXUtilities.WptPt> _points) {
			// Progress restarts whenever new points arrive; fewer than two points leave m_navLat
			// null, so navigation waits.
			m_navStarted = false;
			m_navFinished = false;
			m_navIndex = 0;
			m_navStatus = 0;
			m_navLat = null;
			if (_points == null || _points.size() < 2) {
				return;
			}
			int n = _points.size();
			m_navLat = new double[n];
			m_navLon = new double[n];
			m_navDist = new double[n];
			m_navAscent = new double[n];
			for (int i = 0; i < n; i++) {
				// A reversed tour reads the list backwards, so index i always follows the travel
				// direction, and q is the point before p in that order.
				GPXUtilities.WptPt p = _points.get(m_isReverse ? n - 1 - i : i);
				m_navLat[i] = p.lat;
				m_navLon[i] = p.lon;
				if (i > 0) {
					GPXUtilities.WptPt q = _points.get(m_isReverse ? n - i : i - 1);
					// Example: three points 100 m and 50 m apart give distances of 0, 100 and 150.
					m_navDist[i] = m_navDist[i - 1] + distance(q.lat, q.lon, p.lat, p.lon);
					// Only climbs add to the ascent; for example, elevations of 500, 520, 510 and
					// 530 give 0, 20, 20 and 40.
					m_navAscent[i] = m_navAscent[i - 1] + Math.max(0, p.ele - q.ele);
				}
			}
		}

		public void setNavigationPoint(TrackPoint _target) {
			resetNavigation();
			// The reset cleared m_navTour, so isNavigating stays false during point navigation.
			m_navTarget = _target;
			ensureGps();
		}

		public void setNavigationListener(NavigationListener _first, NavigationListener _second) {
			m_navListener1 = _first;
			m_navListener2 = _second;
		}

		public void setNavigatingTrackListener(RecordingTrackListener _listener) {
			m_navTrackListener = _listener;
		}

		public void stopNavigating() {
			resetNavigation();
			m_navListener1 = null;
			m_navListener2 = null;
			m_navTrackListener = null;
			scheduleGpsTimeout();
		}

		public boolean isNavigating() {
			return m_navTour != null && m_navLat != null;
		}

		public NavTour getNavigatingTour() {
			return m_navTour;
		}

		public boolean isReverseDirection() {
			return m_isReverse;
		}

		public boolean startHeartRateMonitoring(final int _type, final String _btAddress, HeartRateListener _listener) {
			// Unknown types are refused before any running monitor is touched.
			if (_type != Constants.HRM_BLUETOOTH && _type != Constants.HRM_ANTPLUS) {
				return false;
			}
			// Stopping first closes any previous strap; the lines below then reset the statistics.
			stopHeartRateMonitoring();
			m_hrmListener = _listener;
			m_isHRMRunning = true;
			m_hrCurrent = m_hrMin = m_hrMax = m_hrCount = 0;
			m_hrSum = 0;
			// SEARCHING is posted before the connect runnable, and the handler keeps posting
			// order, so CONNECTED or FAILED always follows it.
			postHRMStatus(Constants.HRM_STATUS_SEARCHING, "Suche Brustgurt...");
			// Connecting is deferred to the main looper, so this method returns at once and the
			// outcome arrives as a status.
			m_handler.post(new Runnable() {
				public void run() {
					String failure = null;
					if (_type == Constants.HRM_ANTPLUS && !AntInterface.hasAntSupport(LocationAndTrackService.this)) {
						failure = "Dieses Ger\u00e4t unterst\u00fctzt kein ANT+.";
					} else {
						// A null address is passed for ANT+; a null strap is treated as a failed
						// connection.
						m_strap = ChestStrap.connect(_type == Constants.HRM_BLUETOOTH ? _btAddress : null, m_beatListener);
						if (m_strap == null) {
							failure = "Keine Verbindung zum Brustgurt.";
						}
					}
					if (failure != null) {
						m_isHRMRunning = false;
						postHRMStatus(Constants.HRM_STATUS_FAILED, failure);
					} else {
						postHRMStatus(Constants.HRM_STATUS_CONNECTED, "Brustgurt verbunden.");
					}
				}
			});
			// True only means the request was accepted, not that the strap is connected.
			return true;
		}

		public boolean resumeHeartRateMonitoring(HeartRateListener _listener) {
			if (!m_isHRMRunning) {
				return false;
			}
			// The statistics keep running; only the receiver of updates changes.
			m_hrmListener = _listener;
			return true;
		}

		public void stopHeartRateMonitoring() {
			if (m_strap != null) {
				m_strap.close();
				m_strap = null;
			}
			m_isHRMRunning = false;
			// Status posts still pending find no listener and are dropped.
			m_hrmListener = null;
		}

		public boolean isHRMRunning() {
			return m_isHRMRunning;
		}

		public void startCycloStats(int _categoryId) {
			synchronized (m_cycloCompBuilder) {
				m_cycloCompBuilder.start(_categoryId);
				// Marks the lap's first fix so that it adds no altitude difference.
				m_isNewLap = true;
			}
			ensureGps();
		}

		public boolean stopCycloStats() {
			boolean saved;
			synchronized (m_cycloCompBuilder) {
				saved = m_cycloCompBuilder.stop();
			}
			// scheduleGpsTimeout works on the main-thread handler, so it is posted here rather
			// than called from what may be a worker thread.
			m_handler.post(new Runnable() {
				public void run() {
					scheduleGpsTimeout();
				}
			});
			return saved;
		}

		public boolean isCycloActive() {
			return m_cycloCompBuilder.isActive();
		}

		public void setCycloStatsListener(CycleStatsListener _listener) {
			m_cycloCompBuilder.setCycloStatsListener(_listener);
		}

		public long getStartTimeChrono() {
			return m_cycloCompBuilder.getStartTimeChrono();
		}

		public void alertConfigChanged() {
			// The settings are read first, then the builders update, and finally the timeout is
			// re-armed with the possibly changed number of minutes.
			readConfig();
			m_trackBuilder.onConfigChanged();
			m_cycloCompBuilder.onConfigChanged();
			scheduleGpsTimeout();
		}

		public PressureReferencePoint getCurrentBarometerData() {
			// Without a calibrated reference, the height falls back to the standard-atmosphere
			// height of the pressure reading alone.
			if (m_pressure <= 0) {
				return null;
			}
			Double height = barometricAltitude();
			return new PressureReferencePoint(m_pressure, height != null ? height
					: SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, m_pressure));
		}
	}
}
