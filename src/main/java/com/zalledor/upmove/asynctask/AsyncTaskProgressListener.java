/*
 * Implementers can size a progress display from _total and advance it with each _done value.
 */
package com.zalledor.upmove.asynctask;

/** Progress of a long job run by a background task: first the number of steps, then each step done. */
public interface AsyncTaskProgressListener {
	void onProgressStart(int _total);

	void onProgressUpdate(int _done);
}
