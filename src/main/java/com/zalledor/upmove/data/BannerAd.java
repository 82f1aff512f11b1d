/*
 * Serializable record with public fields and no logic. The fixed serialVersionUID lets stored
 * instances read back as long as the fields stay compatible.
 */
package com.zalledor.upmove.data;

import java.io.Serializable;

/**
 * An ad: the parts in bannerUrls are shown one after another, each for
 * displayDurationMilliseconds; a click opens linkUrl.
 */
public class BannerAd implements Serializable {

	private static final long serialVersionUID = 1L;

	public Integer id;
	public String[] bannerUrls;
	public String bannerUrl;
	public long displayDurationMilliseconds;
	public String linkUrl;
	public boolean onlyShowOnce;
}
