/*
 * Checks the floating button the SDK adds over the game after login: where it sits, how it snaps
 * and keeps its place, its menu and badges, its dismissal and return, and how it reacts to a push
 * and to logout. The button lives in windows the app adds through the WindowManager, so the
 * helpers find them with GameHost.window by a view id they contain: layout_float is the touch
 * area, img_float the overlay that draws the button. Touches go to the touch area as MotionEvents;
 * drag and tap then run the main looper for 500 ms so the snap or tap detection can finish before
 * anything is asserted.
 */
package mobi.caldaza.kmten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldaza.R;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.utils.SharedPreferenceUtils;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The floating button over the game: its own windows, added through the application's
 * WindowManager, touched as a finger would through its touch area.
 */
public class FloatButtonTest extends GameHost {

	@Test
	public void theButtonStartsAtTheLeftEdgeSnapsToTheNearerEdgeAndKeepsItsPlace() throws Exception {
		MainActivity activity = startGame();
		LoginTest.loginAsGuest(this, activity);
		waitForButton(true);
		// Positions are window coordinates in pixels; size is the touch area's width, used for
		// both axes in the sums below.
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		int size = touchArea().getWidth();
		// The button starts at x 0, vertically at half the screen height.
		assertEquals("0," + height / 2, buttonPosition());

		// Dropped with its middle just left of the screen's centre, it snaps to the left edge: x
		// is 0 and y is the drop point less half the button, e.g. a drop at 300 with a 100-pixel
		// button gives 0,250.
		drag(width / 2 - size, 300);
		assertEquals("0," + (300 - size / 2), buttonPosition());
		// Dropped just right of centre, it snaps to the right edge at x width minus size, so the
		// whole button stays on screen.
		drag(width / 2 + size, 100);
		String right = (width - size) + "," + (100 - size / 2);
		assertEquals(right, buttonPosition());

		// Pausing removes the button and stores its position in shared preferences; resume places
		// it there again.
		game.pause();
		assertFalse(isButtonShown());
		assertEquals(width - size, SharedPreferenceUtils.getIntValue(activity, "shared_pref_float_button_x", -1));
		assertEquals(100 - size / 2, SharedPreferenceUtils.getIntValue(activity, "shared_pref_float_button_y", -1));
		game.resume();
		waitForButton(true);
		assertEquals(right, buttonPosition());
	}

	@Test
	public void aTapOpensTheServersMenuWithBadgesAndAnEntryOpensItsPages() throws Exception {
		// A stored notification for page 21 makes the button show its badge and marks the menu
		// entry holding that page.
		platform.setNotification(21, true);
		MainActivity activity = startGame();
		LoginTest.loginAsGuest(this, activity);
		waitForButton(true);
		// With a notification stored, the SDK opens the dashboard by itself after the login.
		shadowOf(activity).clearNextStartedActivities();
		assertEquals(View.VISIBLE, overlay().findViewById(R.id.img_float_ntf).getVisibility());

		// The first tap opens the menu in its own window with one row per entry; only Community,
		// which holds page 21, shows the notification mark.
		tap();
		ViewGroup menu = (ViewGroup) window(R.id.layout_menu).findViewById(R.id.layout_menu);
		assertEquals(View.VISIBLE, window(R.id.layout_menu).getVisibility());
		assertEquals(2, menu.getChildCount());
		assertEquals("News", ((TextView) menu.getChildAt(0).findViewById(R.id.title)).getText().toString());
		assertEquals("Community", ((TextView) menu.getChildAt(1).findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, menu.getChildAt(0).findViewById(R.id.img_notification).getVisibility());
		assertEquals(View.VISIBLE, menu.getChildAt(1).findViewById(R.id.img_notification).getVisibility());

		// A second tap closes the menu; the third reopens it so an entry can be chosen.
		tap();
		assertFalse(window(R.id.layout_menu).isShown());
		tap();
		// Choosing an entry closes the menu and starts the page activity with the entry's pages as
		// a JSON array in KEY_DATA; the first page's action is the URL loaded.
		menu.getChildAt(1).performClick();
		idle();
		assertFalse(window(R.id.layout_menu).isShown());
		ActivityController<CaldaZaActivity> page = openedPage(activity);
		assertNotNull(page);
		JSONArray pages = new JSONArray(page.getIntent().getStringExtra(CaldaZaActivity.KEY_DATA));
		assertEquals(21, pages.getJSONObject(0).getInt("id"));
		assertEquals(22, pages.getJSONObject(1).getInt("id"));
		ViewGroup tabs = (ViewGroup) page.get().findViewById(R.id.pager_title_strip);
		assertEquals(View.VISIBLE, tabs.getVisibility());
		assertEquals(2, tabs.getChildCount());
		assertEquals(pages.getJSONObject(0).getString("action"), shadowOf(webView(page.get())).getLastLoadedUrl());
	}

	@Test
	public void droppedOnTheDismissAreaItHidesWithTipsAndTurningTheDeviceFaceDownBringsItBack() throws Exception {
		// The accelerometer is added to the application's SensorManager before startGame, so it
		// already exists when the game starts.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(accelerometer);
		MainActivity activity = startGame();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		LoginTest.loginAsGuest(this, activity);
		waitForButton(true);
		String start = buttonPosition();
		// x and y are the middle of the dismiss area, the drop point used below.
		View dismissArea = overlay().findViewById(R.id.layout_bottom);
		int x = dismissArea.getLeft() + dismissArea.getWidth() / 2;
		int y = dismissArea.getTop() + dismissArea.getHeight() / 2;

		int half = touchArea().getWidth() / 2;
		// The press is in the middle of the touch area; the move to the dismiss area shows that
		// area, and the release there hides the button and opens the tips dialog.
		touch(MotionEvent.ACTION_DOWN, half, half);
		touch(MotionEvent.ACTION_MOVE, x, y);
		assertEquals(View.VISIBLE, dismissArea.getVisibility());
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
		assertFalse(isButtonShown());
		assertFalse(dismissArea.isShown());
		Dialog tips = ShadowDialog.getLatestDialog();
		assertTrue(tips.isShowing());
		assertEquals("You can bring up the button to the screen as below",
				((TextView) tips.findViewById(R.id.txt_guide)).getText().toString());

		// Face down does not bring it back while the tips are open.
		turnFaceDown(sensors, accelerometer);
		assertFalse(isButtonShown());

		((CheckBox) tips.findViewById(R.id.cbx_show_tips_again)).setChecked(true);
		tips.findViewById(R.id.btn_confirm).performClick();
		idle();
		assertFalse(tips.isShowing());
		turnFaceDown(sensors, accelerometer);
		waitForButton(true);
		assertEquals(start, buttonPosition());

		// The shown-dialog count is noted to prove that a second dismissal, after the box was
		// checked, opens no new tips dialog.
		int dialogs = ShadowDialog.getShownDialogs().size();
		touch(MotionEvent.ACTION_DOWN, half, half);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		idle();
		assertFalse(isButtonShown());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aPushShakesTheButtonWithItsBadgeAndLoggedOutNoButtonShows() throws Exception {
		MainActivity activity = startGame();
		// Before login no button may appear, even after the looper has run.
		idle();
		assertFalse(isButtonShown());

		LoginTest.loginAsGuest(this, activity);
		waitForButton(true);
		View badge = overlay().findViewById(R.id.img_float_ntf);
		assertEquals(View.GONE, badge.getVisibility());
		// A push is a local broadcast on com.caldaza.broadcast with category gcm; it must show the
		// badge and start one RotateAnimation on the drawn button.
		Intent push = new Intent("com.caldaza.broadcast");
		push.putExtra("category", "gcm");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(push);
		idle();
		assertEquals(View.VISIBLE, badge.getVisibility());
		ImageView button = (ImageView) overlay().findViewById(R.id.img_float);
		List<Animation> shakes = shadowOf(button).getAnimations();
		assertEquals(1, shakes.size());
		assertTrue(shakes.get(0) instanceof RotateAnimation);

		// After logout the button is gone, and a pause and resume, which brings it back in the
		// first test, does not restore it here.
		activity.MobLogout();
		idle();
		assertFalse(isButtonShown());
		game.pause().resume();
		idle();
		assertFalse(isButtonShown());
	}

	private static View touchArea() {
		// window returns the root holding layout_float; the touch area is the layout_float view
		// inside that root.
		return window(R.id.layout_float).findViewById(R.id.layout_float);
	}

	private static View overlay() {
		return window(R.id.img_float);
	}

	/**
	 * Shown when both the touch area and the drawn button are.
	 */
	private static boolean isButtonShown() {
		// The null check comes first because the windows are absent before login and after
		// removal, and touchArea() would then throw.
		return window(R.id.layout_float) != null && touchArea().isShown()
				&& overlay().findViewById(R.id.img_float).isShown();
	}

	private static void waitForButton(final boolean shown) {
		// Polls with the looper running for up to 5 seconds; the assert after it fails if the
		// state was never reached.
		waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return isButtonShown() == shown;
			}
		}, 5000);
		assertEquals(shown, isButtonShown());
	}

	/**
	 * Where the touch area's window is, as "x,y"; the drawn button must be at the same place.
	 */
	private static String buttonPosition() {
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) window(R.id.layout_float).getLayoutParams();
		View drawn = (View) overlay().findViewById(R.id.img_float).getParent();
		// The drawn button is moved by translation, so this check fails if it and the touch area's
		// window drift apart.
		assertEquals(params.x + "," + params.y, (int) drawn.getTranslationX() + "," + (int) drawn.getTranslationY());
		return params.x + "," + params.y;
	}

	/**
	 * A touch event on the button's touch area: at the given point inside it for a press, at the
	 * given point of the screen for a move or a release.
	 */
	private static void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The last argument is the meta state; the event is recycled after dispatch, as events
		// from MotionEvent.obtain come from a pool.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		touchArea().dispatchTouchEvent(event);
		event.recycle();
	}

	/**
	 * Presses the middle of the button, moves it so that its middle is at x, y and lets go; waits
	 * for the snap to the edge to end.
	 */
	private static void drag(int x, int y) {
		int half = touchArea().getWidth() / 2;
		// The press is at half,half in the touch area's own coordinates, so the move puts the
		// button's middle at the screen point x, y.
		touch(MotionEvent.ACTION_DOWN, half, half);
		touch(MotionEvent.ACTION_MOVE, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		// 500 ms of looper time lets the snap to the edge end before the position is read.
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
	}

	/**
	 * A tap is known once the double tap's time has passed.
	 */
	private static void tap() {
		int half = touchArea().getWidth() / 2;
		touch(MotionEvent.ACTION_DOWN, half, half);
		touch(MotionEvent.ACTION_UP, half, half);
		// Without this wait the touch could still be the first half of a double tap, and the tap
		// would not be known yet.
		shadowOf(Looper.getMainLooper()).idleFor(500, TimeUnit.MILLISECONDS);
	}

	private static void turnFaceDown(SensorManager sensors, Sensor accelerometer) {
		// A reading of +9.8 on z followed by -9.8 is the device lying face up and then turned face
		// down; idle lets the reaction to the flip run.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, 9.8f }).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, -9.8f }).build());
		idle();
	}
}
