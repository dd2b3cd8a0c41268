/*
 * Runs the native side of the login flows that the web page asks for. It stores the session data
 * the page sends, and it starts guest, Facebook and Google sign-in, then posts each token or
 * account name back through the web fragment. One shared instance holds the GoogleApiClient, the
 * Facebook CallbackManager and the last activity and fragment, so later asynchronous callbacks use
 * whatever those fields held when the latest flow started. The host activity must forward its
 * activity results to handleActivityResult. Results are reported as a local broadcast with
 * category "login", and failures add status false and a message.
 */
package com.caldaza.js;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.caldaza.gui.CaldaZaWebFragment;
import com.caldaza.utils.Constants;
import com.caldaza.utils.DeviceUtils;
import com.caldaza.utils.SharedPreferenceUtils;
import com.caldaza.utils.Utils;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public final class CmdLogin {

    private static final String TAG = CmdLogin.class.getSimpleName();

    /**
     * Created on the first getInstance call and then kept in this static field, so every caller
     * shares the same Google client, Facebook callback state and flags.
     */
    private static CmdLogin INSTANCE;


    /**
     * Rebuilt by each Google flow after the previous client is disconnected. It stays null until a
     * Google flow has run.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * True while a resolution screen started by onConnectionFailed is showing. Connection failures
     * that arrive meanwhile then only hide the loading dialog instead of launching a second
     * screen.
     */
    private boolean mIsResolving = false;
    /**
     * Set when a Google flow starts. It is cleared once connected or when the user backs out of
     * the resolution screen, so a retry that fails again does not reopen that screen.
     */
    private boolean mShouldResolve = false;

    /**
     * Created anew by initFacebook, so it stays null until a Facebook flow has started.
     */
    private CallbackManager callbackManager;

    /**
     * Set by initFacebook and by the Google flows, then read later by the callbacks and by
     * GetIdTokenTask. They therefore always refer to the caller of the most recent flow.
     */
    private Activity activity;
    private CaldaZaWebFragment webFragment;


    private CmdLogin() {

    }


    public static CmdLogin getInstance(){
        if ( INSTANCE == null ){
            INSTANCE = new CmdLogin();
        }
        return INSTANCE;
    }


    /**
     * The host activity must call this from onActivityResult; request codes other than the two
     * below are ignored. For the Play services code, any result other than RESULT_OK clears
     * mShouldResolve before reconnecting. For example, if the user cancels the account picker, the
     * reconnect fails again, onConnectionFailed takes its else branch and only hides the loading
     * dialog.
     */
    public void handleActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        Log.d(TAG, "onActivityResult:" + requestCode + ":" + resultCode + ":" + data);
        switch (requestCode) {
            case Constants.REQUEST_CODE_LOGIN_PLAY_SERVICES:
                if (resultCode != Activity.RESULT_OK) {
                    mShouldResolve = false;
                }
                mIsResolving = false;
                mGoogleApiClient.connect();
                break;

            case Constants.REQUEST_CODE_FACEBOOK:
                // getInstance returns this same object, so this is the CallbackManager that
                // initFacebook registered with LoginManager.
                getInstance().callbackManager.onActivityResult(requestCode, resultCode, data);
                break;

        }
    }



    /**
     * Clears the stored session keys, WebView cookies and the Facebook login. When a Google client
     * is connected, it also clears that client's default account so the next Google sign-in asks
     * for an account again.
     */
    public void logout(Activity activity){
        SharedPreferenceUtils.removeValue(activity, "caldaza_maccess_token");
        SharedPreferenceUtils.removeValue(activity, "caldaza_user_info");
        SharedPreferenceUtils.removeValue(activity, "roleid");
        SharedPreferenceUtils.removeValue(activity, "rolename");
        SharedPreferenceUtils.removeValue(activity, "areaid");
        SharedPreferenceUtils.removeValue(activity, "areaname");
        SharedPreferenceUtils.removeValue(activity, "caldaza_token_expire");
        SharedPreferenceUtils.removeValue(activity, "shared_pref_cookie_caldaza");


        // Removes both session and persistent WebView cookies, so the page reloads without the
        // previous server session.
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();

        // The Facebook SDK is initialized here because logout can run before any Facebook flow has
        // called initFacebook.
        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        LoginManager.getInstance().logOut();

        if ( mGoogleApiClient!=null && mGoogleApiClient.isConnected() ){
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }
    /**
     * Stores the login data sent by the web page and broadcasts the login event.
     *
     * @param activity
     * @param webFragment
     * @param params : JSON with "User", "maccess_token", "token_expire" and optionally "login_daily"
     */
    void mobLoginSuccess(Activity activity, CaldaZaWebFragment webFragment, String params){
        // getString throws JSONException when params is not JSON or a required key is missing.
        // Values saved before that point stay saved. For example, params with User and
        // maccess_token but no token_expire stores both of those values and then broadcasts a
        // failure. The success broadcast carries no status extra.
        Log.i(TAG, "mobLoginSuccess");
        try {

            JSONObject objJson = new JSONObject(params);
            SharedPreferenceUtils.saveStringValue(activity, "caldaza_user_info", objJson.getString("User"));
            SharedPreferenceUtils.saveStringValue(activity, "caldaza_maccess_token", objJson.getString("maccess_token"));
            SharedPreferenceUtils.saveStringValue(activity, "caldaza_token_expire", objJson.getString("token_expire"));

            // When login_daily is absent, any value stored by an earlier login stays as it was.
            if ( objJson.has("login_daily") ){
                SharedPreferenceUtils.saveStringValue(activity, "caldaza_login_daily", objJson.getString("login_daily"));
            }

            Intent intent = new Intent("com.caldaza.broadcast");
            intent.putExtra("category", "login");
            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);

            Utils.hideLoading();
        } catch (JSONException e) {
            e.printStackTrace();

            handleException(activity, e.getMessage());
        }
    }


    /**
     * Logs in as guest using the unique device id.
     *
     * @param activity
     * @param webFragment
     * @param params
     */
    void mobLoginGuest(Activity activity, CaldaZaWebFragment webFragment, String params) {
        Log.i(TAG, "mobLoginGuest");

        try {
            Utils.showLoading(activity, "Please wait", "Logging in");
            String mac_address = DeviceUtils.getUniqueDeviceID(activity);
            // key is the SHA checksum from Utils.getSHACheckSum of the device id with a fixed
            // suffix appended, and the request carries both values.
            String key = Utils.getSHACheckSum(mac_address+"abc");
            HashMap<String, String> mapPost = new HashMap<String, String>();
            mapPost.put("mac_address", mac_address);
            mapPost.put("key", key);
            // After a successful post the loading dialog stays up until mobLoginSuccess or
            // handleException hides it. Any exception from the post becomes a failure broadcast.
            webFragment.postUrlWithMobHeaders(Constants.URL_RECEIVE_MAC_ADDRESS, mapPost);

        } catch (Exception e) {
            e.printStackTrace();

            handleException(activity, e.getMessage());
        }

    }


    /**
     * Starts a Facebook login.
     *
     * @param activity
     * @param webFragment
     * @param params
     */
    void mobLoginFacebook(Activity activity, CaldaZaWebFragment webFragment, String params){
        Log.i(TAG, "mobLoginStartFb:" + params);

        Utils.showLoading(activity, "Please wait", "Connecting to your Facebook account");

        // initFacebook must run before the login call so that a fresh CallbackManager is
        // registered with mFacebookCallback.
        initFacebook(activity, webFragment);

        // The LOGIN marker is kept in preferences so that mFacebookCallback, which runs after the
        // Facebook screen returns, posts to the plain login endpoint.
        SharedPreferenceUtils.saveStringValue(activity, "is_update_facebook", "LOGIN");
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }



    /**
     * Starts a Facebook login to upgrade the current account.
     *
     * @param activity
     * @param webFragment
     * @param params
     */
    void mobUpgradeFacebook(Activity activity, CaldaZaWebFragment webFragment, String params){
        Log.i(TAG, "mobFacebookForUpdate:" + params);

        Utils.showLoading(activity, "Please wait", "Connecting to your Facebook account");

        initFacebook(activity, webFragment);

        // This is the only step that differs from mobLoginFacebook. The UPDATE marker makes
        // mFacebookCallback send the token to the account-update endpoint instead.
        SharedPreferenceUtils.saveStringValue(activity, "is_update_facebook", "UPDATE");
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }



    /**
     * Shared by both Facebook flows, and the marker stored in preferences tells them apart.
     * onSuccess leaves the marker in place, while cancel and error remove it and only hide the
     * loading dialog, sending no failure broadcast.
     */
    private FacebookCallback<LoginResult> mFacebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            AccessToken accessToken = loginResult.getAccessToken();
            Log.i(TAG, "LoginManager::onSuccess");

            HashMap<String, String> map_post = new HashMap<String, String>();

            String is_update_fb = SharedPreferenceUtils.getStringValue(activity, "is_update_facebook");
            String url = Constants.URL_RECEIVE_ACCESS_TOKEN;
            // For example, after mobUpgradeFacebook the marker is "UPDATE", so the request becomes
            // {"token": <Facebook token>} sent to URL_UPDATE_FROM_FACEBOOK. Any other marker sends
            // {"access_token": ...} to URL_RECEIVE_ACCESS_TOKEN.
            if(is_update_fb.equals("UPDATE")){
                url = Constants.URL_UPDATE_FROM_FACEBOOK;
                map_post.put("token", accessToken.getToken());
            }
            else{
                map_post.put("access_token", accessToken.getToken());
            }

            try {
                webFragment.postUrlWithMobHeaders(url, map_post);
            } catch (InterruptedException e) {
                e.printStackTrace();
                handleException(activity, e.getMessage());
            } catch (ExecutionException e) {
                e.printStackTrace();
                handleException(activity, e.getMessage());
            }
        }

        @Override
        public void onCancel() {
            Log.i(TAG, "LoginManager::onCancel");
            SharedPreferenceUtils.removeValue(activity, "is_update_facebook");
            Utils.hideLoading();
        }

        @Override
        public void onError(FacebookException exception) {
            Log.i(TAG, "LoginManager::onError");
            exception.printStackTrace();
            SharedPreferenceUtils.removeValue(activity, "is_update_facebook");
            Utils.hideLoading();
        }
    };


    /**
     * Starts a Google Play login.
     *
     * @param activity
     * @param webFragment
     * @param params
     */
    void mobLoginGooglePlay(Activity activity, CaldaZaWebFragment webFragment, String params) {
        // Connecting is asynchronous. The account name is posted by mConnectionCallbacks once
        // connected, and failures go to mOnConnectionFailedListener.
        Log.i(TAG, "mobLoginGooglePlay");
        try {
            Utils.showLoading(activity, "Please wait", "Connecting to your Google Play account");

            this.activity = activity;
            this.webFragment = webFragment;

            if (mGoogleApiClient != null) {
                // Disconnecting the old client first stops callbacks from a previous flow from
                // acting on the shared fields.
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mOnConnectionFailedListener)
                    .addApi(Plus.API)
                    .addScope(new Scope("profile"))
                    .build();

            // This allows onConnectionFailed to launch a resolution screen, such as the account
            // picker, for this attempt.
            mShouldResolve = true;
            mGoogleApiClient.connect();
        }
        catch (Exception e){
            e.printStackTrace();

            handleException(activity, e.getMessage());
        }
    }




    /**
     * Works like mobLoginGooglePlay but requests the extra Plus scopes and connects with
     * mGGAccountConnectionCallbacks. Those callbacks exchange the account for an ID token rather
     * than posting the account name.
     */
    void mobLoginGoogleAccount(Activity activity, CaldaZaWebFragment webFragment, String params) {
        Log.i(TAG, "mobLoginGoogleAccount");
        try {
            Utils.showLoading(activity, "Please wait", "Connecting to your Google account");

            this.activity = activity;
            this.webFragment = webFragment;

            if (mGoogleApiClient != null) {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(mGGAccountConnectionCallbacks)
                    .addOnConnectionFailedListener(mOnConnectionFailedListener)
                    .addApi(Plus.API)
                    .addScope(new Scope("profile"))
                    .addScope(new Scope("https://www.googleapis.com/auth/plus.login"))
                    .addScope(new Scope("https://www.googleapis.com/auth/plus.me"))
                    .build();

            mShouldResolve = true;
            mGoogleApiClient.connect();

        }
        catch (Exception e){
            e.printStackTrace();

            handleException(activity, e.getMessage());
        }
    }







    /**
     * Logs the key hashes, initializes the Facebook SDK and registers the login callback.
     *
     * @param activity
     * @param webFragment
     */
    private void initFacebook(Activity activity, CaldaZaWebFragment webFragment){
        this.activity = activity;
        this.webFragment = webFragment;

        // Get KeyHash code
        try {
            // The SHA digest of each signing certificate is logged in Base64, which is the key
            // hash form the Facebook app settings take. Failures are ignored because the digest is
            // only logged.
            String packagename = activity.getPackageName();
            PackageInfo info = activity.getPackageManager().getPackageInfo(packagename, PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.i(TAG, "Facebook hash key = " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {}

        FacebookSdk.sdkInitialize(activity.getApplicationContext());
        FacebookSdk.setApplicationId(Utils.getFBID(activity));
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, mFacebookCallback);
    }





/////////////////////////////
// GOOGLE PLAY
/////////////////////////////

    private  GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            // Posts the connected account name as "emailGP". On any failure, the default account
            // is cleared and the client disconnected, so the next attempt shows the account
            // picker, and then a failure broadcast is sent.
            Log.i(TAG, "onConnected:" + bundle + "; " + Plus.AccountApi.getAccountName(mGoogleApiClient));
            try {
                mShouldResolve = false;

                String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);

                HashMap<String, String> map_post = new HashMap<String, String>();
                map_post.put("emailGP", accountName);
                webFragment.postUrlWithMobHeaders(Constants.URL_LOGIN_GOOGLE_PLAY, map_post);
            }
            catch (Exception e){
                e.printStackTrace();

                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                mGoogleApiClient.disconnect();
                handleException(activity, e.getMessage());
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // A suspension only hides the loading dialog and sends no broadcast.
            Log.i(TAG, "onConnectionSuspended:" + cause);
            Utils.hideLoading();
        }
    };


    private  GoogleApiClient.ConnectionCallbacks mGGAccountConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Log.i(TAG, "onConnected:" + bundle + "; " + Plus.AccountApi.getAccountName(mGoogleApiClient));
            // onConnected indicates that an account was selected on the device, that the selected
            // account has granted any requested permissions to our app and that we were able to
            // establish a service connection to Google Play services.
            mShouldResolve = false;

            // The token fetch runs in an AsyncTask because GoogleAuthUtil.getToken blocks and
            // cannot be called on the main thread.
            new GetIdTokenTask().execute();
        }

        @Override
        public void onConnectionSuspended(int cause) {
            Log.i(TAG, "onConnectionSuspended:" + cause);
            Utils.hideLoading();
        }
    };


    private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult result) {
            Log.i(TAG, "onConnectionFailed:" + result);

            if (!mIsResolving && mShouldResolve) {
                if (result.hasResolution()) {
                    try {
                        result.startResolutionForResult(activity, Constants.REQUEST_CODE_LOGIN_PLAY_SERVICES);
                        mIsResolving = true;
                    } catch (IntentSender.SendIntentException e) {
                        Log.e(TAG, "Could not resolve ConnectionResult.", e);
                        mIsResolving = false;
                        // When the resolution screen cannot be launched, the client reconnects at
                        // once. mShouldResolve is still true, so a further failure tries to
                        // resolve again.
                        mGoogleApiClient.connect();
                    }
                } else {
                    handleException(activity, "Unable to login using Google Play Service. Error code: "+result.getErrorCode());
                }
            } else {
                Utils.hideLoading();
            }
        }
    };




    /**
     * A AsyncTask to get IdToken in a Background Thread
     */
    private class GetIdTokenTask extends AsyncTask<Void, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute on the main thread, so the failure
         * message includes the cause.
         */
        private String error = "Error retrieving Google ID token.";

        @Override
        protected String doInBackground(Void... params) {
            String idToken = null;

            try {
                String accountName = Plus.AccountApi.getAccountName(mGoogleApiClient);
                String gg_web_client_id = Utils.getGGClientID(activity);
                // The audience scope asks getToken for an ID token issued for the client id
                // returned by Utils.getGGClientID, not for an OAuth access token.
                String scopes = "audience:server:client_id:" + gg_web_client_id;
                idToken = GoogleAuthUtil.getToken(activity.getApplicationContext(), accountName, scopes);
            } catch (Exception e) {
                // Reported by onPostExecute, on the main thread.
                error = "Error retrieving Google ID token. "+e.getMessage();
                Log.e(TAG, "Error retrieving ID token.", e);
                return null;
            }
            return idToken;
        }

        @Override
        protected void onPostExecute(String idToken) {
            Log.i(TAG, "ID token received: " + !TextUtils.isEmpty(idToken));
            // A null token, meaning the fetch failed, and an empty token both produce a failure
            // broadcast. Otherwise the token is posted as "id_token".
            if (TextUtils.isEmpty(idToken)) {
                handleException(activity, error);
            } else {
                try {
                    HashMap<String, String> map_post = new HashMap<String, String>();
                    map_post.put("id_token", idToken);
                    webFragment.postUrlWithMobHeaders(Constants.URL_LOGIN_GOOGLE_ACCOUNT, map_post);
                }
                catch (Exception e){
                    handleException(activity, "Unable to authenticate with CaldaZa server. "+e.getMessage());
                }
            }
        }
    }



    /**
     * Every failure path ends here, so the loading dialog is hidden before listeners hear of the
     * failure. Listeners can tell failure from success by status false, because mobLoginSuccess
     * sends no status extra. message can be null when the exception had none.
     */
    private void handleException(Activity activity, String message){
        Utils.hideLoading();

        Intent intent = new Intent("com.caldaza.broadcast");
        intent.putExtra("category", "login");
        intent.putExtra("status", false);
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

}
