// Stand-in for the ANT+ radio library (antlib), which no registry serves: this host has no ANT radio.
package com.dsi.ant;

import android.content.Context;

public class AntInterface {
	public static boolean hasAntSupport(Context _context) {
		return false;
	}
}
