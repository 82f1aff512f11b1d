/*
 * Immutable serializable request for banner ads carrying three values fixed at construction:
 * whether ads are enabled, a keyword, and whether a fullscreen ad is wanted; all three have
 * getters.
 */
package com.zalledor.upmove.data.parameter;

import java.io.Serializable;

public class GetBannerAdsParameter implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean adsEnabled;
	private String keyword;
	private boolean isFullscreen;

	public GetBannerAdsParameter(boolean adsEnabled, String keyword, boolean isFullscreen) {
		this.adsEnabled = adsEnabled;
		this.keyword = keyword;
		this.isFullscreen = isFullscreen;
	}

	public boolean isAdsEnabled() { return adsEnabled; }
	public String getKeyword() { return keyword; }
	public boolean getIsFullscreen() { return isFullscreen; }
}
