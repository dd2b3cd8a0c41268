/*
 * Shows one platform page in a WebView. The page is loaded with the headers from
 * NetUtils.getMobHeaders, and its script reaches native code through JsHandler under the name
 * MobAppSDK. newInstance stores the URL in the fragment's arguments, and onCreateView builds the
 * WebView and loads that URL. The page's scrolling is forwarded to CaldaZaActivity.onPageScrolled.
 * A local broadcast with category "finish_facebook_upgrade" reloads the original URL, and
 * postUrlWithMobHeaders can replace the page with the reply to a POST.
 */
package com.caldaza.gui;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.caldaza.R;
import com.caldaza.js.JsHandler;
import com.caldaza.utils.NetUtils;

import java.util.HashMap;
import java.util.concurrent.ExecutionException;

/**
 * One platform page in a WebView that carries the caldaza-* headers; the page reaches the SDK
 * through JsHandler.
 */
public class CaldaZaWebFragment extends Fragment {
	private static final String TAG = CaldaZaWebFragment.class.getSimpleName();
	private static final String KEY_URL = "url";
	/**
	 * The name the page's JavaScript uses to reach the JsHandler object.
	 */
	public static final String JS_INTERFACE = "MobAppSDK";

	private WebView webView;

	public static CaldaZaWebFragment newInstance(String url) {
		CaldaZaWebFragment fragment = new CaldaZaWebFragment();
		Bundle args = new Bundle();
		args.putString(KEY_URL, url);
		// Keeping the URL in the arguments lets a fragment the framework recreates load the same
		// page.
		fragment.setArguments(args);
		return fragment;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_web, container, false);
		webView = (WebView) rootView.findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
		// another app.
		webView.setWebViewClient(new WebViewClient());
		webView.addJavascriptInterface(new JsHandler(getActivity(), this), JS_INTERFACE);
		webView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
			// Assumes the host is CaldaZaActivity. Every scroll change of the WebView goes to its
			// onPageScrolled.
			@Override
			public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				((CaldaZaActivity) getActivity()).onPageScrolled(scrollY, oldScrollY);
			}
		});
		loadPage();

		// Registered here and unregistered in onDestroyView, matching the lifetime of the WebView
		// it reloads.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver,
				new IntentFilter("com.caldaza.broadcast"));
		return rootView;
	}

	private void loadPage() {
		// Always reloads the URL from the arguments with fresh headers, not the page currently
		// shown.
		webView.loadUrl(getArguments().getString(KEY_URL), NetUtils.getMobHeaders(getActivity()));
	}

	/**
	 * Posts the params with the caldaza-* headers and shows the reply, with the URL as its base.
	 */
	public void postUrlWithMobHeaders(final String url, HashMap<String, String> params)
			throws InterruptedException, ExecutionException {
		Log.i(TAG, "postUrlWithMobHeaders:" + url);
		// Waits for the POST reply on the calling thread before anything else happens. Failures
		// surface as the declared exceptions.
		final String reply = NetUtils.postAwait(getActivity(), url, params);
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// WebView calls must run on the UI thread. The URL acts as base, so relative links
				// in the reply resolve against it.
				webView.loadDataWithBaseURL(url, reply, "text/html", "UTF-8", null);
			}
		});
	}

	/**
	 * Goes back in the page's history; false when there is none.
	 */
	boolean goBack() {
		// Used by CaldaZaActivity.onBackPressed. A true result means the back press was used up
		// here.
		if (webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return false;
	}

	@Override
	public void onDestroyView() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
		super.onDestroyView();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("finish_facebook_upgrade".equalsIgnoreCase(intent.getStringExtra("category"))) {
				loadPage();
			}
		}
	};
}
