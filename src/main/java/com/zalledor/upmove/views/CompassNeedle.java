/*
 * An ImageView showing the needle drawable rotated about its centre by the azimuth plus 180
 * degrees. Unlike Compass the angle is not negated, so the needle turns with the heading.
 * setAzimuth stores the angle and invalidates; onDraw applies the rotation.
 */
package com.zalledor.upmove.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalledor.upmove.R;

/**
 * Compass needle image rotated by the azimuth.
 */
public final class CompassNeedle extends ImageView {

	// ===========================================================
	// Fields
	// ===========================================================

	int m_azimuth = 0;

	// ===========================================================
	// Constructors
	// ===========================================================
	public CompassNeedle(Context _context) {
		super(_context);
		this.setImageResource(R.drawable.compass_needle);
	}
	
	public CompassNeedle(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setImageResource(R.drawable.compass_needle);
	}

	public CompassNeedle(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setImageResource(R.drawable.compass_needle);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onDraw(Canvas canvas) {
	   final int h = this.getHeight();
	   final int w = this.getWidth();

	   // Rotation before super.onDraw makes the drawable appear turned; positive angles are
	   // clockwise.
	   canvas.rotate(m_azimuth, w/2, h/2);
	   super.onDraw(canvas);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public void setAzimuth(float _azimuth) {
		// The cast binds tighter than the addition, so the azimuth is truncated first: 90.7
		// becomes 90 and then 270, a clockwise turn.
		m_azimuth = (int) _azimuth+180;
		invalidate();
	}
	
}
