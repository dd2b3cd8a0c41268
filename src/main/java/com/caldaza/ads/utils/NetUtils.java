/*
 * Sends form-encoded HTTP POSTs on a background thread and hands the response body to a callback
 * on the main thread. The postAsyc overloads pack their arguments into MyTaskParams and start a
 * DoPostTask. The task calls post() in the background, and post() adds the advertising ID, API
 * key, screen size and orientation to the parameters, encodes them as UTF-8 and runs the request.
 * post() returns a ResService, but only its body reaches ResultListener; a failed request gives
 * null.
 */
package com.caldaza.ads.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class NetUtils {

	/**
	 * Returns as soon as the task is queued; the listener, if any, runs later on the main thread.
	 */
	public static void postAsyc(Context context, String url, String apiKey,
			HashMap<String, String> map, ResultListener listener)
			throws InterruptedException, ExecutionException {
		DoPostTask task = new DoPostTask(context, listener);
		MyTaskParams postParams = new MyTaskParams(url, apiKey, map);
		// The thread pool executor lets several posts run at once instead of one after another.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, postParams);
	}

	/**
	 * A null map means only the five required fields are sent.
	 */
	public static void postAsyc(Context context, String url, String apiKey,
			ResultListener listener) throws InterruptedException,
			ExecutionException {
		postAsyc(context, url, apiKey, null, listener);
	}

	/**
	 * Without a listener the response body is discarded.
	 */
	public static void postAsyc(Context context, String url, String apiKey)
			throws InterruptedException, ExecutionException {
		postAsyc(context, url, apiKey, null, null);
	}

	/**
	 * Blocks until the request finishes, so it must run off the main thread. A map the caller
	 * passes in is changed: the five required keys are put into it and replace any entries with
	 * the same names.
	 */
	static ResService post(Context context, String url, String apiKey,
			HashMap<String, String> postParameters) {
		ResService resService = new ResService();
		// Create a new HttpClient and Post Header
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(url);

		// A null map is replaced so that the required fields below have somewhere to go.
		if (postParameters == null) {
			postParameters = new HashMap<String, String>();
		}

		// add some required data for every post
		postParameters.put(Constants.ADVERTISING_ID,
				Utils.getAdvertisingID(context));
		postParameters.put(Constants.API_KEY, apiKey);
		postParameters.put(Constants.WIDTH_DEVICE,
				String.valueOf(DeviceUtils.getScreenWidthInPixels(context)));
		postParameters.put(Constants.HEIGHT_DEVICE,
				String.valueOf(DeviceUtils.getScreenHeightInPixels(context)));
		postParameters.put(Constants.ORIENTATIONS,
				String.valueOf(DeviceUtils.getScreenOrientation(context)));

		try {
			String responseBody = null;

			// After the puts above the map holds at least five entries, so the request always gets
			// a body.
			if (postParameters != null && !postParameters.isEmpty()) {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						postParameters.size());

				// HashMap iteration order is not defined, so the order of fields in the body is
				// not fixed.
				Iterator<String> itKeys = postParameters.keySet().iterator();
				while (itKeys.hasNext()) {
					String k = itKeys.next();
					String v = postParameters.get(k);
					nameValuePairs.add(new BasicNameValuePair(k, v));
				}
				// Url Encoding the POST parameters
				UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(
						nameValuePairs, "UTF-8");
				httppost.setEntity(urlEntity);
			}

			// execute HTTP Post Request
			HttpResponse response = httpclient.execute(httppost);

			// The status is stored but not checked; a body from an error response is passed on
			// like any other.
			int responseCode = response.getStatusLine().getStatusCode();

			HttpEntity entity = response.getEntity();
			if (entity != null) {
				responseBody = EntityUtils.toString(entity);
			}

			resService.setResponseCode(responseCode);
			resService.setResponseBody(responseBody);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Each call creates its own client, so shutting down its connection manager releases
			// that call's connections.
			httpclient.getConnectionManager().shutdown();
		}

		return resService;
	}

	/**
	 * Bundles the three arguments because AsyncTask passes a single parameter type to
	 * doInBackground.
	 */
	private static class MyTaskParams {
		String url;
		String apiKey;
		HashMap<String, String> map;

		public MyTaskParams(String url, String apiKey,
				HashMap<String, String> map) {
			this.url = url;
			this.apiKey = apiKey;
			this.map = map;
		}
	}

	private static class DoPostTask extends AsyncTask<MyTaskParams, String, String> {

		private ResultListener callback;
		private Context mContext;

		public DoPostTask(Context context, ResultListener listener) {
			// Keeping the application context stops a running request from holding on to an
			// Activity.
			this.mContext = context.getApplicationContext();
			this.callback = listener;
		}

		@Override
		protected String doInBackground(MyTaskParams... params) {
			// Only the first element is read; postAsyc always passes exactly one.
			String url = params[0].url;
			String apiKey = params[0].apiKey;
			HashMap<String, String> map = params[0].map;
			ResService resService = post(mContext, url, apiKey, map);
			return resService.getResponseBody();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (callback != null) {
				callback.onPostExecute(result);
			}
		}
	}

	public interface ResultListener {
		void onPostExecute(String result);
	}

	/**
	 * A responseCode of 0 means no response was received.
	 */
	private static class ResService {
		private String responseBody;
		private int responseCode;

		public ResService() {
			this.responseBody = null;
			this.responseCode = 0;
		}

		public String getResponseBody() {
			return responseBody;
		}

		public void setResponseBody(String responseBody) {
			this.responseBody = responseBody;
		}

		public int getResponseCode() {
			return responseCode;
		}

		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}
	}
}
