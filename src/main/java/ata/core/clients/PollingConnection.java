/*
 * Runs a poll loop that reschedules itself. resume makes the first call at once, and each response
 * callback schedules the next call on a ScheduledExecutorService. Successful results go to
 * onPollResult, then update currentParams, reset the delay and wait getNextPollingTime seconds.
 * Server failures double the delay up to maxDelay, and other failures wait the initial delay.
 * pause stops the chain at its next scheduling point, and restart swaps the executor and restores
 * the initial parameters.
 */
package ata.core.clients;

import android.os.Bundle;

import ata.core.ATAApplication;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Polls a remote path repeatedly and handles the retry mechanism, backing off
 * on server failures.
 */
public abstract class PollingConnection {
	public class ShutdownException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	private static final String TAG = PollingConnection.class.getPackage().getName() + "." + PollingConnection.class.getSimpleName();

	protected final RemoteClient.Callback<JSONObject> callback;

	protected abstract String getRemotePath();
	protected abstract Bundle updateParameters(Bundle b, JSONObject response) throws JSONException;
	protected abstract long getNextPollingTime(JSONObject response) throws JSONException;
	
	/**
	 * Handles a poll response. Throwing an exception here stops polling.
	 */
	protected abstract void onPollResult(JSONObject response) throws RemoteClient.FriendlyException, JSONException;
	protected void onPollFailure(RemoteClient.Failure failure) {}

	private final Client client;

	protected Bundle currentParams;
	private final Bundle initialParams;
	
	private int currentDelay;
	private ScheduledExecutorService executorService;
	
	private boolean paused;

	private boolean running;

	public PollingConnection(final Client client, Bundle params,
			final int initialDelay, final int maxDelay) {
		this(client, params, initialDelay, maxDelay, ATAApplication.WORKERS);
	}

	public PollingConnection(final Client client, Bundle params,
			final int initialDelay, final int maxDelay, ScheduledExecutorService executor) {

		this.client = client;
		this.currentDelay = initialDelay;
		this.currentParams = params;
		// initialParams shares the Bundle object passed in. In-place changes made before
		// currentParams is replaced, such as the announcement flag set before each call, also
		// appear in it.
		this.initialParams = currentParams;
		this.executorService = executor;

		callback = new RemoteClient.Callback<JSONObject>() {
			@Override
			public void onSuccess(JSONObject result) throws RemoteClient.FriendlyException {
				// A JSONException from onPollResult or updateParameters becomes a
				// FriendlyException, and a FriendlyException from onPollResult propagates. In both
				// cases reschedule is skipped and polling stops.
				try {
					onPollResult(result);
					synchronized (PollingConnection.this) {
						currentParams = updateParameters(currentParams, result);
						// Resetting the delay makes the next server failure back off again from
						// the initial delay.
						currentDelay = initialDelay;
					}
				} catch (JSONException e) {
					throw new RemoteClient.FriendlyException(ErrorMessage.COULDNT_UPDATE.getMessage(), e);
				}
				reschedule(result);
			}

			@Override
			public void onFailure(RemoteClient.Failure exceptions) {
				onPollFailure(exceptions);
				if(exceptions instanceof RemoteClient.ServerFailure) {
					synchronized (PollingConnection.this) {
						// With an initial delay of 10 and a max of 180, successive server failures
						// wait 20, 40, 80, 160, then 180 seconds.
						currentDelay = Math.min(maxDelay, currentDelay*2);
						reschedule(currentDelay);
					}
				} else {
					// Non-server failures leave currentDelay unchanged, so a later server failure
					// keeps doubling from its earlier value.
					reschedule(initialDelay);
				}
			}
		};
	}

	protected synchronized void reschedule(long time) {	
		// Clearing running here lets a later resume start a fresh call.
		if(executorService.isShutdown() || paused) {
			running = false;
			return;
		}
		try {
			executorService.schedule(new Runnable() {
				@Override
				public void run() {
					// A pause made after this run was scheduled ends the chain here.
					if(paused) {
						running = false;
						return;
					}
					synchronized (PollingConnection.this) {
						try {
							currentParams.putBoolean("receive_group_announcement_enabled", true);
						} catch (NullPointerException e) {
							// A null parameter bundle is replaced by an empty one, so the call
							// still carries the flag.
							currentParams = new Bundle();
							currentParams.putBoolean("receive_group_announcement_enabled", true);
						}
						client.performRemoteCall(getRemotePath(), currentParams, callback);					
					}
				}
			}, time, TimeUnit.SECONDS);
			running = true;
		} catch (RejectedExecutionException e) {
			// A rejected schedule is only logged, and running keeps its previous value.
			DebugLog.wtf(TAG, e.getLocalizedMessage());
		}
	}
	
	protected void reschedule(JSONObject response) throws RemoteClient.FriendlyException {
		try {
			reschedule(getNextPollingTime(response));
		} catch (JSONException e) {
			throw new RemoteClient.FriendlyException(ErrorMessage.COULDNT_UPDATE.getMessage(), e);
		}
	}

	protected synchronized void updateParameters(Bundle params){
		currentParams = params;
	}

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void restart(ScheduledExecutorService executor) {
		executorService = executor;
		currentParams = initialParams;
		resume();
	}

	public synchronized void resume() {
		// Once an executor is shut down, polling can only continue through restart with a new
		// executor.
		if(executorService.isShutdown()) {
			throw new ShutdownException();
		}
		paused = false;
		// If a call or a scheduled run is still pending, resume only clears paused, so a second
		// chain is never started.
		if(!running) {
			running = true;
			
			try {
				currentParams.putBoolean("receive_group_announcement_enabled", true);
			} catch (NullPointerException e) {
				currentParams = new Bundle();
				currentParams.putBoolean("receive_group_announcement_enabled", true);
			}
			
			client.performRemoteCall(getRemotePath(), currentParams, callback);
		}
	}

}
