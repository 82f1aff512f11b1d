/*
 * An ImageView that draws a position marker over its image: a red vertical line and a red label
 * showing distance in km and altitude followed by "hm". setData updates the position and label
 * text and invalidates; onDraw then records line and label into a Picture and draws it onto the
 * view's canvas. Pixel sizes are computed once in init from dp values and the display density. In
 * the layout editor init skips all of this and onDraw draws only the image.
 */
package com.zalledor.upmove.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zalledor.upmove.utilities.Util;

import java.text.NumberFormat;

public class AltitudeProfileImageView extends ImageView {

	private Paint m_textPaint;
	/**
	 * Altitude is stored as given; distance is stored in km because setData divides by 1000.
	 */
	private double m_altitude = 0;
	private double m_distance = 0;
	private int m_currentPixelLocation = 0;
	/**
	 * Shown until the first setData call with a position other than 0.
	 */
	private String m_text = "0.0km  0hm";
	/** 12dp */
	private int textSize = 12;
	/** 30dp */
	private int lineOffset = 0;
	/** 2dp / 1px */
	private int lineSize = 0;
	/** 100dp */
	private int lineLength = 0;
	/**
	 * Padding between label text and its red background, horizontally and vertically.
	 */
	private int textOffsetX;
	private int textOffsetY;
	/**
	 * Label clamping uses the display width, not the view's width.
	 */
	private int screenWidth;
	private float xdpi;
	private float ydpi;
	private float density;
	/**
	 * Reused for every draw; each beginRecording replaces the previous content.
	 */
	protected Picture m_altTextPicture;

	public AltitudeProfileImageView(Context _context, AttributeSet attrs, int defStyle) {
		super(_context, attrs, defStyle);
		init(_context);
	}
	
	public AltitudeProfileImageView(Context _context, AttributeSet attrs) {
	    super(_context, attrs);
	    init(_context);
	}
	
	public AltitudeProfileImageView(Context _context) {
	    super(_context);
	    init(_context);
	}
	
	private void init(Context _context) {
		// In edit mode the paint stays null and sizes keep their defaults, which is safe only
		// because onDraw returns before using them.
		if(!this.isInEditMode()) {
			m_altTextPicture = new Picture();
			this.density = _context.getResources().getDisplayMetrics().density;
			this.xdpi = _context.getResources().getDisplayMetrics().xdpi;
			this.ydpi = _context.getResources().getDisplayMetrics().ydpi;
			this.screenWidth = _context.getResources().getDisplayMetrics().widthPixels;
			this.lineOffset = Util.convertDPinPX(density, 30);
			this.lineSize = Util.convertDPinPX(density, 2);
			// the line size shouldn't be smaller than 1px
			if(lineSize < 1) lineSize = 1;
			this.lineLength = Util.convertDPinPX(density, 100);
			this.textSize = Util.convertDPinPX(density, 12);
			this.textOffsetX = Util.convertDPinPX(density, 5);
			this.textOffsetY = Util.convertDPinPX(density, 5);
			
			m_textPaint = new Paint();
			m_textPaint.setColor(Color.WHITE);
			m_textPaint.setAntiAlias(true);
			m_textPaint.setStyle(Paint.Style.FILL);
			m_textPaint.setAlpha(255);
			m_textPaint.setTextSize(textSize);
		}
	}
	
	@Override
	public void onDraw(Canvas _canvas) {
		super.onDraw(_canvas);
		// In the layout editor only the image is drawn.
		if (this.isInEditMode()) {
			return;
		}
		// record the overlay into a picture
		Canvas canvas = this.m_altTextPicture.beginRecording((int) xdpi, (int) ydpi);
		
		// Draw a line
		Rect line = new Rect(m_currentPixelLocation+lineOffset, 0, m_currentPixelLocation+lineOffset+lineSize, lineLength);
		Paint p1 = new Paint();
		p1.setColor(Color.parseColor("#e00000"));
		p1.setStyle(Paint.Style.FILL);
		canvas.drawRect(line, p1);
		
		// Draw a text
		Rect xTextRect = new Rect();
		m_textPaint.getTextBounds(m_text, 0, m_text.length(), xTextRect);
		int bckgrnOffsetX = m_currentPixelLocation;
		// Keeps the label on screen: with screenWidth 1080, text width 200 and textOffsetX 10 the
		// box is 220 wide, so position 900 (900 + 220 ≥ 1080) moves it to x 860.
		if(bckgrnOffsetX + xTextRect.width() + textOffsetX *2 >= screenWidth) {
			bckgrnOffsetX = screenWidth - (xTextRect.width() + textOffsetX *2);
		}
		Rect textBackground = new Rect(bckgrnOffsetX, 0, bckgrnOffsetX + xTextRect.width() + textOffsetX *2, xTextRect.height() + textOffsetY *2);
		canvas.drawRect(textBackground, p1);
		// The baseline sits at text height plus the top padding, so the text lies inside the box,
		// whose height is text height plus padding on both sides.
		canvas.drawText(m_text, textOffsetX+bckgrnOffsetX, xTextRect.height() + textOffsetY, m_textPaint);
		
		
		m_altTextPicture.endRecording();
		// The destination rectangle equals the picture's size, so it is drawn unscaled at the
		// view's origin.
		Rect t = new Rect(0, 0, m_altTextPicture.getWidth(), m_altTextPicture.getHeight());
        _canvas.drawPicture(m_altTextPicture, t);
	}
	
	public void setData(int _pixelPosition, double _altitude, double _distance) {
		// Calls with an unchanged pixel position are ignored entirely, even if altitude or
		// distance differ.
		if(_pixelPosition != m_currentPixelLocation) {
			m_currentPixelLocation = _pixelPosition;
			m_altitude = _altitude;
			m_distance = _distance/1000;
			// Uses the default locale's number format with at most one fraction digit; in an
			// English locale 12345 m and 850 m give "12.3km 850hm".
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			m_text = new StringBuilder().append(nf.format(m_distance)).append("km ").append(nf.format(m_altitude)).append("hm").toString();
			// Schedules onDraw so the new position and text are drawn.
			this.invalidate();
		}
	}
}
