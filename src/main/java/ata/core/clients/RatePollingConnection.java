/*
 * Polls at a fixed rate. Every successful response schedules the next poll pingInterval seconds
 * later. pingInterval is also the starting delay for failure backoff, which is capped at 180
 * seconds unless a maxDelay is given.
 */
package ata.core.clients;

import android.os.Bundle;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RatePollingConnection extends PollingConnection {
	private final int pingInterval;
	private static final int MAX_DELAY = 180;

	public RatePollingConnection(Client client, int pingInterval, int maxDelay, Bundle params, ScheduledExecutorService executor) {
		super(client, params, pingInterval, maxDelay, executor);
		this.pingInterval = pingInterval;
	}

	public RatePollingConnection(Client client, int pingInterval, Bundle params, ScheduledExecutorService executor) {
		super(client, params, pingInterval, MAX_DELAY, executor);
		this.pingInterval = pingInterval;
	}
	
	public RatePollingConnection(Client client, int pingInterval, Bundle params) {
		super(client, params, pingInterval, MAX_DELAY);
		this.pingInterval = pingInterval;
	}

	@Override
	protected long getNextPollingTime(JSONObject response) throws JSONException {
		return pingInterval;
	}
	
	/**
	 * Schedules the next poll pingInterval seconds from now, subject to the paused and shut-down
	 * checks in PollingConnection.
	 */
	protected void reschedule() {
		reschedule(pingInterval);
	}

}
