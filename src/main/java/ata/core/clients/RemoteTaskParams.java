/*
 * A plain holder with package-private fields that callers set directly; nothing is checked or
 * copied.
 */
package ata.core.clients;

import java.util.Map;

import org.apache.http.HttpEntity;

/**
 * What a remote call sends: the path, the request body and the headers.
 */
class RemoteTaskParams {
	String path;
	HttpEntity entity;
	Map<String, String> headers;
}
