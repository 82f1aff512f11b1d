/*
 * Runs a tick on the main looper about once a second and hands the listener the milliseconds
 * elapsed since a base in SystemClock.elapsedRealtime(). start() sets the base, raises the running
 * flag and posts the single tick runnable, which reports and then reposts itself. stop() lowers
 * the flag and removes the pending tick. The base and the flag are volatile because stop() may run
 * off the main thread while the tick reads them on it.
 */
package com.zalledor.upmove.views;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Counts the time since a base in SystemClock.elapsedRealtime() and reports it about once a second
 * on the main thread.
 */
public class UpmoveChronometer {

	public interface OnChronometerTickListener {
		void onChronometerTick(long _elapsedMillis);
	}

	private static final long TICK_MS = 1000;

	private final Handler m_handler = new Handler(Looper.getMainLooper());
	private final OnChronometerTickListener m_listener;
	private volatile long m_base = 0;
	/**
	 * Read by the tick on the main thread and written by start() and stop() from any thread.
	 */
	private volatile boolean m_running = false;

	private final Runnable m_tick = new Runnable() {
		@Override
		public void run() {
			// A tick posted just before stop() ends here.
			if (!m_running)
				return;
			// With a base of 5000 and elapsedRealtime() at 8000, the listener gets 3000. The first
			// tick comes at once from post(), so it reports about 0.
			m_listener.onChronometerTick(SystemClock.elapsedRealtime() - m_base);
			m_handler.postDelayed(this, TICK_MS);
		}
	};

	public UpmoveChronometer(OnChronometerTickListener _listener) {
		m_listener = _listener;
	}

	/** Starts counting from now. */
	public void start() {
		start(SystemClock.elapsedRealtime());
	}

	/** Starts counting from a base taken earlier from SystemClock.elapsedRealtime(). */
	public void start(long _baseElapsedRealtime) {
		m_base = _baseElapsedRealtime;
		m_running = true;
		// Removing first keeps a single tick chain; without it, a second start() would post a
		// second runnable and ticks would come twice a second.
		m_handler.removeCallbacks(m_tick);
		m_handler.post(m_tick);
	}

	/** Stops the ticks; may be called from any thread. */
	public void stop() {
		m_running = false;
		// If a tick is running on the main thread while this clears the flag, it may repost itself
		// after this removal; that repost then ends at the m_running check.
		m_handler.removeCallbacks(m_tick);
	}
}
