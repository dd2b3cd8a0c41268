/*
 * Static helpers for the ads code: base64 image decoding, SHA-1 and MD5 hex digests, sizing
 * bitmaps against the screen, checking, launching or finding apps in the store, JSON checks,
 * number formatting and the advertising ID. Two static fields keep state between calls.
 * checkInstall records what the last launchApplication call found, and advertisingId caches the ID
 * after the first lookup that succeeds.
 */
package com.caldaza.ads.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Empty until launchApplication runs, then "1" if the package was installed or "0" if the
	 * store page was opened.
	 */
	static String checkInstall = "";
	/**
	 * Written by the worker thread in getAdvertisingID and read after that thread is joined.
	 */
	private static String advertisingId;

	// decode bitmap from base64
	public static Bitmap decodeBase64(String input) {
		// Malformed base64 throws IllegalArgumentException. Bytes that are not a decodable image
		// give a null Bitmap.
		byte[] decodedByte = Base64.decode(input, Base64.DEFAULT);
		return BitmapFactory
				.decodeByteArray(decodedByte, 0, decodedByte.length);
	}

	/**
	 * Hashes the text's bytes in the platform default charset into 40 lowercase hex characters;
	 * returns null if SHA1 is unavailable.
	 */
	public static String getSHACheckSum(String text) {
		
		String SHAChecksum = null;
		try {
			MessageDigest mdSha1 = MessageDigest.getInstance("SHA1");
			mdSha1.update(text.getBytes());
			byte[] data = mdSha1.digest();
			StringBuffer hexString = new StringBuffer();
			// For byte 0x0A: (10 & 0xff) + 256 = 266 becomes hex "10a", and substring(1) gives
			// "0a". The +256 forces three digits so the leading zero survives, and & 0xff turns a
			// negative byte such as -1 into 255.
			for (int byteIndex = 0; byteIndex < data.length; byteIndex++) {
				// two lowercase hex digits per byte
				hexString.append(Integer.toString((data[byteIndex] & 0xff) + 256, 16).substring(1));
			}
			SHAChecksum = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return SHAChecksum;
	}

	/**
	 * Returns the MD5 of the whole array as hex, or null if MD5 is unavailable; a null array
	 * throws NullPointerException.
	 */
	public static String getMD5CheckSumFromByteArray(byte[] data) {
		String md5Sum = null;
		try {
			MessageDigest digest;
			digest = MessageDigest.getInstance("MD5");

			digest.update(data, 0, data.length);
			byte[] md5sum1 = digest.digest();
			// Signum 1 keeps the value positive; the format keeps leading zeros, 32 characters.
			BigInteger bigInt = new BigInteger(1, md5sum1);
			md5Sum = String.format("%032x", bigInt);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return md5Sum;
	}

	/**
	 * Returns {width, height} in pixels, keeping the image's aspect ratio and leaving 60dp along
	 * the dimension that limits the fit. On a 1080x1920 screen (ratio 0.5625) at density 3, a
	 * 500x1000 image (ratio 0.5) is the narrower one, so height = 1920 - 180 = 1740 and width =
	 * 870.
	 */
	public static float[] getProperSizeForPopupImage(Activity activity,
			Bitmap bitmap) {
		float[] result = new float[2];
		float density = DeviceUtils.getDensity(activity);
		float width_screen = DeviceUtils.getScreenWidthInPixels(activity);
		float height_screen = DeviceUtils.getScreenHeightInPixels(activity);
		float ratio_screen = width_screen / height_screen;

		float width_image = bitmap.getWidth();
		float height_image = bitmap.getHeight();
		float ratio_image = width_image / height_image;

		if (ratio_image < ratio_screen) {
			height_image = height_screen - 60 * density;
			width_image = height_image * ratio_image;
			result[0] = width_image;
			result[1] = height_image;
		} else {
			// Here the image is at least as wide, relative to its height, as the screen. A
			// 1000x500 image on that screen gets width 1080 - 180 = 900 and height 450.
			width_image = width_screen - 60 * density;
			height_image = width_image / ratio_image;
			result[0] = width_image;
			result[1] = height_image;
		}

		return result;
	}
	/**
	 * Fills the screen width and scales the height to keep the aspect ratio: on a 1080-pixel-wide
	 * screen a 600x300 image becomes 1080x540.
	 */
	public static float[] getProperSizeForFeaturedImage(Activity activity,
			Bitmap bitmap) {
		float[] result = new float[2];
		float width_screen = DeviceUtils.getScreenWidthInPixels(activity);
		

		float width_image = bitmap.getWidth();
		float height_image = bitmap.getHeight();
		float ratio_image = width_image / height_image;
		
		result[0] = width_screen;
		result[1] = width_screen / ratio_image;

		return result;
	}


	/**
	 * The lookup throws NameNotFoundException for a package that is not installed, which gives
	 * false.
	 */
	public static boolean isPackageInstalled(Context ctx, String packageName) {
		boolean check = false;
		PackageManager pm = ctx.getPackageManager();
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			check = true;
		} catch (PackageManager.NameNotFoundException e) {
			check = false;
		}
		return check;
	}

	public static String getPackageName(Activity activity) {
		return activity.getApplicationContext().getPackageName();
	}

	public static String checkInstall() {
		return checkInstall;
	}

	/**
	 * Sets checkInstall before either intent is started, so the flag is updated even if the start
	 * fails.
	 */
	public static void launchApplication(Context context, String packageName) {
		if (isPackageInstalled(context, packageName)) {
			checkInstall = "1";
			Intent launchIntent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			// Null for a package with no launcher activity; the intent already carries NEW_TASK.
			if (launchIntent != null) {
				context.startActivity(launchIntent);
			}
		} else {
			checkInstall = "0";
			String url = "https://play.google.com/store/apps/details?id="
					+ packageName;
			// NEW_TASK lets the store page start from a context that is not an Activity.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			context.startActivity(intent);
		}

	}

	/**
	 * True only for non-empty text that parses as a JSON object; a JSON array string gives false.
	 */
	public static boolean isJSONValid(String jsonString) {
		// is json exist
		boolean valid = false;
		if (!TextUtils.isEmpty(jsonString)) {
			try {
				new JSONObject(jsonString);
				valid = true;
			} catch (JSONException e) {
				valid = false;
			}
		}
		return valid;
	}

	/**
	 * The pattern has no fraction digits, so "1234567.6" becomes "1,234,568". Text that is not a
	 * number throws NumberFormatException, and null throws NullPointerException.
	 */
	public static String fomartNumber(String oldNumber) {
		double install = Double.parseDouble(oldNumber);

		DecimalFormat formatter = new DecimalFormat("#,###,###");
		return formatter.format(install);
	}

	/**
	 * Returns the cached ID when there is one. Otherwise it blocks the caller while a new thread
	 * runs the lookup. A failed lookup leaves the field null, so the next call tries again.
	 */
	public static String getAdvertisingID(final Context context) {
		if (!TextUtils.isEmpty(advertisingId)) {
			return advertisingId;
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					AdvertisingIdClient.AdInfo adInfo;
					try {
						adInfo = AdvertisingIdClient
								.getAdvertisingIdInfo(context);
						String adId = adInfo.getId();
						Log.i("Google Advertising id:", "GA ID :" + adId);
						advertisingId = adId;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			thread.start();
			try {
				// Joining waits for the worker's write to advertisingId, and makes that write
				// visible, before the field is read below.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return advertisingId;

	}
}
