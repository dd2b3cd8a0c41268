/*
 * Holds the shared keys the SDK reads instead of repeating literals: server endpoint URLs, request
 * header names, a broadcast action, language codes, keys into the LocaleUtils string and image
 * dictionaries, preference keys and activity request codes. The server URLs are assembled once,
 * when the class is first loaded, from a host name that the caldaza.domain system property can
 * supply. Every value here is matched exactly by whatever reads it, so changing one changes
 * behaviour at every use.
 */
package com.caldaza.utils;

public class Constants {
	// Version
	public static final String SDK_VERSION = "2.0.10b";

	// Server
	public static String DOMAIN_NAME = System.getProperty("caldaza.domain", "a.sdkplatform.example");
	public static String BASE_URL_DOMAIN = "https://" + DOMAIN_NAME + "/plf";
	/**
	 * Each URL_ constant is concatenated from BASE_URL_DOMAIN at class load. Because the base is
	 * not final, these are not compile-time constants and are not inlined into callers. They are
	 * still fixed once the class loads, so the caldaza.domain property must be set before
	 * Constants is first touched. Reassigning DOMAIN_NAME or BASE_URL_DOMAIN later leaves every
	 * URL_ field on the original host.
	 */
	public static final String URL_USER = BASE_URL_DOMAIN + "/users";
	public static final String URL_LOGIN_GOOGLE_PLAY = BASE_URL_DOMAIN + "/users/login_googlePlay";
	public static final String URL_LOGIN_GOOGLE_ACCOUNT = BASE_URL_DOMAIN + "/users/login_google";
	public static final String URL_RECEIVE_MAC_ADDRESS = BASE_URL_DOMAIN + "/users/reveiceMacAddress";
	public static final String URL_RECEIVE_ACCESS_TOKEN = BASE_URL_DOMAIN + "/users/reveiceAccessTokenV2";
	public static final String URL_UPDATE_FROM_FACEBOOK = BASE_URL_DOMAIN + "/users/updateFromFacebookV2";
	public static final String URL_PAYMENT = BASE_URL_DOMAIN + "/payments/pay";
	/**
	 * Paths mix plain routes with .json-suffixed ones. Any edit to a path changes the requested
	 * URL verbatim, so it must match the server route character for character.
	 */
	public static final String URL_SAVE_CHARACTER = BASE_URL_DOMAIN + "/Oauthv2/saveCharacter.json";
	public static final String URL_SAVE_GCM = BASE_URL_DOMAIN + "/Oauthv2/saveGCM.json";
	public static final String URL_RECEIVE_IAB_RECEIPT = BASE_URL_DOMAIN + "/payments/googleRetrieveReceipt.json";
	public static final String URL_RECEIVE_PAYPAL_RECEIPT = BASE_URL_DOMAIN + "/payments/paypalRetrieveReceipt.json";
	public static final String URL_GET_GAME_V2 = BASE_URL_DOMAIN + "/Oauthv2/getInfoBeforeAuthenv2.json";
	public static final String URL_INFO_AFTER_V2 = BASE_URL_DOMAIN + "/Oauthv2/getInfoAfterAuthenv2.json";

	// Headers
	public static final String CALDAZA_ADVERTISING_ID = "caldaza-advertising-id";
	/**
	 * These are header names only, in lowercase hyphenated form. The values sent under them are
	 * not held here.
	 */
	public static final String CALDAZA_NETWORK = "caldaza-network";
	public static final String CALDAZA_DISTRIBUTOR = "caldaza-distributor";
	public static final String CALDAZA_APPKEY = "caldaza-appkey";
	public static final String CALDAZA_OS = "caldaza-os";
	public static final String CALDAZA_APP_VERSION = "caldaza-app-version";
	public static final String CALDAZA_SDK_VERSION = "caldaza-sdk-version";
	public static final String CALDAZA_APP_VERSION_CODE = "caldaza-app-version-code";
	public static final String CALDAZA_RESOLUTION = "caldaza-resolution";
	public static final String CALDAZA_ORIENTATION = "caldaza-orientation";
	public static final String CALDAZA_DEVICE = "caldaza-device";
	public static final String CALDAZA_TOKEN = "caldaza-token";
	/**
	 * The area and role names parallel the AREAID, AREANAME, ROLEID and ROLENAME preference keys
	 * under Additional States.
	 */
	public static final String CALDAZA_AREAID = "caldaza-area-id";
	public static final String CALDAZA_AREANAME = "caldaza-area-name";
	public static final String CALDAZA_ROLEID = "caldaza-role-id";
	public static final String CALDAZA_ROLENAME = "caldaza-role-name";

	// Intent
	public static final String INTENT_FILTER = "com.caldaza.broadcast";

	// Languages
	public static final String LANG_TH = "tha";
	/**
	 * The codes mix three-letter and underscore locale forms. LocaleUtils compares them
	 * case-insensitively and has dictionaries only for LANG_VI and LANG_EN, so the other codes get
	 * an empty string or 0 from its lookups.
	 */
	public static final String LANG_EN = "eng";
	public static final String LANG_VI = "vie";
	public static final String LANG_ES = "es_es";
	public static final String LANG_CN = "zh_cn";

	// String
	public static final String STR_HELLO = "str_hello";
	/**
	 * These are keys into both LocaleUtils string maps. A new key needs an entry in the Vietnamese
	 * and the English map alike, otherwise getString returns null for it.
	 */
	public static final String STR_RELOAD = "str_reload";
	public static final String STR_CONNECTION_LOST = "str_connection_lost";
	public static final String STR_ERROR_OCCURS = "str_error_occurs";
	public static final String STR_ERROR_CONNECTION = "str_error_connection";
	public static final String STR_ERROR_CONNECTION_DETAILS = "str_error_connection_details";
	public static final String STR_YOU_HAVE = "str_you_have";
	public static final String STR_DIALOG_TIPS_TITLE = "str_dialog_tips_title";
	public static final String STR_DONT_ASK_AGAIN = "str_dont_ask_again";
	public static final String STR_DISMISS = "str_dismiss";

	// Image
	public static final String IMG_FLOAT_BUTTON = "img_float_button";
	/**
	 * These are keys into the LocaleUtils image maps, each mapped to a drawable resource id per
	 * language. A key missing from a map makes getImageResource fail when it unboxes the absent
	 * entry.
	 */
	public static final String IMG_LOGO_SM = "img_logo_sm";
	public static final String IMG_BAR_HEADER = "img_bar_header";
	public static final String IMG_DIALOG_TIPS = "img_dialog_tips";

	// Shared Preferences
	public static final String SHARED_PREF_LANG = "shared_pref_lang";
	/**
	 * Stored data is read back by the exact key string. Changing any value here loses whatever was
	 * saved under the old one, and values must stay distinct so that entries do not overwrite each
	 * other. Some keys carry a caldaza_ prefix or none at all, and those exact strings are the
	 * keys.
	 */
	public static final String SHARED_PREF_MAIN_ACTIVITY = "shared_pref_main_activity";
	public static final String SHARED_PREF_FLOAT_BUTTON_X = "shared_pref_float_button_x";
	public static final String SHARED_PREF_FLOAT_BUTTON_Y = "shared_pref_float_button_y";
	public static final String SHARED_PREF_FLOAT_BUTTON_SHOW = "shared_pref_float_button_show";
	public static final String SHARED_PREF_FLOAT_BUTTON_SHOW_DIALOG = "shared_pref_float_button_show_dialog";
	public static final String SHARED_PREF_DISTRIBUTOR = "shared_pref_distributor";
	public static final String SHARED_PREF_SHOW_ADS = "shared_pref_show_ads";
	public static final String SHARED_PREF_DB_MENU = "shared_pref_db_menu";
	public static final String SHARED_PREF_DB_ENABLED = "shared_pref_db_enabled";
	public static final String SHARED_PREF_APPKEY = "shared_pref_appkey";
	public static final String SHARED_PREF_USER_INFO = "caldaza_user_info";
	public static final String SHARED_PREF_FACEBOOK_LOGIN = "is_update_facebook";
	public static final String SHARED_PREF_FB_ID = "shared_pref_fb_id";
	public static final String SHARED_PREF_GA_ID = "shared_pref_ga_id";
	public static final String SHARED_PREF_LOGIN_DAILY = "caldaza_login_daily";
	public static final String SHARED_PREF_MACCESS_TOKEN = "caldaza_maccess_token";
	public static final String SHARED_PREF_TOKEN_EXPIRE = "caldaza_token_expire";
	public static final String SHARED_PREF_COOKIE_CALDAZA = "shared_pref_cookie_caldaza";
	public static final String SHARED_PREF_ADWORDS_INFO = "shared_pref_adwords_info";
	public static final String SHARED_PREF_AF_INFO = "shared_pref_af_info";
	public static final String SHARED_PREF_IAB_INFO = "shared_pref_iab_info";
	public static final String SHARED_PREF_PAYPAL_INFO = "shared_pref_paypal_info";
	public static final String SHARED_PREF_ADS_API_KEY = "shared_pref_ads_api_key";
	public static final String SHARED_PREF_NOTIFICATONS = "shared_pref_notificatons";
	public static final String SHARED_PREF_GG_CLIENT_ID = "shared_pref_gg_client_id";

	// Additional States
	public static final String SHARED_PREF_AREAID = "areaid";
	/**
	 * These are short unprefixed keys. They must not collide with any other preference key that is
	 * stored in the same place.
	 */
	public static final String SHARED_PREF_AREANAME = "areaname";
	public static final String SHARED_PREF_ROLEID = "roleid";
	public static final String SHARED_PREF_ROLENAME = "rolename";

	// Activities
	public static final int REQUEST_CODE_LOGIN_PLAY_SERVICES = 0;
	/**
	 * Request codes tell apart which launched activity a result belongs to. The codes delivered to
	 * the same result handler must differ, and all the shown values are currently distinct.
	 */
	public static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;
	public static final int REQUEST_CODE_GPLUS_INTERACTIVE_POST = 20;
	public static final int REQUEST_CODE_FACEBOOK = 64206;
	public static final int REQUEST_CODE_PAYPAL_PAYMENT = 1;
	public static final int REQUEST_CODE_PAYPAL_FUTURE_PAYMENT = 2;
	public static final int REQUEST_CODE_PAYPAL_PROFILE_SHARING = 3;
	public static final int REQUEST_CODE_GOOGLE_IN_APP_BILLING = 10001;

}
