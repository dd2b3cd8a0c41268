/*
 * Shows a full-screen overlay window holding a floating menu of icon-and-label items built from a
 * JSON array kept in shared preferences, with a notification badge on each item. The constructor
 * adds the overlay to the window manager, builds the items and hides it. show and showInReverse
 * place the menu left- or right-aligned near a point, make the overlay visible and refresh badges.
 * Touches that reach the root view hide it. dismiss removes the window. The listener hears clicks
 * and only real visibility changes.
 */
package com.caldaza.gui.floatbutton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.caldaza.R;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaldaZaFloatMenuView {

	Activity activity;
	View layoutMenu, rootView;
	/**
	 * A dp value scaled by density truncated to int: at density 1.5 the cast gives 1, so the
	 * offset is 50 px, not 75.
	 */
	private static int MENU_HEIGHT = 50;
	float density;
	
	/**
	 * Maps menu ids and tab sub-action ids to badge views; several ids can share one view, so one
	 * notification lights the tab that holds it.
	 */
	@SuppressLint("UseSparseArrays")
	HashMap<Integer, ImageView> ntfImageViews = new HashMap<Integer, ImageView>();
	EventListener eventListener;

	interface EventListener {
		void onClick(View menu, FloatMenuModel menuItem);

		void onShow();

		void onHide();
	}

	/**
	 * attachView must run before initView, because initView reads rootView and hide() uses
	 * layoutMenu.
	 */
	public CaldaZaFloatMenuView(Activity activity) {
		this.activity = activity;
		this.density = DeviceUtils.getDensity(activity);
		attachView();
		initView();
	}

	@SuppressLint("InflateParams")
	public void attachView() {
		// A null parent means the layout's root params are ignored; the window gets its params
		// from addView below.
		rootView = LayoutInflater.from(activity).inflate(R.layout.float_menu,
				null);

		WindowManager winManager = (WindowManager) activity
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);

		// Full-screen, transparent, non-focusable window, so key input stays with the window
		// underneath while the overlay takes touches.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, LayoutParams.TYPE_PHONE,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSPARENT);
		params.gravity = Gravity.TOP | Gravity.LEFT;

		// Added at construction and kept attached (only hidden) until dismiss removes it.
		winManager.addView(rootView, params);
	}

	@SuppressLint({ "InflateParams", "ClickableViewAccessibility" })
	public void initView() {

		rootView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hide();
				return true;
			}
		});

		layoutMenu = rootView.findViewById(R.id.layout_menu);
		updateMenu();
		hide();

	}

	public void setEventListener(EventListener listener) {
		this.eventListener = listener;
	}

	public void show(int x, int y, boolean isAnimated) {

		// onShow fires only on a hidden-to-visible change, so repeated show calls while visible
		// don't repeat it.
		if (eventListener != null && rootView.getVisibility() != View.VISIBLE) {
			eventListener.onShow();
		}

		this.rootView.setVisibility(View.VISIBLE);

		WindowManager winManager = (WindowManager) activity
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);
		LayoutParams windowParams = (WindowManager.LayoutParams) rootView
				.getLayoutParams();
		// Shifts the whole window right by the scaled offset: at density 3 that is 150 px.
		windowParams.x = MENU_HEIGHT * (int) density;

		winManager.updateViewLayout(rootView, windowParams);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutMenu
				.getLayoutParams();

		// The menu's params are reused between calls, so the right rule that showInReverse may
		// have set is cleared here.
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);

		// Adds a 4-unit gap: x 100 at density 2 gives a left margin of 108.
		params.leftMargin = x + (4 * ((int) density));
		params.topMargin = y;

		if (isAnimated) {
			// Fades from the alpha 0 that hide() left to fully opaque over 400 ms.
			ViewPropertyAnimator.animate(layoutMenu).setDuration(400)
					.alpha(1.0f);
		} else {
			layoutMenu.setAlpha(1.0f);
		}

		// Badges are recomputed from the current notification ids on each show.
		updateMenuNtf();
	}

	public void showInReverse(int x, int y, boolean isAnimated) {

		if (eventListener != null && rootView.getVisibility() != View.VISIBLE) {
			eventListener.onShow();
		}

		this.rootView.setVisibility(View.VISIBLE);

		WindowManager winManager = (WindowManager) activity
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);
		LayoutParams windowParams = (WindowManager.LayoutParams) rootView
				.getLayoutParams();
		// The reverse case keeps the window at x 0 and anchors the menu to the right edge instead.
		windowParams.x = 0;

		winManager.updateViewLayout(rootView, windowParams);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutMenu
				.getLayoutParams();

		// Mirror of show(): left rule cleared, right rule set, gap applied to rightMargin.
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

		params.rightMargin = x + (4 * ((int) density));
		params.topMargin = y;

		if (isAnimated) {
			ViewPropertyAnimator.animate(layoutMenu).setDuration(400)
					.alpha(1.0f);
		} else {
			layoutMenu.setAlpha(1.0f);
		}

		updateMenuNtf();
	}

	public void hide() {

		// onHide fires only on a visible-to-hidden change.
		if (eventListener != null && rootView.getVisibility() == View.VISIBLE) {
			eventListener.onHide();
		}

		// INVISIBLE keeps the window attached; resetting alpha makes the next animated show fade
		// in from zero.
		rootView.setVisibility(View.INVISIBLE);
		layoutMenu.setAlpha(0.0f);
	}

	public void dismiss() {
		// Failures such as removing a view that is no longer attached are printed, not thrown.
		try {
			rootView.setVisibility(View.GONE);
			WindowManager winManager = (WindowManager) activity
					.getApplicationContext().getSystemService(
							Context.WINDOW_SERVICE);
			winManager.removeView(rootView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the items, reading the array from the end and inserting each view at index 0, so
	 * on-screen order matches array order. Entries without horizontal_show true are skipped. A
	 * JSONException stops the loop, leaving the items added so far.
	 */
	@SuppressLint("InflateParams")
	void updateMenu() {
		try {

			((ViewGroup) layoutMenu).removeAllViews();

			ArrayList<Integer> ntfIds = Utils.getNtfs(activity);

			String menuConfigsString = SharedPreferenceUtils.getStringValue(
					activity, "shared_pref_db_menu");
			JSONArray menuConfigs = new JSONArray(menuConfigsString);

			for (int i = menuConfigs.length() - 1; i >= 0; i--) {
				JSONObject menuItemJSON = menuConfigs.getJSONObject(i);

				if (menuItemJSON.has("horizontal_show")
						&& menuItemJSON.getBoolean("horizontal_show")) {
					FloatMenuModel menuItem = null;

					View v = LayoutInflater.from(activity).inflate(
							R.layout.float_menu_item, null);

					TextView tv = (TextView) v.findViewById(R.id.title);
					ImageView imv = (ImageView) v.findViewById(R.id.image);
					ImageView imvNoti = (ImageView) v
							.findViewById(R.id.img_notification);
					boolean hasNotification = false;
					// is_tab is required; if it is missing, getBoolean throws and the rest of the
					// menu is not built.
					boolean isTab = menuItemJSON.getBoolean("is_tab");
					if (isTab) {
						JSONArray menuActions = menuItemJSON
								.getJSONArray("action");

						// Each sub-action id points at the tab's badge, and any listed
						// notification id among them marks the tab.
						for (int j = 0; j < menuActions.length(); j++) {
							JSONObject subMenuJSON = menuActions
									.getJSONObject(j);

							if (ntfIds.contains(subMenuJSON.getInt("id"))) {
								hasNotification = true;
							}

							ntfImageViews
									.put(subMenuJSON.getInt("id"), imvNoti);
						}
						menuItem = new FloatMenuModel(
								menuItemJSON.getInt("id"),
								menuItemJSON.getString("horizontal_title"),
								menuItemJSON.getString("horizontal_icon"),
								menuActions);
						ntfImageViews.put(menuItemJSON.getInt("id"), imvNoti);
					} else {
						// A plain item is wrapped as a one-element action array, so items is never
						// null and isTabbed returns false.
						JSONArray menuActions = new JSONArray();

						menuActions.put(menuItemJSON);

						if (ntfIds.contains(menuItemJSON.getInt("id"))) {
							hasNotification = true;
						}

						menuItem = new FloatMenuModel(
								menuItemJSON.getInt("id"),
								menuItemJSON.getString("horizontal_title"),
								menuItemJSON.getString("horizontal_icon"),
								menuActions);
						ntfImageViews.put(menuItemJSON.getInt("id"), imvNoti);
					}

					tv.setText(menuItem.label);
					tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);

					UrlImageViewHelper.setUrlDrawable(imv, menuItem.iconUrl);

					// Final copy so the anonymous click listener can capture this iteration's
					// model.
					final FloatMenuModel fMenuItem = menuItem;
					v.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (eventListener != null) {
								eventListener.onClick(v, fMenuItem);
							}
						}
					});

					// Initial badge state only; updateMenuNtf resets every badge on each show.
					if (hasNotification) {
						imvNoti.setVisibility(View.VISIBLE);
					}
					((ViewGroup) layoutMenu).addView(v, 0,
							new ViewGroup.LayoutParams(
									ViewGroup.LayoutParams.WRAP_CONTENT,
									ViewGroup.LayoutParams.WRAP_CONTENT));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class FloatMenuModel {
		int id;
		String label;
		String iconUrl;
		JSONArray items;

		public FloatMenuModel(int id, String label, String iconUrl,
				JSONArray items) {
			this.id = id;
			this.label = label;
			this.iconUrl = iconUrl;
			this.items = items;
		}

		/**
		 * True only for more than one action, so a tab entry with a single action counts as not
		 * tabbed.
		 */
		public boolean isTabbed() {
			return this.items != null && this.items.length() > 1;
		}

		public int getId() {
			return id;
		}

		public JSONArray getItems() {
			return items;
		}
	}

	/**
	 * Hides every known badge first, then shows those whose id is in the current notification
	 * list, so cleared notifications lose their badge.
	 */
	private void updateMenuNtf() {
		if (ntfImageViews != null) {

			ArrayList<ImageView> imvs = new ArrayList<ImageView>(
					ntfImageViews.values());
			for (int i = 0; i < imvs.size(); i++) {
				imvs.get(i).setVisibility(View.GONE);
			}

			ArrayList<Integer> ntfs = Utils.getNtfs(activity);
			if (ntfs != null) {
				for (int i = 0; i < ntfs.size(); i++) {
					// notifications may refer to items not shown in this menu
					ImageView imvNoti = ntfImageViews.get(ntfs.get(i));
					if (imvNoti != null) {
						imvNoti.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}

}
