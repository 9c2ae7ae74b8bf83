/*
 * Adapts a RemoteClientDelegate to AsyncTask: doInBackground runs the delegate's blocking doWork,
 * and onPostExecute gives the Result back to the delegate so it can call the callback.
 */
package ata.core.clients;

import ata.core.task.AsyncTask;

/**
 * AsyncTask wrapper around a RemoteClientDelegate.
 *
 */
abstract class RemoteClientTask<T> extends AsyncTask<RemoteTaskParams, Integer, RemoteClientDelegate.Result> {

	protected RemoteClientDelegate delegate;

	RemoteClientTask(RemoteClientDelegate<T> delegate) {
		this.delegate = delegate;
	}

	@Override
	protected void onPostExecute(RemoteClientDelegate.Result result) {
		delegate.onPostExecute(result);
	}

	@Override
	protected RemoteClientDelegate.Result doInBackground(RemoteTaskParams... params) {
		return delegate.doWork(params);
	}
}
