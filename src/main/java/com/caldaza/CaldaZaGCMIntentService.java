/*
 * Registers the device for push messages, sends its registration id to the platform, and turns
 * each incoming message into a notification plus a local broadcast. register either starts a
 * registration, whose result later arrives in onRegistered, or sends an id already held. Both
 * routes end in saveRegistrationId, which posts the id to Constants.URL_SAVE_GCM. onMessage posts
 * a notification that opens the app, marks the message's menu entry through Utils.addNtf, and
 * broadcasts "com.caldaza.broadcast" with category "gcm". A subclass must supply the small icon
 * through getDrawableSmall.
 */
package com.caldaza;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.caldaza.utils.Constants;
import com.caldaza.utils.NetUtils;
import com.caldaza.utils.Utils;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.util.HashMap;

/**
 * Push messages: the device registers with GCM, its registration id goes to the platform, and
 * each message shows a notification and marks its menu entry.
 */
public abstract class CaldaZaGCMIntentService extends GCMBaseIntentService {
	private static final String TAG = CaldaZaGCMIntentService.class.getSimpleName();
	static final String SENDER_ID = "caldaza-push";
	private static final String CHANNEL_ID = "caldaza";

	public CaldaZaGCMIntentService() {
		super(SENDER_ID);
	}

	/**
	 * Resource id of the small icon that onMessage puts on every notification.
	 */
	protected abstract int getDrawableSmall();

	/**
	 * Registers the device once; an id already held is sent to the platform again, so that it
	 * follows the account that is logged in.
	 */
	public static void register(Activity activity) {
		// An empty id means the device has not registered yet. GCMRegistrar.register then runs
		// asynchronously, and its id comes back through onRegistered.
		String regId = GCMRegistrar.getRegistrationId(activity);
		if (TextUtils.isEmpty(regId)) {
			GCMRegistrar.register(activity, SENDER_ID);
		} else {
			saveRegistrationId(activity, regId);
		}
	}

	public static void destroy(Activity activity) {
		GCMRegistrar.onDestroy(activity);
	}

	private static void saveRegistrationId(Context context, String regId) {
		Log.i(TAG, "saveRegistrationId:" + regId);
		// Any failure of the upload is printed and swallowed, so neither register nor the
		// onRegistered callback ever throws because of it.
		try {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("reg_id", regId);
			NetUtils.postAwait(context, Constants.URL_SAVE_GCM, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		saveRegistrationId(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		String title = intent.getStringExtra("title");
		String message = intent.getStringExtra("message");
		Log.i(TAG, "onMessage:" + title + ";" + message);

		// From Android O a notification needs a channel. Creating the same channel id on every
		// message is harmless, because the system keeps a single channel for that id.
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "CaldaZa",
					NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		// Tapping the notification starts the app's launcher activity. Request code 0 with
		// FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its extras.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		builder.setSmallIcon(getDrawableSmall()).setContentTitle(title).setContentText(message)
				.setContentIntent(contentIntent).setAutoCancel(true);
		// The current time cast to int serves as the notification id, so a message sent in a later
		// millisecond gets its own notification and does not replace the earlier one.
		manager.notify((int) System.currentTimeMillis(), builder.build());

		// Only messages that carry a menu_id mark a menu entry. CaldaZaActivity.showPage clears
		// the mark when a page with the matching "id" is shown.
		String menuId = intent.getStringExtra("menu_id");
		if (!TextUtils.isEmpty(menuId)) {
			Utils.addNtf(context, Integer.parseInt(menuId));
		}

		// Open screens listening on this action learn that a push message arrived.
		// CaldaZaActivity's receiver reacts only to "dashboard_close", so it ignores this one.
		Intent broadcast = new Intent("com.caldaza.broadcast");
		broadcast.putExtra("category", "gcm");
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}
}
