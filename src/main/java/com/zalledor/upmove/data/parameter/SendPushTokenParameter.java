/*
 * Immutable serializable registration of a push token, sent with device details: OS and app
 * versions, device name, client id and a device identifier.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class SendPushTokenParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String osVersion;
	private String appVersion;
	private String device;
	private int clientId;
	private String deviceIdentifier;
	private String pushToken;

	/**
	 * Five of the six parameters are Strings, so swapped arguments compile unnoticed; keep the
	 * order osVersion, appVersion, device, clientId, deviceIdentifier, pushToken.
	 */
	public SendPushTokenParameter(String osVersion, String appVersion, String device, int clientId, String deviceIdentifier, String pushToken) {
		this.osVersion = osVersion;
		this.appVersion = appVersion;
		this.device = device;
		this.clientId = clientId;
		this.deviceIdentifier = deviceIdentifier;
		this.pushToken = pushToken;
	}

	public String getOsVersion() { return osVersion; }
	public String getAppVersion() { return appVersion; }
	public String getDevice() { return device; }
	public int getClientId() { return clientId; }
	public String getDeviceIdentifier() { return deviceIdentifier; }
	public String getPushToken() { return pushToken; }
}
