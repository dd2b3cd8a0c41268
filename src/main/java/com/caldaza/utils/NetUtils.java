/*
 * Sends HTTP requests to the platform's server through the Apache client on AsyncTask's pool. The
 * public methods build an HttpGet or HttpPost and hand it to RequestTask. RequestTask adds the
 * headers from getMobHeaders, runs the request with a fresh client and yields the body as text or
 * null. postAsync ignores the result, postAwait blocks its caller on the task's get, and getAsync
 * passes the result to a ResultListener on the main thread.
 */
package com.caldaza.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Requests to the game platform's server. Each one carries the caldaza-* headers and runs on
 * AsyncTask's thread pool, never on the calling thread.
 */
public class NetUtils {
	private static final String TAG = NetUtils.class.getSimpleName();

	/**
	 * Posts with no body and no listener; the result is dropped.
	 */
	public static void postAsync(Context context, String url) throws InterruptedException, ExecutionException {
		new RequestTask(context, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createPost(url, null));
	}

	/**
	 * Waits for the reply's body, null when the request failed.
	 */
	public static String postAwait(Context context, String url, HashMap<String, String> params)
			throws InterruptedException, ExecutionException {
		// get() waits for the task, so the caller is held for the whole request.
		return new RequestTask(context, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createPost(url, params))
				.get();
	}

	public static void getAsync(Context context, String url, ResultListener listener) {
		new RequestTask(context, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpGet(url));
	}

	/**
	 * The caldaza-* headers that every request to the platform carries.
	 */
	public static HashMap<String, String> getMobHeaders(Context context) {
		// Rebuilt for every request inside doInBackground, so a changed token, area or role goes
		// out with the next request.
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put(Constants.CALDAZA_ADVERTISING_ID, com.caldaza.ads.utils.Utils.getAdvertisingID(context));
		headers.put(Constants.CALDAZA_NETWORK, Utils.getNetwork(context));
		headers.put(Constants.CALDAZA_DISTRIBUTOR, Utils.getDistributor(context));
		headers.put(Constants.CALDAZA_APPKEY, Utils.getAppKey(context));
		headers.put(Constants.CALDAZA_OS, "android " + Build.VERSION.RELEASE);
		headers.put(Constants.CALDAZA_APP_VERSION, Utils.getGameVersion(context));
		headers.put(Constants.CALDAZA_SDK_VERSION, Utils.getSDKVersion(context));
		headers.put(Constants.CALDAZA_APP_VERSION_CODE, Utils.getGameVersionCode(context));
		headers.put(Constants.CALDAZA_RESOLUTION, DeviceUtils.getScreenWidthInPixels(context) + "x"
				+ DeviceUtils.getScreenHeightInPixels(context));
		headers.put(Constants.CALDAZA_ORIENTATION, String.valueOf(DeviceUtils.getScreenOrientation(context)));
		headers.put(Constants.CALDAZA_DEVICE, DeviceUtils.getDeviceName());
		headers.put(Constants.CALDAZA_TOKEN, Utils.getMobAccessToken(context));
		headers.put(Constants.CALDAZA_AREAID, Utils.getAreaId(context));
		headers.put(Constants.CALDAZA_AREANAME, Utils.getAreaName(context));
		headers.put(Constants.CALDAZA_ROLEID, Utils.getRoleId(context));
		headers.put(Constants.CALDAZA_ROLENAME, Utils.getRoleName(context));
		// Null values become empty strings, so every header is added with a value.
		for (Map.Entry<String, String> header : headers.entrySet()) {
			if (header.getValue() == null) {
				header.setValue("");
			}
		}
		return headers;
	}

	private static HttpPost createPost(String url, HashMap<String, String> params) {
		HttpPost post = new HttpPost(url);
		// Null or empty params send the POST with no body. Otherwise the pairs are form-encoded in
		// UTF-8 in the HashMap's iteration order, so {"signature": "a b"} gives signature=a+b.
		if (params != null && !params.isEmpty()) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>(params.size());
			for (Map.Entry<String, String> param : params.entrySet()) {
				pairs.add(new BasicNameValuePair(param.getKey(), param.getValue()));
			}
			try {
				post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return post;
	}

	private static class RequestTask extends AsyncTask<HttpRequestBase, Void, String> {
		private Context mContext;
		private ResultListener callback;

		RequestTask(Context context, ResultListener listener) {
			// Keeps the application context, so a task that is still running does not hold on to
			// an Activity.
			this.mContext = context.getApplicationContext();
			this.callback = listener;
		}

		@Override
		protected String doInBackground(HttpRequestBase... requests) {
			HttpRequestBase request = requests[0];
			for (Map.Entry<String, String> header : getMobHeaders(mContext).entrySet()) {
				request.addHeader(header.getKey(), header.getValue());
			}
			// A new client for each request, shut down in finally so its connections are released
			// whether the request worked or threw.
			DefaultHttpClient client = new DefaultHttpClient();
			try {
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				// A missing entity and an IOException both give null, so callers cannot tell them
				// apart.
				return entity == null ? null : EntityUtils.toString(entity, "UTF-8");
			} catch (IOException e) {
				Log.w(TAG, "request failed: " + request.getURI(), e);
				return null;
			} finally {
				client.getConnectionManager().shutdown();
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (callback != null) {
				callback.onPostExecute(result);
			}
		}
	}

	/**
	 * Receives the body, or null, on the main thread.
	 */
	public interface ResultListener {
		void onPostExecute(String result);
	}
}
