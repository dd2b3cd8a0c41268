/*
 * Draws the floating button and keeps it in step with CaldaZaFloatGestureView, which takes the
 * touches, and CaldaZaFloatMenuView, which shows the menu. Touches on the gesture view arrive as
 * gestureListener events. Each move copies the gesture view's position onto the button container
 * in this class's full-screen window. A drag shows the dismiss area, and releasing over it hides
 * the button, stores where the drag began and may show a tips dialog. A tap toggles the menu on
 * whichever side of the screen has more room. Menu picks go out as local broadcasts with category
 * "dashboard". Call dismiss last: it removes all three windows, and this window is only added in
 * the constructor.
 */
package com.caldaza.gui.floatbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldaza.R;
import com.caldaza.utils.Constants;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.LocaleUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The floating button over the game: the touch area (CaldaZaFloatGestureView), the menu
 * (CaldaZaFloatMenuView) and a window of its own, not touchable, that draws the button image,
 * its badge and the dismiss area.
 */
@SuppressLint("InflateParams")
public class CaldaZaOverlayView {
	private static final String TAG = CaldaZaOverlayView.class.getSimpleName();

	/**
	 * Context for inflating views, preferences, resources and local broadcasts.
	 */
	private Activity activity;
	private CaldaZaFloatGestureView gestureView;
	private CaldaZaFloatMenuView menuView;

	private View rootView;
	private View layoutButton;
	private ImageView imgFloat;
	private ImageView imgFloatNtf;
	private View layoutBottom;

	private Dialog confirmDialog;
	/**
	 * Set and cleared only by the menu view's onShow and onHide callbacks, so toggleMenu follows
	 * the menu's real state.
	 */
	private boolean isMenuShowing;
	/**
	 * True from the first move of a touch until that touch is released or hide runs.
	 */
	private boolean isDragging;
	/**
	 * Button position when the current touch began. hideByUser restores and saves it.
	 */
	private int dragStartX, dragStartY;

	public CaldaZaOverlayView(Activity a) {
		activity = a;
		gestureView = new CaldaZaFloatGestureView(a);
		menuView = new CaldaZaFloatMenuView(a);
		// The window has to exist before the listeners can move its views. hide then leaves
		// everything hidden until show is called with a position.
		attachView();

		gestureView.setEventListener(gestureListener);
		menuView.setEventListener(menuListener);
		hide();
	}

	private void attachView() {
		rootView = LayoutInflater.from(activity).inflate(R.layout.float_overlay_view, null);
		imgFloat = (ImageView) rootView.findViewById(R.id.img_float);
		imgFloatNtf = (ImageView) rootView.findViewById(R.id.img_float_ntf);
		// The image's parent is the container that gets shown, hidden and translated to follow the
		// gesture view.
		layoutButton = (View) imgFloat.getParent();
		layoutBottom = rootView.findViewById(R.id.layout_bottom);
		TextView txtDismiss = (TextView) rootView.findViewById(R.id.txt_dismiss);

		imgFloat.setImageDrawable(LocaleUtils.getDrawable(activity, Constants.IMG_FLOAT_BUTTON));
		txtDismiss.setText(LocaleUtils.getString(activity, Constants.STR_DISMISS));

		// Full screen, drawn only: touches go through to the gesture view and the game.
		WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSPARENT);
		// Anchoring at the top-left makes the container's translation equal the gesture view's x
		// and y in screen pixels.
		params.gravity = Gravity.LEFT | Gravity.TOP;
		windowManager.addView(rootView, params);
	}

	public void show(int x, int y) {
		Log.i(TAG, "show:" + x + "," + y);
		gestureView.moveTo(x, y);
		gestureView.show();
		layoutButton.setVisibility(View.VISIBLE);
		// The badge reflects Utils.hasNtf every time the button is shown, so marks added while it
		// was hidden appear.
		imgFloatNtf.setVisibility(Utils.hasNtf(activity) ? View.VISIBLE : View.GONE);
	}

	public void hide() {
		gestureView.hide();
		menuView.hide();
		layoutButton.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the dismiss area laid out, so its size and hit rect are
		// known once a drag shows it.
		layoutBottom.setVisibility(View.INVISIBLE);
		// Clearing the drag state here stops a later touch-up from acting on a drag that hide
		// interrupted.
		isDragging = false;
	}

	public boolean isShowing() {
		return layoutButton.getVisibility() == View.VISIBLE;
	}

	public boolean isShowingConfirmDialog() {
		return confirmDialog != null && confirmDialog.isShowing();
	}

	public void viberate() {
		// Shows the badge at once, without checking Utils.hasNtf, and shakes the button image.
		imgFloatNtf.setVisibility(View.VISIBLE);
		imgFloat.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.viberate));
	}

	public void updateMenu() {
		menuView.updateMenu();
	}

	public void dismiss() {
		gestureView.dismiss();
		menuView.dismiss();
		WindowManager windowManager = (WindowManager) activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		windowManager.removeView(rootView);
	}

	public int getFloatButtonX() {
		return gestureView.getX();
	}

	public int getFloatButtonY() {
		return gestureView.getY();
	}

	private void toggleMenu() {
		if (isMenuShowing) {
			menuView.hide();
			return;
		}

		int x = getFloatButtonX();
		int y = getFloatButtonY();
		int screenWidth = DeviceUtils.getScreenWidthInPixels(activity);
		// Compares the button's centre with the middle of the screen. For example, with a width of
		// 1080 and a 120-pixel button, x=300 gives 360 < 540, so the menu opens to the right.
		// x=900 gives 960, so showInReverse gets 1080-900=180.
		if (x + gestureView.getSizeInPixels() / 2 < screenWidth / 2) {
			// show() moves its window right by the button's width, so x puts the menu just right of
			// the button.
			menuView.show(x, y, true);
		} else {
			// Distance from the screen's right edge to the button's left side.
			menuView.showInReverse(screenWidth - x, y, true);
		}
	}

	private boolean isOverDismissArea() {
		// Before the first layout the area has zero width, so nothing counts as over it.
		if (layoutBottom.getWidth() == 0) {
			return false;
		}
		Rect area = new Rect();
		layoutBottom.getHitRect(area);
		// Tests the button's centre point. For example, a 120-pixel button at (500, 1700) is over
		// the area when (560, 1760) lies inside it.
		int half = gestureView.getSizeInPixels() / 2;
		return area.contains(getFloatButtonX() + half, getFloatButtonY() + half);
	}

	private void hideByUser() {
		Log.i(TAG, "hideByUser");
		// Back to where the drag began, so the button returns there when shown again.
		gestureView.moveTo(dragStartX, dragStartY);
		hide();
		// The stored position is the drag's starting point, not the place where the button was
		// dropped.
		SharedPreferenceUtils.saveIntValue(activity, Constants.SHARED_PREF_FLOAT_BUTTON_X, dragStartX);
		SharedPreferenceUtils.saveIntValue(activity, Constants.SHARED_PREF_FLOAT_BUTTON_Y, dragStartY);

		// The dialog appears until the user ticks its box, because a missing value reads as true.
		if (SharedPreferenceUtils.getBooleanValue(activity, Constants.SHARED_PREF_FLOAT_BUTTON_SHOW_DIALOG, true)) {
			showConfirmDialog();
		}
	}

	private void showConfirmDialog() {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.float_dialog);

		ImageView imgGuide = (ImageView) dialog.findViewById(R.id.img_guide);
		imgGuide.setImageDrawable(LocaleUtils.getDrawable(activity, Constants.IMG_DIALOG_TIPS));

		TextView txtGuide = (TextView) dialog.findViewById(R.id.txt_guide);
		txtGuide.setText(LocaleUtils.getString(activity, Constants.STR_DIALOG_TIPS_TITLE));

		final CheckBox cbxShowTipsAgain = (CheckBox) dialog.findViewById(R.id.cbx_show_tips_again);
		cbxShowTipsAgain.setText(LocaleUtils.getString(activity, Constants.STR_DONT_ASK_AGAIN));

		Button btnConfirm = (Button) dialog.findViewById(R.id.btn_confirm);
		btnConfirm.setText("OK");
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box reads "Don't ask again", so a tick turns the dialog off.
				SharedPreferenceUtils.saveBooleanValue(activity, Constants.SHARED_PREF_FLOAT_BUTTON_SHOW_DIALOG,
						!cbxShowTipsAgain.isChecked());
				dialog.dismiss();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// Clears the reference on any dismissal, including back or tapping outside, so
				// isShowingConfirmDialog turns false.
				confirmDialog = null;
			}
		});

		// Held so isShowingConfirmDialog can report whether the dialog is still open.
		confirmDialog = dialog;
		dialog.show();
	}

	private CaldaZaFloatGestureView.EventListener gestureListener = new CaldaZaFloatGestureView.EventListener() {
		@Override
		public void onMove(int x, int y) {
			// The x and y arguments are ignored. The position comes back from the gesture view, so
			// both always agree.
			layoutButton.setTranslationX(getFloatButtonX());
			layoutButton.setTranslationY(getFloatButtonY());
		}

		@Override
		public void onClick(MotionEvent e) {
			toggleMenu();
		}

		@Override
		public void onTouchDown(MotionEvent e) {
			// Recorded on every touch down, so a drag that ends over the dismiss area can restore
			// this point.
			dragStartX = getFloatButtonX();
			dragStartY = getFloatButtonY();
		}

		@Override
		public void onTouchMove(MotionEvent e) {
			// Only the first move of a touch switches into dragging: the menu closes and the
			// dismiss area appears once.
			if (!isDragging) {
				isDragging = true;
				menuView.hide();
				layoutBottom.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onTouchUp(MotionEvent e) {
			// moveTo sends a null event; a plain tap is handled by onClick.
			if (e == null || !isDragging) {
				return;
			}
			// The dismiss area hides before the hit test, which still works because INVISIBLE
			// keeps its bounds.
			isDragging = false;
			layoutBottom.setVisibility(View.INVISIBLE);

			if (isOverDismissArea()) {
				hideByUser();
			} else {
				gestureView.moveToEdge(true);
			}
		}
	};

	private CaldaZaFloatMenuView.EventListener menuListener = new CaldaZaFloatMenuView.EventListener() {
		@Override
		public void onClick(View menu, CaldaZaFloatMenuView.FloatMenuModel item) {
			// The menu closes before the broadcast, so the pick is sent with the menu already
			// gone.
			menuView.hide();
			try {
				JSONObject data = new JSONObject();
				// The item's items go under "items", and the JSON travels as a string extra with
				// category "dashboard".
				data.put("items", item.getItems());

				Intent intent = new Intent("com.caldaza.broadcast");
				intent.putExtra("category", "dashboard");
				intent.putExtra("data", data.toString());
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onShow() {
			isMenuShowing = true;
		}

		@Override
		public void onHide() {
			isMenuShowing = false;
		}
	};
}
