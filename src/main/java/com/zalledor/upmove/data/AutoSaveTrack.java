/*
 * Plain holder of the recording state: the constructor copies each argument into a public field.
 * The collections are stored as given, so later changes the caller makes to them show through in
 * the snapshot. All fields are public and mutable, so whoever restores a recording reads them
 * directly.
 */
package com.zalledor.upmove.data;

import com.zalledor.upmove.data.api.PointOfInterest;
import com.zalledor.upmove.data.api.RoadMap;
import com.zalledor.upmove.data.api.RoadType;
import com.zalledor.upmove.utilities.GPXUtilities.WptPt;

import java.util.Vector;

/**
 * Snapshot of a running recording, stored while recording so it can be continued after a restart.
 */
public class AutoSaveTrack {
	public int m_categoryId;
	public long m_timestamp;
	public double m_maxlat;
	public double m_maxlong;
	public double m_minlat;
	public double m_minlong;
	public long m_lastLocUpdate;
	public Vector<WptPt> m_locations;
	public Vector<RoadType> m_roadTypes;
	public Vector<RoadMap> m_roadMaps;
	public Vector<PointOfInterest> m_pointOfInterests;
	public double m_overallDistance;
	public double m_distanceToDisplay;
	public int m_elevationUp;
	public int m_elevationDown;
	public int m_currentAltitude;

	/**
	 * Arguments map to fields in declaration order; _pois lands in m_pointOfInterests.
	 */
	public AutoSaveTrack(int _categoryId, long _timestamp, double _maxlat, double _maxlong, double _minlat, double _minlong,
			long _lastLocUpdate, Vector<WptPt> _locations, Vector<RoadType> _roadTypes, Vector<RoadMap> _roadMaps,
			Vector<PointOfInterest> _pois, double _overallDistance, double _distanceToDisplay, int _elevationUp,
			int _elevationDown, int _currentAltitude) {
		m_categoryId = _categoryId;
		m_timestamp = _timestamp;
		m_maxlat = _maxlat;
		m_maxlong = _maxlong;
		m_minlat = _minlat;
		m_minlong = _minlong;
		m_lastLocUpdate = _lastLocUpdate;
		// References, not copies: these vectors are shared with whoever passed them.
		m_locations = _locations;
		m_roadTypes = _roadTypes;
		m_roadMaps = _roadMaps;
		m_pointOfInterests = _pois;
		m_overallDistance = _overallDistance;
		m_distanceToDisplay = _distanceToDisplay;
		m_elevationUp = _elevationUp;
		m_elevationDown = _elevationDown;
		m_currentAltitude = _currentAltitude;
	}
}
