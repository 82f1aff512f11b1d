/*
 * Pairs a track with its data in one Serializable object. Both are stored as passed and read back
 * through getters, and no setter exists.
 */
package com.zalledor.upmove.data;

import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;

import java.io.Serializable;

/**
 * A track with its data, the content of a shared ".upmove" file.
 */
public class UpmoveTrackContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private Track track;
	private TrackData trackData;

	public UpmoveTrackContainer(Track track, TrackData trackData) {
		this.track = track;
		this.trackData = trackData;
	}

	public Track getTrack() { return track; }
	public TrackData getTrackData() { return trackData; }
}
