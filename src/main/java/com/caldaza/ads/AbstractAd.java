/*
 * Base for ad types: subclasses implement loading, showing and closing, while the unit id and
 * listener are stored here for subclasses to read when requesting and reporting.
 */
package com.caldaza.ads;

abstract class AbstractAd {
    protected AdListener adListener;
    protected String unitId;

    public abstract void loadAd();

    public abstract boolean isLoaded();

    public abstract boolean isShowing();

    public abstract void show();

    public abstract void close();

    public void setAdUnitId(String unitId) {
        this.unitId = unitId;
    }

    /**
     * Sets the {@code AdListener} for this ad.
     */
    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
