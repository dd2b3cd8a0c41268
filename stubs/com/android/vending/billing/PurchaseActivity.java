/*
 * Stand-in for Google Play in-app billing: the purchase screen. It answers in onCreate: unpaid
 * (RESULT_CANCELED, RESPONSE_CODE 1) unless a test has called setPaid(true); paid, it answers
 * RESULT_OK, RESPONSE_CODE 0, the purchase data and its SHA1withRSA signature made with Google
 * Play's key for the app (public half in the game settings of standin/platform.json).
 */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends Activity {
	private static final String TAG = PurchaseActivity.class.getSimpleName();

	public static final String EXTRA_PRODUCT_ID = "product_id";
	public static final String EXTRA_PUBLIC_KEY = "public_key";
	public static final String EXTRA_DEVELOPER_PAYLOAD = "developer_payload";

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	private static final String PRIVATE_KEY = "MIIEbRBSGMBQHnqawiyB0r3GWNHCCNQBJRrzyvBpVgHJGpAATBW/YzCAHe5br58OGlMWWGIThsyF7g0RHdwf9+GZF9BDMDk+"
			+ "4tv7Eiv91pLS6prdb3uyODH8DI9qaJlqgmx5G3HBP8UIy75lA5bW1PtB8QHeoyO0kXobBbVamEdYcrDCMtuW+t5gjNl2bjg+"
			+ "GD12fjctGMHfEiHj3C70AYHNZnG6R+M5egCwBP1K+qy5lLMCquNl8MLa0Q2/E7EzciGvVxaKc15jmucljmGJ0EkpfDv/0hC5"
			+ "aT6g+XNhVw2mt+4IlJSHVQ+uDmYNFXYpukevGpPyPKPFkXWRpfz6jQyNvGHjPyApsjtnN0CVYkuLOh9IORulEMRU6krXxdSB"
			+ "jXXT+uoZQoYDKXDNgfILYvshDoen97CpXXqxCxch15109aU7k77ORjH9zemifLXUbILUV8BWSO9ckfwtJJhENlUK4g6RQgTq"
			+ "vSan7a5h9whdvpvNXMkyKtwSgP71OHXrF+RDGqnUk0LIR+sBbsii2kN2oz65wtY0Tl2dHTC4iEQSVIwX+2TyuK8tl4eH5cnb"
			+ "mAqk75NDuTrObzNhBM3Cr0dGofP52gK2Fjj3Zk3XK7xwSGQGPffBJndBMIheviZByYyy4fQIZ7tMaSmEkTob3yyZ0DftEneG"
			+ "rZIQtN7M9LTRbPCLZHYBsOzMt5KMjlAOWicELpcSqa6EjnZ/64WJQf02qohHffpS8dfTdUb2piNZyJPfavbqi+/eYzHzrfRn"
			+ "nmZWgnHcxPmjDp0pQu/KG/QLQD24Ey/KJBxk9EOHz5XGV9ynLcYKi3IVEjY6aPXIU+VQqInBO9b22tck2gPfrkwyH28gEnrs"
			+ "hL+19t3soAbE3IIQMXKmBx21BYb114i4NBVpz68ZsIUYb/hoDT6M/VKURjNXbJGU/lXaebGX7uvzAHR6rW1OrbjMIrPDtYmW"
			+ "RVfJr0zM31b5VsvUcOkI7yoeR4Fbre5fzB/O4dNXO66UTVrJRzeFh2XX8Pe39JYrg0NiOwGd8NzKgFYrQPX1qYQBOVcUb7Qb"
			+ "Sdg6aPkL28vBWx6dvL+kPWOxFeBskrEczCsN8pf8iyYItLAC/9CG2QpMyMwzYb16mBO4iWO8rZzZGjnp9JlF1kAtUIYKf/4e"
			+ "QGFn+3NGv5OX/UxmDLOyP+hz8cYfACU70Xd22II/DLY952YNyxMsOojnGFgWyaym5o/ynS+XUvAPW/MUXucNZF5EC63Mmr4J"
			+ "jAqWTXs9HYLZMgJmetM1LKiOTqKIp7U3APoN42W+OObshkg9KgtX1z9eKkqA09mnGtPnwCDodjoOlmusVaWlRQ2U4Ug5tPoK"
			+ "SjlComwg//+RSabw12+kfkjlKot0piUqZGfUJ6XCmjvPJMi0Kst23MLGLdDOb/rHjEJfdKxeKMo0IRb6fGpyzswKe9QKC+lP"
			+ "ev0k61FBfWFQuqeRnFnM2dknrEUNIxf1l2Xd1KmvX/do/ratPi6Ii+tc1BTwoh51jDbCMjY86D+6XhlNDfWygE/y8lPKOKKT"
			+ "Zz0xrl0+obm2kgPrvHzlgt/1iGeT9Vu6nMooEQ6RGa7DtNBcu5HtdDDPcEU3sJ8cjk/LuScwXFt1rEwS2naESYE=";

	private static final SecureRandom random = new SecureRandom();

	/**
	 * paid is static, so it stays set across purchases and tests until setPaid changes it. Google
	 * Play has no such switch.
	 */
	private static volatile boolean paid;

	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/**
	 * Answers as soon as it is created, with no screen and no wait, whereas Google Play's purchase
	 * flow waits for the person to confirm or cancel.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String productId = getIntent().getStringExtra(EXTRA_PRODUCT_ID);
		Log.i(TAG, "purchase " + productId + "; paid=" + paid);

		Intent data = new Intent();
		if (!paid) {
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_USER_CANCELED);
			setResult(RESULT_CANCELED, data);
			finish();
			return;
		}

		try {
			JSONObject purchase = new JSONObject();
			purchase.put("orderId", "GPA." + digits(4) + "-" + digits(4) + "-" + digits(4) + "-" + digits(5));
			purchase.put("packageName", getPackageName());
			purchase.put("productId", productId);
			purchase.put("purchaseTime", System.currentTimeMillis());
			purchase.put("purchaseState", 0);
			purchase.put("developerPayload", getIntent().getStringExtra(EXTRA_DEVELOPER_PAYLOAD));
			// The token is made of digits only, while Google Play's purchase tokens are long
			// strings that also hold letters and punctuation.
			purchase.put("purchaseToken", digits(24));
			String purchaseData = purchase.toString();

			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
			data.putExtra(INAPP_PURCHASE_DATA, purchaseData);
			data.putExtra(INAPP_DATA_SIGNATURE, sign(purchaseData));
			setResult(RESULT_OK, data);
		} catch (JSONException | GeneralSecurityException e) {
			Log.e(TAG, "purchase failed", e);
			data.putExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}

	private static String sign(String purchaseData) throws GeneralSecurityException {
		byte[] keyBytes = Base64.decode(PRIVATE_KEY, Base64.DEFAULT);
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(purchaseData.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
	}

	private static String digits(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}
}
