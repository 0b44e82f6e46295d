// Stand-in for Google Play services' GoogleCloudMessaging, which is not served on Maven Central:
// only the members that the app calls. It hands out registration ids itself and reads the type
// of a message from the pushed intent; no Google server is reached.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/** The type that the pushed intent carries, MESSAGE_TYPE_MESSAGE when it carries none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	/** A new registration id for these senders. */
	public String register(String... senderIds) throws IOException {
		if (senderIds.length == 0) throw new IOException("MISSING_SENDER");
		return "APA91" + UUID.randomUUID().toString().replace("-", "");
	}
}
