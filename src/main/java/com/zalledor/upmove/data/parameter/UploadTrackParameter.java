/*
 * Immutable serializable track upload bundling the Track, its TrackData content and an optional
 * image.
 */
package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.Track;
import com.zalledor.upmove.data.api.TrackData;

import java.io.Serializable;

/**
 * image: JPEG thumbnail or null.
 */
public class UploadTrackParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Track track;
	private TrackData trackData;
	/**
	 * Stored as the same byte array the caller passed, so the caller must not change that array
	 * while the upload is pending.
	 */
	private byte[] image;

	public UploadTrackParameter(Track track, TrackData trackData, byte[] image) {
		this.track = track;
		this.trackData = trackData;
		this.image = image;
	}

	public Track getTrack() { return track; }
	public TrackData getTrackData() { return trackData; }
	public byte[] getImage() { return image; }
}
