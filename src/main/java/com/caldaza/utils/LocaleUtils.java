/*
 * Looks up UI text and drawable resource ids for the current language, which is read through
 * Utils.getLang on every call. Both public lookups first have initDictionary build, once per
 * language, static maps keyed by the STR_ and IMG_ constants. They then pick the Vietnamese or
 * English map by a case-insensitive comparison of the language code. Any other language falls
 * through to an empty string or 0, and getDrawable feeds getImageResource into the context's
 * Resources.
 */
package com.caldaza.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.caldaza.R;

import java.util.HashMap;

public class LocaleUtils {
	/**
	 * All four maps start null and are filled lazily, the Vietnamese pair and the English pair
	 * independently. Once built, they persist in static fields for the life of the process.
	 */
	private static HashMap<String, String> strings_vi;
	private static HashMap<String, String> strings_en;
	private static HashMap<String, Integer> images_vi;
	private static HashMap<String, Integer> images_en;

	/**
	 * Returns null for a key that is absent from the selected map. For example, a language of
	 * "VIE" still selects strings_vi because the comparison ignores case.
	 */
	public static String getString(Context context, String key) {
		String lang = Utils.getLang(context);
		initDictionary(lang);

		// equalsIgnoreCase returns false for a null argument, so a null language ends with "".
		if (Constants.LANG_VI.equalsIgnoreCase(lang)) {
			return strings_vi.get(key);
		} else if (Constants.LANG_EN.equalsIgnoreCase(lang)) {
			return strings_en.get(key);
		}

		return "";
	}

	public static int getImageResource(Context context, String key) {
		String lang = Utils.getLang(context);
		initDictionary(lang);

		if (Constants.LANG_VI.equalsIgnoreCase(lang)) {
			// The Integer from the map is unboxed to int. The key must therefore be one of the
			// four IMG_ constants, since unboxing a missing entry throws NullPointerException.
			return images_vi.get(key);
		} else if (Constants.LANG_EN.equalsIgnoreCase(lang)) {
			return images_en.get(key);
		}

		// 0 is never a valid resource id. getDrawable passes it straight to Resources, so
		// getDrawable is only usable while the language is vie or eng.
		return 0;
	}

	public static Drawable getDrawable(Context context, String key) {
		return context.getResources().getDrawable(getImageResource(context, key));
	}

	/**
	 * Builds only the maps for the requested language. Each map is null-checked on its own, so
	 * repeat calls are cheap no-ops, and an unsupported language builds nothing.
	 */
	private static void initDictionary(String lang) {
		if (Constants.LANG_VI.equalsIgnoreCase(lang)) {
			if (strings_vi == null) {
				strings_vi = new HashMap<String, String>();

				strings_vi.put(Constants.STR_HELLO, "Xin chào");
				strings_vi.put(Constants.STR_RELOAD, "Tải lại");
				strings_vi.put(Constants.STR_CONNECTION_LOST, "Oops! Mất kết nối");
				strings_vi.put(Constants.STR_ERROR_OCCURS, "Có lỗi xảy ra");
				strings_vi.put(Constants.STR_ERROR_CONNECTION, "Lỗi kết nối");
				strings_vi.put(Constants.STR_ERROR_CONNECTION_DETAILS, "Không thể kết nối đến máy chủ");
				strings_vi.put(Constants.STR_YOU_HAVE, "Bạn có");
				strings_vi.put(Constants.STR_DIALOG_TIPS_TITLE, "Hãy theo hướng dẫn dưới đây để hiện nút");
				strings_vi.put(Constants.STR_DONT_ASK_AGAIN, "Không nhắc lại");
				strings_vi.put(Constants.STR_DISMISS, "Ẩn");
			}

			if (images_vi == null) {
				images_vi = new HashMap<String, Integer>();

				// Vietnamese images use the _vn drawables and English ones the unsuffixed
				// drawables. Both maps must hold the same four keys.
				images_vi.put(Constants.IMG_FLOAT_BUTTON, R.drawable.float_button_vn);
				images_vi.put(Constants.IMG_LOGO_SM, R.drawable.logo_sm_vn);
				images_vi.put(Constants.IMG_BAR_HEADER, R.drawable.bar_header_vn);
				images_vi.put(Constants.IMG_DIALOG_TIPS, R.drawable.float_hide_tips_animation_vn);
			}
		} else if (Constants.LANG_EN.equalsIgnoreCase(lang)) {
			if (strings_en == null) {
				strings_en = new HashMap<String, String>();

				strings_en.put(Constants.STR_HELLO, "Hello");
				strings_en.put(Constants.STR_RELOAD, "Reload");
				strings_en.put(Constants.STR_CONNECTION_LOST, "Oops! Connection lost");
				strings_en.put(Constants.STR_ERROR_OCCURS, "Oops! Something went wrong");
				strings_en.put(Constants.STR_ERROR_CONNECTION, "Connection error");
				strings_en.put(Constants.STR_ERROR_CONNECTION_DETAILS, "Unable to connect to server");
				strings_en.put(Constants.STR_YOU_HAVE, "You have");
				strings_en.put(Constants.STR_DIALOG_TIPS_TITLE, "You can bring up the button to the screen as below");
				strings_en.put(Constants.STR_DONT_ASK_AGAIN, "Don't ask again");
				strings_en.put(Constants.STR_DISMISS, "Dismiss");
			}

			if (images_en == null) {
				images_en = new HashMap<String, Integer>();

				images_en.put(Constants.IMG_FLOAT_BUTTON, R.drawable.float_button);
				images_en.put(Constants.IMG_LOGO_SM, R.drawable.logo_sm);
				images_en.put(Constants.IMG_BAR_HEADER, R.drawable.bar_header);
				images_en.put(Constants.IMG_DIALOG_TIPS, R.drawable.float_hide_tips_animation);
			}
		}
	}
}
