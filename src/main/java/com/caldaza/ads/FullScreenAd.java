/*
 * Loads a popup ad and shows it in a full-screen dialog. loadAd posts the unit id to a server,
 * reads a JSON description into a FullScreenAdModel, and then either reuses the image already
 * cached in shared preferences when the stored checksum matches, or downloads the banner, checks
 * its MD5 against the reply and caches it as Base64. The isLoaded and isLoading flags are shared
 * by the network callbacks and the public methods. Callers are expected to call loadAd, wait for
 * onAdLoaded, then call show, which renders the cached image as a scaled bitmap or an animated GIF
 * and turns a click into a postback plus an app launch or browser visit.
 */
package com.caldaza.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.caldaza.ads.gui.GifImageView;
import com.caldaza.ads.utils.Constants;
import com.caldaza.ads.utils.GifUtils;
import com.caldaza.ads.utils.NetUtils;
import com.caldaza.ads.utils.SharedPreferenceUtils;
import com.caldaza.ads.utils.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class FullScreenAd extends AbstractAd {

    private final static String TAG = FullScreenAd.class.getSimpleName();

    private FullScreenAdModel objectFullAds;
    private Activity activity;
    private Dialog dialog;
    private View rootView;
    private ImageButton btnClose;
    private GifImageView image;

    /**
     * isLoading blocks a second request while one is in flight; isLoaded is never reset in this
     * class, so after one successful load later loadAd calls do nothing.
     */
    private boolean isLoaded, isLoading;

    public FullScreenAd(Activity activity) {
        this.activity = activity;
    }

    /**
     * Handles the server reply; any JSON or other exception falls to the catch below and is
     * reported through onAdLoadedError.
     */
    private NetUtils.ResultListener mGetDataResultListener = new NetUtils.ResultListener() {

        @Override
        public void onPostExecute(String result) {
            try {
                Log.i(TAG, "onPostExecute:" + result);
                // A new model replaces the previous one, so keys missing from this reply leave
                // their fields unset rather than keeping older values.
                objectFullAds = new FullScreenAdModel();
                JSONObject jsonObject = new JSONObject(result);

                if (jsonObject.has("banner_url")) {
                    objectFullAds.setBannerUrl(jsonObject.getString("banner_url"));
                }
                if (jsonObject.has("postback_url")) {
                    objectFullAds.setPostBackUrl(jsonObject.getString("postback_url"));
                }

                if (jsonObject.has("package_name")) {
                    objectFullAds.setPackageName(jsonObject.getString("package_name"));
                }

                if (jsonObject.has("banner_checksum")) {
                    objectFullAds.setCheckSum(jsonObject.getString("banner_checksum"));
                }

                if (jsonObject.has("status")) {
                    objectFullAds.setStatus(jsonObject.getString("status"));
                }

                if (jsonObject.has("open_url")) {
                    objectFullAds.setExternalUrl(jsonObject.getString("open_url"));
                }

                // A non-empty stored checksum equal to the reply's banner_checksum, ignoring case,
                // counts as the image already being cached, so no download happens; an empty or
                // missing stored value always forces a download.
                String oldChecksum = SharedPreferenceUtils.getStringValue(activity, "shared_pref_popup_checksum");
                if (!TextUtils.isEmpty(oldChecksum) && oldChecksum.equalsIgnoreCase(objectFullAds.getCheckSum())) {
                    isLoaded = true;
                    isLoading = false;
                    if (adListener != null) {
                        adListener.onAdLoaded();
                    }
                } else {
                    // Download path: the bytes are marked loaded and cached only if their MD5
                    // matches the reply's checksum, so a failed or mismatched download leaves the
                    // earlier cache in place and isLoaded false.
                    ImageDownloader loadImageTask = new ImageDownloader(new ImageDownloader.ResultListener() {
                        @Override
                        public void onPostExecute(byte[] arrayBytes) {
                            if (arrayBytes != null) {
                                String imageBase64 = Base64.encodeToString(arrayBytes, Base64.DEFAULT);
                                String downloadedCheckSum = Utils.getMD5CheckSumFromByteArray(arrayBytes);

                                if (!TextUtils.isEmpty(downloadedCheckSum) && downloadedCheckSum.equalsIgnoreCase(objectFullAds.getCheckSum())) {
                                    isLoaded = true;
                                    SharedPreferenceUtils.saveStringValue(activity, "shared_pref_popup_cache", imageBase64);

                                    if (adListener != null) {
                                        adListener.onAdLoaded();
                                    }
                                } else if (adListener != null) {
                                    adListener.onAdLoadedError(new Exception("Corrupted data."));
                                }
                            } else if (adListener != null) {
                                adListener.onAdLoadedError(new Exception("Download failed."));
                            }
                            // Cleared on every download outcome so a later loadAd can retry after
                            // an error.
                            isLoading = false;
                        }

                    });
                    loadImageTask.execute(objectFullAds.getBannerUrl());
                }
            } catch (Exception e) {
                // Clears the in-flight flag so the failure does not block future loadAd calls.
                isLoading = false;
                if (adListener != null) {
                    adListener.onAdLoadedError(e);
                }
            }

        }
    };

    @Override
    public void loadAd() {
        Log.i(TAG, "loadAd");
        // Calls made while a request is pending, or after a successful load, return without
        // contacting the server.
        if (!isLoaded && !isLoading) {
            try {
                // Set before the request so a second call arriving before the reply is ignored.
                isLoading = true;
                NetUtils.postAsyc(activity, Constants.URL_GET_POPUP, unitId, mGetDataResultListener);
            } catch (Exception e) {
                isLoading = false;
                if (adListener != null) {
                    adListener.onAdLoadedError(e);
                }
            }
        }
    }

    @Override
    public boolean isLoaded() {
        return isLoaded;
    }

    @Override
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public void show() {
        // Proceeds only when loaded and no dialog is visible; initGUI builds a new dialog each
        // time this passes.
        if (!isShowing() && isLoaded()) {

            initGUI();

            // Only status "1" is displayed; any other or missing status leaves the new dialog
            // unshown and no listener callback fires.
            if ("1".equals(objectFullAds.getStatus())) {
                // Views are updated and the dialog shown from the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String imageBase64 = SharedPreferenceUtils.getStringValue(activity, "shared_pref_popup_cache");
                        // With no cached image nothing is shown and the dialog stays hidden.
                        if (imageBase64 != null) {
                            byte[] arraysByte = Base64.decode(imageBase64, Base64.DEFAULT);
                            if (!GifUtils.isGif(arraysByte)) {
                                Bitmap bitmaps = Utils.decodeBase64(imageBase64);
                                // The size comes back as width and height floats; the int casts
                                // below truncate them, so for example 600.7 by 400.2 yields a 600
                                // by 400 bitmap.
                                float[] resizeImage = Utils.getProperSizeForPopupImage(activity, bitmaps);

                                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmaps, (int) resizeImage[0], (int) resizeImage[1], true);
                                Log.i(TAG, "width :" + resizeImage[0] + " , height :" + resizeImage[1]);

                                image.setImageBitmap(newBitmap);
                            } else {
                                image.setBytes(arraysByte);
                                image.startAnimation();
                                long currentNewTime = System.currentTimeMillis() + 950;
                                while (System.currentTimeMillis() <= currentNewTime) {
                                    // busy-wait for 950 ms
                                }
                            }

                            // A click first sends the postback, then opens the external URL when
                            // the reply had no package name or launches that package otherwise,
                            // and finally dismisses, which fires onAdClosed.
                            image.setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    postBack(activity, objectFullAds.getPostBackUrl(), objectFullAds.getPackageName());

                                    if (TextUtils.isEmpty(objectFullAds.getPackageName())) {
                                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(objectFullAds.getExternalUrl()));
                                        activity.startActivity(browserIntent);
                                    } else {
                                        Utils.launchApplication(activity, objectFullAds.getPackageName());
                                    }

                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void close() {
        // Does nothing when show has never built a dialog.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Each call creates a fresh dialog; its show and dismiss listeners map to onAdOpened and
     * onAdClosed, so every dismissal path (root tap, close button, image click, close) reports
     * onAdClosed.
     */
    private void initGUI() {
        dialog = new Dialog(activity, R.style.CustomDialog);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_ads);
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

        rootView = dialog.findViewById(R.id.layout_root);
        image = (GifImageView) dialog.findViewById(R.id.imageView);
        btnClose = (ImageButton) dialog.findViewById(R.id.btn_close);

        // Tapping anywhere on the root layout dismisses the ad, as the close button does.
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Sends whether the advertised package is installed, as "1" or "0", to the postback URL
     * together with the unit id; no result listener is given, and any exception is only printed so
     * the click flow continues.
     */
    private void postBack(Activity activity, String url, String packageName) {
        try {
            String installed = Utils.isPackageInstalled(activity, packageName) ? "1" : "0";

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("installed", installed);

            NetUtils.postAsyc(activity, url, unitId, params , null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
