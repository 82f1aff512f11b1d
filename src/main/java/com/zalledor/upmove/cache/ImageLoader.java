/*
 * Thin layer over Picasso: every method builds its request through request(), which turns blank
 * URLs into no image. Each then either blocks for a Bitmap or loads into an ImageView with or
 * without a fallback image. Only the application context is kept, so the loader can outlive the
 * screen that created it.
 */
package com.zalledor.upmove.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * Loads remote images through Picasso, so its caches are shared with the screens that use Picasso
 * directly and a recycled ImageView only gets the image of its latest request.
 */
public class ImageLoader {
	private static final String TAG = ImageLoader.class.getSimpleName();

	private final Context m_context;

	/** The flag is not used: the only caller passes false and nothing gives it a meaning. */
	public ImageLoader(final Context _context, final boolean _flag) {
		m_context = _context.getApplicationContext();
	}

	/** Blocking; must not run on the UI thread. Null when the image cannot be loaded. */
	public Bitmap loadBitmapSync(final String _url) {
		try {
			// Every exception, such as a call on the main thread or a failed download, is logged
			// and turned into null.
			return request(_url).get();
		} catch (Exception e) {
			Log.w(TAG, "loadBitmapSync " + _url, e);
			return null;
		}
	}

	/** Without placeholder or error image; the view keeps what it shows until the image arrives. */
	public void displayImageWOdefault(final String _url, final ImageView _imageView) {
		// noPlaceholder stops Picasso from showing any placeholder, so the view is not blanked
		// while loading.
		request(_url).noPlaceholder().into(_imageView);
	}

	/** Shows _defaultRes while loading, on failure and for a missing URL; a null scale type is left as it is. */
	public void displayImage(final String _url, final ImageView _imageView, final int _defaultRes, final ImageView.ScaleType _scaleType) {
		if (_scaleType != null) {
			// Set before loading so the placeholder is already drawn with this scale type.
			_imageView.setScaleType(_scaleType);
		}
		request(_url).placeholder(_defaultRes).error(_defaultRes).into(_imageView);
	}

	/** A null or empty URL becomes a request without an image. */
	private RequestCreator request(final String _url) {
		// Only whitespace, such as "  ", also counts as missing; the view then gets the
		// placeholder or nothing.
		return Picasso.with(m_context).load(_url == null || _url.trim().length() == 0 ? null : _url);
	}
}
