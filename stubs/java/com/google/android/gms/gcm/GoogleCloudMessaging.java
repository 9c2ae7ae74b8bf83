package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

/**
 * Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm, not served by the
 * registry; the service itself is shut down). There is no GCM service to register with, so
 * register() fails as the client does when the service is unavailable.
 */
public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private static GoogleCloudMessaging instance;

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging();
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}

	/**
	 * The message type an intent carries; a message without one is a plain message.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
