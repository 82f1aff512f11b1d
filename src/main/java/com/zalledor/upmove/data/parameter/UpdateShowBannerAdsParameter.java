/*
 * Immutable serializable report of an action on one banner ad; both the ad id and the action are
 * boxed codes that may be null.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class UpdateShowBannerAdsParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer adId;
	private Integer action;

	public UpdateShowBannerAdsParameter(Integer adId, Integer action) {
		this.adId = adId;
		this.action = action;
	}

	public Integer getAdId() { return adId; }
	public Integer getAction() { return action; }
}
