/*
 * Sends HTTP requests to one configured host and passes results to a Callback, either from a
 * pooled background task or, when async is off, on the calling thread. The public
 * performRemoteCall, performJSONRemoteCall and performBinaryRemoteCall overloads turn a Bundle or
 * a map into a form-encoded or JSON entity. The protected overloads then pack path, entity and
 * headers into RemoteTaskParams and hand them to a JSON or binary task or delegate. Header, URL
 * and HttpClient helpers are public, and every client built by setupHttpClient shares one static
 * gzip interceptor and one static retry handler.
 */
package ata.core.clients;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import ata.core.ATAApplication;
import ata.core.task.AsyncTask;
import ata.core.util.DebugLog;
import ata.core.util.ErrorMessage;
import ata.core.util.Utility;

import com.google.common.io.CharStreams;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

/**
 * HTTP client for calling the ATA web services via the
 * {@link RemoteClient#performRemoteCall} methods.
 * <p>
 * Results are communicated via the provided callback object
 * </p>
 */
public class RemoteClient implements Client {
	protected static final String TAG = "RemoteClient";

	/**
	 * Computed once when the class loads, from the default locale, so a later locale change never
	 * reaches the Accept-Language header that addHeadersToRequest sends.
	 */
	private static String acceptLanguageHeader = getAcceptLanguageHeader();

	/**
	 * Joins language and country with a hyphen, e.g. language "fr" and country "CA" give "fr-CA";
	 * the language alone is returned only when the country is null.
	 */
	private static String getAcceptLanguageHeader() {
		final String language = Locale.getDefault().getLanguage();
		final String country = Locale.getDefault().getCountry();
		if (country != null) {
			return String.format(Locale.US, "%s-%s", language, country);
		}
		return language;
	}

	/** POST is the default. */
	public static enum Method {
		GET, POST
	}

	/**
	 * Request verb fixed at construction; the two shorter constructors pass POST.
	 */
	final Method method;
	protected final String scheme;
	protected final String serverURL;
	/**
	 * Port written into every URL built by assembleCompleteURL; unlike scheme and serverURL it is
	 * not final.
	 */
	protected int port;
	ConnectivityManager connectionManager;

	/**
	 * Receives the outcome of one remote call; onSuccess may throw FriendlyException to turn an
	 * unusable result into a failure with its own message, as the FriendlyException example shows.
	 */
	public interface Callback<E> {
		public void onFailure(Failure failure);

		public void onSuccess(E e) throws FriendlyException;
	}

	/**
	 * Adds a hook that is handed the raw response stream and may throw IOException while reading
	 * it.
	 */
	public static interface ProcessingCallback<E> extends Callback<E> {
		public void process(InputStream response) throws IOException;
	}

	/**
	 * Carries a user-facing message plus an optional cause; reason stays null when the
	 * one-argument constructor is used.
	 */
	public static class Failure {
		public final CharSequence friendlyMessage;
		public final Throwable reason;

		public Failure(CharSequence friendlyMessage) {
			this.friendlyMessage = friendlyMessage;
			this.reason = null;
		}

		public Failure(CharSequence friendlyMessage, Throwable reason) {
			this.friendlyMessage = friendlyMessage;
			this.reason = reason;
		}

		/**
		 * Wraps message and cause in a FriendlyException so a failure can be thrown;
		 * FriendlyException.makeFailure goes the other way.
		 */
		public FriendlyException makeException() {
			return new FriendlyException(this.friendlyMessage, this.reason);
		}

		/**
		 * Recovers a Failure from an untyped value: a Failure instance is returned as is, while
		 * null or any other type becomes a new Failure with the generic unknown-error message.
		 */
		public static Failure coerce(Object o) {
			if (o == null || !(o instanceof Failure)) {
				return new Failure(ErrorMessage.UNKNOWN.getMessage());
			} else {
				return (Failure) o;
			}
		}

		@Override
		public String toString() {
			return "Failure{" + "friendlyMessage=" + friendlyMessage + ", reason=" + reason + '}';
		}
	}

	/**
	 * Allows us to pass a {@link Failure} with a different friendly message to
	 * {@link Callback#onFailure(Failure)} if our implementation of
	 * {@link RemoteClient.Callback#onSuccess} fails.
	 * <p>
	 * <b>Usage/Example:</b>
	 * 
	 * <pre>
	 * RemoteClient client = new createJsonClient...(...);
	 * ...
	 * client.performRemoteCall(..., new Callback&lt;JSONObject&gt;() {
	 * 	public void onFailure(Failure failure) {
	 * 		/// handle the failure
	 * 		...
	 * 	}
	 * 
	 * 	public void onSuccess(final JSONObject json) throws FriendlyException {
	 * 		if (...) {
	 * 			throw new FriendlyException(&quot;Invalid JSON: expected array.&quot;);
	 * 		}
	 * 		...
	 * 	}
	 * });
	 * </pre>
	 * 
	 */
	public static class FriendlyException extends Exception {
		private static final long serialVersionUID = 2L;

		public final CharSequence friendlyMessage;

		public FriendlyException(CharSequence friendlyMessage) {
			super(friendlyMessage.toString());
			this.friendlyMessage = friendlyMessage;
		}

		public FriendlyException(CharSequence friendlyMessage, Throwable e) {
			super(friendlyMessage.toString(), e);
			this.friendlyMessage = friendlyMessage;
		}

		/**
		 * The exception itself becomes the reason, so the stack trace from where it was thrown
		 * stays attached to the Failure.
		 */
		public Failure makeFailure() {
			return new Failure(this.friendlyMessage, this);
		}
	}

	/**
	 * Failure that also keeps the server's JSON reply and HTTP status; the one-argument
	 * constructor fills in an empty JSONObject and status 0 so response is not left null.
	 */
	public static class ServerFailure extends Failure {

		public final JSONObject response;

		public final int statusCode;

		public ServerFailure(CharSequence friendlyMessage) {
			super(friendlyMessage);
			this.response = new JSONObject();
			this.statusCode = 0;
		}

		public ServerFailure(CharSequence friendlyMessage, JSONObject response, int statusCode) {
			super(friendlyMessage);
			this.response = response;
			this.statusCode = statusCode;
		}
	}

	// Certificate pins accepted by the production client
	private static final String[] PRODUCTION_PINS = {
			"4684a3eb3b017b7ed863ee36affd91c3bf82cd211b11bc533148f8eaea3effc5",
			"1182c6415560758e8174f2bf24fd72cf2e0196b2c8ebe54f3e036f8770b4a3ae",
			"09ED6E991FC3273D8FEA317D339C02041861973549CFA6E1558F411F11211AA3",
			"973A41276FFD01E027A2AAD49E34C37846D3E976FF6A620B6712E33832041AA6",
			"91B45FD047E5477642806D93B76E76DD308A202C754D94633733409577AF9713",
			"CB35EEA6B78CEFD67E7DC7FE6FA3B38DFD601D903FA29266B34C839411541C8C",
			"0687260331a72403d909f105e69bcf0d32e1bd2493ffc6d9206d11bcd6770739",
			"96bcec06264976f37460779acf28c5a7cfe8a3c0aae11a8ffcee05c0bddf08c6",
			"6d99fb265eb1c5b3744765fcbc648f3cd8e1bffafdc4c2f99b9d47cf7ff1c24f",
			"69729b8e15a86efc177a57afb7171dfc64add28c2fca8cf1507e34453ccb1470",
			"8b05b68cc659e5ed0fcb38f2c942fbfd200e6f2ff9f85d63c6994ef5e0b02701", };

	/**
	 * Built on first request by getProductionInstance and then reused for the life of this
	 * RemoteClient.
	 */
	private HttpClient productionHttpClient;
	/**
	 * Typed as DefaultHttpClient rather than HttpClient so its redirect handler can be replaced
	 * after setup.
	 */
	private DefaultHttpClient developmentHttpClient;

	/**
	 * Lazily creates the pinned client under this object's lock, so concurrent first calls build
	 * it once; context and port matter only on that first call, and later calls return the cached
	 * client whatever they pass. If the pinning factory cannot be built, the error is rethrown
	 * unchecked and no client is stored.
	 */
	public synchronized HttpClient getProductionInstance(Context context, int port) {
		if (productionHttpClient == null) {
			// Make a secure client with certificate pinning enabled
			SSLSocketFactory secureSocketFactory;
			try {
				secureSocketFactory = PinningSSLSocketFactory.getDefault(serverURL, context,
						PRODUCTION_PINS);
			} catch (Exception anyException) {
				// A production client is never built without certificate pinning
				throw new RuntimeException(anyException);
			}
			productionHttpClient = setupHttpClient(secureSocketFactory, port);
		}
		return productionHttpClient;
	}

	/**
	 * Same lazy, locked creation as the production client, but the socket factory comes from
	 * getInsecure with the same pin list, and redirects are rewritten by the handler below;
	 * context and port again count only on the first call.
	 */
	public synchronized HttpClient getDevelopmentInstance(Context context, int port) {
		if (developmentHttpClient == null) {
			// Make a non-secure client with redirect handler for squid
			SSLSocketFactory secureSocketFactory;
			try {
				secureSocketFactory = PinningSSLSocketFactory.getInsecure(serverURL, context,
						PRODUCTION_PINS);
			} catch (Exception anyException) {
				throw new RuntimeException(anyException);
			}
			developmentHttpClient = setupHttpClient(secureSocketFactory, port);
			developmentHttpClient.setRedirectHandler(new DefaultRedirectHandler() {
				@Override
				public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
					return super.isRedirectRequested(response, context);
				}

				@Override
				public URI getLocationURI(HttpResponse response, HttpContext context)
						throws ProtocolException {
					URI location = super.getLocationURI(response, context);
					if (location.getHost().startsWith("squid.")) {
						try {
							return new URI("http", location.getUserInfo(), "media." + serverURL,
									80, location.getPath(), location.getQuery(),
									location.getFragment());
						} catch (URISyntaxException e) {
							// A rebuilt URI that fails to parse is reported as the
							// ProtocolException that getLocationURI is declared to throw.
							throw new ProtocolException(e.getMessage(), e);
						}
					}
					return location;
				}
			});
		}
		return developmentHttpClient;
	}

	/**
	 * Defaults to POST and, through the next constructor, to the https scheme.
	 */
	public RemoteClient(String serverURL, int port) {
		this(serverURL, port, Method.POST);
	}

	public RemoteClient(String serverURL, int port, Method postOrGet) {
		this("https", serverURL, port, postOrGet);
	}

	public RemoteClient(String scheme, String serverURL, int port, Method postOrGet) {
		this.scheme = scheme;
		this.serverURL = serverURL;
		this.port = port;
		this.method = postOrGet;
		// The connectivity service is looked up through the shared application object, so that
		// object must exist before any RemoteClient is constructed.
		this.connectionManager = (ConnectivityManager) ATAApplication.sharedApplication
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * When false, both call paths run the delegate on the calling thread, which blocks until
	 * doWork and onPostExecute have returned.
	 */
	protected boolean async = true;

	public void setAsync(Boolean async) {
		this.async = async;
	}

	@Override
	public void performRemoteCall(String path, Callback<JSONObject> callback) {
		performRemoteCall(path, (Bundle) null, (Map<String, String>) null, callback);
	}

	@Override
	public void performRemoteCall(String path, Bundle parameters, Callback<JSONObject> callback) {
		performRemoteCall(path, parameters, null, callback);
	}

	/**
	 * Adds a user-agent built from the last dot-separated part of the package name, "droid/" and
	 * the app version; e.g. package a.b.shop at version 2.1 sends "shopdroid/2.1". A map passed by
	 * the caller is changed in place. Bundle parameters become a UTF-8 form body; an encoding
	 * failure goes to onFailure and no request is made.
	 */
	@Override
	public void performRemoteCall(String path, Bundle parameters, Map<String, String> headers,
			Callback<JSONObject> callback) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		final List<String> pkgComponents = Arrays.asList(ATAApplication.sharedApplication
				.getPackageName().split("\\."));
		headers.put("user-agent",
				String.format(Locale.US, "%sdroid/%s",
						pkgComponents.get(pkgComponents.size() - 1), Utility.getAppVersion()));

		UrlEncodedFormEntity postentity;
		try {
			postentity = convertParams(parameters);
		} catch (final UnsupportedEncodingException e) {
			/*
			 * shouldn't happen since we're explicitly calling with UTF-8
			 */
			if (callback != null) {
				callback.onFailure(new Failure("Internal error.", e));
			}
			return;
		}
		performRemoteCall(path, postentity, headers, callback);
	}

	/**
	 * Builds the same user-agent as the form variant and forces a JSON content type, which also
	 * keeps addHeadersToRequest from adding its form-encoded default.
	 */
	@Override
	public void performJSONRemoteCall(String path, Map<String, String> headers,
			HashMap<String, Object[]> body, Callback<JSONObject> callback) {
		if (headers == null) {
			headers = new HashMap<String, String>();
		}
		final List<String> pkgComponents = Arrays.asList(ATAApplication.sharedApplication
				.getPackageName().split("\\."));
		headers.put("user-agent",
				String.format(Locale.US, "%sdroid/%s",
						pkgComponents.get(pkgComponents.size() - 1), Utility.getAppVersion()));
		headers.put("Content-Type", "application/json");

		// The underscore policy renames fields of objects held in the arrays, e.g. a field
		// firstName is written as first_name; the map's own keys are written as given.
		final GsonBuilder gson = new GsonBuilder();
		gson.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
		String serialBody = gson.create().toJson(body);

		StringEntity postentity;
		try {
			postentity = new StringEntity(serialBody, "UTF-8");
		} catch (final UnsupportedCharsetException e) {
			if (callback != null) {
				callback.onFailure(new Failure("Internal error.", e));
			}
			return;
		}
		performRemoteCall(path, postentity, headers, callback);
	}

	/**
	 * Runs one request with an already built entity: in async mode the task is created and started
	 * inside a Runnable posted to the main looper and executed on the shared thread pool;
	 * otherwise the delegate's doWork and onPostExecute run back to back on the current thread.
	 */
	protected void performRemoteCall(final String path, final HttpEntity params,
			final Map<String, String> headers, final Callback<JSONObject> callback) {
		// Assemble the parameters for the async task
		final RemoteTaskParams taskParams = new RemoteTaskParams();
		taskParams.path = path;
		taskParams.entity = params;
		taskParams.headers = headers;

		if (async) {
			// Async call
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					try {
						new JsonRemoteClientTask(ATAApplication.sharedApplication, callback,
								RemoteClient.this).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
					} catch (RejectedExecutionException e) {
						// A saturated executor rejects the task; the caller learns of it through
						// onFailure instead of an exception, and nothing is sent.
						callback.onFailure(new Failure("Too busy to complete more requests", e));
						return;
					}
				}
			});
		} else {
			// Blocking call
			@SuppressWarnings("unchecked")
			JsonRemoteClientDelegate delegate = new JsonRemoteClientDelegate(
					ATAApplication.sharedApplication, callback, this);
			delegate.onPostExecute(delegate.doWork(taskParams));
		}
	}

	@Override
	public void performBinaryRemoteCall(String path, Callback<InputStream> callback) {
		performBinaryRemoteCall(path, (Bundle) null, (Map<String, String>) null, callback);
	}

	@Override
	public void performBinaryRemoteCall(String path, Bundle bundle, Callback<InputStream> callback) {
		performBinaryRemoteCall(path, bundle, (Map<String, String>) null, callback);
	}

	/**
	 * Unlike performRemoteCall, no user-agent is added here and headers is passed on as given,
	 * possibly null; addHeadersToRequest adds none of its defaults for a null map.
	 */
	@Override
	public void performBinaryRemoteCall(String path, Bundle bundle, Map<String, String> headers,
			Callback<InputStream> callback) {
		UrlEncodedFormEntity postentity;
		try {
			postentity = convertParams(bundle);
		} catch (final UnsupportedEncodingException e) {
			/*
			 * shouldn't happen since we're explicitly calling with UTF-8
			 */
			if (callback != null) {
				callback.onFailure(new Failure("Internal error.", e));
			}
			return;
		}
		performBinaryRemoteCall(path, postentity, headers, callback);
	}

	/**
	 * Follows the same async and blocking paths as the JSON variant, but builds
	 * BinaryRemoteClientTask or BinaryRemoteClientDelegate, whose callback takes an InputStream.
	 */
	protected void performBinaryRemoteCall(final String path, final UrlEncodedFormEntity params,
			final Map<String, String> headers, final Callback<InputStream> callback) {
		// Assemble the parameters for the async task
		final RemoteTaskParams taskParams = new RemoteTaskParams();
		taskParams.path = path;
		taskParams.entity = params;
		taskParams.headers = headers;

		if (async) {
			// Async call
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable() {
				@Override
				public void run() {
					try {
						new BinaryRemoteClientTask(ATAApplication.sharedApplication, callback,
								RemoteClient.this).executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, taskParams);
					} catch (RejectedExecutionException e) {
						callback.onFailure(new Failure("Too busy to complete more requests", e));
						return;
					}
				}
			});
		} else {
			// Blocking call
			@SuppressWarnings("unchecked")
			BinaryRemoteClientDelegate delegate = new BinaryRemoteClientDelegate(
					ATAApplication.sharedApplication, callback, this);
			delegate.onPostExecute(delegate.doWork(taskParams));
		}
	}

	/**
	 * Adds the defaults before the caller's headers using addHeader, which appends rather than
	 * replaces, so a caller's Accept or Accept-Language is sent next to the default one. The form
	 * content type is skipped only when the map has a key spelled exactly "Content-Type", and a
	 * null map adds nothing at all.
	 */
	public void addHeadersToRequest(final HttpUriRequest request, final Map<String, String> headers) {
		if (headers == null) {
			return;
		}
		if (!headers.containsKey("Content-Type")) {
			// Default posts to url encoded content type
			request.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		}
		request.addHeader("Accept", "application/json");
		// Paired with gzipDecoder, which unpacks responses that come back gzip-encoded.
		request.addHeader("Accept-Encoding", "gzip");
		request.addHeader("Accept-Language", acceptLanguageHeader);
		for (Map.Entry<String, String> e : headers.entrySet()) {
			request.addHeader(e.getKey(), e.getValue());
		}
	}

	/**
	 * Flattens a Bundle into UTF-8 form pairs, and a null Bundle yields an empty body. A null
	 * value gives a pair without a value, a List gives one pair per element under the same key
	 * (e.g. ids=[1,2] gives ids=1&ids=2), and any other value uses its toString.
	 */
	protected UrlEncodedFormEntity convertParams(Bundle parameters)
			throws UnsupportedEncodingException {
		if (parameters == null) {
			parameters = Bundle.EMPTY;
		}
		final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for (final String s : parameters.keySet()) {
			if (parameters.get(s) == null) {
				nameValuePairs.add(new BasicNameValuePair(s, null));
			} else if (parameters.get(s) instanceof List) {
				for (final Object obj : (List<?>) parameters.get(s)) {
					nameValuePairs.add(new BasicNameValuePair(s, obj.toString()));
				}
			} else {
				nameValuePairs.add(new BasicNameValuePair(s, parameters.get(s).toString()));
			}
		}

		final UrlEncodedFormEntity postentity = new UrlEncodedFormEntity(nameValuePairs, "UTF-8");
		// Reading the content for the log does not use up the body, because a UrlEncodedFormEntity
		// keeps its bytes in memory and returns a new stream on each getContent call.
		try {
			DebugLog.v(
					TAG,
					"Params are: "
							+ CharStreams
									.toString(new InputStreamReader(postentity.getContent())));
		} catch (IOException e) {
			DebugLog.v(TAG, "FAILED TO PRINT PARAMS");
		}
		return postentity;
	}

	public String assembleCompleteURL(final String path) {
		final String hostname = serverURL;
		final String addl = (path != null) ? String.format(Locale.US, "/%s", path) : "/";
		return String.format(Locale.US, "%s://%s:%d%s", scheme, hostname, port, addl);
	}

	/**
	 * The https scheme is bound to the given port and socket factory, while plain http always uses
	 * port 80. Up to 30 connections are pooled, and all of them may go to one route; connect and
	 * read timeouts are 20000 ms each. Stale checking is off, so a pooled connection the server
	 * has closed shows up as an I/O error for retryHandler to judge.
	 */
	public DefaultHttpClient setupHttpClient(SSLSocketFactory sslSocketFactory, final int port) {
		final SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", sslSocketFactory, port));

		final HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, 30);
		ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(30));
		HttpConnectionParams.setStaleCheckingEnabled(params, false);
		// Disable Nagle algorithm.
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setConnectionTimeout(params, 20000);
		HttpConnectionParams.setSoTimeout(params, 20000);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");

		DefaultHttpClient client;
		ClientConnectionManager conMgr = new RemoteClientConnectionManager(params, registry);
		client = new DefaultHttpClient(conMgr, params);

		client.addResponseInterceptor(gzipDecoder);
		client.setHttpRequestRetryHandler(retryHandler);

		return client;
	}

	/**
	 * Swaps in a decompressing wrapper when any element of Content-Encoding is named gzip,
	 * compared case-insensitively; responses without a body or without that encoding pass through
	 * untouched.
	 */
	private static HttpResponseInterceptor gzipDecoder = new HttpResponseInterceptor() {
		@Override
		public void process(HttpResponse response, HttpContext context) throws HttpException,
				IOException {
			HttpEntity entity = response.getEntity();
			if (entity == null) {
				return;
			}
			Header contentEncoding = entity.getContentEncoding();

			if (contentEncoding != null) {
				HeaderElement[] codecs = contentEncoding.getElements();

				for (HeaderElement header : codecs) {
					if (header.getName().equalsIgnoreCase("gzip")) {
						response.setEntity(new GZIPDecompressingEntity(entity));
						return;
					}
				}
			}
		}
	};

	/**
	 * Matched by exact class in retryHandler, so subclasses such as ConnectException are not
	 * treated as members.
	 */
	private static final HashSet<Class> RETRYABLE_EXCEPTIONS = new HashSet<Class>();
	static {
		RETRYABLE_EXCEPTIONS.add(NoHttpResponseException.class);
		RETRYABLE_EXCEPTIONS.add(UnknownHostException.class);
		RETRYABLE_EXCEPTIONS.add(SocketException.class);
	}

	/**
	 * HttpClient passes a count that grows by one per attempt, and retrying stops once it reaches
	 * 5. Below that, a request that never went out is retried whatever the exception, while one
	 * already sent is retried only for exactly NoHttpResponseException or UnknownHostException,
	 * since SocketException is excluded by the second test.
	 */
	private static HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
		@Override
		public boolean retryRequest(IOException exception, int count, HttpContext context) {
			// A missing attribute counts as not sent, so failures before any write are retried.
			Boolean bRequestSent = (Boolean) context.getAttribute("http.request_sent");
			boolean requestSent = bRequestSent != null && bRequestSent.booleanValue();
			if (count < 5) {
				// A reset connection is retried only before the request went out, so a sent POST
				// is not carried out twice.
				if ((RETRYABLE_EXCEPTIONS.contains(exception.getClass()) && !(exception instanceof SocketException))
						|| requestSent == false) {
					return true;
				}
			}
			return false;
		}
	};
}
