/*
 * Mutable serializable road type change; with changes at 0 and 1200, the first type covers 0 to
 * 1200 m and the second applies from 1200 m on.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

/**
 * Road type change: from distance (m) on, the track has road type id type.
 */
public class RoadType implements Serializable {

	private static final long serialVersionUID = 1L;

	private int distance;
	private int type;

	public int getDistance() { return distance; }
	public void setDistance(int distance) { this.distance = distance; }
	public int getType() { return type; }
	public void setType(int type) { this.type = type; }
}
