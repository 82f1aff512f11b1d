/*
 * Mutable serializable request for configuration parameters; built empty, clientId stays 0 until
 * setClientId is called.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class GetConfigurationParamAndroidParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private int clientId;

	public int getClientId() { return clientId; }
	public void setClientId(int clientId) { this.clientId = clientId; }
}
