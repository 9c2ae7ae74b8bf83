/*
 * Both constructors only forward to RemoteClient.FriendlyException; the second also passes on the
 * underlying error.
 */
package ata.core.meta;

import ata.core.clients.RemoteClient;

/**
 * A model could not be built from JSON or turned into JSON. It carries a friendly message, so it
 * can be reported like any other failure of a remote call.
 */
public class ModelException extends RemoteClient.FriendlyException {
	private static final long serialVersionUID = 1L;

	public ModelException(CharSequence friendlyMessage) {
		super(friendlyMessage);
	}

	public ModelException(CharSequence friendlyMessage, Throwable e) {
		super(friendlyMessage, e);
	}
}
