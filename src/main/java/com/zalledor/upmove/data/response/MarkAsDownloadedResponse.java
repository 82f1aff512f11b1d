/*
 * Read-only serializable reply whose fields are all primitives, so absent values read as false and
 * 0: unlimited downloads and an authorized device. deviceUnauthorized is a flag of its own, apart
 * from the download count.
 */
package com.zalledor.upmove.data.response;

import java.io.Serializable;

/**
 * Reply to MarkAsDownloaded. downloadsLeft counts only when downloadsLimited: above 0 fine,
 * 0 the last allowed download, below 0 refused.
 */
public class MarkAsDownloadedResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean downloadsLimited;
	private boolean deviceUnauthorized;
	private int downloadsLeft;

	public boolean isDownloadsLimited() { return downloadsLimited; }
	public boolean isDeviceUnauthorized() { return deviceUnauthorized; }
	public int getDownloadsLeft() { return downloadsLeft; }
}
