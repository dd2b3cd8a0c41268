/*
 * Holds the form-field names that post() adds to every request, the endpoint URLs built from one
 * base domain, and preference key names shared by the ads utilities.
 */
package com.caldaza.ads.utils;

public class Constants {
	public static final String API_KEY = "api_key";
	public static final String ADVERTISING_ID = "advertising_id";
	public static final String WIDTH_DEVICE = "width";
	public static final String HEIGHT_DEVICE = "height";
	public static final String ORIENTATIONS = "orientation";
	
	/**
	 * Read once when the class loads, from the system property or the built-in default, so setting
	 * the property later does not change either URL below.
	 */
	public static final String DOMAIN_ADS =
			System.getProperty("caldaza.ads.domain", "https://ads.example/api");
	
	public static final String URL_GET_POPUP = DOMAIN_ADS + "/get_popup";
	public static final String URL_GET_OFFERWALL = DOMAIN_ADS + "/get_offer_wall";
	
	public static final String SHARED_PREF_POPUP_CHECKSUM = "shared_pref_popup_checksum";
	public static final String SHARED_PREF_POPUP_CACHE = "shared_pref_popup_cache";
	public static final String SHARED_PREF_OFFERWALL = "shared_pref_offerwall";
	public static final String SHARED_PREF_OFFERWALL_CACHE_FEATURED = "shared_pref_offerwall_cache_featured";
	public static final String SHARED_PREF_OFFERWALL_FEATURED_CHECKSUM = "shared_pref_offerwall_featured_checksum";
}
