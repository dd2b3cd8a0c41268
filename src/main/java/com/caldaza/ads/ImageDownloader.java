/*
 * Downloads the body of a single URL on a background thread and hands the bytes, or null on any
 * failure, to a listener on the main thread.
 */
package com.caldaza.ads;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads the bytes at a URL off the main thread; the listener gets them on the main thread,
 * or null when the download failed.
 */
class ImageDownloader extends AsyncTask<String, Void, byte[]> {

	private static final String TAG = ImageDownloader.class.getSimpleName();

	private ResultListener listener;

	public ImageDownloader(ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected byte[] doInBackground(String... params) {
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			// Only the first parameter is used. Any further URLs passed to execute are ignored.
			HttpResponse response = httpclient.execute(new HttpGet(params[0]));
			// Any status other than 200, or a response with no body, counts as a failure, just
			// like an exception does.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
				Log.i(TAG, "download failed: " + params[0] + " " + response.getStatusLine());
				return null;
			}
			return EntityUtils.toByteArray(response.getEntity());
		} catch (Exception e) {
			Log.i(TAG, "download failed: " + params[0] + " " + e);
			return null;
		} finally {
			// Runs on every path, including the early null return, so each download's client
			// releases its connections.
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(byte[] result) {
		// Without a listener the result is simply dropped.
		if (listener != null) {
			listener.onPostExecute(result);
		}
	}

	interface ResultListener {
		void onPostExecute(byte[] arrayBytes);
	}
}
