/*
 * A single callback for a component that caches settings and must reload them.
 */
package com.zalledor.upmove.listener;

/**
 * Told when the settings were changed, so it can re-read them.
 */
public interface OnConfigChangedListener {
	public void onConfigChanged();
}
