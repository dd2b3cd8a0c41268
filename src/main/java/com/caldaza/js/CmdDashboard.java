/*
 * Carries out the dashboard page's commands, each given the calling activity and a JSON string of
 * parameters. The link, mail, SMS, dial and invite commands build an implicit intent and hand it
 * to start. If no app can take the intent, start logs it and the command fails quietly. Bad JSON
 * is logged and the command is dropped. mobOpenModal shows a URL in a full-screen WebView dialog,
 * and mobOpenOfferWall closes the page and later sends the local broadcast that asks for the offer
 * wall.
 */
package com.caldaza.js;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Commands of the dashboard pages. JsHandler calls them on the page's JavaScript thread.
 */
public final class CmdDashboard {

	private static final String TAG = CmdDashboard.class.getSimpleName();

	private static CmdDashboard INSTANCE;

	private CmdDashboard() {

	}

	/**
	 * Made on the first call, without locking; it holds no per-call state, so all callers share
	 * it.
	 */
	public static CmdDashboard getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CmdDashboard();
		}
		return INSTANCE;
	}

	/**
	 * The four open commands differ only in their log text: all expect {"url": ...} and open it
	 * with ACTION_VIEW through openUrl.
	 */
	public void mobOpenFBFanpage(Activity activity, String params) {
		Log.i(TAG, "mobOpenFBFanpage:" + params);
		openUrl(activity, params);
	}

	public void mobOpenFBGroup(Activity activity, String params) {
		Log.i(TAG, "mobOpenFBGroup:" + params);
		openUrl(activity, params);
	}

	public void mobOpenContact(Activity activity, String params) {
		Log.i(TAG, "mobOpenContact:" + params);
		openUrl(activity, params);
	}

	public void mobOpenBrowser(Activity activity, String params) {
		Log.i(TAG, "mobOpenBrowser:" + params);
		openUrl(activity, params);
	}

	public void mobOpenModal(final Activity activity, String params) {
		Log.i(TAG, "mobOpenModal:" + params);
		final String url;
		try {
			// Parsed on the calling thread before anything is posted, so bad params end here
			// without touching the UI.
			url = new JSONObject(params).getString("url");
		} catch (JSONException e) {
			Log.e(TAG, "mobOpenModal: bad params " + params);
			return;
		}

		// The WebView and Dialog are views, so they are made on the UI thread rather than on the
		// JavaScript thread the command arrives on.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				WebView webView = new WebView(activity);
				webView.getSettings().setJavaScriptEnabled(true);
				// With a WebViewClient set, links followed inside the page load in this WebView
				// instead of going to another app.
				webView.setWebViewClient(new WebViewClient());
				webView.loadUrl(url);

				// Cancelable by default, so back closes it.
				Dialog dialog = new Dialog(activity);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(webView);
				// Makes the dialog's window fill the screen instead of wrapping the WebView.
				dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				dialog.show();
			}
		});
	}

	public void mobSendEmail(Activity activity, String params) {
		Log.i(TAG, "mobSendEmail:" + params);
		try {
			JSONObject json = new JSONObject(params);
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + json.getString("email")));
			intent.putExtra(Intent.EXTRA_SUBJECT, json.optString("subject"));
			intent.putExtra(Intent.EXTRA_TEXT, json.optString("body"));
			start(activity, intent);
		} catch (JSONException e) {
			Log.e(TAG, "mobSendEmail: bad params " + params);
		}
	}

	public void mobSendSMS(Activity activity, String params) {
		Log.i(TAG, "mobSendSMS:" + params);
		try {
			JSONObject json = new JSONObject(params);
			// SENDTO with an smsto: URI targets messaging apps; the text goes in the "sms_body"
			// extra.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + json.getString("phone")));
			intent.putExtra("sms_body", json.optString("body"));
			start(activity, intent);
		} catch (JSONException e) {
			Log.e(TAG, "mobSendSMS: bad params " + params);
		}
	}

	public void mobMakePhoneCall(Activity activity, String params) {
		Log.i(TAG, "mobMakePhoneCall:" + params);
		try {
			JSONObject json = new JSONObject(params);
			// ACTION_DIAL only fills in the dialer; the user still has to place the call.
			start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + json.getString("phone"))));
		} catch (JSONException e) {
			Log.e(TAG, "mobMakePhoneCall: bad params " + params);
		}
	}

	public void mobAppInvite(Activity activity, String params) {
		Log.i(TAG, "mobAppInvite:" + params);
		try {
			JSONObject json = new JSONObject(params);
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, json.getString("message") + " " + json.getString("url"));
			// A chooser with no title, so the user picks the sharing app each time.
			start(activity, Intent.createChooser(intent, null));
		} catch (JSONException e) {
			Log.e(TAG, "mobAppInvite: bad params " + params);
		}
	}

	public void mobOpenOfferWall(final Activity activity, String params) {
		Log.i(TAG, "mobOpenOfferWall:" + params);
		final Application application = activity.getApplication();

		// The SDK listens for the broadcast only while the game is resumed, so it is sent once the
		// game is back in front.
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityResumed(final Activity resumed) {
				// Skips the page itself if it resumes again before it finishes; only another
				// activity's resume sends the request.
				if (resumed == activity) {
					return;
				}
				// Removed first, so the broadcast goes out once, for the first other activity that
				// resumes.
				application.unregisterActivityLifecycleCallbacks(this);

				// Posted, since the game registers its receiver after super.onResume, which is
				// where this runs.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent("com.caldaza.broadcast");
						intent.putExtra("category", "mobOpenOfferWall");
						LocalBroadcastManager.getInstance(resumed).sendBroadcast(intent);
					}
				});
			}

			@Override
			public void onActivityCreated(Activity a, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity a) {
			}

			@Override
			public void onActivityPaused(Activity a) {
			}

			@Override
			public void onActivityStopped(Activity a) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity a, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity a) {
			}
		});

		// Finishing the page lets the activity beneath it resume, which fires the callback above.
		activity.finish();
	}

	/**
	 * Expects {"url": ...}; a missing key or non-JSON params is logged and nothing opens.
	 */
	private void openUrl(Activity activity, String params) {
		try {
			String url = new JSONObject(params).getString("url");
			start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (JSONException e) {
			Log.e(TAG, "openUrl: bad params " + params);
		}
	}

	private void start(Activity activity, Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "No app for " + intent);
		}
	}
}
