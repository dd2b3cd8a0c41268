/*
 * Stand-in for Google's GCM service. A registration gets an id made from the sender and the
 * package; a message sent to an id is delivered to its app as the RECEIVE broadcast, which the
 * app's GCMBroadcastReceiver hands to its GCMIntentService.
 */
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.HashMap;

public class GcmServer {
	private static final HashMap<String, String> packages = new HashMap<String, String>();

	public static synchronized void register(Context context, String senderId) {
		String packageName = context.getPackageName();
		// The id is computed here from the sender and package name with no server round trip,
		// unlike GCM, whose servers issue registration ids.
		String regId = "APA91" + sha1(senderId + ":" + packageName);
		packages.put(regId, packageName);
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(packageName)
				.putExtra("registration_id", regId));
	}

	/**
	 * Sends a message with the given data to the app that holds the registration id; false when
	 * the id is unknown.
	 */
	public static synchronized boolean send(Context context, String regId, Bundle data) {
		String packageName = packages.get(regId);
		if (packageName == null) {
			return false;
		}
		context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(packageName)
				.putExtras(data));
		return true;
	}

	static String sha1(String text) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
