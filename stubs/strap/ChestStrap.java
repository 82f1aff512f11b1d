// Stand-in for a heart-rate chest strap reached over Bluetooth (by its address) or ANT+ (null):
// no strap is in range unless a test puts one there, and a test's beat() sends its heart rate.
package strap;

import java.util.HashMap;

public final class ChestStrap {
	public interface BeatListener {
		void onBeat(int bpm);
	}

	private static final HashMap<String, ChestStrap> s_inRange = new HashMap<String, ChestStrap>();
	private BeatListener m_listener;

	public static synchronized ChestStrap putInRange(String _address) {
		ChestStrap strap = new ChestStrap();
		s_inRange.put(_address, strap);
		return strap;
	}

	public static synchronized ChestStrap connect(String _address, BeatListener _listener) {
		ChestStrap strap = s_inRange.get(_address);
		if (strap != null) {
			strap.m_listener = _listener;
		}
		return strap;
	}

	public synchronized void close() {
		m_listener = null;
	}

	public synchronized void beat(int _bpm) {
		if (m_listener != null) {
			m_listener.onBeat(_bpm);
		}
	}
}
