package com.zalledor.upmove.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import com.zalledor.upmove.listener.NavigationListener;
import com.zalledor.upmove.listener.UpmoveLocationListener;
import com.zalledor.upmove.utilities.Util;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * <h2>NavlineOverlay</h2>
 * Draws a straight line from the current location to the target location.
 * <p>
 * The setColor
 * setPaint methods can be used to customize the Paint for a 
 * NavlineOverlay.
 * </p>
 * <p>
 * To disable
 * the NavlineOverlay, call {@link #disable()}.
 * </p>
 * 
 */
public class NavlineOverlay extends Overlay implements UpmoveLocationListener, NavigationListener
{
	/**
	 * The overlay starts disabled and draws nothing until enable is called.
	 */
	private boolean isDisabled 				= true;
	protected Paint mPaint 					= new Paint();
	private final Path mPath 				= new Path();
	/**
	 * These Points hold latitude and longitude in microdegrees as x and y, not pixels.
	 */
	private Point mMyLocation 								= null;
	private Point mTargetLocation 							= new Point();
	private Point mTmpMyLocation   							= new Point();
	private Point mTmpTargetLocation 						= new Point();
	private GeoPoint m_myLocationGP 						= null;
	private GeoPoint m_targetLocationGP 					= null;

	public NavlineOverlay(int color,ResourceProxy pResourceProxy,float _density) 
	{
		super(pResourceProxy);
		
		mPaint.setColor(color);
		// The line is 2 dp wide, converted with the screen density.
		float strokeWidth = Util.convertDPinPX(_density, 2);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setStyle(Paint.Style.STROKE);		
		clearPath();
	}

	public NavlineOverlay(int color,Context ctx,float _density) 
	{
		this(color,new DefaultResourceProxyImpl(ctx),_density);
	}
	
	// ===========================================================
	// Getter & Setter
	// ===========================================================

	public void disable() {
		isDisabled = true;
	}
	public void enable() {
		isDisabled = false;
	}

	/**
	 * Sets the color of the line, ARGB format should be used e.g: 0x7FFF0000 is
	 * 50% transparent red
	 * 
	 * @param color
	 *            in ARGB format
	 */
	public void setColor(final int color) {
		mPaint.setColor(color);
	}
	
	public void setAlpha(final int a) {
		mPaint.setAlpha(a);
	}

	/**
	 * @return the Paint used to draw the line.
	 */
	public Paint getPaint() {
		return mPaint;
	}

	/**
	 * This method can be used to specify the Paint used to draw the
	 * line. Note that the ARGB format should be used to specify the line color
	 * e.g: 0x7FFF0000 is 50% transparent red.
	 *
	 * @param pPaint
	 *            the Paint to set
	 * @throws IllegalArgumentException
	 *             if you pass a null Paint
	 */
	public void setPaint(final Paint pPaint) {
		if (pPaint == null) {
			throw new IllegalArgumentException("pPaint argument cannot be null");
		}
		mPaint = pPaint;
	}
	
	
	public void setTargetPoint(int _lat,int _lon)
	{
		mTargetLocation = new Point(_lat,_lon);
	}
	
	public void clearPath() {
		//set point to null
		mMyLocation = null;
		// The target goes with it, so nothing is drawn until the next target update.
		mTargetLocation = new Point();
		m_targetLocationGP = null;
	}
	
	// ===========================================================
	// Overridden methods
	// ===========================================================

	@Override
	protected void draw(final Canvas canvas, final MapView mapView, final boolean shadow) 
	{
		if (shadow) {
			return;
		}

		if (!isDisabled && mMyLocation != null && m_myLocationGP != null && m_targetLocationGP != null)
		{	
			// The distance is in meters; targets under 50 meters get no line.
			float dist = m_myLocationGP.distanceTo(m_targetLocationGP);
		
			// no line when the target is closer than 50 meters
			if(dist < 50)
			{
				return;
			}

			final Projection pj = mapView.getProjection();

			// x is passed as latitude E6 and y as longitude E6, matching how the Points were
			// filled.
			pj.toProjectedPixels(mMyLocation.x, mMyLocation.y, mTmpMyLocation);
			pj.toProjectedPixels(mTargetLocation.x, mTargetLocation.y, mTmpTargetLocation);
			
			final Point screenPoint0 = pj.toPixelsFromProjected(mTmpMyLocation,null);
			final Point screenPoint1 = pj.toPixelsFromProjected(mTmpTargetLocation,null);
			
			// rewind clears the path but keeps it for reuse on each frame.
			mPath.rewind();
			mPath.moveTo(screenPoint0.x, screenPoint0.y);
			mPath.lineTo(screenPoint1.x, screenPoint1.y);			

			canvas.drawPath(mPath, mPaint);
		}
	}	
	
	@Override
	public void onLocationUpdate(Location _location)
	{			
		m_myLocationGP = new GeoPoint(_location);
		
		mMyLocation = new Point(m_myLocationGP.getLatitudeE6(),m_myLocationGP.getLongitudeE6());

	}

	@Override
	public void onTargetUpdate(GeoPoint _geoPoint) {
	
		m_targetLocationGP = _geoPoint;
		
		setTargetPoint(_geoPoint.getLatitudeE6(),_geoPoint.getLongitudeE6());		
	}	
}
