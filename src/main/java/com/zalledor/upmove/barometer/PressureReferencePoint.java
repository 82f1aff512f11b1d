/*
 * Immutable pair of a pressure reading and its height, both fixed at construction and only read
 * afterwards.
 */
package com.zalledor.upmove.barometer;

/**
 * A pressure reading (hPa) with the height (m) belonging to it.
 */
public class PressureReferencePoint {
	private final double m_pressure;
	private final double m_height;

	public PressureReferencePoint(double _pressure, double _height) {
		m_pressure = _pressure;
		m_height = _height;
	}

	public double getPressure() {
		return m_pressure;
	}

	public double getHeight() {
		return m_height;
	}
}
