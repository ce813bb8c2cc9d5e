/*
 * Template for background work. Subclasses override onBackgroundTask, and afterwards onSuccess or
 * onFail runs on the main thread depending on the stored result code. doInBackground sets
 * RESULT_OK only when onBackgroundTask returns without throwing; otherwise processException stores
 * an error code. An invalid-session code logs the user out and restarts the process through
 * ProcessPhoenix instead. Tasks start with executeSerial on AsyncTask's serial executor or
 * executeParallel on the shared thread pool.
 */
package com.selmetec.mookieapp.api;

import android.os.AsyncTask;

import com.selmetec.mookieapp.MookieApp;
import com.selmetec.mookieapp.util.DebugBox;
import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

abstract public class ThreadedAsyncTask<Params,Progress,Result> extends MookieAsyncTask<Params,Progress,Result> {

	/**
	 * AsyncTask's shared THREAD_POOL_EXECUTOR, kept here once resized.
	 */
	private static ThreadPoolExecutor poolExecutor = null;

	private static ExecutorService getPoolExecutor () {
		// Resizing happens on the first parallel start; later calls return the same executor with
		// both sizes at 128.
		if (poolExecutor == null) {
			poolExecutor = (ThreadPoolExecutor)THREAD_POOL_EXECUTOR;
			// the maximum has to be raised first, a core size above it is rejected
			poolExecutor.setMaximumPoolSize(128);
			poolExecutor.setCorePoolSize(128);
		}
		return poolExecutor;
	}

	public AsyncTask<Params,Progress,Result> executeSerial (Params... params) {
		// The AsyncTask rules apply: start from the main thread, and only once per task instance,
		// or executeOnExecutor throws IllegalStateException.
		AsyncTask<Params,Progress,Result> state = super.executeOnExecutor(SERIAL_EXECUTOR, params);
		DebugBox.out(getClass().getName() + ".executeSerial()");
		return state;
	}

    public AsyncTask<Params,Progress,Result> executeParallel (Params... params) {
        AsyncTask<Params,Progress,Result> state = super.executeOnExecutor(getPoolExecutor(), params);
        DebugBox.out(getClass().getName() + ".executeParallel()");
        return state;
    }

    @Override
    protected Result doInBackground(Params... params) {
        Result response = null;

        try {
            response = onBackgroundTask(params);
            // Reached only when no exception was thrown; a null result still counts as success and
            // is passed to onSuccess.
            setLastResultCode(MookieApi.RESULT_OK);
        } catch (Exception ex) {
            processException(ex);
        }

        return response;
    }

    @Override
    protected void onPostExecute(Result response) {
        DebugBox.out(getClass().getName() + ".onPostExecute()");
        super.onPostExecute(response);

        // Checked before success so a session error never reaches onSuccess or onFail.
        if (getLastResultCode() == MookieApi.RESULT_ERROR_INVALID_SESSION) {
            MookieApp.get().logOut(false);
            ProcessPhoenix.triggerRebirth(MookieApp.get().getApplicationContext());
        }
        else if (getLastResultCode() == MookieApi.RESULT_OK) {
            onSuccess(response);
        }
        else {
            onFail();
        }
    }

    /**
     * With no override the task succeeds with a null result.
     */
    protected Result onBackgroundTask (Params... params) throws Exception {
        return null;
    }

    protected void onSuccess (final Result response) {

    }

    protected void onFail () {

    }

}
