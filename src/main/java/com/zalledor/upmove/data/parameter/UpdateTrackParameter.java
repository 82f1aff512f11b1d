/*
 * Mutable serializable track update; the constructor sets id and name and leaves folderId null, so
 * only the name changes unless setFolderId is called.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

/**
 * Only the non-null values among name and folderId are changed.
 */
public class UpdateTrackParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer trackId;
	private String name;
	private Integer folderId;

	/**
	 * For example, new UpdateTrackParameter(12, null) followed by setFolderId(3) moves track 12 to
	 * folder 3 and keeps its name.
	 */
	public UpdateTrackParameter(Integer trackId, String name) {
		this.trackId = trackId;
		this.name = name;
	}

	public Integer getTrackId() { return trackId; }
	public void setTrackId(Integer trackId) { this.trackId = trackId; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public Integer getFolderId() { return folderId; }
	public void setFolderId(Integer folderId) { this.folderId = folderId; }
}
