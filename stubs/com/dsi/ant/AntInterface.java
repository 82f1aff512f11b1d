// Stand-in for the ANT+ radio library (antlib), which no registry serves: this host has no ANT radio unless a test
// puts one in (setAntSupport).
package com.dsi.ant;

import android.content.Context;

public class AntInterface {
	private static boolean s_hasAntRadio;

	public static boolean hasAntSupport(Context _context) {
		// The context is ignored, unlike antlib, which checks the device.
		return s_hasAntRadio;
	}

	/** Test hook only: the device has an ANT radio. */
	public static void setAntSupport(boolean _hasAntRadio) {
		s_hasAntRadio = _hasAntRadio;
	}
}
