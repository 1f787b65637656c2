/*
 * Sets up an activity holding one CSAdView and attaches a CSAdWidget with a listener that records
 * each callback. It loads the content named by a system property, then pumps the main looper until
 * a callback arrives or the loop runs out. Afterwards it prints what the listener heard and the
 * HTML the view holds. It then asks for the interstitial and, if an activity was started, builds
 * it and prints what its view shows.
 */
package com.selmelor.lite.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;

import com.selmelor.lite.sdk.R;
import com.selmelor.lite.sdk.widget.CSAdActivity;
import com.selmelor.lite.sdk.widget.CSAdView;
import com.selmelor.lite.sdk.widget.CSAdWidget;
import com.selmelor.lite.sdk.widget.CSAdWidgetListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.AdvertisingIdServiceStub;

/**
 * The README's example: plays an app that shows the widget, under Robolectric. It is left out of
 * the plain test run; the README's command runs it with -Dexample.integrationKey,
 * -Dexample.content and -Dselmelor.server.address.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetExample {

    @Test
    public void run() throws InterruptedException {
        // Makes bindService hand back a binder that answers with a fixed id and tracking not
        // limited, so the widget's advertising-id lookup can succeed.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdServiceStub("example-advertising-id", false));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        // The view is fetched back through getChildAt(0) when it is passed to prepareWebView
        // below.
        layout.addView(new CSAdView(activity, null));
        activity.setContentView(layout);

        final List<String> heard = new CopyOnWriteArrayList<>();
        CSAdWidget widget = CSAdWidget.getInstance(activity, "example");
        widget.setIntegrationKey(System.getProperty("example.integrationKey"));
        widget.setAdListener(new CSAdWidgetListener() {
            public void onWidgetLoaded() {
                heard.add("onWidgetLoaded()");
            }

            public void onNoServing(String reason) {
                heard.add("onNoServing(" + reason + ")");
            }

            public void onOrientationChange(boolean isAlreadyLoaded) {
                heard.add("onOrientationChange(" + isAlreadyLoaded + ")");
            }
        });
        CSAdView csAdView = widget.prepareWebView((CSAdView) layout.getChildAt(0));
        widget.load(System.getProperty("example.content"));
        // At most 1000 rounds of idling plus a 10 ms sleep, so at least about ten seconds; the
        // loop stops at the first callback, and idling lets tasks posted to the main looper run.
        for (int i = 0; i < 1000 && heard.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        System.out.println("Listener heard: " + heard);
        // The guard matters because a view never given HTML has no last load data to read.
        if (csAdView.isLoaded()) {
            System.out.println("CSAdView holds: " + shadowOf(csAdView).getLastLoadDataWithBaseURL().data);
        }
        widget.openInterstitial();
        Intent interstitial = shadowOf(activity).getNextStartedActivity();
        // Null when openInterstitial started nothing, as the test class shows it does before any
        // load.
        if (interstitial != null) {
            CSAdActivity adActivity = Robolectric.buildActivity(CSAdActivity.class, interstitial).setup().get();
            CSAdView adView = adActivity.findViewById(R.id.csadactivity_csadview);
            System.out.println("CSAdActivity shows: " + shadowOf(adView).getLastLoadDataWithBaseURL().data);
        }
    }
}
