/*
 * Callbacks an ad reports through: load success or failure, then its opening and closing.
 */
package com.caldaza.ads;

public interface AdListener {

    void onAdLoaded();

    void onAdLoadedError(Exception ex);

    void onAdOpened();

    void onAdClosed();
}
