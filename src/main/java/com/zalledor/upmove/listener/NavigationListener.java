/*
 * Called on every navigated fix with the point the user should head for next.
 */
package com.zalledor.upmove.listener;

import org.osmdroid.util.GeoPoint;

/**
 * Receives the point navigation currently leads to.
 */
public interface NavigationListener {
	public void onTargetUpdate(GeoPoint target);
}
