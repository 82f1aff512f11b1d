package com.zalledor.upmove.listener;

import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;

/**
 * A listener to receive fling and long press gestures on the map.
 */
public interface OnMapGestureListener {
	
	/**
	 * Receives two motion events of a fling together with its horizontal and vertical velocities.
	 */
	public boolean onMapFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
	/**
	 * Receives the long-pressed map position as a GeoPoint.
	 */
	public void onMapLongPress(GeoPoint _geoPoint);

}
