package com.zalledor.upmove.utilities;

import android.app.AlertDialog;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;

public final class Util {

	/** Characters per chunk of TrackData's GPX text. */
	private static final int CHUNK_SIZE = 4000;

	private Util() {
	}

	/**
	 * Splits the text into chunks of at most CHUNK_SIZE characters; joining them without a
	 * separator gives back the text. A chunk never ends between the two halves of a surrogate pair,
	 * since each chunk is stored as a string of its own.
	 */
	public static String[] splitStringToArray(final String _s) {
		final ArrayList<String> chunks = new ArrayList<String>();
		int start = 0;
		while (start < _s.length()) {
			int end = Math.min(start + CHUNK_SIZE, _s.length());
			if (end < _s.length() && Character.isHighSurrogate(_s.charAt(end - 1))) {
				end--;
			}
			chunks.add(_s.substring(start, end));
			start = end;
		}
		return chunks.toArray(new String[chunks.size()]);
	}

	/** Free megabytes on the file system holding the file (or its nearest existing folder). */
	public static double megabytesAvailable(File _f) {
		while (_f != null && !_f.exists()) {
			_f = _f.getAbsoluteFile().getParentFile();
		}
		return _f == null ? 0 : _f.getUsableSpace() / (1024.0 * 1024.0);
	}

	public static int convertDPinPX(final float _density, final float _dp) {
		return (int) (_dp * _density + 0.5f);
	}

	/** Rounds half up to the given number of decimals, e.g. 12.345f, 1 gives 12.3f. */
	public static float round(final float _value, final int _decimals) {
		final float factor = (float) Math.pow(10, _decimals);
		return Math.round(_value * factor) / factor;
	}

	/** Pads with leading zeros to at least _digits digits, e.g. 2, 5 gives "05". */
	public static String formatIntWithLeadingZeros(final int _digits, final int _value) {
		final StringBuilder sb = new StringBuilder(Integer.toString(_value));
		while (sb.length() < _digits) {
			sb.insert(0, '0');
		}
		return sb.toString();
	}

	public static void showAlert(final Context _ctx, final String _title, final String _message) {
		new AlertDialog.Builder(_ctx).setTitle(_title).setMessage(_message).setPositiveButton("OK", null).show();
	}
}
