/*
 * Stand-in for the GCM client library's receiver: it hands GCM's broadcasts to the app's
 * GCMIntentService, as the real receiver does.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
		// No wake lock is held here, unlike the real receiver.
		context.startService(intent);
	}
}
