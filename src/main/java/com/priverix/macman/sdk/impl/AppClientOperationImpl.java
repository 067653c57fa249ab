/*
 * Starts the wrapped AsyncTask as soon as it is constructed, so creating the operation is what
 * launches the request. Afterwards callers can only cancel the task or ask whether it was
 * cancelled.
 */
package com.priverix.macman.sdk.impl;

import android.os.AsyncTask;
import android.os.Build;

import com.priverix.macman.sdk.AppClientOperation;

/**
 * The implementation of {@link AppClientOperation}. This is simply a wrapper around the AppServerTask
 *
 */
class AppClientOperationImpl implements AppClientOperation{

	AsyncTask<Void, Void, ?> appServerTask;

	public AppClientOperationImpl(AsyncTask<Void, Void, ?> appServerTask) {
		this.appServerTask = appServerTask;
		// From Honeycomb on, execute() runs tasks one at a time, so the pool executor is used to
		// let requests run at the same time.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.appServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			this.appServerTask.execute(new Void[0]);
		}
	}

	@Override
	public boolean isCancelled() {
		return appServerTask.isCancelled();
	}

	@Override
	public void cancel() {
		appServerTask.cancel(true);
	}

}
