package com.lordavia.watermark.util;

import android.os.AsyncTask;

/**
 * Runs tasks on the shared thread pool, so they don't wait for each other.
 */
public class TaskRunner {
    @SafeVarargs
    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
