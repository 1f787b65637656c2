package com.selmelor.lite.sdk.widget;

/**
 * Interface definition for a callback to be invoked when an ad event occurs.
 */

public interface CSAdWidgetListener {

    /**
     * Called when a CSAdWidget has been loaded.
     */
    void onWidgetLoaded();

    /**
     * Called when a CSAdWidget has not been served.
     */
    void onNoServing(String reason);

    /**
     * Called when the screen is rotated.
     * @param isAlreadyLoaded whether the CSAdView is already loaded
     */
    void onOrientationChange(boolean isAlreadyLoaded);
}
