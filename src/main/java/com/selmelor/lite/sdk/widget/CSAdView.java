package com.selmelor.lite.sdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view that shows the quick-suggest HTML; it is inflated from a layout.
 */
public class CSAdView extends WebView {

    private boolean mLoaded = false;

    public CSAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadHtml(String html) {
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        mLoaded = true;
    }

    /**
     * True once loadHtml has given this view its content.
     */
    public boolean isLoaded() {
        return mLoaded;
    }
}
