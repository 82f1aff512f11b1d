/*
 * Subclasses osmdroid's MyLocationNewOverlay without adding behavior, passing the context and map
 * view straight to its constructor.
 */
package com.zalledor.upmove.overlay;

import android.content.Context;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class NewMyLocationOverlay extends MyLocationNewOverlay{
	
	public NewMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
