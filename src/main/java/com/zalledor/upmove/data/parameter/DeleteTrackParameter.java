/*
 * Immutable serializable request naming the track to delete by a boxed id that may be null.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class DeleteTrackParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer trackId;

	public DeleteTrackParameter(Integer trackId) {
		this.trackId = trackId;
	}

	public Integer getTrackId() { return trackId; }
}
