/*
 * Drives one ad widget per widget key: it looks up the advertising id, requests suggested-app HTML
 * through CSServer and shows it in a CSAdView or in CSAdActivity. getInstance keeps one instance
 * per key in a static map and returns the stored one across a screen rotation, so the web view and
 * its loaded page survive. When no id info is set yet, load starts AdvertisingIdInfoTask on a
 * worker thread; the task stores the info in CSServer and, if tracking is allowed, posts the
 * content back so loadAd can start the request. The server's reply arrives at
 * useDataFromServerHandler, which stores the HTML, loads it into the view and calls the listener.
 */
package com.selmelor.lite.sdk.widget;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.selmelor.lite.sdk.common.CSLog;
import com.selmelor.lite.sdk.common.CSServerResult;
import com.selmelor.lite.sdk.net.CSServer;
import com.selmelor.lite.sdk.util.AdvertisingIdClient;
import com.selmelor.lite.sdk.util.CSAdvertisingIdInfo;

import java.util.HashMap;

public class CSAdWidget {

    private String CLASS_TAG = CSAdWidget.class.getSimpleName() + ": ";
    private String mWidgetKey;
    private Context mContext;
    private CSServer mCSServer;
    private CSAdWidgetListener mCSAdWidgetListener;
    /**
     * Last HTML served; null until a successful reply, and both openInterstitial and loadHtml need
     * it.
     */
    private String htmlToLoad;

    /**
     * Set by the first load and by loadHtml; once true, later load calls send no new request.
     */
    private boolean loadedOnce = false;
    private HashMap<Integer, String> handlerOptions = new HashMap<>();
    /**
     * Set by loadAd when a request goes out; until then handleMessage ignores replies.
     */
    private String doNext;

    CSAdView mCSAdView;
    /**
     * Orientation seen at construction or at the last getInstance call; getInstance compares
     * against it to detect a rotation.
     */
    private int lastOrientation;
    /**
     * Set by getInstance on a rotation and cleared by load once a listener has been told.
     */
    boolean orientationChanged = false;

    /**
     * One instance per widget key, guarded by the class lock in getInstance; entries stay until
     * destroyAdWidget.
     */
    private static HashMap<String, CSAdWidget> wInstances = new HashMap<>();
    private CSAdWidget(Context context, String adWidgetKey) {
        mContext = context;
        mWidgetKey = adWidgetKey;
        // The http.agent property is only a first user agent; prepareWebView replaces it with the
        // web view's own.
        String userAgent = System.getProperty("http.agent");
        // useDataFromServerHandler is a field initializer, so it already exists here, bound to the
        // looper of the thread that calls getInstance.
        mCSServer = new CSServer(userAgent, useDataFromServerHandler);
        handlerOptions.put(0, "load-html-into-webview");

        lastOrientation = context.getResources().getConfiguration()
                .orientation;
    }

    /**
     * We'll not create a new instance of CSAdWidget when the screen rotates
     */
    public static CSAdWidget getInstance (Context context, String adWidgetKey) {
        // Example: the first call for key k creates and stores an instance; a later call in the
        // same orientation replaces it with a new one, while a call after rotation returns the
        // stored instance with orientationChanged set.
        synchronized(CSAdWidget.class) {

            CSAdWidget instance = wInstances.get(adWidgetKey);

            if(instance != null) {

                int currOrientation = context.getResources().getConfiguration()
                        .orientation;
                if (instance.lastOrientation == currOrientation) {
                    instance = new CSAdWidget(context, adWidgetKey);
                } else {
                    instance.lastOrientation = currOrientation;
                    instance.orientationChanged = true;
                }
            }

            if (instance == null) {
                instance = new CSAdWidget(context, adWidgetKey);
            }

            // Stores the instance under the key in every case, replacing any previous entry.
            wInstances.put(adWidgetKey, instance);

            return instance;
        }
    }

    public void destroyAdWidget() {
        // Only removes the map entry; no request or view is touched.
        wInstances.remove(mWidgetKey);
    }

    public void setIntegrationKey(String integrationKey) {
        // Must run before load sends the request, since the URL is built from the key at that
        // moment.
        mCSServer.putIntegrationKey(integrationKey);
    }

    public void setAdListener(CSAdWidgetListener listener) {
        mCSAdWidgetListener = listener;
    }

    private void prepareNewWebView(CSAdView csAdView) {
        mCSAdView = csAdView;
        mCSServer.setUserAgentString(mCSAdView.getSettings().getUserAgentString());
    }

    public CSAdView prepareWebView(CSAdView csAdView) {
        // The first view passed is adopted; after a rotation the stored view replaces the new one
        // in the new layout and keeps its loaded page.
        if (mCSAdView == null) {
            prepareNewWebView(csAdView); //saves it to mCSAdView and passes its user agent to the server
        } else { // it's an existing object, and orientation was changed
            // remove webview from adview and add the last to adview.
            // this way we don't need to reload the last webview.

            ViewGroup adViewNewWebView = (ViewGroup) csAdView.getParent();
            adViewNewWebView.removeView(csAdView);
            // The old view is detached from its previous layout before being added, since a view
            // can have only one parent.
            if (mCSAdView.getParent() != null) {
                ViewGroup adViewLastWebView = (ViewGroup) mCSAdView.getParent();
                adViewLastWebView.removeView(mCSAdView);
            }
            adViewNewWebView.addView(mCSAdView);
        }

        // Loads the stored HTML only if a reply has already arrived and the view holds no page
        // yet.
        loadHtml();
        return mCSAdView;
    }

    public void openInterstitial() {
        // Does nothing until a reply has supplied the HTML.
        if (htmlToLoad != null) {
            Intent i = new Intent(mContext, CSAdActivity.class);
            i.putExtra("htmlToLoad", htmlToLoad);
            mContext.startActivity(i);
        }

    }

    public void load(String content) {
        // Only the first call requests anything; the id lookup runs on a new thread unless the
        // info was already fetched.
        if (!loadedOnce) {
            if (!mCSServer.isAdvertisingIdInfoInitialized()) {
                Thread t = new Thread(new AdvertisingIdInfoTask(mContext, content));
                t.start();
            } else {
                loadAd(content);
            }
        }
        loadedOnce = true;

        // The rotation is reported only when a listener is set; without one the flag stays set for
        // the next load.
        if (orientationChanged) {

            if (mCSAdWidgetListener != null) {
                orientationChanged = false;
                boolean isLoaded = false;
                if (mCSAdView != null) {
                    isLoaded = mCSAdView.isLoaded();
                }
                mCSAdWidgetListener.onOrientationChange(isLoaded);
            }

        }
    }

    private void loadAd(String content) {
        // Skips the request when tracking is limited or no id info has been set.
        if (!mCSServer.isLimitAdTrackingEnabled()) {
            mCSServer.getQuickSuggestHtml(content);
            // Arms handleMessage to load the next reply into the view.
            doNext = handlerOptions.get(0);
        } else{
            CSLog.w(CLASS_TAG+"isLimitAdTrackingEnabled [true]");
        }
    }

    final private Handler useDataFromServerHandler = new Handler() {

        public void handleMessage(Message msg) {

            // Replies that arrive before loadAd set doNext are dropped.
            if (doNext == handlerOptions.get(0)) { // load html into webview
                if (msg.obj != null) {
                    CSServerResult result = (CSServerResult) msg.obj;
                    // Only a reply without error and with a 200 status is shown.
                    if (result.err == null && !result.noServing) {

                        htmlToLoad = result.message;

                        loadHtml();

                        if (mCSAdWidgetListener != null) {
                            mCSAdWidgetListener.onWidgetLoaded();
                        }
                    } else {
                        if (mCSAdWidgetListener != null) {
                            // The message is preferred as the reason, for example a 500 body or
                            // "404 Error"; exceptions supply only the err text.
                            mCSAdWidgetListener.onNoServing(result.message!=null ? result.message : result.err);
                        }
                    }

                }
            }
        }
    };

    private void loadHtml() {

        if (htmlToLoad != null) {
            // Marks the widget as loaded so that load sends no further request.
            loadedOnce = true;
            if (mCSAdView != null) {

                // Avoids reloading a view that already holds a page, such as the one kept across a
                // rotation.
                if (!mCSAdView.isLoaded()) {
                    mCSAdView.loadHtml(htmlToLoad);
                }
            }
        }
    }

    /**
        Fetches the advertising-id info on a separate thread, then requests the ad content
     */
    private class AdvertisingIdInfoTask implements Runnable {
        private String CLASS_TAG = AdvertisingIdInfoTask.class.getSimpleName() +": ";
        private Context mContext;
        private String mContent;
        /**
         * Bundle key under which sendRequest passes the content to handler.
         */
        private final String CONTENT_KEY = "content";

        public AdvertisingIdInfoTask(Context context, String content) {
            mContext = context;
            mContent = content;
        }

        public void run() {
            try {

                // Any exception here is printed and reported to the listener on the handler's thread.
                AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                // Stored even when tracking is limited, which keeps loadAd from sending requests.
                mCSServer.setAdvertisingIdInfo(new CSAdvertisingIdInfo(adInfo.getId(), adInfo.isLimitAdTrackingEnabled()));
                if (!mCSServer.isLimitAdTrackingEnabled()) { // only if user allows tracking, we take the advertising-id
                    CSLog.d(CLASS_TAG+"advertising-id="+mCSServer.getAdvertisingId());
                    // Runs on the worker thread, so the content is handed to handler to start the
                    // request on the thread that created this task.
                    sendRequest(mContent);
                } else {
                    CSLog.d(CLASS_TAG+"User has opted not to use the advertising-id");
                }

            } catch (final Exception e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    public void run() {
                        if (mCSAdWidgetListener != null) {
                            mCSAdWidgetListener.onNoServing("Internal Error - " + e.getMessage());
                        }
                    }
                });
            }
        }

        private void sendRequest(String content) {
            // A null or empty content is reported through the handler, on the thread that called
            // load().
            if (content != null && !content.equals("")) {
                Message msgObj = handler.obtainMessage();
                Bundle b = new Bundle();
                b.putString(CONTENT_KEY, content);
                msgObj.setData(b);
                handler.sendMessage(msgObj);
            } else {
                // Message 0 carries no bundle, so handleMessage finds no content and reports it.
                handler.sendEmptyMessage(0);
            }
        }

        private final Handler handler = new Handler() {
            public void handleMessage(Message msg) {
                // getData gives an empty bundle for the empty message, so content is null in that
                // case.
                String content = msg.getData().getString(CONTENT_KEY);
                if (null != content) {
                    // Now on the creating thread, where loadAd starts the request.
                    loadAd(content);
                } else {
                    CSLog.e(CLASS_TAG+"The content isn't defined!");
                    if (mCSAdWidgetListener != null) {
                        mCSAdWidgetListener.onNoServing("Content isn't defined");
                    }
                }
            }
        };

    }

}
