/*
 * Records one cycling lap from Android location fixes and heart-rate values, then saves it as a
 * lap of an activity. Each fix goes through addLocation, which keeps only fixes far enough apart
 * in time and distance, counts speed and moving time, and sends the position through
 * checkForElevationOutlierByGrade and then getLocationByCalculatedAverageElevation to get a
 * smoothed altitude for climb, descent and incline totals. updateStats pushes the current values
 * to the registered listener. start must come before the fixes: it sets the category and
 * timestamps and calls reset. stop builds the Lap and FitnessData, appends them to the activity
 * read through the gateway, saves it, and inserts the lap into CycloDB.
 */
package com.zalledor.upmove.service;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.zalledor.upmove.data.CycloDB;
import com.zalledor.upmove.data.ElevationDifferenceContainer;
import com.zalledor.upmove.data.api.Activity;
import com.zalledor.upmove.data.api.Coordinates;
import com.zalledor.upmove.data.api.FitnessData;
import com.zalledor.upmove.data.api.Lap;
import com.zalledor.upmove.listener.CycleStatsListener;
import com.zalledor.upmove.listener.OnConfigChangedListener;
import com.zalledor.upmove.servergateway.UpmoveApiGateway;

import java.util.Vector;

public class CycloCompBuilder implements OnConfigChangedListener
{

	/**
	 * Log tag for this class.
	 */
	private static final String TAG = CycloCompBuilder.class.getSimpleName();

	private Location m_lastLocation = null;
	private long m_lastLocUpdate = 0;
	private long m_nettoTimestamp = 0;
	private long m_nettoTime = 0;
	private long m_startTimestamp = 0;
	private long m_startTimestampChrono = 0;
	private boolean m_isActive = false;
	private double m_altitudeUp = 0;
	private double m_altitudeDown = 0;
	private double m_maxAltitude = 0;
	/**
	 * 9000 is a marker for "no minimum yet"; stop turns it back into 0 before saving.
	 */
	private double m_minAltitude = 9000;
	private double m_incline = 0;
	private double m_maxIncline = 0;
	private double m_maxDecline = 0;
	private double m_avgIncline = 0;
	private double m_avgDecline = 0;
	private double m_currentSpeed = 0;
	private double m_maxSpeed = 0;
	private double m_minSpeed = 0;
	private double m_avgSpeed = 0;
	private double m_distanceToDisplay = 0;
	private int m_hrCurrent = 0;
	private int m_hrAverage = 0;
	private int m_hrMin = 0;
	private int m_hrMax = 0;
	/**
	 * Minimum gap in milliseconds between recorded fixes, compared against location fix times.
	 */
	private int m_recordingTimeIntervall = 5000;
	/**
	 * Minimum distance in meters from the last recorded fix before a new fix is recorded.
	 */
	private int m_recordingDistance = 10;
	private double m_sumIncline = 0;
	private int m_sumInclineCount = 0;
	private double m_sumDecline = 0;
	private int m_sumDeclineCount = 0;
	private double m_sumSpeed = 0;
	private int m_sumSpeedCount = 0;
	private int m_categoryId = 1;
	private Vector<Coordinates> m_lapCords = new Vector<Coordinates>();
	private CycleStatsListener m_cycloStatsListener = null;
	/**
	 * Sliding window of recent fixes that passed the grade filter, used to find the altitude
	 * tendency.
	 */
	private Vector<Location> m_elevationArray = new Vector<Location>();
	/**
	 * Smoothed altitudes, kept to about half the window length; the window's middle fix takes its
	 * altitude from here.
	 */
	private Vector<Double> m_displayArray = new Vector<Double>();
	private Location activeLocation = null;
	/**
	 * Starts at 0, so a positive TIME_FOR_CALIBRATION triggers a calibration on the first full
	 * evaluation.
	 */
	private long m_calibrationTimestamp = 0;
	private int gpsUpdateCount = 0;
	/**
	 * Last fix the grade filter accepted; each new fix's grade is measured against it.
	 */
	private Location m_filteredLocation = null;
	/**
	 * Number of fixes in a row the grade filter has rejected.
	 */
	private int m_gradFilterCount = 0;
	/**
	 * Chooses OUTLIER_GRAD_UP or OUTLIER_GRAD_DOWN as the grade threshold.
	 */
	private boolean m_isTendencyUp = false;
	/**
	 * Last smoothed altitude; 0.0 means there is none yet, and climb and descent are not counted
	 * for the next fix.
	 */
	private double m_lastAltitude = 0.0;

	private Context context;

	/**
	 * 
	 * @param context
	 */
	public CycloCompBuilder(Context context)
	{
		this.context = context; 
		
		// The gateway and its preferences are checked here, so the defaults of 10 m and 5000 ms
		// stay when either is missing.
		if (UpmoveApiGateway.getInstance() != null && UpmoveApiGateway.getInstance().getShared() != null)
		{
			m_recordingDistance = UpmoveApiGateway.getInstance().getShared()
					.getInt("com.brisalor.configdistance", 10);
			m_recordingTimeIntervall = UpmoveApiGateway.getInstance().getShared()
					.getInt("com.brisalor.configintervall", 5000);
		}
	}

	/**
	 * Set the <code>CycleStatsListener</code> that receives the stats updates.
	 * 
	 * @param _statsListener
	 *          the listener to notify
	 */
	public void setCycloStatsListener(CycleStatsListener _statsListener)
	{
		m_cycloStatsListener = _statsListener;
	}

	/**
	 * Removes the stats listener
	 */
	public void removeStatsListener()
	{
		m_cycloStatsListener = null;
	}

	/**
	 * 
	 * @param _speed
	 * @param _altitude
	 * @param _altUp
	 * @param _altDown
	 * @param _avgspeed
	 * @param _distance
	 * @param _accuracy
	 */
	private void updateStats(Double _speed, Double _altitude, Double _altUp, Double _altDown,
			Double _avgspeed, Double _distance, Float _accuracy)
	{
		// Extremes are only tracked while a listener is registered; the steepest climb and
		// descent are kept in addLocation, where a descent is told from a climb.
		if (m_cycloStatsListener != null)
		{
			if (_altitude > m_maxAltitude)
			{
				m_maxAltitude = _altitude;
			}

			// Altitudes of 5 m or less never become the minimum, so the zero values pushed by
			// reset are ignored.
			if (_altitude < m_minAltitude && 5 < _altitude)
			{
				m_minAltitude = _altitude;
			}

			if (_speed > m_maxSpeed)
			{
				m_maxSpeed = _speed;
			}

			// A minimum speed of 0 means "not set yet", so the first positive speed becomes the
			// minimum.
			if ((_speed < m_minSpeed || m_minSpeed == 0) && 0 < _speed)
			{
				m_minSpeed = _speed;
			}

			// These are double divisions, so an average whose count is still zero comes out as
			// NaN.
			m_avgIncline = m_sumIncline / m_sumInclineCount;
			m_avgDecline = m_sumDecline / m_sumDeclineCount;

			// The listener gets the current and extreme values together with moving time in
			// milliseconds; m_distanceToDisplay is passed for both distance arguments.
			m_cycloStatsListener.onStatsUpdate(_altitude, _altUp, _altDown, m_maxAltitude,
					m_minAltitude, m_incline, m_maxIncline, m_maxDecline, m_avgIncline,
					m_avgDecline, _speed, m_maxSpeed, m_minSpeed, _avgspeed, m_distanceToDisplay,
					m_distanceToDisplay, _accuracy, m_nettoTime);
		}
	}

	/**
	 * Resets the values of the current lap and reloads the recording configuration.
	 */
	public void reset()
	{
		// The lap's counters, extremes, incline sums and last smoothed altitude are cleared; the
		// smoothing buffers carry over. This assumes the gateway and its preferences exist.
		m_lapCords = new Vector<Coordinates>();
		m_lastLocation = null;
		m_lastAltitude = 0.0;
		m_maxAltitude = 0;
		m_minAltitude = 9000;
		m_incline = 0;
		m_maxIncline = 0;
		m_maxDecline = 0;
		m_maxSpeed = 0;
		m_minSpeed = 0;
		m_sumIncline = 0;
		m_sumInclineCount = 0;
		m_sumDecline = 0;
		m_sumDeclineCount = 0;
		m_recordingDistance = UpmoveApiGateway.getInstance().getShared()
				.getInt("com.brisalor.configdistance", 10);
		m_recordingTimeIntervall = UpmoveApiGateway.getInstance().getShared()
				.getInt("com.brisalor.configintervall", 5000);

		m_nettoTimestamp = 0;
		m_nettoTime = 0;
		m_currentSpeed = 0;
		m_altitudeUp = 0;
		m_altitudeDown = 0;
		m_avgSpeed = 0;
		m_distanceToDisplay = 0;
		m_sumSpeed = 0;
		m_sumSpeedCount = 0;
		m_hrCurrent = 0;
		m_hrAverage = 0;
		m_hrMin = 0;
		m_hrMax = 0;

		// Pushes zero values so a registered listener sees the cleared lap; the minimum altitude
		// it gets is still the 9000 marker.
		updateStats(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0f);
	}

	/**
	 * @return the m_altitudeUp
	 */
	public double getAltUp()
	{
		return m_altitudeUp;
	}

	/**
	 * @return the m_altitudeDown
	 */
	public double getAltDown()
	{
		return m_altitudeDown;
	}

	/**
	 * @return the distanceToDisplay
	 */
	public double getOverallDistance()
	{
		return m_distanceToDisplay;
	}

	/**
	 * @return the avgSpeed
	 */
	public double getAvgSpeed()
	{
		return m_avgSpeed;
	}

	/**
	 * Starts a new lap with the given category and returns its start timestamp.<br>
	 */
	public long start(int _categoryId)
	{
		m_categoryId = _categoryId;
		// Wall-clock time is used for the saved start date and activity lookup; elapsedRealtime on
		// the next line keeps running steadily for a chronometer.
		m_startTimestamp = System.currentTimeMillis();
		m_startTimestampChrono = SystemClock.elapsedRealtime();
		m_isActive = true;

		// reset runs after m_isActive is set, so a restarted lap starts with empty totals and
		// reloaded settings.
		reset();

		return m_startTimestamp;
	}

	/**
	 * Stops the active lap and saves it to its activity if it has at least two coordinates<br>
	 */
	public boolean stop()
	{
		m_isActive = false;

		Lap lap = new Lap();
		lap.setCategoryId(m_categoryId);
		// Start and duration are stored in whole seconds, truncated from milliseconds.
		lap.setStartDate((int) (m_startTimestamp / 1000));
		long timeDelta = (System.currentTimeMillis() - m_startTimestamp) / 1000;
		int duration = (int) timeDelta;

		if (m_minAltitude == 9000)
		{
			m_minAltitude = 0;
		}

		// Speeds are kept in m/s and are multiplied by 3.6 here to store km/h; duration is passed
		// as both total and netto and is then overwritten with the moving time.
		FitnessData fd = new FitnessData(m_altitudeUp, m_altitudeDown, m_maxAltitude, m_minAltitude,
				m_maxIncline, m_maxDecline, m_avgIncline, m_avgDecline, m_minSpeed * 3.6,
				m_maxSpeed * 3.6, m_avgSpeed * 3.6, m_distanceToDisplay, duration, duration,
				m_hrMax, m_hrMin, m_hrAverage);
		fd.durationNetto = (int) (m_nettoTime / 1000);

		lap.setLapFitnessData(fd);

		Coordinates[] lcd = new Coordinates[m_lapCords.size()];
		m_lapCords.toArray(lcd);

		lap.setLapCoordinates(lcd);

		// A lap with fewer than two coordinates is built but not saved, and false is returned; the
		// lap is already inactive at this point.
		if (m_lapCords.size() < 2)
		{
			return false;
		}

		// The activity is looked up by the lap's start timestamp; if none is found, a new activity
		// dated at the start second is created.
		Activity act = UpmoveApiGateway.getInstance().getActivityFromSD(m_startTimestamp);

		if (act == null)
		{
			act = new Activity();
			act.setDate((int) (m_startTimestamp / 1000));
		}

		Lap[] oldLaps = act.getLaps();

		if (oldLaps == null)
		{
			// Laps are appended by copying into an array one longer; for example, two stored laps
			// become three with the new lap last.
			oldLaps = new Lap[] { lap };
		} else
		{
			Lap[] newLaps = new Lap[oldLaps.length + 1];
			System.arraycopy(oldLaps, 0, newLaps, 0, oldLaps.length);
			newLaps[oldLaps.length] = lap;
			oldLaps = newLaps;
		}

		act.setLaps(oldLaps);

		FitnessData actFd = act.getActivityFitnessData();

		// Activity totals add up the values of each lap through addValues, starting from an empty
		// FitnessData for the first lap.
		if (actFd == null)
		{
			actFd = new FitnessData();
			actFd.addValues(fd);
			act.setActivityFitnessData(actFd);
		} else
		{
			actFd.addValues(fd);
			act.setActivityFitnessData(actFd);
		}

		// The changed activity is marked as not uploaded before it is written back.
		act.setUploaded(false);

		UpmoveApiGateway.getInstance().saveActivityToSd(act);
		
		// The database insert result is only logged; stop returns true whether or not it succeeds.
		CycloDB db = new CycloDB(context);
		if(db.insertLapProcedure(m_startTimestamp, fd)){
			Log.e(TAG, "insert into db successfull");
		} else {
			Log.e(TAG, "insert into db failed");
		}
		
		db.close();
		return true;
	}

	public boolean isActive()
	{
		return m_isActive;
	}

	/**
	 * @return the startTimestamp
	 */
	public long getStartTime()
	{
		return m_startTimestamp;
	}

	public long getStartTimeChrono()
	{
		return m_startTimestampChrono;
	}

	/**
	 * Reloads the recording distance and interval from the configuration.
	 */
	@Override
	public void onConfigChanged()
	{
		// Unlike the constructor, this does not check that the gateway or its preferences exist.
		m_recordingDistance = UpmoveApiGateway.getInstance().getShared()
				.getInt("com.brisalor.configdistance", 10);
		m_recordingTimeIntervall = UpmoveApiGateway.getInstance().getShared()
				.getInt("com.brisalor.configintervall", 5000);
	}

	/**
	 * Add a heart beat to this builer by the given parameters
	 * 
	 * @param _currentHR
	 * @param _averageHR
	 * @param _minimumHR
	 * @param _maximumHR
	 */
	public void addHeartBeat(int _currentHR, int _averageHR, int _minimumHR, int _maximumHR)
	{
		// The values are only stored; m_hrCurrent goes into each recorded coordinate, and the
		// other three go into the lap's FitnessData at stop.
		m_hrCurrent = _currentHR;
		m_hrAverage = _averageHR;
		m_hrMin = _minimumHR;
		m_hrMax = _maximumHR;
	}

	/**
	 * Adds a location to current lap, adapts altitude and updates the stats
	 * 
	 * @param _location
	 * @param _averageAltitude
	 * @param _edc
	 * @param _ignoreNextAltitudeDifference
	 */
	public ElevationDifferenceContainer addLocation(Location _location, double _averageAltitude,
			ElevationDifferenceContainer _edc, boolean _ignoreNextAltitudeDifference)
	{
		// Speed from the fix is in m/s.
		double currentSpeed = _location.getSpeed();

		// a speed of about 128 marks a lost speed signal
		if (!(Math.abs(currentSpeed - 128) < 1.0))
		{
			if (_location.hasSpeed())
			{
				m_currentSpeed = currentSpeed;

				// Only speeds above 0.5 m/s count toward the average, so standing still does not
				// pull it down.
				if (m_currentSpeed > 0.5)
				{
					m_sumSpeed += m_currentSpeed;
					m_sumSpeedCount++;
					m_avgSpeed = m_sumSpeed / m_sumSpeedCount;
				}

				// The time since the previous speed sample counts as moving time only when the
				// current speed is above 2 km/h; for example, a fix 1000 ms after the last one at
				// 5 m/s (18 km/h) adds 1000 ms.
				if (((m_currentSpeed * 3.6) > 2 && m_nettoTimestamp != 0))
				{
					m_nettoTime += (System.currentTimeMillis() - m_nettoTimestamp);
				}

				// The timestamp is updated even at low speed, so a stop's gap is not added when
				// riding resumes.
				m_nettoTimestamp = System.currentTimeMillis();
			}
		}

		// This uses the fix time, and m_lastLocUpdate starts at 0, so the first fix with altitude
		// passes the time check.
		long timeDelta = _location.getTime() - m_lastLocUpdate;

		if (timeDelta > m_recordingTimeIntervall)
		{
			if (_location.hasAltitude())
			{
				double distance = 0;

				if (m_lastLocation != null)
				{
					distance = _location.distanceTo(m_lastLocation);
				}

				// The first recorded fix is accepted with distance 0; later ones need more than
				// m_recordingDistance meters.
				if (distance > m_recordingDistance || m_lastLocation == null)
				{
					m_lastLocation = new Location(_location);
					m_lastLocUpdate = _location.getTime();
					m_distanceToDisplay += distance;

					// Distance and the last location are already updated even if the smoothing
					// below returns null; only the coordinate and the altitude statistics are
					// skipped then.
					Location newLocation = getLocationByCalculatedAverageElevation(_location, _averageAltitude );

					if (newLocation != null)
					{
						gpsUpdateCount++;

						// The stored coordinate has the raw fix altitude, speed in km/h and
						// distance in whole meters.
						m_lapCords
								.add(new Coordinates(m_lastLocation.getLatitude(), m_lastLocation
										.getLongitude(), m_lastLocation.getAltitude(),
										(int) (m_lastLocation.getTime() / 1000), m_currentSpeed * 3.6,
										(int) m_distanceToDisplay, m_hrCurrent));

						if (m_lastAltitude != 0.0 && !_ignoreNextAltitudeDifference)
						{
							double deltaAlt = Math.abs(newLocation.getAltitude() - m_lastAltitude);

							
							if (newLocation.getAltitude() > m_lastAltitude)
							{
								m_altitudeUp += deltaAlt;
							} else if (newLocation.getAltitude() < m_lastAltitude)
							{
								m_altitudeDown += deltaAlt;
							}
							
							// Totals passed in by the caller replace the ones just added up here.
							if(_edc != null) 
							{
								m_altitudeUp = _edc.altitudeUp;
								m_altitudeDown = _edc.altitudeDown;								
							}
							

							// Incline is a percentage of the horizontal distance, always positive:
							// a 2 m change over 40 m gives 5. Equal altitudes count as a 0
							// incline.
							m_incline = (deltaAlt / distance) * 100;
							if (newLocation.getAltitude() < m_lastAltitude)
							{
								m_sumDecline += m_incline;
								m_sumDeclineCount++;
								m_maxDecline = Math.max(m_maxDecline, m_incline);
							} else
							{
								m_sumIncline += m_incline;
								m_sumInclineCount++;
								m_maxIncline = Math.max(m_maxIncline, m_incline);
							}
						}
						m_lastAltitude = newLocation.getAltitude();
					}

				}
			}
		}

		// Once a fix has been recorded, the listener gets that fix's raw altitude instead of the
		// current fix's altitude.
		if (m_lastLocation != null)
		{
			updateStats(m_currentSpeed, m_lastLocation.getAltitude(), m_altitudeUp, m_altitudeDown,
					m_avgSpeed, m_distanceToDisplay, _location.getAccuracy());
		} else
		{
			updateStats(m_currentSpeed, _location.getAltitude(), m_altitudeUp, m_altitudeDown,
					m_avgSpeed, m_distanceToDisplay, _location.getAccuracy());
		}

		// The current climb and descent totals are returned to the caller.
		ElevationDifferenceContainer returnVal = new ElevationDifferenceContainer();

		returnVal.altitudeUp = m_altitudeUp;
		returnVal.altitudeDown = m_altitudeDown;

		return returnVal;
	}

	/**
	 * Smooths the altitude of the given location by the altitude tendency of the recent
	 * elevation values.
	 * 
	 * @param _newlocation
	 *          (last location)
	 */
	public Location getLocationByCalculatedAverageElevation(Location _newlocation,
			double _averageAltitude)
	{
		// A fix rejected by the grade filter gives null, and nothing is added to the window.
		_newlocation = checkForElevationOutlierByGrade(_newlocation);

		if (_newlocation == null)
		{
			Log.w(TAG, "> getLocationByCalculatedAverageElevation return null");
			return null;
		}

		double diffAltitude = 0;
		double diffsum = 0;
		int up = 0;
		int down = 0;

		// The oldest fix is dropped first, so the window never holds more than MAXELEVATIONVALUES
		// fixes.
		if (m_elevationArray.size() >= UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES)
		{
			m_elevationArray.remove(0);
		}

		if (m_elevationArray.size() < UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES)
		{
			m_elevationArray.add(_newlocation);
		}

		int arraycount = m_elevationArray.size();

		/* get the altitude tendency between all values in the evevation array */
		if (arraycount > 1)
		{
			Location lcTmp;
			double difftmp = 0;
			int modulo = arraycount % 2;

			// While the window is not yet full, odd counts are skipped, and the activeLocation
			// from the last call is returned unchanged.
			if (arraycount < UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES
					&& modulo != 0)
			{
			} else
			{
				// Counts rises and falls between neighbouring fixes and adds up the differences;
				// for 100,101,103,102,104,106 this gives up=4, down=1, diffsum=6.
				for (int i = 0; i < (arraycount - 1); i++)
				{
					lcTmp = m_elevationArray.get(i);
					difftmp = m_elevationArray.get(i + 1).getAltitude() - lcTmp.getAltitude();

					if (difftmp > 0)
					{
						up++;

					} else if (difftmp < 0)
					{
						down++;
					}

					diffsum += difftmp;
				}

				// An inequality value of 2 means "at least" the check value; any other value means
				// "more than". With check value 3 and the example, 4>3 and diffsum≥0, so
				// diffAltitude=6/5=1.2 and the tendency is up.
				switch (UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_UP_INEQUALITY)
				{
					case 2:
						if (up >= UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_CHECK_VALUE && diffsum >= 0)
						{
							diffAltitude = diffsum / (double) (arraycount - 1);
							m_isTendencyUp = true;
						}
						break;

					default:
						if (up > UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_CHECK_VALUE && diffsum >= 0)
						{
							diffAltitude = diffsum / (double) (arraycount - 1);
							m_isTendencyUp = true;
						}
						break;
				}

				// The sign test on diffsum makes the up and down cases exclusive; if neither
				// applies, diffAltitude stays 0 and the tendency flag keeps its value.
				switch (UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_DOWN_INEQUALITY)
				{
					case 2:
						if (down >= UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_CHECK_VALUE && diffsum < 0)
						{
							diffAltitude = diffsum / (double) (arraycount - 1);
							m_isTendencyUp = false;
						}
						break;

					default:
						if (down > UpmoveApiGateway.getInstance().getAltitudeConfig().TENDENCY_CHECK_VALUE && diffsum < 0)
						{
							diffAltitude = diffsum / (double) (arraycount - 1);
							m_isTendencyUp = false;
						}
						break;
				}

				Location lc;
				double altitude = 0.0;

				// Keeps the smoothed altitudes at about half the window, dropping the oldest one.
				if (m_displayArray.size() > UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES / 2)
				{
					m_displayArray.remove(0);
				}

				// For a window of 6, the base altitude comes from index 2, and the new value is
				// inserted at index 3.
				int indexGet = (arraycount / 2) - 1;
				int indexSet = (arraycount / 2);

				if (indexGet >= 0)
				{
					long timediff = System.currentTimeMillis() - m_calibrationTimestamp;

					// After more than NUMBER_VALUES_CALIBRATON recorded fixes, or after
					// TIME_FOR_CALIBRATION seconds, the base is reset to the caller's average
					// altitude; the counter and timer are then restarted.
					if ((gpsUpdateCount > UpmoveApiGateway.getInstance().getAltitudeConfig().NUMBER_VALUES_CALIBRATON)
							|| (UpmoveApiGateway.getInstance().getAltitudeConfig().TIME_FOR_CALIBRATION > 0 && timediff > UpmoveApiGateway
									.getInstance().getAltitudeConfig().TIME_FOR_CALIBRATION* 1000))
					{
						altitude = _averageAltitude;
						gpsUpdateCount = 0;
						m_calibrationTimestamp = System.currentTimeMillis();

					} else
					{
						altitude = m_displayArray.get(indexGet);
					}
				}

				double newalt = altitude + diffAltitude;

				if (indexSet >= 1)
				{
					// Inserting at indexSet moves later values up one place, and it needs
					// m_displayArray to hold at least indexSet values.
					m_displayArray.add(indexSet, newalt);
				}

				// The returned fix is the window's middle one, so the smoothed position lags about
				// half a window behind the newest fix.
				lc = m_elevationArray.get(arraycount / 2);

				double altitudeToSet = m_displayArray.get(indexSet);

				Location newModifiedLocation = new Location(lc);
				newModifiedLocation.setAltitude(altitudeToSet);

				activeLocation = newModifiedLocation;
			}
		}

		else
		{
			// With fewer than two fixes, the raw fix is returned and its altitude is added to the
			// smoothed altitudes until half a window is filled.
			activeLocation = _newlocation;

			if (m_displayArray.size() < UpmoveApiGateway.getInstance().getAltitudeConfig().MAXELEVATIONVALUES / 2)
			{
				m_displayArray.add(_newlocation.getAltitude());
			}
		}

		return activeLocation;
	}

	/**
	 * Filters out locations whose grade to the last accepted location exceeds the configured
	 * threshold.
	 * 
	 * @param _newlocation
	 */
	public Location checkForElevationOutlierByGrade(Location _newlocation)
	{
		if (_newlocation == null)
		{
			Log.w(TAG, "> checkForElevationOutlierByGrade return null");
			return null;
		}

		// The first fix is accepted as the reference without any check.
		if (m_filteredLocation == null)
		{
			m_filteredLocation = _newlocation;
			return m_filteredLocation;
		}

		// Converts degrees to radians for the trigonometric distance below.
		double oldLat = (m_filteredLocation.getLatitude() / 180.d) * Math.PI;
		double oldLong = (m_filteredLocation.getLongitude() / 180.d) * Math.PI;
		double currentLat = (_newlocation.getLatitude() / 180.d) * Math.PI;
		double currentLong = (_newlocation.getLongitude() / 180.d) * Math.PI;

		// Distanz nach dem Seitenkosinussatz
		double earthRadius = 6378.137; // Erdradius in Kilometer
		double distanceKm = earthRadius * Math.acos(Math.sin(oldLat) * Math.sin(currentLat) + Math.cos(oldLat)
				* Math.cos(currentLat) * Math.cos(currentLong - oldLong));

		// Distanz in Meter
		double distanceMeter = distanceKm * 1000;
		double altitudeDiff = _newlocation.getAltitude() - m_filteredLocation.getAltitude();

		// Thresholds are in degrees, and the current altitude tendency chooses which one applies.
		int threshold = UpmoveApiGateway.getInstance().getAltitudeConfig().OUTLIER_GRAD_UP;

		if (m_isTendencyUp)
		{
			threshold = UpmoveApiGateway.getInstance().getAltitudeConfig().OUTLIER_GRAD_UP;
		} else
		{
			threshold = UpmoveApiGateway.getInstance().getAltitudeConfig().OUTLIER_GRAD_DOWN;
		}

		// / Filter unterdrückt Steigungen ab einer bestimmten Steigung
		if (altitudeDiff != 0 || distanceMeter > 0.5)
		{
			// tangens = gegenkathete/anlige kathete
			// Tangtens von 1 = 45 Grad
			double tangent = (altitudeDiff / distanceMeter);
			// Example: 5 m up over 10 m gives atan(0.5), about 26.6°.
			double angle = Math.atan(tangent);

			angle = angle * 180 / Math.PI;
			double grad = Math.abs(angle);

			// After five rejections in a row, the next fix is accepted whatever its grade, so a
			// real sustained altitude change is not blocked forever.
			if (grad < threshold || m_gradFilterCount > 4)
			{
				m_filteredLocation = _newlocation;
				m_gradFilterCount = 0;
				return m_filteredLocation;
			} else
			{
				// A rejected fix leaves the reference unchanged, so the next fix is measured
				// against the same point.
				m_gradFilterCount++;
				return null;
			}
		} else
		{
			return null;
		}
	}
}
