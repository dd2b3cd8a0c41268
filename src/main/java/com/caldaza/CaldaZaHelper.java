/*
 * Reads JSON settings kept in shared preferences to start AppsFlyer, Google Analytics and AdWords
 * tracking, and manages one static overlay float button tied to CaldaZaSDK.activity. Each tracking
 * init catches every exception and only logs a warning, so a missing or malformed setting never
 * stops startup. The float button is created lazily on the UI thread and placed at its saved x/y.
 * Hide and dismiss write the current position back to preferences, and dismiss also drops the
 * instance so the next show builds a new view. CaldaZaSDK.activity must be set before any float
 * button method is called.
 */
package com.caldaza;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.caldaza.gui.floatbutton.CaldaZaOverlayView;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;

import org.json.JSONObject;

class CaldaZaHelper {
	private static String TAG = CaldaZaHelper.class.getSimpleName();
	private static CaldaZaOverlayView floatButton;

	/**
	 * Init AF SDK
	 */
	public static void initAppsFlyer(final Activity activity) {
		try {
			Log.i(TAG, "initAppsFlyer");
			// If the stored value is not valid JSON, the constructor throws and the catch below
			// skips the whole AppsFlyer setup, including sendTracking.
			String appsflyer = SharedPreferenceUtils.getStringValue(activity, "shared_pref_af_info");
			JSONObject obj_appsflyer = new JSONObject(appsflyer);

			if (obj_appsflyer.has("appsflyer_dev_key")) {
				String afKey = obj_appsflyer.getString("appsflyer_dev_key");
				AppsFlyerLib.setAppsFlyerKey(afKey);
				Log.i(TAG, "AppsFlyerKey set");
			}

			if (obj_appsflyer.has("currency")) {
				String afCurrency = obj_appsflyer.getString("currency");
				AppsFlyerLib.setCurrencyCode(afCurrency);
				Log.i(TAG, "AppsFlyerCurrencyCode:" + afCurrency);
			}

			if (obj_appsflyer.has("is_use_http")) {
				// Only the exact string "0" disables the HTTP fallback; any other value, such as
				// "1" or "no", enables it.
				boolean enabled = obj_appsflyer.getString("is_use_http").equals("0") ? false : true;
				AppsFlyerLib.setUseHTTPFalback(enabled);
				Log.i(TAG, "AppsFlyerUseHTTP:" + enabled);
			}
			// Tracking is sent even when none of the optional keys is present, as long as the JSON
			// parsed.
			AppsFlyerLib.sendTracking(activity.getApplicationContext());
		} catch (Exception e) {
			Log.w(TAG, "Missing config for AppsFlyer");
		}
	}

	/**
	 * When an app is started, this method sends a hit containing the "appstart"
	 * event.
	 */
	public static void initGoogleAnalytics(final Activity activity) {
		try {
			Log.i(TAG, "initGoogleAnalytics");
			// Any exception from fetching the ID or building the tracker lands in the catch, so no
			// appstart hit is sent.
			String id = Utils.getGAID(activity);
			Log.i(TAG, "GA ID:" + id);

			// Get tracker.
			Tracker t = GoogleAnalytics.getInstance(activity.getBaseContext()).newTracker(id);
			// Build and send an Event.
			t.send(new HitBuilders.EventBuilder().setCategory("UX").setAction("appstart").setNewSession().build());
		} catch (Exception e) {
			Log.w(TAG, "Missing config for Google Analytics");
		}
	}

	/**
	 * Init AdWords SDK
	 */
	public static void initAdwords(final Activity activity) {
		try {
			Log.i(TAG, "initAdwords");
			String adwords = SharedPreferenceUtils.getStringValue(activity, "shared_pref_adwords_info");
			JSONObject obj_adwords = new JSONObject(adwords);

			// conversion_id is required: getString throws when the key is absent, so neither
			// enable nor disable runs.
			String conversion_id = obj_adwords.getString("conversion_id");

			// A missing or false conversion_status disables reporting rather than leaving it
			// unchanged.
			if (obj_adwords.has("conversion_status") && obj_adwords.getBoolean("conversion_status")) {
				AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(activity.getApplicationContext(),
						conversion_id);
			} else {
				AdWordsAutomatedUsageReporter.disableAutomatedUsageReporting(activity.getApplicationContext(),
						conversion_id);
			}
		} catch (Exception e) {
			Log.w(TAG, "Missing config for Adwords");
		}
	}

	/**
	 * Check is show float button
	 */
	public static boolean isShowFloatButton() {
		// Defaults to true, so the button shows until a false value has been saved.
		return SharedPreferenceUtils.getBooleanValue(CaldaZaSDK.activity, "shared_pref_float_button_show",
				true);
	}

	/**
	 * Show float button
	 */
	public static void showFloatButton() {
		CaldaZaSDK.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int x = SharedPreferenceUtils.getIntValue(CaldaZaSDK.activity, "shared_pref_float_button_x",
						0);
				int y = SharedPreferenceUtils.getIntValue(CaldaZaSDK.activity, "shared_pref_float_button_y",
						DeviceUtils.getScreenHeightInPixels(CaldaZaSDK.activity) / 2);

				if (null == floatButton) {
					floatButton = new CaldaZaOverlayView(CaldaZaSDK.activity);
				}
				// Avoids calling show twice while the button or its confirm dialog is already on
				// screen.
				if (!floatButton.isShowing() && !floatButton.isShowingConfirmDialog()) {
					floatButton.show(x, y);
				}
			}
		});
	}

	/**
	 * Hide float button
	 */
	public static void hideFloatButton() {
		if (null != floatButton) {
			// The position is saved on the calling thread before the hide is posted, so it
			// reflects the button as it is now.
			rememberFloatButton();
			CaldaZaSDK.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Checked again because a dismiss posted earlier may have set the field to
					// null before this runnable runs.
					if (null != floatButton) {
						floatButton.hide();
					}
				}
			});
		}
	}

	/**
	 * Show animation when Float button has a message
	 */
	public static void notifyFloatButton() {
		if (null != floatButton) {
			floatButton.viberate();
		}
	}

	/**
	 * Update values of UI activities in Float button Menu
	 */
	public static void updateFloatButtonMenu() {
		if (null != floatButton) {
			floatButton.updateMenu();
		}
	}

	/**
	 * Remove floatButton from screen
	 */
	public static void dismissFloatButton() {
		CaldaZaSDK.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null != floatButton) {
					rememberFloatButton();
					floatButton.dismiss();
					// Clearing the field makes the next showFloatButton create a new overlay view.
					floatButton = null;
				}
			}
		});
	}

	/**
	 * Save position of Float button
	 */
	public static void rememberFloatButton() {
		// Reads floatButton directly, so callers must make sure it is non-null first.
		SharedPreferenceUtils.saveIntValue(CaldaZaSDK.activity, "shared_pref_float_button_x",
				floatButton.getFloatButtonX());
		SharedPreferenceUtils.saveIntValue(CaldaZaSDK.activity, "shared_pref_float_button_y",
				floatButton.getFloatButtonY());
	}

	/**
	 * Save position and status(show/not show) of Float button
	 */
	public static void rememberFloatButton(boolean isShow) {
		// Also stores the visibility flag that isShowFloatButton reads back.
		SharedPreferenceUtils.saveBooleanValue(CaldaZaSDK.activity, "shared_pref_float_button_show", isShow);
		SharedPreferenceUtils.saveIntValue(CaldaZaSDK.activity, "shared_pref_float_button_x",
				floatButton.getFloatButtonX());
		SharedPreferenceUtils.saveIntValue(CaldaZaSDK.activity, "shared_pref_float_button_y",
				floatButton.getFloatButtonY());
	}
}
