/*
 * Loads an offer list from the network, keeps it in memory, and shows it on request as a dialog
 * with an optional featured banner above a grid of offers. loadAd posts a request, and
 * mGetOfferWallResultListener parses the reply into gameModelFeatured and the static arrListGame.
 * When the banner's checksum has changed, the listener downloads the banner and checks it before
 * the ad counts as loaded. show builds the dialog only after isLoaded is set. Each click on an
 * offer posts its postback URL and then launches the offer's package. The listener, the dialog and
 * the grid adapter share the two loading flags and the parsed models.
 */
package com.caldaza.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.caldaza.ads.gui.ExpandableHeightGridView;
import com.caldaza.ads.utils.Constants;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.SharedPreferenceUtils;
import com.caldaza.ads.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OfferWall extends AbstractAd {

	public static String TAG = OfferWall.class.getSimpleName();
	private Activity activity;
	/**
	 * Set before each request and cleared on every path through the result listener, so loadAd
	 * ignores calls while a request or banner download is running.
	 */
	private boolean isLoading;
	/**
	 * Nothing in this class sets this back to false, so after one successful load, later loadAd
	 * calls return at once.
	 */
	private boolean isLoaded;
	private Dialog dialog;
	private ExpandableHeightGridView gridView;
	private View layoutFeatured;
	/**
	 * Created whenever the response has a "featured" key; its fields are filled only when that
	 * value is itself valid JSON. Without the key, the field keeps the value it had before.
	 */
	private OfferWallModel gameModelFeatured;

	/**
	 * Static, so all instances share it. Each parse replaces it, and GridGameAdapter reads it by
	 * position.
	 */
	private static ArrayList<OfferWallModel> arrListGame;

	/**
	 * Parses the offer-wall reply on completion and ends in exactly one onAdLoaded or
	 * onAdLoadedError call, unless no adListener is set.
	 */
	private NetUtils.ResultListener mGetOfferWallResultListener = new NetUtils.ResultListener() {

		@Override
		public void onPostExecute(String jsonResult) {
			try {
				Log.i(TAG, "jsonResult: " + jsonResult);
				// The checksum of the banner cached last, saved only with a banner whose bytes match
				// it.
				String oldCheckSum = SharedPreferenceUtils.getStringValue(activity, "shared_pref_offerwall_featured_checksum");
				// Entries whose package matches this app's own, ignoring case, are left out of the
				// grid.
				String appPackageName = Utils.getPackageName(activity);
				Log.i(TAG, "old check sum:" + oldCheckSum);
				// An invalid body clears isLoading and is reported, so loadAd may be called again.
				if (!Utils.isJSONValid(jsonResult)) {
					isLoading = false;
					if (adListener != null) {
						adListener.onAdLoadedError(new Exception("Invalid data."));
					}
					return;
				}
				// The raw reply is stored once it passes the JSON check, before any field is
				// parsed; nothing in this class reads it back.
				SharedPreferenceUtils.saveStringValue(activity, "shared_pref_offerwall", jsonResult);
				JSONObject obj = new JSONObject(jsonResult);
				JSONObject objItem;
				if (obj.has("featured")) {
					gameModelFeatured = new OfferWallModel();
					String featured = obj.getString("featured");
					if (Utils.isJSONValid(featured)) {
						JSONObject objFeatured = new JSONObject(featured);
						if (objFeatured.has("banner_checksum")) {
							String checkSum = objFeatured.getString("banner_checksum");
							gameModelFeatured.setCheckSum(checkSum);
						}
						if (objFeatured.has("banner_url")) {
							gameModelFeatured.setAppIcon(objFeatured.getString("banner_url"));
						}
						if (objFeatured.has("name")) {
							gameModelFeatured.setName(objFeatured.getString("name"));
						}
						if (objFeatured.has("package_name")) {
							gameModelFeatured.setPackageName(objFeatured.getString("package_name"));
						}
						if (objFeatured.has("downloaded")) {
							gameModelFeatured.setNumberDownloaded(objFeatured.getString("downloaded"));
						}
						if (objFeatured.has("postback_url")) {
							gameModelFeatured.setPostBackUrl(objFeatured.getString("postback_url"));
						}
					}
				}
				// getJSONArray throws when "normal" is missing. The catch below then reports the
				// exception and clears isLoading.
				JSONArray arrNormal = obj.getJSONArray("normal");
				arrListGame = new ArrayList<OfferWallModel>();
				for (int i = 0; i < arrNormal.length(); i++) {
					objItem = arrNormal.getJSONObject(i);
					OfferWallModel model = new OfferWallModel();
					if (objItem.has("app_icon")) {
						model.setAppIcon(objItem.getString("app_icon"));
					}
					if (objItem.has("name")) {
						model.setName(objItem.getString("name"));
					}
					if (objItem.has("downloaded")) {
						model.setNumberDownloaded(objItem.getString("downloaded"));
					}
					if (objItem.has("package_name")) {
						model.setPackageName(objItem.getString("package_name"));
					}
					if (objItem.has("postback_url")) {
						model.setPostBackUrl(objItem.getString("postback_url"));
					}
					// An entry without package_name is kept, because equalsIgnoreCase(null)
					// returns false.
					if (!appPackageName.equalsIgnoreCase(model.getPackageName())) {
						arrListGame.add(model);
					}
				}
				// The banner is downloaded only when no checksum is stored or the new one differs.
				// For example, a stored "ab12" and an incoming "ab12" skip the download and reuse
				// the cached image.
				if (gameModelFeatured != null
						&& (TextUtils.isEmpty(oldCheckSum) || !oldCheckSum.equals(gameModelFeatured.getCheckSum()))) {
					ImageDownloader loadImageTask = new ImageDownloader(new ImageDownloader.ResultListener() {

						@Override
						public void onPostExecute(byte[] arrayBytes) {
							// Base64 turns the bytes into a String so the image can be kept in
							// shared preferences.
							String imageBase64 = arrayBytes == null ? null : Base64.encodeToString(arrayBytes, Base64.DEFAULT);
							// The MD5 of the downloaded bytes must match banner_checksum, ignoring
							// case. The image and its checksum are cached and the ad marked loaded
							// only on a match; a failed download (null) is reported as corrupted.
							String downloadedCheckSum = arrayBytes == null ? null : Utils.getMD5CheckSumFromByteArray(arrayBytes);
							if (!TextUtils.isEmpty(downloadedCheckSum)
									&& downloadedCheckSum.equalsIgnoreCase(gameModelFeatured.getCheckSum())) {
								isLoaded = true;
								SharedPreferenceUtils.saveStringValue(activity, "shared_pref_offerwall_cache_featured", imageBase64);
								SharedPreferenceUtils.saveStringValue(activity, "shared_pref_offerwall_featured_checksum", gameModelFeatured.getCheckSum());
								if (adListener != null) {
									adListener.onAdLoaded();
								}
							} else {
								if (adListener != null) {
									adListener.onAdLoadedError(new Exception("Corrupted data."));
								}
							}
							// isLoading stays true for the whole download and is cleared here in
							// both outcomes.
							isLoading = false;
						}
					});
					// The banner URL came from the featured "banner_url" field.
					loadImageTask.execute(gameModelFeatured.getAppIcon());
				} else {
					// This path is reached when there is no featured offer or its checksum is
					// unchanged. A non-null featured model alone makes isEmptyData false.
					if (isEmptyData()) {
						if (adListener != null) {
							adListener.onAdLoadedError(new Exception("Empty data."));
						}
					} else {
						isLoaded = true;
						if (adListener != null) {
							adListener.onAdLoaded();
						}
					}
					isLoading = false;
				}

			} catch (Exception e) {
				isLoading = false;
				if (adListener != null) {
					adListener.onAdLoadedError(e);
				}
			}
		}

	};

	/**
	 * The activity serves as the context for preferences, network calls, the dialog and the layout
	 * inflater.
	 */
	public OfferWall(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void loadAd() {
		Log.i(TAG, "loadAd");
		if (isLoaded || isLoading) {
			return;
		}
		try {
			isLoading = true;
			// The unit id is sent with the request. The reply arrives later in
			// mGetOfferWallResultListener.
			NetUtils.postAsyc(activity, Constants.URL_GET_OFFERWALL, unitId, mGetOfferWallResultListener);
		} catch (Exception e) {
			e.printStackTrace();
			if (adListener != null) {
				adListener.onAdLoadedError(e);
			}
		}
	}

	@Override
	public boolean isLoaded() {
		Log.i(TAG, "isLoaded:" + isLoaded);
		return this.isLoaded;
	}

	@Override
	public boolean isShowing() {
		return this.dialog != null && this.dialog.isShowing();
	}

	@Override
	public void show() {
		Log.i(TAG, "show");
		if (!isLoaded() || isShowing() || isEmptyData()) {
			return;
		}
		initGUI();
		dialog.show();
	}

	@Override
	public void close() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	/**
	 * Builds a new dialog on every call and forwards its show and dismiss events to adListener as
	 * opened and closed. It then fills the featured section and attaches the offer grid.
	 */
	private void initGUI() {
		this.dialog = new Dialog(activity, R.style.CustomDialog);
		dialog.setContentView(R.layout.dialog_offerwall);
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				if (adListener != null) {
					adListener.onAdOpened();
				}
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				if (adListener != null) {
					adListener.onAdClosed();
				}
			}
		});

		dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		initViewFeatured();
		gridView = (ExpandableHeightGridView) dialog.findViewById(R.id.spotsView);
		gridView.setExpanded(true);
		// The adapter starts with no items of its own. Its overridden getCount and getView read
		// arrListGame directly.
		GridGameAdapter adapter = new GridGameAdapter(activity, R.id.grid_item_offerwall);
		gridView.setAdapter(adapter);
		final ScrollView sv = (ScrollView) dialog.findViewById(R.id.sc_spots);
		// Posted so the scroll runs after the first layout. The listener then removes itself, so
		// later layout passes leave the user's scroll alone.
		sv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				sv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				sv.post(new Runnable() {
					public void run() {
						sv.scrollTo(0, 0);
					}
				});
			}
		});
	}

	/**
	 * Hides the featured section when there is no featured model. The banner is decoded from the
	 * cached Base64, so if nothing is cached the image view is left empty.
	 */
	private void initViewFeatured() {
		layoutFeatured = dialog.findViewById(R.id.layout_featured);
		if (gameModelFeatured == null) {
			layoutFeatured.setVisibility(View.GONE);
		} else {
			layoutFeatured.setVisibility(View.VISIBLE);
			TextView tvName = (TextView) dialog.findViewById(R.id.tv_name_game);
			TextView tvNumber = (TextView) dialog.findViewById(R.id.tv_number);
			ImageView imgBanner = (ImageView) dialog.findViewById(R.id.img_featured);
			Button btnInstall = (Button) dialog.findViewById(R.id.btn_install);
			Button btnOpen = (Button) dialog.findViewById(R.id.btn_open);

			String imageBase64 = SharedPreferenceUtils.getStringValue(activity, "shared_pref_offerwall_cache_featured");
			final String packageName = gameModelFeatured.getPackageName();
			final String postBackUrl = gameModelFeatured.getPostBackUrl();
			if (!TextUtils.isEmpty(imageBase64)) {
				Bitmap bitmap = Utils.decodeBase64(imageBase64);
				float[] resizeImage = Utils.getProperSizeForFeaturedImage(activity, bitmap);
				// Scales the decoded bitmap to the width and height returned by
				// Utils.getProperSizeForFeaturedImage, index 0 and 1 respectively.
				Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) resizeImage[0], (int) resizeImage[1], true);
				imgBanner.setImageBitmap(newBitmap);
			}

			tvName.setText(gameModelFeatured.getName());
			tvNumber.setText(Utils.fomartNumber(gameModelFeatured.getNumberDownloaded()));
			// Only one of the two buttons is visible, chosen by whether the package is installed
			// when the dialog is built.
			if (Utils.isPackageInstalled(activity, packageName)) {
				btnInstall.setVisibility(View.INVISIBLE);
				btnOpen.setVisibility(View.VISIBLE);
			} else {
				btnInstall.setVisibility(View.VISIBLE);
				btnOpen.setVisibility(View.INVISIBLE);
			}

			// Every clickable area of the featured section does the same thing: post back first,
			// then launch the package.
			imgBanner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});
			btnInstall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});
			btnOpen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					// Open app from another app
					Utils.launchApplication(activity, packageName);
				}
			});
			imgBanner.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});
			dialog.findViewById(R.id.layout_featured_info).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});
		}
	}

	/**
	 * Builds one grid cell per offer in arrListGame, with the same install-or-open choice and
	 * click handling as the featured section.
	 */
	class GridGameAdapter extends ArrayAdapter<OfferWallModel> {

		public GridGameAdapter(Activity activity, int resourceID) {
			super(activity, resourceID);
		}

		@Override
		@SuppressLint({ "ViewHolder", "InflateParams" })
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new view is inflated on every call and convertView is not reused; the SuppressLint
			// annotation silences the matching lint warnings.
			LayoutInflater inflater = activity.getLayoutInflater();
			View v = inflater.inflate(R.layout.item_offerwall, null);
			final OfferWallModel gameModel = arrListGame.get(position);
			TextView tvName = (TextView) v.findViewById(R.id.tv_name_game);
			TextView tvNumber = (TextView) v.findViewById(R.id.tv_number);
			ImageView imgAppIcon = (ImageView) v.findViewById(R.id.img_app_icon);
			Button btnInstall = (Button) v.findViewById(R.id.btn_install);
			Button btnOpen = (Button) v.findViewById(R.id.btn_open);

			// UrlImageViewHelper loads the icon URL into the image view.
			UrlImageViewHelper.setUrlDrawable(imgAppIcon, gameModel.getAppIcon());
			tvName.setText(gameModel.getName());
			tvNumber.setText(Utils.fomartNumber(gameModel.getNumberDownloaded()));
			final String packageName = gameModel.getPackageName();
			final String postBackUrl = gameModel.getPostBackUrl();
			if (Utils.isPackageInstalled(activity, packageName)) {
				btnOpen.setVisibility(View.VISIBLE);
				btnInstall.setVisibility(View.INVISIBLE);
			} else {
				btnOpen.setVisibility(View.INVISIBLE);
				btnInstall.setVisibility(View.VISIBLE);
			}
			btnInstall.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});
			btnOpen.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					// Open app from another app
					Utils.launchApplication(activity, packageName);
				}
			});
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl, packageName);
					Utils.launchApplication(activity, packageName);
				}
			});
			return v;
		}

		@Override
		public int getCount() {
			return arrListGame.size();
		}
	}

	/**
	 * Posts "installed" as "1" or "0", measured at click time before the launch, to the offer's
	 * postback URL. No result listener is passed, so the reply is ignored, and a thrown exception
	 * is only printed.
	 */
	private void postBack(Activity activity, String url, String packageName) {
		try {
			String installedValue = (Utils.isPackageInstalled(activity, packageName)) ? "1" : "0";
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("installed", installedValue);
			NetUtils.postAsyc(activity, url, unitId, params, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only when there is no featured offer and the normal list is null or empty.
	 */
	private boolean isEmptyData() {
		return gameModelFeatured == null && (arrListGame == null || arrListGame.isEmpty());
	}
}
