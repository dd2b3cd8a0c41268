/*
 * Static helpers for an Android client that sync login state, menu, notification ids and
 * configuration from a server into shared preferences, read those values back, and show overlays,
 * dialogs and toasts. checkLoginRemote and getGameInfoRemote write the preference keys that the
 * getters such as getUserInfo, getGAID, getNtfs and getLang later read. getGameInfoRemote also
 * keeps the raw response in a static field and reports completion through a local broadcast. The
 * notification ids live as one JSON array string under a single key, rewritten whole by each sync,
 * add and remove. The overlay and loading-dialog helpers share static state (current overlay view,
 * showing flag, generation counter, progress dialog) so that delayed hides and dot animations act
 * only on the newest one.
 */
package com.caldaza.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.caldaza.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	private static String TAG = Utils.class.getSimpleName();
	/**
	 * 3 * 1000 = 3000 ms, the delay before the overlay hides itself when showProcessing or
	 * showHello is called without a duration.
	 */
	private static final int DEFAULT_DIALOG_TIMEOUT = 3 * 1000;
	/**
	 * The single loading dialog; showLoading dismisses the previous one before replacing it.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Tick count of the dots animation, reset to 0 by each showLoading.
	 */
	private static int progressCounter; 
	/**
	 * Raw text of the last game-info response that parsed as a JSON object; null until such a
	 * response arrives, and left unchanged by empty or invalid ones.
	 */
	private static String GAME_INFO;

	/**
	 * Checks only local state: a stored mobile access token counts as logged in, and
	 * TextUtils.isEmpty treats both null and "" as logged out, with no server call.
	 */
	public static boolean checkLoginLocal(Context context) {

		boolean isLogged = false;

		String mToken = Utils.getMobAccessToken(context);

		if(!TextUtils.isEmpty(mToken))
			return true;

		return isLogged;
	}

	/**
	 * Posts to the info endpoint and counts the session as valid only when "saveLogin" reads
	 * "true" or "1". On success it caches user info, menu, dashboard flag, notification ids and
	 * the ads flag, each only if its key is present. Any exception, from the request, a null
	 * result or malformed JSON, is caught and the result is false, but sections saved before the
	 * failure stay saved.
	 */
	public static boolean checkLoginRemote(Context context) {

		boolean isLogged = false;

		try {

			Log.i(TAG , "checkLoginRemote");
			String result = NetUtils.postAwait(context, Constants.URL_INFO_AFTER_V2, null);
			Log.i(TAG , "result:" + result);

			JSONObject json = new JSONObject(result);

			// Defaults to "" so a response without "saveLogin" fails the check below without a
			// null test.
			String saveLogin = "";

			if(json.has("saveLogin")) {
				// getString coerces non-string values, so a JSON boolean true or number 1 arrives
				// here as "true" or "1" and passes the check.
				saveLogin = json.getString("saveLogin");
			}

			Log.i(TAG, "saveLogin:" + saveLogin);

			// return result success: 1 or true
			if(saveLogin.equals("true") || saveLogin.equals("1")) {

				if(json.has("userInfo")) {

					String userInfo = json.getString("userInfo");
					Log.i(TAG, "userInfo:" + userInfo);

					// "userInfo" holds JSON text that is parsed again; a missing "user" object
					// throws here, which skips every later section and makes the method return
					// false.
					JSONObject joUserInfo = new JSONObject(userInfo);
					JSONObject obj = joUserInfo.getJSONObject("user");
					Log.i(TAG, "userInfor username : " + obj);
					// The stored object gets a "username" copy of "user_name" because showHello
					// reads "username"; getMobAccountId and getMobCoin parse this same stored
					// object.
					obj.put("username", obj.get("user_name"));
					SharedPreferenceUtils.saveStringValue(context, "caldaza_user_info", obj.toString());
				}


				// save menu
				if(json.has("menu")) {

					String menu = json.getString("menu");
					SharedPreferenceUtils.saveStringValue(context, "shared_pref_db_menu", menu);
				}

				// save dashboard enable
				if(json.has("enable_dashboard")) {
					boolean isEnabled = json.getBoolean("enable_dashboard");
					SharedPreferenceUtils.saveBooleanValue(context, "shared_pref_db_enabled", isEnabled);
				}
				
				// save ntfs
				if(json.has("ntf")) {
					String ntf = json.getString("ntf");
					// Keeps only entries that have both "id" and a true "noti". Example:
					// [{"id":3,"noti":true},{"id":5,"noti":false},{"id":7}] saves [3]. The result
					// replaces the whole stored list, including ids added through addNtf.
					JSONArray ntfsRaw = new JSONArray(ntf);
					JSONArray ntfs =  new JSONArray();
					
					for(int i = 0 ; i < ntfsRaw.length() ; i++) {
						JSONObject ntfObj = ntfsRaw.getJSONObject(i);
						if(ntfObj.has("id") && ntfObj.has("noti")) {
							boolean isShow = ntfObj.getBoolean("noti");
							if(isShow) {
								ntfs.put(ntfObj.getInt("id"));
							}
						}
					}
					
					SharedPreferenceUtils.saveStringValue(context, "shared_pref_notificatons", ntfs.toString());
				}
				
				// save ads
				if(json.has("show_ads")) {
					// Any nonzero integer enables ads, so 2 stores true and 0 stores false.
					SharedPreferenceUtils.saveBooleanValue(context, "shared_pref_show_ads", json.getInt("show_ads") != 0);
				}

				// Reached only after every present section was saved without throwing.
				isLogged = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isLogged;
	}

	/**
	 * Returns the cached raw response without any request; null until getGameInfoRemote's callback
	 * has accepted a valid body.
	 */
	public static String getGameInfo(Context context) {

		Log.i(TAG, "getGameInfoRemote");
		return GAME_INFO;
	}

	/**
	 * Logs the package name and version, then starts an asynchronous GET whose callback parses the
	 * body, sets GAME_INFO and saves the config keys. A "com.caldaza.broadcast" intent with
	 * category "getGameInfo" goes out after a stored response, after an empty or invalid body,
	 * after a JSONException while parsing, and when starting the request throws, so a receiver can
	 * move on in each of those cases.
	 */
	public static void getGameInfoRemote(final Context context) {

		Log.i(TAG, "getGameInfoRemote");

		try {

			String packageName = context.getPackageName();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			Log.i(TAG, "packageName: " + packageName);
			Log.i(TAG, "versionName: " + pInfo.versionName);
			Log.i(TAG, "versionCode: " + pInfo.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		try {

			// obtain game info from remote server
			NetUtils.ResultListener listener = new NetUtils.ResultListener() {

				@Override
				public void onPostExecute(String jsonResult) {

					// Every value starts as "", and all eight keys are saved unconditionally
					// below, so a key absent from the response overwrites any earlier stored value
					// with "".
					String app_gaid = "";
					String fb_appid = "";
					String google_client_id = "";
					String ads_api_key = "";
					String paypal = "";
					String google_iab = "";
					String appsflyer = "";
					String adwords = "";
					String conversionsID = "";
					String conversionStatus = "";

					try {
						Log.i(TAG, "jsonResult: " + jsonResult);

						// filter invalid json object
						if(!TextUtils.isEmpty(jsonResult) && isJSONValid(jsonResult)) {

							GAME_INFO = jsonResult;
							JSONObject obj = new JSONObject(jsonResult);

							// app_gaid
							if(obj.has("app_gaid"))
								app_gaid = obj.getString("app_gaid");

							// fb_appid
							if(obj.has("fb_appid"))
								fb_appid = obj.getString("fb_appid");

							// get google info
							if(obj.has("google")) {
								// Once "google" is present, its "client_id" is required; if it is
								// missing, JSONException is thrown after GAME_INFO was set but
								// before any preference is saved.
								JSONObject objGoogle = obj.getJSONObject("google");
								google_client_id = objGoogle.getString("client_id");
							}

							// get ads
							if(obj.has("ads")) {
								JSONObject objAds = obj.getJSONObject("ads");
								// Same rule for "ads": its "api_key" must exist or the saves below
								// are skipped.
								ads_api_key = objAds.getString("api_key");
							}


							// paypal info
							if(obj.has("paypal"))
								paypal = obj.getString("paypal");
							
							// google_iab info
							if(obj.has("google_iab"))
								google_iab = obj.getString("google_iab");
							
							// appsflyer info
							if(obj.has("appsflyer"))
								appsflyer = obj.getString("appsflyer");
							
							// adwords info
							if(obj.has("adwords"))
								adwords = obj.getString("adwords");

							// language default info
							if(obj.has("language_default")) {
								String lang = obj.getString("language_default");	
								// setLang normalizes the code; an unrecognized code keeps the
								// previously stored language.
								Utils.setLang(context, lang);
							}


							Log.i(TAG, "app_gaid:" + app_gaid);
							Log.i(TAG, "fb_appid:" + fb_appid);
							Log.i(TAG, "google_client_id:" + google_client_id);
							// The ads key is logged only as "***" or empty, never in clear.
							Log.i(TAG, "ads_api_key:" + (TextUtils.isEmpty(ads_api_key) ? "" : "***"));
							Log.i(TAG, "paypal:" + paypal);
							Log.i(TAG, "google_iab:" + google_iab);
							Log.i(TAG, "conversionsId:" + conversionsID + "; conversionStatus:" + conversionStatus);

							// save to shared preference
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_ga_id", app_gaid);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_fb_id", fb_appid);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_gg_client_id", google_client_id);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_ads_api_key", ads_api_key);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_paypal_info", paypal);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_iab_info", google_iab);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_af_info", appsflyer);
							SharedPreferenceUtils.saveStringValue(context, "shared_pref_adwords_info", adwords);
						}

						// send broadcast back
						Intent intent = new Intent("com.caldaza.broadcast");
						// The "category" extra tells receivers of the shared action which request
						// finished.
						intent.putExtra("category", "getGameInfo");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

					} catch (JSONException e) {
						e.printStackTrace();
						// send broadcast back
						Intent intent = new Intent("com.caldaza.broadcast");
						intent.putExtra("category", "getGameInfo");
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
					}
				}
			};

			// Returns before the response arrives; all parsing and saving happens in the listener
			// above.
			NetUtils.getAsync(context, Constants.URL_GET_GAME_V2, listener);
		} catch (Exception e) {
			e.printStackTrace();
			// send broadcast back
			Intent intent = new Intent("com.caldaza.broadcast");
			intent.putExtra("category", "getGameInfo");
			LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
		}
	}

	// get appKey
	public static String getAppKey(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "shared_pref_appkey");
	}

	//set appKey
	public static void setAppKey(Context context, String value) {
		SharedPreferenceUtils.saveStringValue(context, "shared_pref_appkey", value);
	}

	//get distributor
	public static String getDistributor(Context c) {
		return SharedPreferenceUtils.getStringValue(c, "shared_pref_distributor");
	}

	//set distributor
	public static void setDistributor(Context c, String value) {
		SharedPreferenceUtils.saveStringValue(c, "shared_pref_distributor", value);
	}

	//get GAid
	public static String getGAID(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "shared_pref_ga_id");
	}

	//get FBid
	public static String getFBID(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "shared_pref_fb_id");
	}

	//get Google Client ID
	public static String getGGClientID(Context context) {
		return SharedPreferenceUtils.getStringValue(context, "shared_pref_gg_client_id");
	}

	//get Mob user_access_token
	public static String getMobAccessToken(Context context) {

		return SharedPreferenceUtils.getStringValue(context, "caldaza_maccess_token");
	}

	public static String getMobAccountId(Context context) {

		// Returns null when the stored text is not a JSON object or has no "account_id", since the
		// JSONException is caught.
		String jUserInfo = getUserInfo(context);
		String accountId = null;

		try {

			JSONObject json = new JSONObject(jUserInfo);
			accountId = json.getString("account_id");

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return accountId;
	}


	// get game version
	public static String getGameVersion(Context c) {
		// Returns versionName, or null when there is no package manager or the package lookup
		// fails.
		PackageManager manager = c.getPackageManager();
		PackageInfo pInfo;
		String version = null;
		if(manager != null) {
			try {
				pInfo = manager.getPackageInfo(c.getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return version;
	}

	// get game version code
	public static String getGameVersionCode(Context c) {
		PackageManager manager = c.getPackageManager();
		PackageInfo pInfo;
		String code = null;
		if(manager != null) {
			try {
				pInfo = manager.getPackageInfo(c.getPackageName(), 0);
				// The int versionCode is turned into decimal text, so 12 becomes "12"; null on the
				// same failures as getGameVersion.
				code = pInfo.versionCode + "";
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return code;
	}


	//get SDK version
	public static String getSDKVersion(Context c) {
		return "2.0.10b";
	}

	//get user_info
	public static String getUserInfo(Context c) {
		return SharedPreferenceUtils.getStringValue(c, "caldaza_user_info");
	}

	//get mob point
	public static int getMobCoin(Context c) {
		// getString accepts a number or numeric string, so "150" or 150 gives 150. A JSONException
		// yields 0, while text that parseInt rejects throws NumberFormatException to the caller.
		String jUserInfo = Utils.getUserInfo(c);
		int total = 0;

		try {
			JSONObject json = new JSONObject(jUserInfo);
			total = Integer.parseInt(json.getString("mobpoint_total"));
		} catch (JSONException e) {
		}

		return total;
	}

	//get areaId
	public static String getAreaId(Context c) {
		return SharedPreferenceUtils.getStringValue(c, "areaid");
	}

	//get roleId
	public static String getRoleId(Context c) {
		return SharedPreferenceUtils.getStringValue(c, "roleid");
	}

	//get areaName
	public static String getAreaName(Context c) {
		return SharedPreferenceUtils.getStringValue(c, "areaname");
	}

	//get roleName
	public static String getRoleName(Context c) {
		return SharedPreferenceUtils.getStringValue(c, "rolename");
	}

	/**
	 * Maps codes case-insensitively to one stored form: vi/vie to "vie", en/eng to "eng", es_es,
	 * zh/zh_cn/zh_tw to "zh_cn", th/tha to "tha". Example: "ZH_TW" stores "zh_cn". Null or any
	 * other code matches nothing and writes nothing.
	 */
	public static void setLang(Context c, String lang) {

		if("vie".equalsIgnoreCase(lang) || "vi".equalsIgnoreCase(lang)) {
			SharedPreferenceUtils.saveStringValue(c, "shared_pref_lang", "vie");
		} else if("eng".equalsIgnoreCase(lang) || "en".equalsIgnoreCase(lang)) {
			SharedPreferenceUtils.saveStringValue(c, "shared_pref_lang", "eng");	
		} else if("es_es".equalsIgnoreCase(lang)) {
			SharedPreferenceUtils.saveStringValue(c, "shared_pref_lang", "es_es");	
		} else if("zh".equalsIgnoreCase(lang) || "zh_cn".equalsIgnoreCase(lang) || "zh_tw".equalsIgnoreCase(lang)) {
			SharedPreferenceUtils.saveStringValue(c, "shared_pref_lang", "zh_cn");	
		} else if("th".equalsIgnoreCase(lang) || "tha".equalsIgnoreCase(lang)) {
			SharedPreferenceUtils.saveStringValue(c, "shared_pref_lang", "tha");	
		}
	}
	
	/**
	 * Type name of the first connected or connecting network, or "" when there is none.
	 */
	public static String getNetwork(Context context) {
		
		NetworkInfo info = getNetworkInfo(context); 
		  
		if (info != null) { 
		    return info.getTypeName(); 
		} else { 
		    return ""; 
		} 
	}
	
	/**
	 * Scans getAllNetworkInfo in array order and returns the first entry that is connected or
	 * connecting; null when the service is missing, nothing is connected, or the lookup throws.
	 */
	public static NetworkInfo getNetworkInfo(Context context){ 
		  
		// Get the connectivity manager.  
		ConnectivityManager connectivity; 
		
		try { 
		    
			connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		    
			if ( connectivity != null ) { 
		        
				NetworkInfo[] info = connectivity.getAllNetworkInfo(); 
		        
				if (info != null) { 
		            
					for (NetworkInfo element : info) { 
		                
						// Return the first network that is connected or connecting.  
		                
						if (element.isConnectedOrConnecting()) { 
		                    
							return element; 
		                
						}  
		            }  
		        }  
		    }  
		    
		} catch (Exception error) { 
		    
			error.printStackTrace();
		}  
		 
		// No connected network.  
		return null; 
		
	} 
	
	//get lang
	public static String getLang(Context c) {
		return SharedPreferenceUtils.getStringValue(c, "shared_pref_lang");
	}

	/**
	 * Appends without a duplicate check, so adding 4 twice stores 4 twice; if the stored text is
	 * not a valid array, the exception is caught and nothing is saved.
	 */
	public static void addNtf(Context c, int id) {
		try {
			String ntfsString = SharedPreferenceUtils.getStringValue(c, "shared_pref_notificatons");
			JSONArray ntfs =  new JSONArray(ntfsString);
			ntfs.put(id);
			SharedPreferenceUtils.saveStringValue(c, "shared_pref_notificatons", ntfs.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rebuilds the array without every copy of id, so [3,7,3] minus 3 becomes [7]; a parse failure
	 * leaves the stored list unchanged.
	 */
	public static void removeNtf(Context c, int id) {

		Log.d(TAG, "removeNotificationId" + id);

		try {

			String ntfsString = SharedPreferenceUtils.getStringValue(c, "shared_pref_notificatons");
			JSONArray ntfs = new JSONArray(ntfsString);
			JSONArray newNtfs = new JSONArray(); 

			for(int i = 0 ; i < ntfs.length() ; i++) {
				if(id != ntfs.getInt(i))
					newNtfs.put(ntfs.getInt(i));
			}

			Log.d(TAG, "left removeNotificationId" + newNtfs);

			SharedPreferenceUtils.saveStringValue(c, "shared_pref_notificatons", newNtfs.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static boolean hasNtf(Context c) {
		// getNtfs never returns null, so an unreadable list simply counts as empty here.
		if(getNtfs(c).isEmpty())
			return false;
		else
			return true;
	}
	
	public static boolean hasNtf(Context c, int id) {
		return getNtfs(c).contains(id);
	}
	
	/**
	 * Returns the ids in reverse stored order, newest first: stored [3,7,9] gives [9,7,3]. Text
	 * that is not a JSON array yields an empty list.
	 */
	public static ArrayList<Integer> getNtfs(Context c) {
		
		try {
			String ntfsString = SharedPreferenceUtils.getStringValue(c, "shared_pref_notificatons");
			JSONArray ntfs =  new JSONArray(ntfsString);
			ArrayList<Integer> groups = new ArrayList<Integer>();
			for(int i = ntfs.length() - 1 ; i >= 0 ; i--) {
				groups.add(ntfs.getInt(i));
			}
			return groups;
		} catch (JSONException e) {
			return new ArrayList<Integer>();
		}
	}
	
	public static boolean isDashboardEnabled(Context c) {
		// False when the flag was never saved.
		return SharedPreferenceUtils.getBooleanValue(c, "shared_pref_db_enabled", false);
	}
	
	// overlay view shown by showProcessing and showHello
	static View processingView;
	/**
	 * Set true once an overlay is added; only the animated hide clears it, so a hide without
	 * animation removes the view but leaves this true.
	 */
	static boolean isShowingProcessingView;
	// Counts the overlays shown, so that a hide scheduled for one leaves a newer one alone.
	static int processingViewCount;
	
	public static void showProcessing(final Activity activity) {
		showProcessing(activity, DEFAULT_DIALOG_TIMEOUT);
	}
	
	/**
	 * On the UI thread it removes any current overlay without animation, inflates the layout, sets
	 * the logo, animates it in and adds it to the content root. The counter then tags this call,
	 * and the delayed hide acts only if no newer overlay came in between. Example: shows at 0 s
	 * (count 1) and 1 s (count 2) with the 3 s default; the 3 s check sees 2, not 1, and does
	 * nothing, and the 4 s check hides. new Handler() binds to the calling thread's looper, so the
	 * caller needs one.
	 */
	public static void showProcessing(final Activity activity, final long durationMls) {
		
		activity.runOnUiThread(new Runnable() {
			
			@SuppressLint("InflateParams")
			@Override
			public void run() {
				
				if(isShowingProcessingView) {
					hideProcessing(activity, false);
				}
				
				ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
				
				LayoutInflater inflater = LayoutInflater.from(activity);
				processingView = inflater.inflate(R.layout.layout_processing, null);
				
				Drawable imgDrawable = LocaleUtils.getDrawable(activity, "img_logo_sm");
				ImageView img = (ImageView) processingView.findViewById(R.id.imv_loading);
				img.setImageDrawable(imgDrawable);
				
				processingView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_in));
				rootView.addView(processingView);
				
				isShowingProcessingView = true;
			}
		});
		
		// delay hide processing
		final int count = ++processingViewCount;
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (count == processingViewCount) {
					hideProcessing(activity, true);
				}
			}
		}, durationMls);
	}
	
	public static void showHello(final Activity activity) {
		showHello(activity, DEFAULT_DIALOG_TIMEOUT);
	}

	public static void showHello(final Activity activity, final long durationMls) {

		try {

			// This check and hide run on the calling thread, before the UI-thread block below.
			if(isShowingProcessingView) {
				hideProcessing(activity, false);
			}

			String userInfo = SharedPreferenceUtils.getStringValue(activity, "caldaza_user_info");
			// Without stored user info holding "username", this throws and is caught below, so
			// nothing is shown and the counter is not bumped.
			final String username = new JSONObject(userInfo).getString("username");

			Log.i(TAG, "showHello:" + username);

			activity.runOnUiThread(new Runnable() {

				@SuppressLint("InflateParams")
				@Override
				public void run() {

					ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);

					LayoutInflater inflater = LayoutInflater.from(activity);
					processingView = inflater.inflate(R.layout.layout_processing, null);

					ImageView img = (ImageView) processingView.findViewById(R.id.imv_loading);
					Drawable imgDrawable = LocaleUtils.getDrawable(activity, "img_logo_sm");
					img.setImageDrawable(imgDrawable);

					TextView tv = (TextView) processingView.findViewById(R.id.txt_status);
					tv.setText(LocaleUtils.getString(activity, "str_hello") + ", " + username);

					// mobcoin
					try {

						// The daily-login record is shown once: it is removed right after parsing,
						// before "title" and "coin" are read, so a record lacking them is still
						// consumed. Text that fails to parse is not removed.
						String pref = SharedPreferenceUtils.getStringValue(activity, "caldaza_login_daily");
						JSONObject loginDaily = new JSONObject(pref);

						// remove SharedPreference
						SharedPreferenceUtils.removeValue(activity, "caldaza_login_daily");

						String title = loginDaily.getString("title");
						int coin = loginDaily.getInt("coin");

						// A positive coin shows the reward row, e.g. coin 20 shows "+20"; zero or
						// less hides the row.
						if(coin > 0) {
							processingView.findViewById(R.id.layout_mobcoin).setVisibility(View.VISIBLE);

							TextView tvMobCoinActivity = (TextView) processingView.findViewById(R.id.txt_mobcoin_activity);
							tvMobCoinActivity.setText(title);

							TextView tvMobCoin = (TextView) processingView.findViewById(R.id.txt_mobcoin_value);
							tvMobCoin.setText("+" + coin);

						} else {
							processingView.findViewById(R.id.layout_mobcoin).setVisibility(View.GONE);
						}

					} catch (JSONException e) {

					}


					rootView.addView(processingView);

					processingView.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.top_in));

					isShowingProcessingView = true;
				}
			});

			// delay hide processing
			final int count = ++processingViewCount;
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (count == processingViewCount) {
						hideProcessing(activity, true);
					}
				}
			}, durationMls);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The animated path plays top_out and, when it ends, removes whichever view processingView
	 * then points to and clears the showing flag. The unanimated path removes it at once on the
	 * calling thread and swallows any exception, such as when no overlay exists yet.
	 */
	public static void hideProcessing(final Activity activity, final boolean isAnimated) {

		if(isAnimated) {

			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					Animation animation = AnimationUtils.loadAnimation(activity, R.anim.top_out);
					animation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {

							ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
							rootView.removeView(processingView);

							isShowingProcessingView = false;
						}
					});
					processingView.startAnimation(animation);
				}
			});

		} else {
			// hide without animation
			try {
				ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content);
                rootView.removeView(processingView);
			} catch(Exception e) {

			}
		}
	}

	/**
	 * Current dots-animation tick; each loop compares itself with this field, so a loop from an
	 * earlier showLoading stops.
	 */
	private static Runnable progressRunnable;
	
	//show loading dialog
	public static void showLoading(final Activity a, final String title, final String message) {

		// Dismisses any earlier dialog so only one is on screen.
		hideLoading();

		// Four trailing spaces here; every tick below pads dots plus spaces to five characters,
		// e.g. ".    " and "...  ".
		progressDialog = ProgressDialog.show(a, title, message + "    ");

    	progressDialog.setIndeterminateDrawable(null);

		progressCounter = 0;
		progressRunnable = new Runnable() {

			@Override
			public void run() {

				// The loop stops by itself once the dialog is dismissed or a newer showLoading has
				// started its own; it ticks every 330 ms and shows 0 to 3 dots.
				if(progressRunnable == this && progressDialog != null && progressDialog.isShowing()) {

					progressCounter++;

					if(progressCounter % 4 == 0){
						progressDialog.setMessage(message + "     ");
					}else if(progressCounter % 4 == 1){
						progressDialog.setMessage(message + ".    ");
					}else if(progressCounter % 4 == 2){
						progressDialog.setMessage(message + "..   ");
					}else if(progressCounter % 4 == 3){
						progressDialog.setMessage(message + "...  ");
					}

					new Handler().postDelayed(progressRunnable, 330);
				}

			}
		};

		// The first tick runs at once while the dialog is already showing, so the counter becomes
		// 1 and shows one dot. Ticks follow every 330 ms: 2 gives "..", 3 gives "...", 4 gives
		// none.
		progressRunnable.run();

		progressDialog.show();
	}

	//hide loading dialog
	public static void hideLoading() {

		if(progressDialog != null) {

			progressDialog.dismiss();
		}
	}

	// simple alert with message
	public static void alert(final Activity a, final String message) {
		// Runs on the UI thread so it can be called from any thread; the OK button only dismisses.
		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				new AlertDialog.Builder(a)
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();

			}
		});
	}

	// simple toast with message
	public static void toast(final Activity a, final String message) {
		a.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Toast.makeText(a, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	// get SHA1
	public static String getSHACheckSum(String text){
		
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(text.getBytes());
			byte[] byteData = md.digest();
			
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < byteData.length; i++) {
				// Adding 0x100 forces three hex digits, and substring(1) drops the leading 1 to
				// keep a leading zero: 0x0a becomes "10a" and then "0a". A 20-byte digest gives 40
				// characters.
				sb.append(Integer.toString((byteData[i] & 0xff) + 0x100, 16).substring(1));
			}
			return sb.toString();
			
		} catch(NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * True only for JSON object text: "{}" passes, while "[1]", "", or null give false.
	 */
	public static boolean isJSONValid(String jsonString) {
		boolean valid = false;
		
		if(!TextUtils.isEmpty(jsonString)) {
			try {
				new JSONObject(jsonString);
				valid = true;
			} catch (JSONException ex) {
			}
		}
		
		return valid;
	}
	
	/**
	 * A BitmapDrawable returns its own bitmap; any other drawable is drawn onto a new bitmap of
	 * its intrinsic size, stretched to fill it through setBounds.
	 */
	public static Bitmap drawableToBitmap (Drawable drawable) {
		
	    if (drawable instanceof BitmapDrawable) {
	        return ((BitmapDrawable)drawable).getBitmap();
	    }

	    // drawables without intrinsic size get a 1px bitmap
	    int width = drawable.getIntrinsicWidth();
	    // Drawables without an intrinsic size report -1, e.g. a ColorDrawable, so each side falls
	    // back to 1 pixel.
	    if (width <= 0) {
	        width = 1;
	    }
	    int height = drawable.getIntrinsicHeight();
	    if (height <= 0) {
	        height = 1;
	    }

	    // ARGB_8888 keeps the alpha channel at 4 bytes per pixel.
	    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(bitmap); 
	    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	    drawable.draw(canvas);

	    return bitmap;
	}
}
