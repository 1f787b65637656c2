/*
 * Holds the SDK version name and number that CSServer logs.
 */
package com.selmelor.lite.sdk;

public class Build {

    public static final String SELMELOR_LITE_SDK_VERSION = "1.2.5";
    public static final int SELMELOR_LITE_SDK_NUMBER = 10;
}
