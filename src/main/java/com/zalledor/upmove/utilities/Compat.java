package com.zalledor.upmove.utilities;

import android.os.AsyncTask;

public final class Compat {

	/**
	 * Runs the task on the thread pool, so several tasks started together run side by side.
	 */
	@SafeVarargs
	public static <P> void executeAsyncTask(AsyncTask<P, ?, ?> _task, P... _params) {
		_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _params);
	}

	private Compat() { }
}
