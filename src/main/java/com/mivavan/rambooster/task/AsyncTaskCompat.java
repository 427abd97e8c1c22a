/*
 * Starts the task on the shared thread-pool executor on API 11 and newer, or through plain execute
 * below that, and returns null if starting throws.
 */
package com.mivavan.rambooster.task;

import android.os.AsyncTask;
import android.os.Build;

public abstract class AsyncTaskCompat<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

	public final AsyncTask<Params, Progress, Result> executeParalel(Params... params) {
		AsyncTask<Params, Progress, Result> t = null;
		try {
			t = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? executeOnExecutor(THREAD_POOL_EXECUTOR,
					params) : execute(params);
		} catch (Throwable th) {
		}
		return t;
	}
}
