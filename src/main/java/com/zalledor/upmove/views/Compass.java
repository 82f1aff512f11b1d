/*
 * An ImageView showing the compass drawable rotated about its centre by the negative of the last
 * azimuth, so the rose turns opposite to the heading. setAzimuth stores the angle and invalidates;
 * onDraw applies the rotation before the image is drawn.
 */
package com.zalledor.upmove.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalledor.upmove.R;

/**
 * Compass rose image rotated by the azimuth.
 */
public final class Compass extends ImageView {

	// ===========================================================
	// Fields
	// ===========================================================

	private int m_azimuth = 0;

	// ===========================================================
	// Constructors
	// ===========================================================

	public Compass(final Context _context) {
		super(_context);
		this.setImageResource(R.drawable.compass);
	}
	
	public Compass(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		this.setImageResource(R.drawable.compass);
	}

	public Compass(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.setImageResource(R.drawable.compass);
	}

	// ===========================================================
	// Methods for/from SuperClass/Interfaces
	// ===========================================================

	@Override
	public void onDraw(final Canvas canvas) {
	   final int h = this.getHeight();
	   final int w = this.getWidth();

	   // Rotation must precede super.onDraw so the image is drawn in the rotated frame; positive
	   // angles turn clockwise around the view centre, found by integer division.
	   canvas.rotate(m_azimuth, w/2, h/2);
	   super.onDraw(canvas);
	}

	// ===========================================================
	// Methods
	// ===========================================================

	public final void setAzimuth(final float _azimuth) {
		// Negation happens before the cast truncates toward zero: 45.9 becomes -45.9 and then -45,
		// a 45 degree counterclockwise turn.
		m_azimuth = (int) -_azimuth;
		invalidate();
	}
	
}
