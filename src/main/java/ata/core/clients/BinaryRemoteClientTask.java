/*
 * Differs from JsonRemoteClientTask only in its delegate: a BinaryRemoteClientDelegate built from
 * the same context, callback and client.
 */
package ata.core.clients;

import android.content.Context;

import java.io.InputStream;

/**
 * Runs a remote call in the background and hands its response stream to the callback.
 */
class BinaryRemoteClientTask extends RemoteClientTask<InputStream> {
	BinaryRemoteClientTask(Context context, RemoteClient.Callback<InputStream> callback,
			RemoteClient client) {
		super(new BinaryRemoteClientDelegate(context, callback, client));
	}
}
