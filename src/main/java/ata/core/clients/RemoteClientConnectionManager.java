/*
 * A thread-safe pooled connection manager that differs from its parent only in creating its
 * connections through RemoteClientConnectionOperator; setupHttpClient installs it in both the
 * production and the development client.
 */
package ata.core.clients;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * ThreadSafeClientConnManager that opens its connections through a
 * {@link RemoteClientConnectionOperator}.
 *
 */
public class RemoteClientConnectionManager extends ThreadSafeClientConnManager {
	public RemoteClientConnectionManager(HttpParams params, SchemeRegistry schreg) {
		super(params, schreg);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected ClientConnectionOperator createConnectionOperator(SchemeRegistry sr) {
		return new RemoteClientConnectionOperator(sr);
	}
}
