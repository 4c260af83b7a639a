package com.zalvivo.bitmapcache;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SDK11 {

	/**
	 * Runs the task on the shared pool, so several loads run at once.
	 */
	public static void executeOnThreadPool(AsyncTask<String, ?, ?> task, String... params) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
	}
}
