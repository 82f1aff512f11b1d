/*
 * Immutable serializable report of a track download that ties the boxed track id to a device id
 * and a mobile network code.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

/**
 * mnc = mobile network code.
 */
public class MarkAsDownloadedParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer trackId;
	private String deviceId;
	/**
	 * mnc is a primitive int, so unlike trackId it can't be null.
	 */
	private int mnc;

	public MarkAsDownloadedParameter(Integer trackId, String deviceId, int mnc) {
		this.trackId = trackId;
		this.deviceId = deviceId;
		this.mnc = mnc;
	}

	public Integer getTrackId() { return trackId; }
	public String getDeviceId() { return deviceId; }
	public int getMnc() { return mnc; }
}
