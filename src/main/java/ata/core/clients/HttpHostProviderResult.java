package ata.core.clients;

import ata.core.util.DebugLog;

import java.net.InetAddress;
import java.util.Iterator;

/**
 * Provides a list of hosts loaded from a domain lookup.
 * These hosts are iterable.
 */
class HttpHostProviderResult {
	
	private final static String TAG = "HttpHostProviderResult";
	final Iterable<InetAddress> mHosts;
	Iterator<InetAddress> mCurrentHost;
	InetAddress mHost;
	
	public HttpHostProviderResult(Iterable<InetAddress> hosts) {
		DebugLog.d(TAG, "generated host server result.");
		mHosts = hosts;
		mCurrentHost = mHosts.iterator();
		// Selects the first host right away; an empty list leaves it null.
		mHost = nextHost(null);
	}

	/**
	 * Asks for the next host if the current one was the failing host.
	 */
	public synchronized InetAddress nextHost(InetAddress failingHost) {
		// The current host is compared by reference, so it only advances when the reported failure
		// is still the current host. Once the list is exhausted, the host becomes null.
		if(failingHost == null || failingHost == getHost()) {
			if(mCurrentHost.hasNext()) {
				mHost = mCurrentHost.next();
				DebugLog.d(TAG, "choosing new server: "+mHost);
			} else {
				mHost = null;
			}
		}
		return getHost();
	}
	
	/**
	 * Returns the current host.
	 * @return host
	 */
	public InetAddress getHost() {
		return mHost;
	}

	/**
	 * Returns if the result has another host.
	 * @return has next host
	 */
	public boolean hasNextHost() {
		return mCurrentHost.hasNext();
	}

}
