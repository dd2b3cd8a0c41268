/*
 * Takes commands from JavaScript in the WebView through one exposed method and routes each by name
 * to a handler on the login, dashboard or payment singleton. The params string is passed through
 * unparsed. Login handlers also get the web fragment given at construction, and the others get
 * only the activity.
 */
package com.caldaza.js;

import android.app.Activity;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.caldaza.gui.CaldaZaWebFragment;

/**
 * JavaScript bridge that dispatches commands from the web page to the native command handlers.
 */
public class JsHandler {
    /**
     * Keep tag for Log
     */
    private static String TAG = JsHandler.class.getSimpleName();

    /**
     * Both are fixed at construction and forwarded unchanged to every handler call.
     */
    private Activity activity;
    private CaldaZaWebFragment webFragment;

    public JsHandler(Activity activity, CaldaZaWebFragment webFragment) {
        this.activity = activity;
        this.webFragment = webFragment;
    }

    /**
     * Callable from page script because of the annotation, and WebView runs such calls on a
     * background thread. The command must match an enum constant exactly, including case. For
     * example, "mobLoginStartFb" reaches mobLoginFacebook, while "mobloginstartfb" makes valueOf
     * throw and the call is ignored.
     */
    @JavascriptInterface
    public void mobAppSDKexecute(String command, String params) {
        Log.i(TAG, "mobAppSDKexecute: command = " + command + "; params = " + params);
        switchCommandJS cmd;
        try {
            cmd = switchCommandJS.valueOf(command);
        } catch (IllegalArgumentException | NullPointerException e) {
            // An unknown or null command is ignored.
            return;
        }
        switch (cmd) {
            case mobLoginSuccess:
                CmdLogin.getInstance().mobLoginSuccess(activity, webFragment, params);
                break;
            case mobLoginStartFb:
                CmdLogin.getInstance().mobLoginFacebook(activity, webFragment, params);
                break;
            case mobFacebookForUpdate:
                CmdLogin.getInstance().mobUpgradeFacebook(activity, webFragment, params);
                break;
            case mobLoginGuest:
                CmdLogin.getInstance().mobLoginGuest(activity, webFragment, params);
                break;
            case mobLoginGooglePlay:
                CmdLogin.getInstance().mobLoginGooglePlay(activity, webFragment, params);
                break;
            case mobLoginStartGg:
                CmdLogin.getInstance().mobLoginGoogleAccount(activity, webFragment, params);
                break;

            // Dashboard and payment handlers get the activity and params only, never the web
            // fragment.
            case mobOpenFanPage:
                CmdDashboard.getInstance().mobOpenFBFanpage(activity, params);
                break;
            case mobOpenGroup:
                CmdDashboard.getInstance().mobOpenFBGroup(activity, params);
                break;
            case mobOpenContact:
                CmdDashboard.getInstance().mobOpenContact(activity, params);
                break;

            case mobPaymentStartIAP:
                CmdPayment.getInstance().mobPaymentStartIAP(activity, params);
                break;
            case mobPaymentStartPayPal:
                CmdPayment.getInstance().mobPaymentStartPaypal(activity, params);
                break;
            case mobPaymentSuccess:
                CmdPayment.getInstance().mobPaymentSuccess(activity, params);
                break;
            case mobOpenBrowser:
                CmdDashboard.getInstance().mobOpenBrowser(activity, params);
                break;
            case mobOpenModal:
                CmdDashboard.getInstance().mobOpenModal(activity, params);
                break;
            case mobSendEmail:
                CmdDashboard.getInstance().mobSendEmail(activity, params);
                break;
            case mobSendSMS:
                CmdDashboard.getInstance().mobSendSMS(activity, params);
                break;
            case mobAppInvite:
                CmdDashboard.getInstance().mobAppInvite(activity, params);
                break;
            case mobOpenOfferWall:
                CmdDashboard.getInstance().mobOpenOfferWall(activity, params);
                break;
            case mobMakePhoneCall:
                CmdDashboard.getInstance().mobMakePhoneCall(activity, params);
                break;
        }
    }


    /**
     * Commands the web page can send through mobAppSDKexecute.
     */
    private enum switchCommandJS {
        mobLoginSuccess,
        mobLoginStartFb,
        mobFacebookForUpdate,
        mobLoginGuest,
        mobLoginGooglePlay,
        mobLoginStartGg,

        mobOpenFanPage,
        mobOpenGroup,
        mobOpenContact,

        mobPaymentStartIAP,
        mobPaymentStartPayPal,
        mobPaymentSuccess,

        mobOpenBrowser,
        mobOpenModal,
        mobSendEmail,
        mobSendSMS,
        mobAppInvite,
        mobOpenOfferWall,
        mobMakePhoneCall
    }
}
