/*
 * Immutable serializable request that records a purchase: the constructor sets every field and the
 * getters read them back, with the price kept as whatever text the caller passes.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

/**
 * platform 2 = Android; timestamp in seconds.
 */
public class AddPurchaseParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private String purchaseIdentifier;
	private String osVersion;
	private String appVersion;
	private String device;
	/**
	 * clientId and platform are primitive ints, while timestamp is a boxed Integer and may be
	 * null.
	 */
	private int clientId;
	private int platform;
	private String price;
	/**
	 * An int of seconds tops out at 2 147 483 647.
	 */
	private Integer timestamp;

	public AddPurchaseParameter(String purchaseIdentifier, String osVersion, String appVersion, String device, int clientId, int platform, String price, Integer timestamp) {
		this.purchaseIdentifier = purchaseIdentifier;
		this.osVersion = osVersion;
		this.appVersion = appVersion;
		this.device = device;
		this.clientId = clientId;
		this.platform = platform;
		this.price = price;
		this.timestamp = timestamp;
	}

	public String getPurchaseIdentifier() { return purchaseIdentifier; }
	public String getOsVersion() { return osVersion; }
	public String getAppVersion() { return appVersion; }
	public String getDevice() { return device; }
	public int getClientId() { return clientId; }
	public int getPlatform() { return platform; }
	public String getPrice() { return price; }
	public Integer getTimestamp() { return timestamp; }
}
