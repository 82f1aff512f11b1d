/*
 * Turns touch gestures on the map into zoom actions and listener callbacks, and draws nothing. A
 * single tap zooms out and a double tap zooms in, each fixed on the touched point. Flings and long
 * presses go to an optional OnMapGestureListener, and scroll events are consumed unless scrolling
 * has been enabled. The listener and the scrolling flag can be changed at any time and take effect
 * on the next gesture.
 */
package com.zalledor.upmove.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;

import com.zalledor.upmove.listener.OnMapGestureListener;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class UpmoveTouchOverlay extends Overlay {
	/* Reused for every gesture to avoid allocating new objects */
	final Point mRotateScalePoint = new Point();
	
	private boolean mIsScrollingEnabled = false;
	
  private OnMapGestureListener m_onMapGestureListener = null;
	
	// ===========================================================
	// Constructors
	// ===========================================================
	
	public UpmoveTouchOverlay(final Context ctx) {
		super(ctx);
	}
	
	// ===========================================================
	// Methods for SuperClass/Interfaces
	// ===========================================================
	
	@Override
	protected void draw(Canvas pCanvas, MapView pOsmv, boolean pShadow) {
		
	}
	
	@Override
	public boolean onSingleTapConfirmed(final MotionEvent e, final MapView mapView) {
		// Maps the raw touch coordinates into the projection's rotated and scaled frame, writing
		// into the shared point, so the zoom stays fixed under the finger.
		mapView.getProjection().rotateAndScalePoint((int) e.getX(),
			(int) e.getY(), this.mRotateScalePoint);
		return mapView.getController().zoomOutFixing(this.mRotateScalePoint.x,
			this.mRotateScalePoint.y);
	}

	@Override
	public boolean onDoubleTap(final MotionEvent e, final MapView mapView) {
		mapView.getProjection().rotateAndScalePoint((int) e.getX(),
			(int) e.getY(), this.mRotateScalePoint);
		return mapView.getController().zoomInFixing(this.mRotateScalePoint.x,
			this.mRotateScalePoint.y);
	}
	
	@Override
	public boolean onScroll(final MotionEvent pEvent1, final MotionEvent pEvent2,
			final float pDistanceX, final float pDistanceY, final MapView pMapView) {
		// While scrolling is disabled this returns true, which claims the event so the map does
		// not pan; once enabled it returns false and the map scrolls as usual.
		return !this.mIsScrollingEnabled;
	}
	
	@Override
	public boolean onFling(final MotionEvent pEvent1, final MotionEvent pEvent2,
			final float pVelocityX, final float pVelocityY, final MapView pMapView) {
		if (m_onMapGestureListener != null)
			m_onMapGestureListener.onMapFling(pEvent1, pEvent2, pVelocityX, pVelocityY);
		
		// Returns true even with no listener set, so a fling never reaches the map's own handling.
		return true;
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================
	
	public boolean isScrollingEnabled() {
		return this.mIsScrollingEnabled;
	}

	public void setScrollingEnabled(final boolean pScrollingEnabled) {
		this.mIsScrollingEnabled = pScrollingEnabled;
	}	
	
	// ===========================================================
	// Methods
	// ===========================================================
	
	public void setOnMapGestureListener(final OnMapGestureListener _listener) {
		this.m_onMapGestureListener = _listener;
	}
	
	@Override
	public boolean onLongPress(MotionEvent e, final MapView mapView) {
		final GeoPoint targetPoint = (GeoPoint) mapView.getProjection().fromPixels((int) e.getX(),
				(int) e.getY());
		
		if (m_onMapGestureListener != null)
		{			
			m_onMapGestureListener.onMapLongPress(targetPoint);
			
			return true;
		}
		
		// With no listener the long press is left unhandled, so the map or other overlays may
		// still act on it.
		return false;
	}
}
