/*
 * Mutable serializable road map sign; TrackData carries an array of them beside points of interest
 * and road type changes.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * Road map sign at distance (m) with icon iconId, altitude (m) and an optional text.
 */
public class RoadMap implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All numbers are primitive ints, so metres are whole and an unset sign sits at distance 0
	 * with icon 0.
	 */
	private int distance;
	private int iconId;
	private int altitude;
	private String text;

	public int getDistance() { return distance; }
	public void setDistance(int distance) { this.distance = distance; }
	public int getIconId() { return iconId; }
	public void setIconId(int iconId) { this.iconId = iconId; }
	public int getAltitude() { return altitude; }
	public void setAltitude(int altitude) { this.altitude = altitude; }
	public String getText() { return text; }
	public void setText(String text) { this.text = text; }
}
