/*
 * Mutable accumulator: both totals start at zero and callers add to them.
 */
package com.zalledor.upmove.data;

/**
 * Running ascent and descent totals in metres.
 */
public class ElevationDifferenceContainer {
	public double altitudeUp = 0;
	public double altitudeDown = 0;
}
