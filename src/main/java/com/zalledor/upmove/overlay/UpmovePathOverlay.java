package com.zalledor.upmove.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import com.zalledor.upmove.utilities.Util;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Draws the added points as one polyline, walking from the last point back to the first, and
 * leaves gaps where setInterrupted was called.
 */
public class UpmovePathOverlay extends Overlay {

	protected Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Path mPath = new Path();
	
	private final Point mTempPoint1 = new Point();
	
	private final Point mTempPoint2 = new Point();
	
	private final Rect mLineBounds = new Rect();  // optimization: reused whenever possible
	
	/**
	 * Entries below mPointsPrecomputed have been overwritten in place with projected coordinates.
	 * Later entries still hold latitudeE6 in x and longitudeE6 in y.
	 */
	private ArrayList<Point> mPoints;
	
	/**
	 * Each entry is the point count when setInterrupted was called, which is the index of the next
	 * point to be added.
	 */
	private ArrayList<Integer> mInterrupPoints;
	
	private int mPointsPrecomputed;

	// ===========================================================
	// Constructors
	// ===========================================================
	
	/**
	 * Creates an Overlay to draw a line on the map with pResourceProxy for draw mode.
	 * 
	 * @param color
	 *            color of the line to draw
	 * @param pResourceProxy
	 *            the resource proxy
	 * @param _density
	 *            the screen density
	 * @param _strokeWidth
	 *            the desired line width in dp
	 * @param _isDashed
	 *            whether the line is drawn dashed
	 */
	public UpmovePathOverlay(final int color, final ResourceProxy pResourceProxy, final float _density, final float _strokeWidth, final boolean _isDashed) {
		super(pResourceProxy);
		
		this.mPaint.setColor(color);
		
		float strokeWidth = Util.convertDPinPX(_density, _strokeWidth);
		
		this.mPaint.setStrokeWidth(strokeWidth);
		
		this.mPaint.setStyle(Paint.Style.STROKE);
		
		// Dash lengths are 10 on and 5 off in pixels, and they are not scaled by density the way
		// the stroke width is.
		if (_isDashed)
			this.mPaint.setPathEffect(new DashPathEffect(new float[] { 10, 5 }, 0));
		
		clearPath();
	}
	
	/**
	 * Creates an Overlay to draw a line on the map, using a default resource proxy for the
	 * given context.
	 * 
	 * @param color
	 *            color of the line to draw
	 * @param pContext
	 *            the context used to create the resource proxy
	 * @param _density
	 *            the screen density
	 * @param _strokeWidth
	 *            the desired line width in dp
	 * @param _isDashed
	 *            whether the line is drawn dashed
	 */
	public UpmovePathOverlay(final int color, final Context pContext, final float _density, final float _strokeWidth, final boolean _isDashed) {
		this(color, new DefaultResourceProxyImpl(pContext), _density, _strokeWidth, _isDashed);
	}

	
	/**
	 * Paint.setColor also replaces alpha, so call setAlpha after it to keep a custom alpha.
	 */
	public void setColor(int _color)
	{
		this.mPaint.setColor(_color);
	}
	
	public void setAlpha(int _alpha)
	{
		this.mPaint.setAlpha(_alpha);
	}
	
	/**
	 * You can get mPaint and customize it
	 * 
	 * @return Paint object used to draw this Overlay
	 */
	public Paint getPaint() {
		return this.mPaint;
	}

	/**
	 * Use custom Paint for drawing
	 * 
	 * @param pPaint
	 *            The custom Paint used for drawing
	 * @throws IllegalArgumentException
	 *             if {@code pPaint} is {@code null}.
	 */
	public void setPaint(final Paint pPaint) {
		if (pPaint == null)
			throw new IllegalArgumentException("pPaint argument cannot be null");
		this.mPaint = pPaint;
	}
	
	/**
	 * Resetting the counter with the new lists makes draw project every point added afterwards.
	 */
	public void clearPath() {
		this.mPoints = new ArrayList<Point>();
		
		mInterrupPoints = new ArrayList<Integer>();
		
		this.mPointsPrecomputed = 0;
	}

	/**
	 * Add a point
	 * 
	 * @param pt
	 *            A {@link GeoPoint} to add
	 */
	public void addPoint(final GeoPoint pt) {
	    addPoint(pt.getLatitudeE6(), pt.getLongitudeE6());
	}

	/**
	 * Add a point
	 * 
	 * @param latitudeE6
	 *            Latitude multiplied by 1E6
	 * @param longitudeE6
	 *            Longitude multiplied by 1E6
	 */
	public void addPoint(final int latitudeE6, final int longitudeE6) {
	    this.mPoints.add(new Point(latitudeE6, longitudeE6));
	}
	
	/**
	 * No line will be drawn from the last point added so far to the next one added.
	 */
	public void setInterrupted() {
		this.mInterrupPoints.add(this.mPoints.size());
	}
	
	public int getNumberOfPoints() {
	    return this.mPoints.size();
	}

	// ===========================================================
	// Methods from SuperClass/Interfaces
	// ===========================================================

	@Override
	protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
		// The shadow pass draws nothing, and fewer than two points form no segment.
		if (shadow || this.mPoints.size() < 2)
			return;

		final Projection pj = mapView.getProjection();

		final int size = this.mPoints.size();
		
		int interruptCounter = this.mInterrupPoints.size() - 1;
		
		// skip interrupt points that lie beyond the drawable segments
		if (interruptCounter >= 0 && interruptCounter < this.mInterrupPoints.size()) 
			while (interruptCounter >= 0 && this.mInterrupPoints.get(interruptCounter) > size - 1) interruptCounter--;
		
		// precompute new points to the intermediate projection.
		
		while (this.mPointsPrecomputed < size) {
			// Only points added since the previous draw are converted here. The conversion
			// replaces the stored coordinates, so it must not run twice on the same point.
			final Point pt = this.mPoints.get(this.mPointsPrecomputed);
			pj.toProjectedPixels(pt.x, pt.y, pt); 
			this.mPointsPrecomputed++;
		}

		Point screenPoint0 = null; // points on screen
		Point screenPoint1; 
		Point projectedPoint0; // points from the points list
		Point projectedPoint1; 

		// projected coordinates.
		// the starting point of the segment
		projectedPoint0 = this.mPoints.get(size - 1);
		mLineBounds.set(projectedPoint0.x, projectedPoint0.y, projectedPoint0.x, projectedPoint0.y);

		// rewind drops the previous frame's contours but keeps the allocated storage for reuse.
		this.mPath.rewind();
		
		for (int i = size - 2; i >= 0; i--) {
			// compute next points
			projectedPoint1 = this.mPoints.get(i);
			
			mLineBounds.union(projectedPoint1.x, projectedPoint1.y);

			// the starting point is only calculated for the first segment
			if (screenPoint0 == null) {
				screenPoint0 = pj.toPixelsFromProjected(projectedPoint0, this.mTempPoint1);
				this.mPath.moveTo(screenPoint0.x, screenPoint0.y);
			}

			screenPoint1 = pj.toPixelsFromProjected(projectedPoint1, this.mTempPoint2);
			
			// Entry k keeps points k-1 and k unconnected: when the walk reaches i = k-1, the pen
			// moves there instead of drawing. With k = 2, the step at i = 1 moves to point 1
			// without a line from point 2.
			if (interruptCounter >= 0 && i == this.mInterrupPoints.get(interruptCounter) - 1) {
				this.mPath.moveTo(screenPoint1.x, screenPoint1.y);
				
				interruptCounter--;
			}
			else {	
				this.mPath.lineTo(screenPoint1.x, screenPoint1.y);
			}

			projectedPoint0 = projectedPoint1;
			// Copy the values rather than the reference. This keeps screenPoint0 as mTempPoint1,
			// so the next conversion into mTempPoint2 does not overwrite it.
			screenPoint0.x = screenPoint1.x;
			screenPoint0.y = screenPoint1.y;
		
			mLineBounds.set(projectedPoint0.x, projectedPoint0.y, projectedPoint0.x, projectedPoint0.y);
		}


		// finally draw the path to the canvas
		canvas.drawPath(this.mPath, this.mPaint);
	}
}
