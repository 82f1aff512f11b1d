/*
 * Immutable serializable part of one lap's coordinates, sent after a chunked activity upload.
 */
package com.zalledor.upmove.data.parameter;

import com.zalledor.upmove.data.api.Coordinates;

import java.io.Serializable;

public class UploadLapCoordinatesParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer lapId;
	private Coordinates[] coordinates;
	/**
	 * Set only on the final part; for example, 2500 points sent in parts of 1000 go as 1000, 1000
	 * and 500, with isLastPart true on the third.
	 */
	private boolean isLastPart;

	public UploadLapCoordinatesParameter(Integer lapId, Coordinates[] coordinates, boolean isLastPart) {
		this.lapId = lapId;
		this.coordinates = coordinates;
		this.isLastPart = isLastPart;
	}

	public Integer getLapId() { return lapId; }
	public Coordinates[] getCoordinates() { return coordinates; }
	public boolean isLastPart() { return isLastPart; }
}
