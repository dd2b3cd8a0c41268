/*
 * Turns a JSON offer-wall response into one optional featured entry plus a list of other apps,
 * then builds a scrollable view that shows them with install or open buttons. The server result
 * arrives through mGetOfferWallResultListener, which fills gameModelFeatured and arrListGame and
 * caches the raw JSON. When the featured checksum differs from the stored one, it downloads the
 * banner before reporting to adListener. getView reads those fields and the cached Base64 banner
 * from preferences, so it depends on a completed load. Each click handler shown posts the entry's
 * install state to its postback URL with unitId and then launches the package.
 */
package com.caldaza.ads;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;
import com.caldaza.ads.gui.ExpandableHeightGridView;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.SharedPreferenceUtils;
import com.caldaza.ads.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides methods to set information, callback of OfferWall
 */
class OfferWallView extends View {

	public static String TAG = OfferWallView.class.getSimpleName();

	protected String unitId;
	protected AdListener adListener;
	private Activity activity;
	/**
	 * Set true exactly where onAdLoaded is reported.
	 */
	private boolean isLoaded;
	private boolean isLoading;
	private View view;
	private View layoutFeatured;
	/**
	 * Static, so shared by all instances; each valid response replaces it with a new list, and
	 * getView hands that same list object to the adapter.
	 */
	private static ArrayList<OfferWallModel> arrListGame;
	/**
	 * Null until a response with a "featured" key arrives; while null, getView hides the featured
	 * layout and the listener skips the banner download.
	 */
	private OfferWallModel gameModelFeatured;
	private ExpandableHeightGridView gridView;

	/**
	 * Parses the server response and reports to adListener, either directly or later from the
	 * banner download callback.
	 */
	private NetUtils.ResultListener mGetOfferWallResultListener = new NetUtils.ResultListener() {

		@Override
		public void onPostExecute(String jsonString) {

			try {
				Log.i(TAG, "jsonResult: " + jsonString);
				// The checksum of the banner cached last, saved only with a banner whose bytes
				// match it.
				String oldCheckSum = SharedPreferenceUtils.getStringValue(activity, "shared_pref_offerwall_featured_checksum");
				String appPackageName = Utils.getPackageName(activity);
				Log.i(TAG, "old check sum:" + oldCheckSum);
				// Invalid JSON skips all parsing and falls through to the "Invalid data." report
				// below; the raw string is cached only after this check passes.
				if (Utils.isJSONValid(jsonString)) {
					SharedPreferenceUtils.saveStringValue(activity, "shared_pref_offerwall", jsonString);
					JSONObject obj = new JSONObject(jsonString);
					//Extract data
					if (obj.has("featured")) {
						gameModelFeatured = new OfferWallModel();
						// The value is read as a string and validated again, so a malformed
						// featured object leaves gameModelFeatured non-null but with no fields
						// set.
						String featured = obj.getString("featured");
						if(Utils.isJSONValid(featured)){
							JSONObject objFeatured = new JSONObject(featured);
							// Each key is optional; a missing one leaves that model field unset.
							if (objFeatured.has("banner_checksum")) {
								String checkSum = objFeatured.getString("banner_checksum");
								gameModelFeatured.setCheckSum(checkSum);
							}
							
							if (objFeatured.has("banner_url")) {
								gameModelFeatured.setAppIcon(objFeatured.getString("banner_url"));
							}
							if(objFeatured.has("name")){
								gameModelFeatured.setName(objFeatured.getString("name"));
							}
							if (objFeatured.has("package_name")) {
								gameModelFeatured.setPackageName(objFeatured.getString("package_name"));
							}
							if (objFeatured.has("downloaded")) {
								gameModelFeatured.setNumberDownloaded(objFeatured.getString("downloaded"));
							}
							if(objFeatured.has("postback_url")){
								gameModelFeatured.setPostBackUrl(objFeatured.getString("postback_url"));
							}
						}

					}
					// getJSONArray throws when "normal" is missing or not an array, and the catch
					// below reports that as an error even if a featured entry was parsed.
					JSONArray arrNormal = obj.getJSONArray("normal");
					// A new list on each response, so entries never accumulate across loads.
					arrListGame = new ArrayList<OfferWallModel>();
					for (int i = 0; i < arrNormal.length(); i++) {
						JSONObject objGame = arrNormal.getJSONObject(i);
						OfferWallModel model = new OfferWallModel();
						if(objGame.has("app_icon")){
							model.setAppIcon(objGame.getString("app_icon"));
						}
						if (objGame.has("name")) {
							model.setName(objGame.getString("name"));
						}
						if (objGame.has("downloaded")) {
							model.setNumberDownloaded(objGame.getString("downloaded"));
						}
						if (objGame.has("package_name")) {
							model.setPackageName(objGame.getString("package_name"));
						}
						if(objGame.has("postback_url")){
							model.setPostBackUrl(objGame.getString("postback_url"));
						}
						
						// skip the host app itself
						if(!appPackageName.equalsIgnoreCase(model.getPackageName())){
							arrListGame.add(model);
						}
						
					}

					// download the featured banner only when its checksum changed
					if ((gameModelFeatured != null) && (TextUtils.isEmpty(oldCheckSum) || !oldCheckSum.equals(gameModelFeatured.getCheckSum()))) {
						ImageDownloader loadImageTask = new ImageDownloader(new ImageDownloader.ResultListener() {

							@Override
							public void onPostExecute(byte[] arrayBytes) {
								// Both values stay null when the download fails, which sends
								// control to the error branch.
								String imageBase64 = arrayBytes == null ? null : Base64.encodeToString(arrayBytes, Base64.DEFAULT);

								String downloadedCheckSum = arrayBytes == null ? null : Utils.getMD5CheckSumFromByteArray(arrayBytes);
								// The banner and its checksum are cached and the load reported only
								// when the MD5 of the downloaded bytes matches the advertised
								// checksum, compared ignoring case. Otherwise, a failed download
								// (null) too, the old cached banner stays in preferences.
								if (!TextUtils.isEmpty(downloadedCheckSum) && downloadedCheckSum.equalsIgnoreCase(gameModelFeatured.getCheckSum())) {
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

								isLoading = false;//reset downloader flag here
							}
						});
						// Runs asynchronously against banner_url; the callback above fires later,
						// so isLoading is cleared below before the banner result is known.
						loadImageTask.execute(gameModelFeatured.getAppIcon());
					} else if((gameModelFeatured == null) && ((arrListGame == null) || arrListGame.isEmpty()) ){
						if (adListener != null) {
							adListener.onAdLoadedError(new Exception("Empty data."));
						}
					} else{
						isLoaded = true;
						if (adListener != null) {
							adListener.onAdLoaded();
						}
					}

					isLoading = false;
					
					// Returning here limits the "Invalid data." report below to the non-JSON case.
					return;
				}
				isLoading = false;
				if (adListener != null) {
					adListener.onAdLoadedError(new Exception("Invalid data."));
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
	 * Sets the adUnitId of OfferWall.
	 * 
	 * @param unitId
	 *            the adUnitId to get data from server.
	 */
	public void setAdUnitId(String unitId) {
		this.unitId = unitId;
	}

	/**
	 * Sets an AdListener on the OfferWall, which is notified when loading succeeds or fails.
	 * 
	 * @param adListener
	 *            Callback interface for OfferWall.
	 */

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public OfferWallView(Context context) {

		super(context);
		// The cast throws ClassCastException unless the context is an Activity; the activity is
		// used for preferences, inflation and launching apps.
		activity = (Activity) context;
	}

	/**
	 * Inflates a fresh layout on each call and binds it to the current gameModelFeatured and
	 * arrListGame, so it needs a load to have completed first.
	 */
	public View getView() {
		view = LayoutInflater.from(activity).inflate(R.layout.view_offerwall, null);
		initViewFeatured();
		gridView = (ExpandableHeightGridView) view.findViewById(R.id.spotsView);
		gridView.setExpanded(true);

		GridGameAdapter adapter = new GridGameAdapter(activity, R.id.grid_item_offerwall, arrListGame);
		gridView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		ScrollView sv = (ScrollView) view.findViewById(R.id.sc_spots);
		sv.scrollTo(0, 0);
		return view;
	}

	/**
	 * Relies on view having just been inflated by getView.
	 */
	private void initViewFeatured() {
		layoutFeatured = view.findViewById(R.id.layout_featured);
		if (gameModelFeatured == null) {
			layoutFeatured.setVisibility(View.GONE);
		} else {
			layoutFeatured.setVisibility(View.VISIBLE);

			TextView tvName = (TextView) view.findViewById(R.id.tv_name_game);
			TextView tvNumber = (TextView) view.findViewById(R.id.tv_number);
			ImageView imgBanner = (ImageView) view.findViewById(R.id.img_featured);
			Button btnInstall = (Button) view.findViewById(R.id.btn_install);
			Button btnOpen = (Button) view.findViewById(R.id.btn_open);

			// The banner comes from the preference cache rather than banner_url, so it shows the
			// last download whose checksum matched.
			final String imageBase64 = SharedPreferenceUtils.getStringValue(activity, "shared_pref_offerwall_cache_featured");
			final String packageName = gameModelFeatured.getPackageName();
			
			final String postBackUrl = gameModelFeatured.getPostBackUrl();
			if (!TextUtils.isEmpty(imageBase64)) {
				Bitmap bitmap = Utils.decodeBase64(imageBase64);
				// Index 0 is used as the width and index 1 as the height, both truncated to int
				// for scaling.
				float[] resizeImage = Utils.getProperSizeForFeaturedImage(activity, bitmap);
				Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, (int) resizeImage[0], (int) resizeImage[1], true);
				imgBanner.setImageBitmap(newBitmap);
			}
			tvName.setText(gameModelFeatured.getName());
			tvNumber.setText(Utils.fomartNumber(gameModelFeatured.getNumberDownloaded()));

			// Install and Open swap with INVISIBLE rather than GONE, so both keep their space in
			// the layout.
			if (Utils.isPackageInstalled(activity, packageName)) {
				btnInstall.setVisibility(View.INVISIBLE);
				btnOpen.setVisibility(View.VISIBLE);

			} else {
				btnInstall.setVisibility(View.VISIBLE);
				btnOpen.setVisibility(View.INVISIBLE);
			}

			// The banner, both buttons and the whole featured layout all run the same postback
			// followed by a launch.
			imgBanner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl,packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			btnInstall.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl,packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			btnOpen.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl,packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			imgBanner.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl,packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			layoutFeatured.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl,packageName);
					Utils.launchApplication(activity, packageName);
				}
			});
		}
	}

	/**
	 * Builds grid cells from the list given at construction; arrayListGame is the same list passed
	 * to super, and getCount reads its size.
	 */
	class GridGameAdapter extends ArrayAdapter<OfferWallModel> {

		private Activity activity;
		private ArrayList<OfferWallModel> arrayListGame = new ArrayList<OfferWallModel>();
		boolean checked = false;
		int count = 0;

		public GridGameAdapter(Activity activity, int resourceID,
				ArrayList<OfferWallModel> arrayList) {
			super(activity, resourceID, arrayList);
			this.activity = activity;
			this.arrayListGame = arrayList;
		}

		@SuppressLint({ "ViewHolder", "InflateParams" }) 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// A new cell is inflated on each call and convertView is not used, so each cell's
			// buttons show the install state at the moment it is drawn.
			View v = inflater.inflate(R.layout.item_offerwall, null);

			final OfferWallModel gameModel = arrayListGame.get(position);
			TextView tvName = (TextView) v.findViewById(R.id.tv_name_game);
			TextView tvNumber = (TextView) v.findViewById(R.id.tv_number);
			ImageView imgAppIcon = (ImageView) v.findViewById(R.id.img_app_icon);
			Button btnInstall = (Button) v.findViewById(R.id.btn_install);
			Button btnOpen = (Button) v.findViewById(R.id.btn_open);

			// Loads the icon from its URL through UrlImageViewHelper, which sets the drawable on
			// this view.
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

			btnInstall.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl,packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			btnOpen.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl,packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			v.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					postBack(activity, postBackUrl,packageName);
					Utils.launchApplication(activity, packageName);
				}
			});

			return v;
		}

		@Override
		public int getCount() {
			return arrayListGame.size();
		}

	}

	/**
	 * Sends "installed" as "1" or "0" from the package state at click time; callers run it before
	 * launchApplication, so the flag shows the state before the launch. Any exception is printed
	 * and swallowed, so the launch still happens.
	 */
	private void postBack(Activity activity, String url, String packageName) {

		try {
			String installed = "0";
			if(Utils.isPackageInstalled(activity, packageName)){
				installed = "1";
				
			}
			HashMap<String, String> params = new HashMap<String, String>();

			
			params.put("installed", installed);
			// Posts with unitId and a null result listener, so the response is not handled here.
			NetUtils.postAsyc(activity, url,unitId, params, null);
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	
}
