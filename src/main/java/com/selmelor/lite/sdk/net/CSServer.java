/*
 * Fetches suggested-app HTML from the widget service and hands each outcome to a Handler as a
 * CSServerResult. getQuickSuggestHtml builds the request URL from the integration key, the
 * URL-encoded content and the advertising id. It then runs RetrieveDataTask, which performs the
 * GET on a background thread and posts the result from onPostExecute to the handler given to the
 * constructor. The fields noServing and quickSuggestHtml are shared by every task this instance
 * starts, and the first successful body is kept and returned for all later requests.
 * putIntegrationKey and setAdvertisingIdInfo should be called before a request, since the URL is
 * built from their current values.
 */
package com.selmelor.lite.sdk.net;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.selmelor.lite.sdk.Build;
import com.selmelor.lite.sdk.common.CSLog;
import com.selmelor.lite.sdk.common.CSServerResult;
import com.selmelor.lite.sdk.util.CSAdvertisingIdInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class CSServer {
    /**
     * Every request goes to SELMELOR_SERVICE_ADDRESS, which is built on this base; the system
     * property selmelor.server.address, read once when the class loads, replaces the default.
     */
    private static final String SERVER_ADDRESS_BASE = System.getProperty("selmelor.server.address", "https://server.widgetsdk.example");
    private static final String SELMELOR_SERVICE_ADDRESS = SERVER_ADDRESS_BASE + "/api/widgetService/";
    private static final String GOOGLE_PLAY_STORE_ADDRESS = "https://play.google.com/store/apps";

    /**
     * Sent as the integrationKey query parameter; until putIntegrationKey is called the URL
     * carries the text null.
     */
    private String mIntegrationKey;
    private String mUserAgent;
    /**
     * Null until setAdvertisingIdInfo is called; while null, tracking counts as limited and the
     * advertising id is null.
     */
    private CSAdvertisingIdInfo mAdvertisingIdInfo;
    /**
     * Target of every result message, which onPostExecute sends on the main thread.
     */
    private Handler mainHandler;

    private String quickSuggestHtml;
    /**
     * Cleared at the start of each network request and set for any status other than 200;
     * onPostExecute reads it to tell a served reply from a refusal.
     */
    boolean noServing = false;

    /**
     * The user agent given here is sent until setUserAgentString replaces it.
     */
    public CSServer (String userAgentString, Handler handler) {
        CSLog.i("version " +
                         Build.SELMELOR_LITE_SDK_VERSION
                         + "(code " + Build.SELMELOR_LITE_SDK_NUMBER + ")");
        mUserAgent = userAgentString;
        mainHandler = handler;
    }

    public void putIntegrationKey (String integrationKey) {
        mIntegrationKey = integrationKey;
    }

    private String getQuickSuggestUrl(String content) {
        String subject = content;
        // A null content is not encoded, so string concatenation puts the text null in the subject
        // parameter.
        if (content != null) {
            try {
                // Example: content "hello world" becomes hello+world; if encoding throws, the raw
                // content is used.
                subject = URLEncoder.encode(content, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        // A missing key or advertising id likewise appears as null in the query.
        return SELMELOR_SERVICE_ADDRESS+"quicksuggest?integrationKey="+mIntegrationKey+"&subject="+subject+"&userGuid="+getAdvertisingId();
    }

    public void getQuickSuggestHtml(String content) {
        String suggestedAppsUrl = getQuickSuggestUrl(content);
        // A new task is created on each call, since an AsyncTask can be executed only once;
        // execute queues it and returns at once.
        new RetrieveDataTask().execute(suggestedAppsUrl);
    }

    /**
     * Runs the GET in doInBackground off the main thread and delivers the result in onPostExecute
     * on it; a caught exception is stored so onPostExecute can report it as an error.
     */
    class RetrieveDataTask extends AsyncTask<String, Void, String> {

        private Exception exception;
        HttpURLConnection urlConnection = null;
        URL url = null;
        InputStream inStream = null;

        @Override
        protected String doInBackground(String... urls) {

            String result = "";
            // quickSuggestHtml is set only after a successful response, so from then on every
            // request returns it without network access, whatever the content.
            if (quickSuggestHtml != null) { // if a result was already fetched, return it.
                return quickSuggestHtml;
            }
            // Cleared so that a failure flag left by an earlier task does not mark this one.
            noServing = false;

            try {
                url = new URL(urls[0]);
                urlConnection = (HttpURLConnection) url.openConnection();

                urlConnection.setRequestMethod("GET");
                // Plain GET with no request body; only the response is read.
                urlConnection.setDoOutput(false);
                urlConnection.setDoInput(true);
                // Sends the current user agent, which CSAdWidget sets to the web view's string.
                urlConnection.setRequestProperty("User-Agent", getUserAgentString());
                urlConnection.connect();
                int code = urlConnection.getResponseCode();

                if (code == HttpURLConnection.HTTP_OK) {
                    inStream = urlConnection.getInputStream();
                } else if(code == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    // A 500 status still reads its body, which then reaches the widget as the
                    // no-serving reason.
                    noServing = true;
                    inStream = urlConnection.getErrorStream();
                } else {
                    noServing = true;
                    // Example: a 404 status gives result "404 Error", which is reported to the
                    // widget as the reason.
                    result = code+" Error";
                }

                // True only for 200 and 500, where inStream was chosen above; for other codes
                // result already holds the status text.
                if (result=="") {
                    BufferedReader bReader = new BufferedReader(new InputStreamReader(inStream));
                    String line = "";
                    StringBuilder response = new StringBuilder();
                    // readLine drops line breaks, so a body "a\nb" becomes "ab".
                    while ((line = bReader.readLine()) != null) {
                        response.append(line);
                    }
                    result = response.toString();
                }

            } catch (Exception exception) {
                this.exception = exception;
                // Returns whatever result held when the failure occurred; onPostExecute ignores it
                // and reports the exception instead.
                return result;

            } finally {
                // Runs on every path, including the early return in the catch, so the stream and
                // connection are released.
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException ioe) {
                    }
                }

                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String data) {
            // setTarget lets sendToTarget deliver this pooled message to mainHandler.
            Message msg = Message.obtain();
            msg.setTarget(mainHandler);

            // Only a successful result is cached for later requests.
            if (exception == null) {
                // Here noServing true means a non-200 status, and the body or the status text
                // travels as the message.
                msg.obj = new CSServerResult(noServing, data, null);
                // save the CSAdWidget last success result
                if (!noServing) {
                    quickSuggestHtml = data;
                }
            } else {
                // An error result carries no message, only the err text that begins with Internal
                // Error.
                msg.obj = new CSServerResult(noServing, null, "Internal Error - " + exception.getMessage());
                CSLog.e("Error " + exception.getMessage(), exception);
            }
            msg.sendToTarget();
        }

    }


    public void setUserAgentString(String userAgent) {
        mUserAgent = userAgent;
    }

    public String getUserAgentString() {
        return mUserAgent;
    }

    /**
     * True once any info object was set, even one with tracking limited; CSAdWidget uses this to
     * skip the id lookup.
     */
    public boolean isAdvertisingIdInfoInitialized() {
        boolean initialized = false;
        if (mAdvertisingIdInfo != null) {
            initialized = true;
        }

        return initialized;
    }

    public void setAdvertisingIdInfo(CSAdvertisingIdInfo advertisingIdInfo) {
        mAdvertisingIdInfo = advertisingIdInfo;
    }

    public boolean isLimitAdTrackingEnabled() {
        // Defaults to true, so loadAd sends no request before the advertising-id info arrives.
        boolean isLimitAdTrackingEnabled = true;
        if (mAdvertisingIdInfo != null) {
            isLimitAdTrackingEnabled = mAdvertisingIdInfo.isLimitAdTrackingEnabled();
        }

        return isLimitAdTrackingEnabled;
    }

    public String getAdvertisingId() {
        // Null until the info is set; the value becomes the userGuid parameter.
        String advertisingId = null;
        if (mAdvertisingIdInfo != null) {
            advertisingId = mAdvertisingIdInfo.getAdvertisingId();
        }

        return advertisingId;
    }

}
