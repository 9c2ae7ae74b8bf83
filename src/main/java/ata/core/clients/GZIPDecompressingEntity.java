/*
 * Only passes the entity up to HttpClient's GzipDecompressingEntity, which does the decompressing;
 * the subclass keeps the type package-private.
 */
package ata.core.clients;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.GzipDecompressingEntity;

/**
 * Wraps a gzip-encoded response entity so that its content reads decompressed.
 */
class GZIPDecompressingEntity extends GzipDecompressingEntity {
	GZIPDecompressingEntity(HttpEntity entity) {
		super(entity);
	}
}
