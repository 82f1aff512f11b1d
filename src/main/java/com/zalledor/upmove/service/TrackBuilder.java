/*
 * Turns a stream of Android location fixes into a recorded track. addLocation throttles fixes by
 * time and distance, then passes them through a grade-based outlier filter and a sliding-window
 * altitude smoother, stores the result as a GPX waypoint and adds up distance, ascent and descent.
 * Road types, road-map entries and points of interest are stamped with the overall distance at the
 * moment they are set. startTrack must run first because it creates the vectors that reset sets to
 * null; stopTrack builds GPX text and track metadata, saves them through the gateway and resets.
 * getCurrentTrackAsAutoSaveTrack exports the state, and startTrack can restore it.
 */
package com.zalledor.upmove.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.zalledor.upmove.data.AutoSaveTrack;
import com.zalledor.upmove.data.ElevationDifferenceContainer;
import com.zalledor.upmove.data.api.GPSPosition;
import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.data.api.TrackData;
import com.zalledor.upmove.listener.OnConfigChangedListener;
import com.zalledor.upmove.listener.RecordingTrackListener;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;
import com.zalledor.upmove.utilities.GPXUtilities;
import com.zalledor.upmove.utilities.GPXUtilities.WptPt;
import com.zalledor.upmove.utilities.Util;

import java.util.Vector;

import org.osmdroid.util.GeoPoint;

/**
 * low level class to convert gps locations to a gpx object Supports writing on
 * end operation
 */
public class TrackBuilder implements OnConfigChangedListener {
	private static final String TAG = TrackBuilder.class.getSimpleName();
	
	/**
	 * Receives each accepted raw fix and, when an autosaved track is restored, every stored point
	 * again.
	 */
	private RecordingTrackListener m_recordingTrackListener = null;
	
	private int m_categoryId = 1;
	
	/**
	 * Time of the last accepted fix, taken from Location.getTime() in milliseconds. It is compared
	 * against m_recordingTimeIntervall.
	 */
	private long m_lastLocUpdate = 0;
	private Location m_lastLocation = null;
	/**
	 * The bounds start at opposite extremes, so the first saveWpt sets all four of them; reset
	 * restores these starting values.
	 */
	private double m_maxlat = -Double.MAX_VALUE;
	private double m_minlat = Double.MAX_VALUE;
	private double m_maxlong = -Double.MAX_VALUE;
	private double m_minlong = Double.MAX_VALUE;
	private Vector<WptPt> m_locations = null;
	private Vector<RoadType> m_roadTypes = null;
	private Vector<RoadMap> m_roadMaps = null;
	private Vector<PointOfInterest> m_pointOfInterests = null;
	/**
	 * Overall distance includes segments recorded with ascent support, while m_distanceToDisplay
	 * leaves them out.
	 */
	private double m_overallDistance = 0;
	private double m_distanceToDisplay = 0;
	private boolean m_isAscentSupport = false;
	/**
	 * A value of 0 is read as "no previous altitude", so no gradient is added on the first stored
	 * point after a reset.
	 */
	private double m_lastAltitude=0;

	private double m_elevationUp = 0;
	private double m_elevationDown = 0;
	/**
	 * Minimum gap between accepted fixes in milliseconds and minimum movement in meters; both can
	 * be replaced from shared preferences.
	 */
	private int m_recordingTimeIntervall = 5000;
	private int m_recordingDistance = 10;
	private long startMillis = 0;
	private boolean isPaused = false;
	boolean isCurrentlyAutosaving = false;

	/**
	 * m_elevationArray holds the last accepted raw fixes, up to MAXELEVATIONVALUES of them, and
	 * m_displayArray holds smoothed altitudes for about half that many. activeLocation is the last
	 * output of the smoother.
	 */
	private Vector<Location> m_elevationArray = new Vector<Location>();
	private Vector<Double> m_displayArray = new Vector<Double>();
	private Location activeLocation = null;

	/**
	 * Together with gpsUpdateCount this decides when the smoothed altitude is rebased on the
	 * caller's average altitude.
	 */
	private long m_calibrationTimestamp = 0;
	private int gpsUpdateCount = 0;
	/**
	 * Last location the outlier filter accepted. m_gradFilterCount counts consecutive rejections,
	 * and m_isTendencyUp, set by the smoother, picks the up or down grade threshold.
	 */
	private Location m_filteredLocation = null;
	private int m_gradFilterCount = 0;
	private boolean m_isTendencyUp = false;
	/**
	 * When set, the next fix that has an altitude bypasses the interval and distance checks and
	 * restarts the outlier filter; addLocation clears it after one use.
	 */
	private boolean m_isForcedByRoadTypeChange = false;

	/**
	 * Reads the recording distance and interval from shared preferences, keeping the field
	 * defaults when the gateway or the preferences are absent.
	 */
	public TrackBuilder() {
		if (UpmoveApiGateway.getInstance() != null) {
			SharedPreferences shared = UpmoveApiGateway.getInstance()
					.getShared();
			if (shared != null) {
				m_recordingDistance = shared.getInt(
						"com.brisalor.configdistance", 10);
				m_recordingTimeIntervall = shared.getInt(
						"com.brisalor.configintervall", 5000);
			}
		}
	}

	public void setRecordingListener(RecordingTrackListener _recordListener) {
		this.m_recordingTrackListener = _recordListener;
	}

	/**
	 * Needs startTrack first, since m_roadTypes is null otherwise. The entry is stamped with the
	 * truncated overall distance, and the next usable fix is forced through so the change gets its
	 * own track point.
	 */
	public void setRoadType(int _roadType, boolean _isAscentSupport) {
		m_isForcedByRoadTypeChange = true;
		m_isAscentSupport = _isAscentSupport;
		RoadType rt = new RoadType();
		rt.setDistance((int) m_overallDistance);
		rt.setType(_roadType);
		m_roadTypes.add(rt);
	}

	/**
	 * The stored altitude is the last smoothed altitude, truncated to int, or 0 if no point has
	 * been stored yet.
	 */
	public RoadMap setRoadMap(int _roadMap) {
		RoadMap rm = new RoadMap();
		rm.setDistance((int) m_overallDistance);
		rm.setIconId(_roadMap);
		rm.setAltitude((int) m_lastAltitude);
		m_roadMaps.add(rm);
		return rm;
	}

	/**
	 * The position comes from the last accepted raw fix; if no fix has been accepted yet, the POI
	 * has no location.
	 */
	public PointOfInterest setPOI(String _name) {
		PointOfInterest poi = new PointOfInterest();
		poi.setDistance((int) m_overallDistance);
		poi.setName(_name);
		if (m_lastLocation != null) {
			poi.setLocation(new GPSPosition(m_lastLocation.getLatitude(),
					m_lastLocation.getLongitude()));
		}
		poi.setOnTourPoi(null);

		m_pointOfInterests.add(poi);
		return poi;
	}

	/**
	 * Positions are Vector indices; an index out of range throws ArrayIndexOutOfBoundsException.
	 */
	public void deleteRoadMap(int _position) {
		m_roadMaps.remove(_position);
	}

	public void editRoadMap(int _position, String _text) {
		m_roadMaps.get(_position).setText(_text);
	}

	public void deletePOI(int _position) {
		m_pointOfInterests.remove(_position);
	}

	/**
	 * Example with a 5000 ms interval and 10 m distance: a fix 6 s and 12 m after the last
	 * accepted one is stored, while one 3 s later is ignored however far away it is. The running
	 * ascent and descent totals are returned even when the fix is rejected.
	 */
	public ElevationDifferenceContainer addLocation(Location _location,
			double _averageAltitude, boolean _ignoreNextAltitudeDifference) {
		// On the first call m_lastLocUpdate is 0, so timeDelta is large and the interval test
		// passes.
		long timeDelta = _location.getTime() - m_lastLocUpdate;
		// only write locations if there is enough time or forced for supportroad renew
		if ((timeDelta > m_recordingTimeIntervall || m_isForcedByRoadTypeChange ) && _location.hasAltitude()) {
			double distance = 0;
			if (m_lastLocation != null) {
				distance = _location.distanceTo(m_lastLocation);
			}
			// While paused, nothing is updated, so the first fix after unpausing adds the whole
			// distance from the last fix accepted before the pause.
			if (!isPaused
					&& (distance > m_recordingDistance || m_lastLocation == null || m_isForcedByRoadTypeChange)) {
				// A copy is kept so later changes to the caller's Location object do not affect
				// the stored reference point.
				m_lastLocation = new Location(_location);
				m_lastLocUpdate = _location.getTime();

				m_overallDistance += distance;
				if (!m_isAscentSupport) {
					// Do not record distance while ascent
					m_distanceToDisplay += distance;
				}
				
				if (m_recordingTrackListener != null) {
				   // The listener gets the raw fix before smoothing, even if the smoother later
				   // rejects it.
				   m_recordingTrackListener.onNewTrackPointUpate(new GeoPoint(_location));
				}
				
				// The result can be null (an outlier), the previous output (while the window
				// fills) or the window's center fix with a smoothed altitude.
				Location newLocation = getLocationByCalculatedAverageElevation(
						_location, _averageAltitude,  m_isForcedByRoadTypeChange);
				
				if(m_isForcedByRoadTypeChange) {
					m_isForcedByRoadTypeChange = false;
				}
				
				// gpsUpdateCount counts stored points and drives the calibration check in the
				// smoother.
				if (newLocation != null) {					
					gpsUpdateCount++;
					saveWpt(newLocation);	
					// aggregate up/down gradient
					if (m_lastAltitude != 0
							&& m_isAscentSupport == false
							&& _ignoreNextAltitudeDifference == false) {
						// do not caclulate the altitude increase if ascent
						// support or the last change is cause of logging reset
						double deltaAlt = Math.abs(newLocation.getAltitude()
								- m_lastAltitude);

						// Example: last altitude 500 and new altitude 503 add 3 to m_elevationUp;
						// equal altitudes change neither total.
						if (newLocation.getAltitude() > m_lastAltitude) {
							m_elevationUp += deltaAlt;
						} else if (newLocation.getAltitude() < m_lastAltitude) {
							m_elevationDown += deltaAlt;
						}
					}					
					// Updated even when the gradient was skipped, so the next difference is
					// measured from this point.
					m_lastAltitude = newLocation.getAltitude();

				}
			}
		}

		ElevationDifferenceContainer returnVal = new ElevationDifferenceContainer();
		returnVal.altitudeUp = m_elevationUp;
		returnVal.altitudeDown = m_elevationDown;
		return returnVal;
	}

	/**
	 * Always resets first. Appending with a null autosaved track behaves like a fresh start,
	 * except that the autosave preference flag is cleared.
	 */
	public void startTrack(int _categoryId, int _roadType, boolean _appendToAutosavedTrack, AutoSaveTrack _autosavedTrack) {
		reset();

		m_categoryId = _categoryId;

		if (_appendToAutosavedTrack) {
			// Do not save statistics continuously after reconnect
			SharedPreferences.Editor editor = UpmoveApiGateway.getInstance()
					.getShared().edit();
			editor.putBoolean("com.brisalor.autosave", false);
			editor.commit();
		
			AutoSaveTrack autosaved = _autosavedTrack;
			if (autosaved == null) {
				startMillis = System.currentTimeMillis();
				m_locations = new Vector<WptPt>();
				m_roadTypes = new Vector<RoadType>();
				m_roadMaps = new Vector<RoadMap>();
				m_pointOfInterests = new Vector<PointOfInterest>();
			
				RoadType rt = new RoadType();
				rt.setDistance(0);
				rt.setType(_roadType);
				m_roadTypes.add(rt);
			} else {
				// The restored vectors are the autosaved object's own references. The smoothing
				// window and the outlier filter are not restored, so smoothing starts over.
				m_categoryId = autosaved.m_categoryId;
				startMillis = autosaved.m_timestamp;
				m_maxlat = autosaved.m_maxlat;
				m_maxlong = autosaved.m_maxlong;
				m_minlat = autosaved.m_minlat;
				m_minlong = autosaved.m_minlong;
				m_locations = autosaved.m_locations;
				m_roadTypes = autosaved.m_roadTypes;
				m_roadMaps = autosaved.m_roadMaps;
				m_pointOfInterests = autosaved.m_pointOfInterests;
				m_lastLocUpdate = autosaved.m_lastLocUpdate;
				m_overallDistance = autosaved.m_overallDistance;
				m_distanceToDisplay = autosaved.m_distanceToDisplay;
				m_elevationUp = autosaved.m_elevationUp;
				m_elevationDown = autosaved.m_elevationDown;				
				m_lastAltitude = autosaved.m_currentAltitude;

				// Replays every restored point to the listener; the listener must be set before
				// this call, since it is used without a null check.
				for(int i=0 ;i< m_locations.size(); i++){			    	 
					WptPt tmpWpt = m_locations.get(i);
					GeoPoint tmpGP =  new GeoPoint(tmpWpt.lat, tmpWpt.lon);
					m_recordingTrackListener.onNewTrackPointUpate(tmpGP);			       
				}
			}
		} else {
			// no autosaved track
			startMillis = System.currentTimeMillis();
			m_locations = new Vector<WptPt>();
			m_roadTypes = new Vector<RoadType>();
			m_roadMaps = new Vector<RoadMap>();
			m_pointOfInterests = new Vector<PointOfInterest>();

			RoadType rt = new RoadType();
			rt.setDistance(0);
			rt.setType(_roadType);
			m_roadTypes.add(rt);			
		}
	}

	public void pauseTrack() {
		isPaused = true;
	}

	public void unpauseTrack() {
		isPaused = false;
	}

	/**
	 * Saves only when the name is non-null and at least one waypoint exists; otherwise the track
	 * is discarded. Either way the autosave flag is cleared and the state is reset. Requires an
	 * earlier startTrack, because m_locations is dereferenced.
	 */
	public boolean stopTrack(final String _tourName,
			final Context _ctx) {
		boolean isTrackSaved = false;
		if (_tourName != null && !m_locations.isEmpty()) {

			// Adds the newest window fix as a final point, because the smoother's center output
			// lags behind the latest fix.
			Location l = getLastLocation();

			if (l != null) {
				saveWpt(l);
			}

			Thread t = new Thread() {

				@Override
				public void run() {
					GPXUtilities.TrkSegment trkSeg = new GPXUtilities.TrkSegment();
					trkSeg.points.addAll(m_locations);

					// GPX
					GPXUtilities.Track gpxtrack = new GPXUtilities.Track();
					gpxtrack.name = _tourName;
					gpxtrack.segments.add(trkSeg);

					GPXUtilities.GPXFile gpx = new GPXUtilities.GPXFile();
					gpx.author = "www.upmove.eu";
					gpx.bounds.maxlat = m_maxlat;
					gpx.bounds.maxlong = m_maxlong;
					gpx.bounds.minlat = m_minlat;
					gpx.bounds.minlong = m_minlong;
					gpx.tracks.add(gpxtrack);

					String gpxData = GPXUtilities.writeGpxToString(gpx);
					// trackData
					com.zalledor.upmove.data.api.Track track = new com.zalledor.upmove.data.api.Track();
					track.setId(UpmoveApiGateway.getInstance().getNewTempId());
					track.setCategoryId(m_categoryId);
					track.setIsOwn(true);
					track.setName(_tourName);
					track.setDescription("");
					// The elevation difference uses only the accumulated ascent.
					track.setElevationDifference((int) m_elevationUp);
					track.setLength((int) m_overallDistance);
					// The duration is in whole minutes, using integer division: 5,400,000 ms gives
					// 90.
					track.setDuration((int) ((System.currentTimeMillis() - startMillis) / 1000 / 60));
					track.setUphill(0f);
					track.setDownhill(0f);
					track.setFitness(0f);
					track.setTechnique(0f);
					track.setVersionApp("" + UpmoveApiGateway.getAppVersionName(_ctx));
					track.setVersionIOS("" + android.os.Build.VERSION.RELEASE);
					track.setVersionIPhone(android.os.Build.MANUFACTURER + " "
							+ android.os.Build.MODEL);

					TrackData trackData = new TrackData();
					// data
					String[] gpxStrings = Util.splitStringToArray(gpxData);
					trackData.setId(track.getId());
					trackData.setTrackId(track.getId());
					trackData.setData(gpxStrings);
					trackData.setFormat(1);
					// pois
					PointOfInterest[] pois = new PointOfInterest[m_pointOfInterests
							.size()];
					m_pointOfInterests.toArray(pois);
					trackData.setPois(pois);
					// waypoints
					RoadMap[] rm = new RoadMap[m_roadMaps.size()];
					m_roadMaps.toArray(rm);
					trackData.setRoadMap(rm);
					// roadtypes
					RoadType[] rt = new RoadType[m_roadTypes.size()];
					m_roadTypes.toArray(rt);
					trackData.setRoadTypes(rt);

					// The lists are already copied into arrays, so the reset below does not affect
					// the saved data.
					UpmoveApiGateway.getInstance().saveTourToSd(track, trackData, true, _ctx);
					UpmoveApiGateway.getInstance().resetTourCache();
					reset();
				}
			};

			// runs synchronously on the calling thread
			t.run();

			// update shared prefs
			SharedPreferences.Editor edit = UpmoveApiGateway.getInstance()
					.getShared().edit();
			edit.putBoolean("com.brisalor.autosave", false);
			edit.commit();
			isTrackSaved = true;
		} else {
			// discard
			// delete autosave information
			SharedPreferences.Editor edit = UpmoveApiGateway.getInstance()
					.getShared().edit();
			edit.putBoolean("com.brisalor.autosave", false);
			edit.commit();
			Log.i(TAG, "discarded the track");
			reset();
		}

		return isTrackSaved;
	}

	/**
	 * The window keeps up to MAXELEVATIONVALUES accepted fixes. It counts rising and falling steps
	 * and sums them, and when the trend agrees with the sign of the sum, the mean step is added to
	 * the previous smoothed altitude. Example with window altitudes 100, 102, 104, 103, 106 and
	 * TENDENCY_CHECK_VALUE 2 (strict test): steps +2, +2, -1, +3 give up=3>2 and a sum of 6, so
	 * diffAltitude=1.5.
	 */
	public Location getLocationByCalculatedAverageElevation(
			Location _newlocation, double _averageAltitude, boolean _isForcedByRoadTypeChange) {	

		logAltAlg("> getLocationByCalculatedAverageElevation");
		
		Location newlocation = checkForElevationOutlierByGrade(_newlocation, _isForcedByRoadTypeChange);
		if (newlocation == null) {
			Log.w(TAG,"> getLocationByCalculatedAverageElevation return null");
			return null;
		}

		double diffAltitude = 0;
		double diffsum = 0;
		int up = 0;
		int down = 0;

		// remove oldest reading from array (fifo)
		if (m_elevationArray.size() >= UpmoveApiGateway.getInstance()
				.getAltitudeConfig().MAXELEVATIONVALUES) {
			m_elevationArray.remove(0);
		}

		// put the newest reading to the end of the array
		if (m_elevationArray.size() < UpmoveApiGateway.getInstance()
				.getAltitudeConfig().MAXELEVATIONVALUES) {
			m_elevationArray.add(newlocation);
		}

		int arraycount = m_elevationArray.size();
		if (arraycount > 1) {
			/** BEGIN: Filter for the center */
			int modulo = arraycount % 2;
			// While the window is filling and holds an odd count, the new fix stays in the window,
			// but the previous output is returned and the display array is left unchanged.
			if (arraycount < UpmoveApiGateway.getInstance()
					.getAltitudeConfig().MAXELEVATIONVALUES && modulo != 0) {
				// return the previous location if the array is not full and
				// the number of entries is odd
				return activeLocation; // TODO - add a cleaner method of filling
										// the first entries
			}
			for (int i = 0; i < arraycount - 1; i++) {
				Location comparison = m_elevationArray.get(i); // current value
				Location position = m_elevationArray.get(i + 1); // newer value
				double difftmp = position.getAltitude()
						- comparison.getAltitude();
				if (difftmp > 0) {
					up++;
				} else if (difftmp < 0) {
					down++;
				}
				diffsum = diffsum + difftmp;
			}

			// TENDENCY_UP_INEQUALITY 2 selects a >= comparison, and any other value a strict >.
			switch (UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_UP_INEQUALITY) {
			case 2:						
				if (up >= UpmoveApiGateway.getInstance()
						.getAltitudeConfig().TENDENCY_CHECK_VALUE
						&& diffsum >= 0
						) {
					diffAltitude = diffsum / (arraycount - 1); // calculate
																// AVERAGE
					m_isTendencyUp = true;
				}
				break;
			default:				
				if (up > UpmoveApiGateway.getInstance()
						.getAltitudeConfig().TENDENCY_CHECK_VALUE
						&& diffsum >= 0
					) {
					diffAltitude = diffsum / (arraycount - 1); // calculate
																// AVERAGE
					m_isTendencyUp = true;
				}
				break;
			}
		
			// Evaluated after the up test, so a qualifying down trend overrides it. If neither
			// test qualifies, diffAltitude stays 0 and the altitude is carried over, while
			// m_isTendencyUp keeps its earlier value.
			switch (UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_DOWN_INEQUALITY) {
			case 2:
				if (down >= UpmoveApiGateway.getInstance()
						.getAltitudeConfig().TENDENCY_CHECK_VALUE
						&& diffsum < 0) {
					diffAltitude = diffsum / (arraycount - 1); // calculate
																// AVERAGE
					m_isTendencyUp = false;
				}
				break;
			default:
				if (down > UpmoveApiGateway.getInstance()
						.getAltitudeConfig().TENDENCY_CHECK_VALUE
						&& diffsum < 0) {
					diffAltitude = diffsum / (arraycount - 1); // calculate
																// AVERAGE
					m_isTendencyUp = false;
				}
				break;
			}

			// if no filter condition applies -> no heights are changed

			double altitude = 0;

			// remove oldest reading from array (fifo)
			if (m_displayArray.size() > UpmoveApiGateway.getInstance()
					.getAltitudeConfig().MAXELEVATIONVALUES / 2) {
				m_displayArray.remove(0);
			}

			// With 4 entries, the previous center altitude is read at index 1 and the new one is
			// inserted at index 2.
			int indexGet = arraycount / 2 - 1;
			int indexSet = arraycount / 2;

			if (indexGet >= 0) {
				long timediff = System.currentTimeMillis()
						- m_calibrationTimestamp;
				// The smoother keeps building on the previous smoothed altitude while within
				// NUMBER_VALUES_CALIBRATON points and, unless TIME_FOR_CALIBRATION is 0 or less,
				// within that many seconds. Otherwise it rebases on _averageAltitude and restarts
				// both counters. Because the timestamp starts at 0, a positive time limit forces a
				// rebase the first time this runs.
				if ((gpsUpdateCount <= UpmoveApiGateway
						.getInstance().getAltitudeConfig().NUMBER_VALUES_CALIBRATON)
						&& ((UpmoveApiGateway.getInstance()
								.getAltitudeConfig().TIME_FOR_CALIBRATION <= 0) || (timediff <= UpmoveApiGateway
								.getInstance().getAltitudeConfig()
								.TIME_FOR_CALIBRATION * 1000))) {
					altitude = m_displayArray.get(indexGet); // ok cause the
																// value must
																// be set
				} else {
					altitude = _averageAltitude;
					gpsUpdateCount = 0;
					m_calibrationTimestamp = System.currentTimeMillis();
				}
			}

			double newalt = altitude + diffAltitude;

			if (indexSet >= 1) {
				m_displayArray.add(indexSet, newalt);
			}

			// The output is the window's center fix, so it trails the newest fix by about half a
			// window.
			Location location = m_elevationArray.get(arraycount / 2);
			double altitudeToSet = m_displayArray.get(indexSet);

			// TODO fill gps value with display values
			Location newModifiedLocation = new Location(location);
			newModifiedLocation.setAltitude(altitudeToSet);

			activeLocation = newModifiedLocation;

		} else { // there is not enough entries in the array
			// With a single entry, the raw fix passes through unchanged and its altitude seeds the
			// display array.
			activeLocation = newlocation;

			if (m_displayArray.size() < UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES / 2) {
				m_displayArray.add(newlocation.getAltitude());
			}
		}

		return activeLocation;
	}

	/**
	 * Filters new location by comparison between two locations considering the calculated grade.
	 * If the grade between both locations is not smaller than the OUTLIER_GRAD 
	 * value then we consider the location to be an outlier 
	 *  
	 * Can be disabled by setting OUTLIER_GRAD_DOWN and OUTLIER_GRAD_UP to 90 degree
	 * 
	 * @param _newlocation - new receive location
	 * 
	 * @return location - null if the location is an outlier
	 */
	public Location checkForElevationOutlierByGrade(Location _newlocation, boolean _isForcedByRoadTypeChange) {
		logAltAlg("> checkForElevationOutlierByGrade");
		
		if (_newlocation == null) {
			Log.w(TAG,"> checkForElevationOutlierByGrade return null");
			return null;
		}
		
		// A new or forced start accepts the fix and makes it the reference.
		if (m_filteredLocation == null || _isForcedByRoadTypeChange) {
			m_filteredLocation = _newlocation;
		} else {
			double oldLatRad = m_filteredLocation.getLatitude() / 180 * Math.PI;
			double oldLongRad = m_filteredLocation.getLongitude() / 180 * Math.PI;
			double currentLatRad = _newlocation.getLatitude() / 180 * Math.PI;
			double currentLongRad = _newlocation.getLongitude() / 180.0 * Math.PI;

			double earthRadiusKm = 6378.137;
			
			// Spherical law of cosines; the radius is in kilometers, so the result is multiplied
			// by 1000 to give meters.
			double distanceMeter = earthRadiusKm * Math.acos(
					( Math.sin(oldLatRad) * Math.sin(currentLatRad) ) + 
					( Math.cos(oldLatRad) * Math.cos(currentLatRad) * Math.cos( currentLongRad - oldLongRad) )
					) * 1000.0;
					
			double altitudeDiff = _newlocation.getAltitude() - m_filteredLocation.getAltitude();
			
			double grad = 0;
			
			// The threshold follows the smoother's last trend direction.
			int threshold = UpmoveApiGateway.getInstance().getAltitudeConfig().OUTLIER_GRAD_UP;
			if (m_isTendencyUp) {
				threshold = UpmoveApiGateway.getInstance().getAltitudeConfig().OUTLIER_GRAD_UP;
			} else {
				threshold = UpmoveApiGateway.getInstance().getAltitudeConfig().OUTLIER_GRAD_DOWN;
			}
		
			// Skip locations without altitude change within 0.5 Meters /also avoids division by zero
			if ((altitudeDiff != 0) || (distanceMeter > 0.5)) {
				// Example: 5 m of rise over 10 m gives atan(0.5), about 26.6 degrees, which a
				// 20-degree threshold rejects. Once five rejections in a row have been counted,
				// the next fix is accepted regardless. A fix with the same altitude within 0.5 m
				// is rejected without being counted.
				grad = Math.abs(Math.atan(altitudeDiff / distanceMeter) * 180.0 / Math.PI);							
				
				if (grad < threshold || m_gradFilterCount > 4) {
					// reset threshold value
					m_filteredLocation = _newlocation;
					m_gradFilterCount = 0;
					return m_filteredLocation;
				}
				// outlier detected
				m_gradFilterCount++;
			}
			return null;
		}
		return m_filteredLocation;
	}
	
	/**
	 * Combines the newest raw fix with the smoothed altitude stored at index size/2 of the display
	 * array.
	 */
	public Location getLastLocation() {
		Location lastlocation = null;
		int arraycount = m_elevationArray.size();
		if (m_elevationArray != null && arraycount >= 1 && m_displayArray != null) {
			Location location = m_elevationArray.lastElement();
			double altitudeToSet = m_displayArray
					.get(m_elevationArray.size() / 2);

			lastlocation = new Location(location);
			lastlocation.setAltitude(altitudeToSet);
		}
		return lastlocation;
	}
	
	private void logAltAlg(String _msg) {
		Log.w(TAG,_msg);	
	}

	/**
	 * Converts a fix into a GPX waypoint and widens the bounding box to include it.
	 */
	private void saveWpt(Location _location) {

		WptPt wpt = new WptPt();
		wpt.lat = _location.getLatitude();
		wpt.lon = _location.getLongitude();
		wpt.ele = _location.getAltitude();
		wpt.time = _location.getTime();
		wpt.speed = _location.getSpeed();

		if (wpt.lat > m_maxlat) {
			m_maxlat = wpt.lat;
		}
		if (wpt.lat < m_minlat) {
			m_minlat = wpt.lat;
		}
		if (wpt.lon > m_maxlong) {
			m_maxlong = wpt.lon;
		}
		if (wpt.lon < m_minlong) {
			m_minlong = wpt.lon;
		}

		m_locations.add(wpt);
	}

	/**
	 * Leaves the category, the listener, the recording settings and the outlier-filter state
	 * unchanged.
	 */
	public void reset() {
		m_maxlat = -Double.MAX_VALUE;
		m_maxlong = -Double.MAX_VALUE;
		m_minlat = Double.MAX_VALUE;
		m_minlong = Double.MAX_VALUE;
		m_lastLocation = null;
		m_lastLocUpdate = 0;
		m_locations = null;
		m_overallDistance = 0;
		m_distanceToDisplay = 0;
		m_isAscentSupport = false;
		isPaused = false;
		m_elevationUp = 0;
		m_elevationDown = 0;
		m_roadTypes = null;
		m_roadMaps = null;
		m_pointOfInterests = null;
		m_elevationArray.clear();
		m_displayArray.clear();
		activeLocation = null;
		m_calibrationTimestamp = 0;
		gpsUpdateCount = 0;
		m_lastAltitude=0;
	}

	public Vector<RoadMap> getRoadMaps() {
		return m_roadMaps;
	}

	public Vector<PointOfInterest> getPOIs() {
		return m_pointOfInterests;
	}

	/**
	 * The latest entry is the road type currently in effect.
	 */
	public RoadType getCurrentRoadType() {
		return m_roadTypes.lastElement();
	}

	/**
	 * Snapshot for autosave: the vectors are passed by reference, and elevations and altitude are
	 * truncated to int.
	 */
	public AutoSaveTrack getCurrentTrackAsAutoSaveTrack() {
		return new AutoSaveTrack(m_categoryId, startMillis, m_maxlat, m_maxlong,
				m_minlat, m_minlong, m_lastLocUpdate, m_locations,
				m_roadTypes, m_roadMaps, m_pointOfInterests,
				m_overallDistance, m_distanceToDisplay, (int) m_elevationUp, (int) m_elevationDown, (int) m_lastAltitude);
	}
	
	public int getCategoryId() {
		return m_categoryId;
	}

	/**
	 * Re-reads both recording settings from preferences; the next call to addLocation uses them.
	 */
	@Override
	public void onConfigChanged() {
		m_recordingDistance = UpmoveApiGateway.getInstance().getShared()
				.getInt("com.brisalor.configdistance", 10);
		m_recordingTimeIntervall = UpmoveApiGateway.getInstance().getShared()
				.getInt("com.brisalor.configintervall", 5000);
	}

}
