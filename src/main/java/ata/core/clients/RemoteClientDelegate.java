/*
 * Runs one request for a RemoteClient and wraps the outcome in a Result whose passToCallback
 * invokes the callback. doWork does the blocking network work and onPostExecute delivers the
 * Result; both run on the caller's thread in blocking mode, or are split across threads by
 * RemoteClientTask. Subclasses implement processResponse to turn a response into a SuccessResult
 * or FailureResult.
 */
package ata.core.clients;

import android.content.Context;
import android.net.NetworkInfo;

import ata.core.ATAApplication;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * Performs the HTTP request of a remote call and passes the result to the
 * callback.
 * 
 */
abstract class RemoteClientDelegate<T> {
	private final Context context;
	protected final RemoteClient.Callback<T> callback;
	private final RemoteClient remoteClient;

	public RemoteClientDelegate(Context context, RemoteClient.Callback<T> callback,
			RemoteClient client) {
		this.context = context;
		this.callback = callback;
		this.remoteClient = client;
	}

	protected void onPostExecute(Result result) {
		result.passToCallback();
	}

	/**
	 * Builds the request from the single RemoteTaskParams, using the client's method, URL and
	 * headers, and picks the HttpClient for the current realm. It checks connectivity before
	 * executing. HttpResponseException maps to INVALID_RESPONSE, and every other IOException maps
	 * to CONNECTION.
	 */
	protected Result doWork(RemoteTaskParams... params) {
		if (params.length != 1) {
			return new FailureResult(ErrorMessage.INTERNAL.getMessage(), null);
		}

		// The single argument holds the path, entity and headers
		RemoteTaskParams requestParams = params[0];

		final String completeURL = this.remoteClient.assembleCompleteURL(requestParams.path);
		DebugLog.v(RemoteClient.TAG, String.format(Locale.US, "COMPLETE URL IS: %s", completeURL));

		HttpRequestBase method;
		switch (this.remoteClient.method) {
		case GET:
			method = new HttpGet(completeURL);
			break;
		case POST:
			method = new HttpPost(completeURL);
			((HttpPost) method).setEntity(requestParams.entity);
			break;
		default:
			return new FailureResult(ErrorMessage.INTERNAL.getMessage(), new IOException(
					"Invalid Method"));
		}
		this.remoteClient.addHeadersToRequest(method, requestParams.headers);

		final HttpClient httpClient;
		// Compared case-sensitively: only a realm of exactly "prod" gets the pinned production
		// client; every other realm gets the development client.
		if (ATAApplication.sharedApplication.metaData.realm().equals("prod")) {
			httpClient = this.remoteClient
					.getProductionInstance(this.context, this.remoteClient.port);
		} else {
			httpClient = this.remoteClient.getDevelopmentInstance(this.context,
					this.remoteClient.port);
		}
		final NetworkInfo activeNetwork = this.remoteClient.connectionManager.getActiveNetworkInfo();

		if (activeNetwork == null || !activeNetwork.isAvailable() || !activeNetwork.isConnected()) {
			return new FailureResult(new RemoteClient.Failure(ErrorMessage.NO_INTERNET.getMessage()));
		}

		try {
			return processResponse(httpClient.execute(method));
		} catch (final HttpResponseException e) {
			DebugLog.e(RemoteClient.TAG, e.getLocalizedMessage(), e);
			return new FailureResult(ErrorMessage.INVALID_RESPONSE.getMessage(), e);

		} catch (IOException ioe) {
			// Timeouts are not logged, the request just fails
			if (!(ioe instanceof SocketTimeoutException)
					&& !(ioe instanceof ConnectTimeoutException)) {
				DebugLog.e(RemoteClient.TAG, ioe.getLocalizedMessage(), ioe);
			}
			return new FailureResult(ErrorMessage.CONNECTION.getMessage(), ioe);
		}
	}

	protected abstract Result processResponse(final HttpResponse response) throws IOException;

	interface Result {
		void passToCallback();
	}

	final class FailureResult implements Result {
		final RemoteClient.Failure failure;

		FailureResult(CharSequence charSequence, Throwable reason) {
			this.failure = new RemoteClient.Failure(charSequence, reason);
		}

		FailureResult(RemoteClient.Failure failure) {
			this.failure = failure;
		}

		@Override
		public void passToCallback() {
			if (callback != null) {
				callback.onFailure(failure);
			}
		}

	}

	class SuccessResult implements Result {
		final T result;

		SuccessResult(T result) {
			this.result = result;
		}

		/**
		 * A FriendlyException from onSuccess becomes an onFailure call on the same callback, so
		 * that callback may see onSuccess begin and then receive onFailure for the same result.
		 */
		@Override
		public void passToCallback() {
			try {
				if (callback != null) {
					callback.onSuccess(result);
				}
			} catch (RemoteClient.FriendlyException e) {
				if (callback != null) {
					callback.onFailure(e.makeFailure());
				}
			}
		}
	}
}
