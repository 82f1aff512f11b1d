/*
 * Places osmdroid's scale bar by turning dp margins into pixels, using the screen density captured
 * when the overlay is built; callers switch an extra top offset on or off.
 */
package com.zalledor.upmove.overlay;

import android.content.Context;

import com.zalledor.upmove.utilities.Util;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.overlay.ScaleBarOverlay;

/**
 * osmdroid's metric scale bar in the top left corner of the map, placed in dp.
 */
public class UpmoveScaleBarOverlay extends ScaleBarOverlay {

	private static final int MARGIN_DP = 10;
	private static final int OFFSET_DP = 50;

	private final float m_density;

	public UpmoveScaleBarOverlay(Context _context, ResourceProxy _resourceProxy) {
		super(_context, _resourceProxy);
		// The density is read once here, so every later setOffsetBar call converts with the
		// density of the context that built the overlay.
		m_density = _context.getResources().getDisplayMetrics().density;
		setOffsetBar(false);
	}

	/**
	 * With an offset the bar moves down by 50 dp, out of the way of a view lying over the map's top.
	 */
	public void setOffsetBar(boolean _offset) {
		// The left margin is always 10 dp; the top margin is 10 dp, or 60 dp with the offset.
		setScaleBarOffset(Util.convertDPinPX(m_density, MARGIN_DP),
				Util.convertDPinPX(m_density, MARGIN_DP + (_offset ? OFFSET_DP : 0)));
	}
}
