/*
 * Immutable serializable upload of an Activity, sent in one of two modes.
 */
package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.Activity;

import java.io.Serializable;

/**
 * chunked: the laps come without coordinates, those follow by UploadLapCoordinates.
 */
public class UploadActivityParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Activity activity;
	/**
	 * When true, each lap's coordinates follow in UploadLapCoordinatesParameter parts, the last
	 * one flagged isLastPart; when false, the activity goes in one piece.
	 */
	private boolean chunked;

	public UploadActivityParameter(Activity activity, boolean chunked) {
		this.activity = activity;
		this.chunked = chunked;
	}

	public Activity getActivity() { return activity; }
	public boolean isChunked() { return chunked; }
}
