/*
 * Turns an HTTP response into a raw input-stream result for the remote-client delegate flow. A 200
 * response yields the entity's content stream, and any other status becomes a server failure that
 * carries the body text and the status code.
 */
package ata.core.clients;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

class BinaryRemoteClientDelegate extends RemoteClientDelegate<InputStream> {

	public BinaryRemoteClientDelegate(Context context,
			RemoteClient.Callback<InputStream> callback, RemoteClient client) {
		super(context, callback, client);
	}

	@Override
	protected Result processResponse(HttpResponse response) throws IOException {
		if (response.getStatusLine().getStatusCode() == 200) {
			final InputStream content = response.getEntity().getContent();
			final long contentLength = response.getEntity().getContentLength();
			// A processing callback gets the stream first, wrapped in a buffer. The success result
			// still holds the unwrapped content, so both read from the same underlying entity
			// stream.
			if(callback instanceof RemoteClient.ProcessingCallback) {
				// Report the entity's content length as the available byte count
				((RemoteClient.ProcessingCallback<InputStream>) callback).process(new BufferedInputStream(content) {
					
					@Override
					public synchronized int available() throws IOException {
						// The entity reports -1 when its length is unknown, and the int cast keeps
						// only the low 32 bits of larger lengths.
						return (int) contentLength;
					}
				});
			}
			return new SuccessResult(content);
		} else { 
			return new FailureResult(new RemoteClient.ServerFailure(EntityUtils.toString(response.getEntity()), null, response.getStatusLine().getStatusCode()));
		}
	}

}
