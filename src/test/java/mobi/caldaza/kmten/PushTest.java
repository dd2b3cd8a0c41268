/*
 * Checks that a push message sent to the device's GCM registration id after a guest login ends in
 * a system notification carrying the message's title and text. A message with a menu_id also marks
 * that menu entry, as Utils.hasNtf reports, and makes the floating button's badge visible. A
 * message without menu_id still shows its notification but marks nothing. Each test runs idle()
 * after every step so that queued work has finished before it asserts.
 */
package mobi.caldaza.kmten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.caldaza.utils.Utils;
import com.google.android.gcm.GCMRegistrar;

import java.util.List;

import org.junit.Test;

import standin.GcmServer;

public class PushTest extends GameHost {

	/**
	 * Builds the push payload under the keys title, message and menu_id. A null menuId leaves the
	 * key out instead of storing null, which is the case the second test covers.
	 */
	private static Bundle message(String title, String text, String menuId) {
		Bundle data = new Bundle();
		data.putString("title", title);
		data.putString("message", text);
		if (menuId != null) {
			data.putString("menu_id", menuId);
		}
		return data;
	}

	/**
	 * Reads every notification posted so far through Robolectric's shadow of the notification
	 * manager. The tests take get(0), the first one posted.
	 */
	private static List<Notification> notifications(Context context) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications();
	}

	private static View floatButtonBadge() {
		return window(com.caldaza.R.id.img_float_ntf).findViewById(com.caldaza.R.id.img_float_ntf);
	}

	@Test
	public void aMessageShowsANotificationMarksItsMenuEntryAndShakesTheButton() throws Exception {
		MainActivity activity = startGame();
		String accountId = LoginTest.loginAsGuest(this, activity);
		// The guest login must have registered with GCM and stored the id on the server account
		// before the two checks below, so the main loop is run first.
		idle();
		String regId = GCMRegistrar.getRegistrationId(activity);
		assertTrue(regId.startsWith("APA91"));
		assertEquals(regId, platform.getAccount(accountId).getString("gcm_reg_id"));
		// The badge starts GONE, so the VISIBLE check at the end shows that the message made it
		// appear.
		assertEquals(View.GONE, floatButtonBadge().getVisibility());

		assertTrue(GcmServer.send(activity, regId, message("Gift", "A gift is waiting", "21")));
		idle();
		Notification notification = notifications(activity).get(0);
		assertEquals(R.drawable.ic_plusone_standard_off_client, notification.getSmallIcon().getResId());
		assertEquals("Gift", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("A gift is waiting", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(Utils.hasNtf(activity, 21));
		assertEquals(View.VISIBLE, floatButtonBadge().getVisibility());
	}

	@Test
	public void aMessageWithoutMenuIdStillShowsItsNotification() throws Exception {
		MainActivity activity = startGame();
		LoginTest.loginAsGuest(this, activity);
		idle();
		assertTrue(GcmServer.send(activity, GCMRegistrar.getRegistrationId(activity), message("News", "Season two", null)));
		idle();
		assertEquals("News", notifications(activity).get(0).extras.getString(Notification.EXTRA_TITLE));
		// With no menu_id in the message, hasNtf with no menu id must stay false.
		assertFalse(Utils.hasNtf(activity));
	}
}
