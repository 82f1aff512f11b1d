/*
 * Lets osmdroid's bitmaps be overridden by drawables of the app's own package. The enum constant's
 * name is looked up as a drawable; when the app has none, or it cannot be decoded as a bitmap,
 * osmdroid's default resource is used.
 */
package com.zalledor.upmove.activities;

import org.osmdroid.DefaultResourceProxyImpl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

/**
 * Gives osmdroid the app's own drawables for its bitmaps (same names), else osmdroid's defaults.
 */
public class ResourceProxyImpl extends DefaultResourceProxyImpl {

	private final Context m_context;

	public ResourceProxyImpl(final Context _context) {
		super(_context);
		m_context = _context;
	}

	private int getId(final bitmap _res) {
		// getIdentifier returns 0 when the package has no drawable of that name, which both
		// getters treat as "use the default".
		return m_context.getResources().getIdentifier(_res.name(), "drawable", m_context.getPackageName());
	}

	@Override
	public Bitmap getBitmap(final bitmap _res) {
		final int id = getId(_res);
		// A bitmap decode that returns null also falls through to the default.
		final Bitmap b = id == 0 ? null : BitmapFactory.decodeResource(m_context.getResources(), id);
		return b != null ? b : super.getBitmap(_res);
	}

	@Override
	public Drawable getDrawable(final bitmap _res) {
		final int id = getId(_res);
		return id == 0 ? super.getDrawable(_res) : m_context.getResources().getDrawable(id);
	}
}
