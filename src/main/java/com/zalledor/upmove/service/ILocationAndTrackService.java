/*
 * The contract the screens use to drive the location service, with separate listener setters for
 * GPS stats, extra path listeners, recording, navigation, heart rate and the bike-computer lap.
 * Starting a recording, navigation or a lap switches GPS on if it is off; stopping any of them
 * only re-arms the GPS timeout, so GPS stays on until that timeout or stopLocationUpdates. Tour
 * navigation needs startNavigating before setNavigationPoints, because the reverse flag given to
 * the first decides the order in which the second stores the points.
 */
package com.zalledor.upmove.service;

import com.zalledor.upmove.barometer.PressureReferencePoint;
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
import com.zalledor.upmove.utilities.GPXUtilities;

import java.util.List;
import java.util.Vector;

/**
 * What the binder of LocationAndTrackService offers to the screens of the same process. Call it
 * on the main thread, except stopCycloStats, which may run on a worker thread.
 */
public interface ILocationAndTrackService {

	// GPS; any listener may be null. Replaces the listeners given before.
	public void startLocationUpdates(StatsListener stats, LocTracServiceListener service, UpmoveLocationListener location);

	/**
	 * Also cancels the pending timeout check; the listeners stay assigned so that GPS can later be
	 * restarted with them.
	 */
	public void stopLocationUpdates();

	/**
	 * Adds to the extra fix listeners; adding a listener that is already there has no effect.
	 */
	public void addPathLLToLocationUpdates(UpmoveLocationListener listener);

	/**
	 * Removes all extra listeners at once.
	 */
	public void removePathLLFromLocationUpdates();

	// Recording; roadType may be null (type 0). When appending, the autosaved category is used.
	public void startRecording(int categoryId, CategorieRoadType roadType, boolean hasAutosavedTrack, boolean appendToAutosavedTrack);

	/** A null name discards the track; false when nothing was saved. */
	public boolean stopRecording(String tourName);

	public boolean isRecording();

	/**
	 * Pausing re-arms the GPS timeout; if the recording is still paused when it fires,
	 * onGPSTimeout is sent.
	 */
	public void pauseRecording();

	public void unpauseRecording();

	/**
	 * Ignored when not recording or when roadType is null.
	 */
	public void setRoadType(CategorieRoadType roadType);

	/** Null when not recording. */
	public PointOfInterest setPOI(String name);

	/** Null when not recording. */
	public RoadMap setRoadMap(int iconId);

	/**
	 * This call and the two edit calls below it do nothing when no recording runs.
	 */
	public void deleteRoadMap(int recordingIndex);

	public void editRoadMap(int recordingIndex, String text);

	public void deletePointOfInterest(int recordingIndex);

	/**
	 * Unlike most getters, these two read the track builder whether or not a recording runs.
	 */
	public Vector<RoadMap> getCurrentRecordingRoadMaps();

	public Vector<PointOfInterest> getCurrentRecordingPOIs();

	public RoadType getCurrentRoadType();

	public int getCurrentRecordingCategoryId();

	/**
	 * stopRecording removes this listener again.
	 */
	public void setRecordingTrackListener(RecordingTrackListener listener);

	public void removeRecordingTrackListener();

	// Navigation
	public void startNavigating(NavTour tour, boolean reverseDirection);

	/** The tour's points in GPX order. */
	public void setNavigationPoints(List<GPXUtilities.WptPt> points);

	/**
	 * Replaces any tour navigation and leads straight to this point; the finish is reported once
	 * the user is within NAV_FINISH_TOLERANCE of it.
	 */
	public void setNavigationPoint(TrackPoint target);

	/**
	 * Both listeners receive the same target on every fix; either may be null.
	 */
	public void setNavigationListener(NavigationListener first, NavigationListener second);

	public void setNavigatingTrackListener(RecordingTrackListener listener);

	/**
	 * Also clears both navigation listeners and the navigating track listener.
	 */
	public void stopNavigating();

	/** True while navigating a tour whose points are set; getNavigatingTour is then not null. */
	public boolean isNavigating();

	public NavTour getNavigatingTour();

	/**
	 * The flag keeps its value after stopNavigating until the next startNavigating.
	 */
	public boolean isReverseDirection();

	// Heart rate; type is Constants.HRM_BLUETOOTH (with the device address) or HRM_ANTPLUS.
	public boolean startHeartRateMonitoring(int type, String btAddress, HeartRateListener listener);

	/**
	 * Only swaps the listener of a monitor that is running; returns false when none runs, for
	 * example after a failed connection.
	 */
	public boolean resumeHeartRateMonitoring(HeartRateListener listener);

	public void stopHeartRateMonitoring();

	public boolean isHRMRunning();

	// Bike-computer lap
	public void startCycloStats(int categoryId);

	/**
	 * The GPS timeout is re-armed through the main-thread handler, which is what allows this call
	 * from a worker thread.
	 */
	public boolean stopCycloStats();

	public boolean isCycloActive();

	public void setCycloStatsListener(CycleStatsListener listener);

	public long getStartTimeChrono();

	// Settings and barometer
	public void alertConfigChanged();

	/** Null until a pressure reading came in. */
	public PressureReferencePoint getCurrentBarometerData();
}
