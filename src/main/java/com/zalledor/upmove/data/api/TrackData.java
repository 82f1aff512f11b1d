/*
 * Mutable serializable container for a track's content, linked to its track by trackId and sent
 * inside UploadTrackParameter; every array is stored and returned as the same reference the caller
 * gave.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * A track's content: the GPX text in chunks (format 1 = GPX), the points of interest, road map
 * signs and road type changes along it.
 */
public class TrackData implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer id;
	private Integer trackId;
	/**
	 * Held as an array of chunks, so the full text is the chunks joined in array order.
	 */
	private String[] data;
	private Integer format;
	private PointOfInterest[] pois;
	private RoadMap[] roadMap;
	private RoadType[] roadTypes;

	/**
	 * id and format are write-only here; no getter reads them back.
	 */
	public void setId(Integer id) { this.id = id; }
	public Integer getTrackId() { return trackId; }
	public void setTrackId(Integer trackId) { this.trackId = trackId; }
	public String[] getData() { return data; }
	public void setData(String[] data) { this.data = data; }
	public void setFormat(Integer format) { this.format = format; }
	public PointOfInterest[] getPois() { return pois; }
	public void setPois(PointOfInterest[] pois) { this.pois = pois; }
	public RoadMap[] getRoadMap() { return roadMap; }
	public void setRoadMap(RoadMap[] roadMap) { this.roadMap = roadMap; }
	public RoadType[] getRoadTypes() { return roadTypes; }
	public void setRoadTypes(RoadType[] roadTypes) { this.roadTypes = roadTypes; }
}
