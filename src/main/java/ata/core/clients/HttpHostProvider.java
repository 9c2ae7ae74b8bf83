package ata.core.clients;

import com.google.common.net.InternetDomainName;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * This class manages the lookup of hosts and will iteratively return the next
 * host if requested.
 */
public class HttpHostProvider {
	
	/** mHost = host name. mHostTask = task to lookup host address.*/
	final protected String mHost;
	protected FutureTask<HttpHostProviderResult> mHostTask;
	protected static WeakHashMap<String,HttpHostProvider> instanceMap = new WeakHashMap<String, HttpHostProvider>();
	
	/**
	 * One provider per host name. Entries sit in a weak map, so a provider that nothing else
	 * references can be dropped and is rebuilt on the next call.
	 */
	public static HttpHostProvider getInstance(String host) {
		if(instanceMap.containsKey(host)) {
			return instanceMap.get(host);
		}
		HttpHostProvider instance = new HttpHostProvider(host);
		instanceMap.put(host, instance);
		return instance;
	}
	
	protected HttpHostProvider(String host) {
		mHost = host;
		reset();
	}

	/**
	 * Get the result of the asynchronous lookup
	 */
	public HttpHostProviderResult getResult() throws ExecutionException, InterruptedException {
		// Blocks until the lookup finishes. A failure inside the lookup surfaces as
		// ExecutionException.
		return mHostTask.get();
	}

	/**
	 * Re-submit the host provider task
	 */
	public void reset() {
		// Valid domain names go through HttpHostProviderTask, which shuffles and falls back to
		// cached addresses. Anything else is resolved directly with no fallback.
		if(InternetDomainName.isValid(mHost)) {
			mHostTask = new FutureTask<HttpHostProviderResult>(new HttpHostProviderTask(mHost));
		} else {
			mHostTask = new FutureTask<HttpHostProviderResult>(new Callable<HttpHostProviderResult>() {

				@Override
				public HttpHostProviderResult call() throws Exception {
					return new HttpHostProviderResult(Arrays.asList(InetAddress.getAllByName(mHost)));
				}
			});
		}
		// Each reset starts the lookup on a fresh single-thread executor.
		Executors.newSingleThreadExecutor().submit(mHostTask);
	}

}
