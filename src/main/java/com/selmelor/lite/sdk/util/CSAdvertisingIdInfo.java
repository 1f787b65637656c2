/*
 * Holds an advertising id and the user's limit-ad-tracking choice, both set once in the
 * constructor; CSServer reads the flag to allow requests and sends the id as userGuid.
 */
package com.selmelor.lite.sdk.util;

public class CSAdvertisingIdInfo {

    private String mAdvertisingId;
    private boolean mIsLimitAdTrackingEnabled;

    public CSAdvertisingIdInfo(String advertisingId, boolean isLimitAdTrackingEnabled) {
        mAdvertisingId = advertisingId;
        mIsLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
    }

    public String getAdvertisingId() {
        return mAdvertisingId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return mIsLimitAdTrackingEnabled;
    }
}
