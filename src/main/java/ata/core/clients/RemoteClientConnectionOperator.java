/*
 * HttpClient calls resolveHostname before opening a connection. This override waits on the
 * per-host HttpHostProvider's result and turns a failed or interrupted wait into
 * UnknownHostException. The default operator then tries the returned addresses in order.
 */
package ata.core.clients;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;

/**
 * Opens connections to the addresses an HttpHostProvider looked up for the host (shuffled, or
 * the cached ones when the lookup fails). They are tried in turn until one connects.
 */
@SuppressWarnings("deprecation")
class RemoteClientConnectionOperator extends DefaultClientConnectionOperator {
	RemoteClientConnectionOperator(SchemeRegistry schemes) {
		super(schemes);
	}

	@Override
	protected InetAddress[] resolveHostname(String host) throws UnknownHostException {
		HttpHostProviderResult result;
		try {
			result = HttpHostProvider.getInstance(host).getResult();
		} catch (ExecutionException e) {
			// Look the host up again for the next connection
			HttpHostProvider.getInstance(host).reset();
			// The lookup's own cause is attached to the UnknownHostException.
			throw (UnknownHostException) new UnknownHostException(host).initCause(e.getCause());
		} catch (InterruptedException e) {
			// An interrupted wait fails this connection without resetting the provider.
			throw new UnknownHostException(host);
		}
		// The addresses are copied into a list so an empty result is reported as an unknown host
		// instead of returning an empty array.
		List<InetAddress> addresses = new ArrayList<InetAddress>();
		for (InetAddress address : result.mHosts) {
			addresses.add(address);
		}
		if (addresses.isEmpty()) {
			throw new UnknownHostException(host);
		}
		return addresses.toArray(new InetAddress[addresses.size()]);
	}
}
