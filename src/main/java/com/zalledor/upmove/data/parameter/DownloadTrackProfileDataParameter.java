/*
 * Immutable serializable request for a track's altitude profile; width 320 asks for 320 samples,
 * one for each pixel of a 320-pixel chart.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

/**
 * width = number of profile samples (pixels).
 */
public class DownloadTrackProfileDataParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private int trackId;
	private int width;

	public DownloadTrackProfileDataParameter(int trackId, int width) {
		this.trackId = trackId;
		this.width = width;
	}

	public int getTrackId() { return trackId; }
	public int getWidth() { return width; }
}
