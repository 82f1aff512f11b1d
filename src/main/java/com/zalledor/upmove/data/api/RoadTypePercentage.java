/*
 * Read-only serializable pair of a road type id and an integer percentage.
 */
package com.zalledor.upmove.data.api;

import java.io.Serializable;

public class RoadTypePercentage implements Serializable {

	private static final long serialVersionUID = 1L;

	private int type;
	private int percentage;

	public int getType() { return type; }
	public int getPercentage() { return percentage; }
}
