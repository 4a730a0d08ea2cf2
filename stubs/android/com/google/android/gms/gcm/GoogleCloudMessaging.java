// Stand-in for Google Play services' GoogleCloudMessaging: there is no GCM here and nothing is sent.
// register derives a registration id from the sender ids and the package name; getMessageType
// reads the intent's "message_type" extra.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private static GoogleCloudMessaging instance;

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		this.packageName = context.getPackageName();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	/** The same package and sender ids give the same id. */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		// The id is worked out locally: package p with sender 123 gives the hex SHA-256 of "p:123"
		// after a fixed prefix. Google's register instead asks its servers and throws IOException
		// when they fail.
		StringBuilder in = new StringBuilder(packageName);
		for (String id : senderIds) {
			if (id == null || id.length() == 0) {
				throw new IOException("MISSING_SENDER");
			}
			in.append(':').append(id);
		}
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(in.toString().getBytes(StandardCharsets.UTF_8));
			StringBuilder out = new StringBuilder("APA91b");
			for (byte b : d) {
				out.append(String.format("%02x", b & 0xff));
			}
			return out.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	public String getMessageType(Intent intent) {
		String type = intent == null ? null : intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
