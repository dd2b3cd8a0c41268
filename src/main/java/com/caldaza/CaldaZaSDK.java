/*
 * Wraps the game login, payment, dashboard, float button and ad screens in one singleton that the
 * host activity drives by forwarding its lifecycle calls, with `init` first and then `onCreate`,
 * because `init` stores the static activity and creates the ad objects that every later call
 * dereferences. Web screens and services talk back through local broadcasts with the
 * "com.caldaza.broadcast" action and a "category" extra. The global receiver stays registered from
 * `onCreate` to `onDestroy`, and the message receiver only from `onResume` to `onPause`.
 * `isInitDone` opens the login, dashboard and payment entry points; it becomes true only when a
 * "getGameInfo" broadcast finds stored game info. Login and payment outcomes reach the registered
 * listeners, where a default handler always runs before any user handler.
 */
package com.caldaza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.caldaza.ads.AdListener;
import com.caldaza.ads.FullScreenAd;
import com.caldaza.ads.OfferWall;
import com.caldaza.exceptions.CaldaZaLoginException;
import com.caldaza.exceptions.CaldaZaPaymentException;
import com.caldaza.gui.CaldaZaActivity;
import com.caldaza.js.CmdLogin;
import com.caldaza.js.CmdPayment;
import com.caldaza.listeners.OnLoginListener;
import com.caldaza.listeners.OnPayListener;
import com.caldaza.utils.Constants;
import com.caldaza.utils.LocaleUtils;
import com.caldaza.utils.NetUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, reached through `getInstance`; its state, together with the static
 * fields, is shared by every caller and every listener below.
 */
public class CaldaZaSDK {
	private static final String TAG = CaldaZaSDK.class.getSimpleName();

	/**
	 * Static, so the anonymous listeners and receivers can reach it; it is set by `init`, and all
	 * other methods assume it is non-null.
	 */
	static Activity activity;

	/**
	 * Filled by `onCreate`; `accelerometerPresent` guards every register and unregister call, so
	 * devices without the sensor skip them.
	 */
	private SensorManager mSensorManager;
	private Sensor accelerometer;
	private boolean accelerometerPresent;

	/**
	 * These are set to the defaults in `init` only when null, so a listener given earlier through
	 * a setter is kept.
	 */
	private OnLoginListener mOnLoginListener;
	private OnPayListener mOnPayListener;

	/**
	 * Static; `onResume` sets it to false whenever no game info is stored, and only the global
	 * receiver sets it back to true.
	 */
	private static boolean isInitDone;

	/**
	 * Both are created in `init`, so any method touching them before `init` throws a
	 * NullPointerException.
	 */
	private FullScreenAd popupAd;
	private OfferWall offerWall;

	/**
	 * Sends a "float_button" broadcast each time the z reading crosses from positive to negative.
	 * For example, with `oldZ` 3.0 and a new z of -2.0, the product is -6 and z is below zero, so
	 * it fires; going back from -2.0 to 3.0 does not.
	 */
	private SensorEventListener accelerometerListener = new SensorEventListener() {
		// Starts at 0, so the product on the first event is 0 and the first reading never fires.
		private float oldZ;

		@Override
		public void onSensorChanged(SensorEvent event) {
			float z_value = event.values[2];
			if (z_value < 0 && oldZ * z_value < 0) {
				Intent intent = new Intent("com.caldaza.broadcast");
				intent.putExtra("category", "float_button");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
			oldZ = z_value;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Runs on every login success, before any user listener, because `setOnLoginListener` wraps
	 * this one.
	 */
	OnLoginListener mDefaultOnLoginListener = new OnLoginListener() {

		@Override
		public void onLoginSuccessful(String accID, String token) {
			Log.i(TAG, "OnLoginListener::onLoginSuccessful");
			Log.i(TAG, "accountID = " + accID);

			// The flag is read and then removed, so it affects only this single login success.
			final String action = SharedPreferenceUtils.getStringValue(activity, "is_update_facebook");
			SharedPreferenceUtils.removeValue(activity, "is_update_facebook");

			// An "UPDATE" flag sends "finish_facebook_upgrade" in place of `close()`, and it also
			// stops the dashboard from opening later in this method.
			if ("UPDATE".equals(action)) {
				Intent intent = new Intent("com.caldaza.broadcast");
				intent.putExtra("category", "finish_facebook_upgrade");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			} else {
				close();
			}

			Utils.showHello(activity);

			// update the float button state
			Intent intent = new Intent("com.caldaza.broadcast");
			intent.putExtra("category", "float_button");
			LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			CaldaZaHelper.updateFloatButtonMenu();

			// Ads are off unless the stored preference says otherwise.
			boolean is_show_ads = SharedPreferenceUtils.getBooleanValue(activity, "shared_pref_show_ads", false);
			if (is_show_ads) {
				// An ad that is already loaded is shown after 500 ms; whether the offer wall is
				// showing is checked when the delay ends, not now.
				if (popupAd.isLoaded()) {
					Handler hand = new Handler();
					hand.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!offerWall.isShowing()) {
								popupAd.show();
							}
						}
					}, 500L);
				}
				// The listener is set right after the delayed show is posted, so it also receives
				// the close of that show. If the ad was not loaded yet, `onAdLoaded` later sends
				// "showPopupAd", which the message receiver shows.
				popupAd.setAdListener(new AdListener() {
					@Override
					public void onAdOpened() {
					}

					@Override
					public void onAdLoaded() {
						// Ad has been loaded
						Intent intent = new Intent("com.caldaza.broadcast");
						intent.putExtra("category", "showPopupAd");
						LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
					}

					@Override
					public void onAdLoadedError(Exception e) {
					}

					@Override
					public void onAdClosed() {
						// The dashboard opens only after the ad is closed, so it does not open
						// while the ad is still up.
						if (Utils.hasNtf(activity) && !"UPDATE".equals(action))
							dashboard();
					}
				});
			} else {
				// Without ads, the same condition opens the dashboard at once.
				if (Utils.hasNtf(activity) && !"UPDATE".equals(action))
					dashboard();
			}

			// Registration runs again on each login success, on top of the one in `onCreate`.
			CaldaZaGCMIntentService.register(activity);
		}

		@Override
		public void onLoginFailed(Exception e) {
			Log.i(TAG, "OnLoginListener::onLoginFailed", e);
		}
	};

	/**
	 * Runs on every payment success before any user listener.
	 */
	OnPayListener mDefaultOnPayListener = new OnPayListener() {

		@Override
		public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo,
				String orderTime, String platformPrice, String gamePrice, String state,
				String game_role_id, String game_area_id, String is_sandbox) {
			Log.i(TAG, "OnPayListener::onPaySuccessful");
			// handle pay successful
			try {
				// A null or non-numeric price throws here, which skips only the tracking;
				// `showProcessing` below still runs. For example, "250" gives an `af_revenue` of
				// 2.5.
				double price = Double.parseDouble(platformPrice);
				double af_revenue = price * 0.01d;

				HashMap<String, Object> eventValue = new HashMap<String, Object>();
				eventValue.put("af_revenue", af_revenue);
				eventValue.put("af_currency", "USD");
				AppsFlyerLib.trackEvent(activity.getBaseContext(), "af_purchase", eventValue);
				
			} catch (Exception e) {
			}

			Utils.showProcessing(activity);
		}

		@Override
		public void onPayFailed(Exception e) {
			Log.i(TAG, "OnPayListener::onPayFailed", e);
		}
	};

	private static CaldaZaSDK INSTANCE;

	private CaldaZaSDK() {
	}

	/**
	 * Created on the first call and reused afterwards; the constructor is private, so this is the
	 * only way to get an instance.
	 */
	public static CaldaZaSDK getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CaldaZaSDK();
		}

		return INSTANCE;
	}

	/**
	 * Khoi tao SDK
	 * 
	 * @param activity
	 *            - instance cua activity dang chay la gi
	 */
	public void init(Activity activity, String appkey) {
		Log.i(TAG, "CaldaZaSDK");
		CaldaZaSDK.activity = activity;

		// Keeps listeners installed before `init`, and calling `init` again does not replace them.
		if (mOnLoginListener == null)
			mOnLoginListener = mDefaultOnLoginListener;
		if (mOnPayListener == null) {
			mOnPayListener = mDefaultOnPayListener;
		}

		Utils.setAppKey(activity, appkey);
		
		// Each `init` call replaces both ad objects, which drops any listener set on the old ones.
		popupAd = new FullScreenAd(activity);
		offerWall = new OfferWall(activity);
	}

	/**
	 * Ham se duoc goi khi Activity chinh duoc goi ham onCreate
	 * */
	public void onCreate() {
		Log.i(TAG, "onCreate");
		// Registered on the application context until `onDestroy`, so "getGameInfo", "login" and
		// "payment" broadcasts are handled even while the activity is paused.
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mGlobalMessageReceiver,
				new IntentFilter("com.caldaza.broadcast"));
		// Cookies trao doi giua web va app duoc lu tru trong database
		CookieSyncManager.createInstance(activity.getBaseContext());

		// accelerometer sensor
		mSensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// The first accelerometer listed is used; an empty list leaves `accelerometer` null, and
		// the flag stops its use.
		List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (list.size() > 0) {
			accelerometerPresent = true;
			accelerometer = list.get(0);
		} else {
			accelerometerPresent = false;
		}

		// Service registration also happens at each login success.
		CaldaZaGCMIntentService.register(activity);
	}

	/**
	 * Ham se duoc goi khi Activity chinh duoc goi ham onStart
	 */
	public void onStart() {
		Log.i(TAG, "onStart");
	}

	/**
	 * Ham se duoc goi khi Activity chinh duoc goi ham onResume
	 */
	public void onResume() {
		Log.i(TAG, "onResume");

		// Neu chua get dc info thi goi lai getInfo
		if (TextUtils.isEmpty(Utils.getGameInfo(activity))) {
			// This makes login, dashboard and payment wait again until the global receiver handles
			// game info.
			isInitDone = false;
			Utils.getGameInfoRemote(activity);
		}

		// Paired with the unregister in `onPause`; the "dashboard", "float_button", "gcm", offer
		// wall and popup categories are handled only while resumed.
		LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(mMessageReceiver,
				new IntentFilter("com.caldaza.broadcast"));
		// `CookieSyncManager.getInstance` needs the `createInstance` call made in `onCreate`, so
		// this depends on `onCreate` having run.
		CookieSyncManager.getInstance().startSync();

		// Sent after the receiver is registered; with no "message" extra, the receiver shows the
		// button if all of its conditions hold.
		Intent intent = new Intent("com.caldaza.broadcast");
		intent.putExtra("category", "float_button");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

		if (accelerometerPresent)
			mSensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

		AppsFlyerLib.onActivityResume(activity);
	}

	/**
	 * Ham se duoc goi khi Activity chinh duoc goi ham onPause
	 */
	public void onPause() {
		Log.i(TAG, "onPause");
		// Undoes the `onResume` steps: tracking, cookie sync, sensor listener and message
		// receiver, and hides the button as well.
		AppsFlyerLib.onActivityPause(activity);

		CookieSyncManager.getInstance().stopSync();
		CaldaZaHelper.hideFloatButton();

		if (accelerometerPresent)
			mSensorManager.unregisterListener(accelerometerListener);

		LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Ham se duoc goi khi Activity chinh duoc goi ham onStop
	 */
	public void onStop() {
		Log.i(TAG, "onStop");
		// Hides the button again, even though `onPause` normally hid it already.
		CaldaZaHelper.hideFloatButton();
	}

	/**
	 * Ham se duoc goi khi Activity chinh duoc goi ham onDestroy
	 */
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Any exception stops the rest of the block and is only printed, so the later steps are
		// skipped after a failure.
		try {
			Log.i(TAG, "removeAllCookie");
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			cookieManager.removeAllCookie();
			
			// remove the GCM registration
			CaldaZaGCMIntentService.destroy(activity);

			LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(mGlobalMessageReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onConfigurationChanged(Configuration newConfig) {
		Log.i(TAG, "onConfigurationChanged");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult:requestCode=" + requestCode + ";resultCode=" + resultCode);
		// Forwards login results and payment results to their command singletons by request code;
		// other request codes are ignored.
		switch (requestCode) {
		// login results
		case Constants.REQUEST_CODE_LOGIN_PLAY_SERVICES:
		case Constants.REQUEST_CODE_FACEBOOK:
			try {
				// Errors from the handler are printed and not passed to the login listener here.
				CmdLogin.getInstance().handleActivityResult(activity, requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// payment results
		case Constants.REQUEST_CODE_PAYPAL_PAYMENT:
		case Constants.REQUEST_CODE_PAYPAL_FUTURE_PAYMENT:
		case Constants.REQUEST_CODE_PAYPAL_PROFILE_SHARING:
		case Constants.REQUEST_CODE_GOOGLE_IN_APP_BILLING:
			try {
				// As with login, exceptions are only printed.
				CmdPayment.getInstance().handleResult(activity, requestCode, resultCode, data);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Hien thi giao dien dang nhap
	 */
	public void login() {
		Log.i(TAG, "login");

		// Shows a loading dialog and returns without retrying, so the caller must call `login`
		// again after init completes.
		if (!isInitDone) {
			Utils.showLoading(activity, "Please wait", "Connecting to server");
			return;
		}

		// When a local login already exists, nothing happens at all.
		if (!Utils.checkLoginLocal(activity)) {
			CaldaZaHelper.hideFloatButton();

			Intent intent = new Intent(activity, CaldaZaActivity.class);
			// Builds a one-element array in JSON style with single quotes, for example
			// [{'action':'<URL_USER>'}], which is passed under `KEY_DATA`.
			String data = "[{'action':'" + Constants.URL_USER + "'}]";
			intent.putExtra(CaldaZaActivity.KEY_DATA, data);
			intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);
			intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
			activity.startActivity(intent);

			// Any ad still on screen is closed after the login activity starts.
			if (popupAd.isShowing())
				popupAd.close();

			if (offerWall.isShowing())
				offerWall.close();
		}
	}

	public void logout() {
		Log.i(TAG, "logout");
		// Logs out, then hides the float button.
		CmdLogin.getInstance().logout(activity);
		CaldaZaHelper.hideFloatButton();
	}

	/**
	 * Hien thi giao dien chinh cua game
	 */
	public void dashboard() {
		Log.i(TAG, "dashboard");

		// The checks run in this order, and each shows its own message: init first, then whether
		// the dashboard is enabled, then local login.
		if (!isInitDone) {
			Utils.showLoading(activity, "Please wait", "Connecting to server");
			return;
		}

		if (!Utils.isDashboardEnabled(activity)) {
			Toast.makeText(activity, "This function is disabled", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!Utils.checkLoginLocal(activity)) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
			return;
		}

		CaldaZaHelper.hideFloatButton();

		// No `KEY_DATA` is passed, so `CaldaZaActivity` uses whatever it does by default.
		Intent intent = new Intent(activity, CaldaZaActivity.class);
		activity.startActivity(intent);

		if (popupAd.isShowing())
			popupAd.close();

		if (offerWall.isShowing())
			offerWall.close();
	}

	/**
	 * Hien thi giao dien chinh cua game
	 * 
	 * @param data
	 *            - du lieu chua mang "items" truyen cho CaldaZaActivity
	 */
	private void dashboard(JSONObject data) throws JSONException {
		// Shares its checks and ad closing with `dashboard()`, but passes the "items" array on to
		// the activity.
		Log.i(TAG, "dashboard:" + data.toString());

		if (!isInitDone) {
			Utils.showLoading(activity, "Please wait", "Connecting to server");
			return;
		}

		if (!Utils.isDashboardEnabled(activity)) {
			Toast.makeText(activity, "This function is disabled", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!Utils.checkLoginLocal(activity)) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
			return;
		}

		CaldaZaHelper.hideFloatButton();

		Intent intent = new Intent(activity, CaldaZaActivity.class);
		// A missing or non-array "items" throws `JSONException` only after the checks pass; the
		// message receiver then falls back to `dashboard()`, which repeats the checks.
		intent.putExtra(CaldaZaActivity.KEY_DATA, data.getJSONArray("items").toString());
		activity.startActivity(intent);

		if (popupAd.isShowing())
			popupAd.close();

		if (offerWall.isShowing())
			offerWall.close();
	}

	/**
	 * Mua gold
	 */
	public void payment() {
		// A null state leaves the payment URL without a query string.
		payment(null);
	}

	/**
	 * Mua gold
	 * 
	 * @param state
	 *            - tham so state gan vao URL thanh toan
	 */
	public void payment(String state) {
		Log.i(TAG, "payment:" + state);

		// Unlike `dashboard`, payment does not check whether the dashboard is enabled.
		if (!isInitDone) {
			Utils.showLoading(activity, "Please wait", "Connecting to server");
			return;
		}

		if (!Utils.checkLoginLocal(activity)) {
			Toast.makeText(activity, "You must login first", Toast.LENGTH_SHORT).show();
			return;
		}

		CaldaZaHelper.hideFloatButton();

		String url = Constants.URL_PAYMENT;
		// For example, a state of "abc" gives `URL_PAYMENT` followed by "?state=abc", while null
		// or "" gives the bare URL.
		if (!TextUtils.isEmpty(state)) {
			url += "?state=" + state;
		}
		Log.d(TAG, url);

		Intent intent = new Intent(activity, CaldaZaActivity.class);
		// The state is put into the URL and this string as it is, without encoding.
		String data = "[{'action':'" + url + "'}]";
		intent.putExtra(CaldaZaActivity.KEY_DATA, data);
		intent.putExtra(CaldaZaActivity.KEY_ENABLE_AUTOHIDE_HEADER_BAR, false);
		intent.putExtra(CaldaZaActivity.KEY_ENABLE_SIDE_MENU, false);
		activity.startActivity(intent);

		if (popupAd.isShowing())
			popupAd.close();

		if (offerWall.isShowing())
			offerWall.close();
	}

	/**
	 * Dong activity CaldaZa
	 */
	public void close() {
		// Sends two broadcasts: "dashboard_close", then "float_button", so the button state is
		// checked again after closing.
		Intent intent = new Intent("com.caldaza.broadcast");
		intent.putExtra("category", "dashboard_close");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

		// update the float button
		intent = new Intent("com.caldaza.broadcast");
		intent.putExtra("category", "float_button");
		LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
	}

	/**
	 * Field game gui len server
	 * 
	 * @param mAreaId
	 *            - id khu vuc
	 * @param mAreaName
	 *            - ten khu vuc
	 * @param mRoleId
	 *            - id nhan vat
	 * @param mRoleName
	 *            - ten nhan vat
	 */
	public void setUserConfig(String mAreaId, String mAreaName, String mRoleId, String mRoleName) {
		Log.i(TAG, "setUserConfig: area_id=" + mAreaId + ";role_id=" + mRoleId + ";area_name=" + mAreaName
				+ ";role_name=" + mRoleName);
		// All four values are saved before the check, so empty or null ids are stored as well.
		SharedPreferenceUtils.saveStringValue(activity, "areaid", mAreaId);
		SharedPreferenceUtils.saveStringValue(activity, "roleid", mRoleId);

		SharedPreferenceUtils.saveStringValue(activity, "areaname", mAreaName);
		SharedPreferenceUtils.saveStringValue(activity, "rolename", mRoleName);

		// Posts only when both ids are non-empty; the names may be empty.
		if (!TextUtils.isEmpty(mAreaId) && !TextUtils.isEmpty(mRoleId)) {
			try {
				// Failures from the post are printed and not reported to the caller.
				NetUtils.postAsync(activity, Constants.URL_SAVE_CHARACTER);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A loaded wall is shown now. The listener is set every time and replaces the previous one, so
	 * a later load also shows the wall and closes any popup ad.
	 */
	public void showOfferWall() {
		// Display an OfferWall if it has been loaded
		if (offerWall.isLoaded()) {
			offerWall.show();
			if (popupAd.isShowing())
				popupAd.close();
		}

		offerWall.setAdListener(new AdListener() {
			@Override
			public void onAdOpened() {
				// offerwall has been opened
				CaldaZaHelper.hideFloatButton();
			}

			@Override
			public void onAdLoaded() {
				// offerwall has been loaded
				offerWall.show();
				if (popupAd.isShowing())
					popupAd.close();
			}

			@Override
			public void onAdLoadedError(Exception e) {
				// offerwall has failed loading
			}

			@Override
			public void onAdClosed() {
				// Asks for the float button to be checked again once the wall closes; the receiver
				// refuses to show it while the wall is still showing.
				Intent intent = new Intent("com.caldaza.broadcast");
				intent.putExtra("category", "float_button");
				LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
			}
		});
	}

	// ////////////////////////////////////// HANDLER BROADCAST ////////////////////////////////////////////

	/*
	 * Listener nhan request tu Web thong qua Broadcast Receiver
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		// Handles the categories that only matter while the activity is resumed. Broadcasts
		// without a "category" extra are ignored, and matching ignores case.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "BroadcastReceiver::onReceive");

			String category = intent.getStringExtra("category");
			if (category != null) {
				if ("dashboard".equalsIgnoreCase(category)) {
					// Malformed "data" JSON, or a missing "items" array, falls back to the plain
					// dashboard.
					try {
						// get the game data
						JSONObject data = new JSONObject(intent.getStringExtra("data"));
						dashboard(data);
					} catch (JSONException e) {
						dashboard();
					}
				} else if ("float_button".equalsIgnoreCase(category)) {
					String msg = intent.getStringExtra("message");
					// Any message other than "hide", including none, asks to show the button. It
					// appears only after init, with a local login, with the offer wall not showing
					// and with the dashboard enabled.
					if ("hide".equalsIgnoreCase(msg)) {
						CaldaZaHelper.hideFloatButton();
					} else {
						if (isInitDone && Utils.checkLoginLocal(activity) && !offerWall.isShowing()
								&& Utils.isDashboardEnabled(activity)) {
							CaldaZaHelper.showFloatButton();
						}
					}
				} else if ("gcm".equalsIgnoreCase(category)) {
					// Uses the same four conditions as showing the button before it notifies the
					// button.
					if (isInitDone && Utils.checkLoginLocal(activity) && !offerWall.isShowing()
							&& Utils.isDashboardEnabled(activity)) {
						CaldaZaHelper.notifyFloatButton();
					}
				} else if ("mobOpenOfferWall".equalsIgnoreCase(category)) {
					showOfferWall();
				} else if ("showPopupAd".equalsIgnoreCase(category)) {
					// The popup is shown only when loaded and when the offer wall is not on
					// screen.
					if (popupAd.isLoaded() && !offerWall.isShowing())
						popupAd.show();
				}
			}
		}
	};

	/*
	 * Listener nhan request tu Web thong qua Broadcast Receiver
	 */
	private BroadcastReceiver mGlobalMessageReceiver = new BroadcastReceiver() {
		// Handles init, login and payment results for as long as the activity exists, from
		// `onCreate` to `onDestroy`.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "GlobalMessageReceiver::onReceive");

			String category = intent.getStringExtra("category");
			if (category != null) {

				if ("getGameInfo".equalsIgnoreCase(category)) {
					String game_info = Utils.getGameInfo(activity);
					// The device language is stored only when no language is stored yet.
					if (TextUtils.isEmpty(Utils.getLang(activity))) {
						String lang = Locale.getDefault().getLanguage();
						Utils.setLang(activity, lang);
					}

					// Without game info, the dialog cannot be cancelled, and OK opens the Wi-Fi
					// settings. `isInitDone` stays false, so the entry points keep waiting.
					if (TextUtils.isEmpty(game_info)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(activity);
						builder.setCancelable(false);
						builder.setMessage(LocaleUtils.getString(activity, "str_error_connection_details"));
						builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
							}
						});
						builder.show();

						Utils.hideLoading();
					} else {
						// Analytics and ads start before `isInitDone` is set. Both ad objects load
						// with the same stored key, and a local login then goes straight to
						// `handleLogin`.
						CaldaZaHelper.initAppsFlyer(activity);
						CaldaZaHelper.initGoogleAnalytics(activity);
						CaldaZaHelper.initAdwords(activity);

						String apiKey = SharedPreferenceUtils.getStringValue(activity, "shared_pref_ads_api_key");
						popupAd.setAdUnitId(apiKey);
						popupAd.loadAd();
						offerWall.setAdUnitId(apiKey);
						offerWall.loadAd();

						Utils.hideLoading();
						isInitDone = true;

						if (Utils.checkLoginLocal(activity)) {
							handleLogin();
						}
					}
				} else if ("login".equalsIgnoreCase(category)) {
					// A "login" broadcast checks the login against the server.
					handleLogin();
				} else if ("payment".equalsIgnoreCase(category)) {
					// A missing "status" extra counts as a failure.
					boolean success = intent.getBooleanExtra("status", false);
					if (success) {
						String userId = intent.getStringExtra("user_id");
						String orderId = intent.getStringExtra("order_id");
						String orderProduct = intent.getStringExtra("order_product");
						String orderInfo = intent.getStringExtra("order_info");
						String orderTime = intent.getStringExtra("order_time");
						String platformPrice = intent.getStringExtra("platform_price");
						String gamePrice = intent.getStringExtra("game_price");
						String state = intent.getStringExtra("state");

						String game_role_id = intent.getStringExtra("game_role_id");
						String game_area_id = intent.getStringExtra("game_area_id");
						String is_sandbox = intent.getStringExtra("is_sandbox");

						// Passes every extra as it is, so any of them may be null for the
						// listener.
						mOnPayListener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime,
								platformPrice, gamePrice, state, game_role_id, game_area_id, is_sandbox);
					} else {
						String message = intent.getStringExtra("message");
						// With no message, the exception is built without one.
						if (TextUtils.isEmpty(message))
							mOnPayListener.onPayFailed(new CaldaZaPaymentException());
						else
							mOnPayListener.onPayFailed(new CaldaZaPaymentException(message));
					}
				}
			}
		}
	};

	/**
	 * Checks the login with the server. On failure it logs out first, so local state is cleared
	 * before `onLoginFailed` is called.
	 */
	private void handleLogin() {
		if (Utils.checkLoginRemote(activity)) {
			mOnLoginListener.onLoginSuccessful(Utils.getMobAccountId(activity), Utils.getMobAccessToken(activity));
		} else {
			logout();
			mOnLoginListener.onLoginFailed(new CaldaZaLoginException("Unable to login to CaldaZa server"));
		}
	}

	/**
	 * Wraps the user listener so the default runs first. A later call replaces the earlier
	 * wrapper, so only the latest user listener is called.
	 */
	public void setOnLoginListener(final OnLoginListener userListener) {
		mOnLoginListener = new OnLoginListener() {

			@Override
			public void onLoginSuccessful(String accID, String token) {
				mDefaultOnLoginListener.onLoginSuccessful(accID, token);
				userListener.onLoginSuccessful(accID, token);
			}

			@Override
			public void onLoginFailed(Exception e) {
				mDefaultOnLoginListener.onLoginFailed(e);
				userListener.onLoginFailed(e);
			}
		};
	}

	/**
	 * Works like `setOnLoginListener`: the default pay handler runs first, and only the latest
	 * user listener is kept.
	 */
	public void setOnPayListener(final OnPayListener userListener) {
		mOnPayListener = new OnPayListener() {

			@Override
			public void onPaySuccessful(String userId, String orderId, String orderProduct, String orderInfo,
					String orderTime, String platformPrice, String gamePrice, String state,
					String game_role_id, String game_area_id, String is_sandbox) {
				mDefaultOnPayListener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime,
						platformPrice, gamePrice, state, game_role_id, game_area_id, is_sandbox);
				userListener.onPaySuccessful(userId, orderId, orderProduct, orderInfo, orderTime,
						platformPrice, gamePrice, state, game_role_id, game_area_id, is_sandbox);
			}

			@Override
			public void onPayFailed(Exception e) {
				mDefaultOnPayListener.onPayFailed(e);
				userListener.onPayFailed(e);
			}
		};
	}
}
