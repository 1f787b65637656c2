/*
 * Drives CSAdWidget end to end under Robolectric. A local HTTP server, started once per class,
 * answers the requests, and its address is published through the selmelor.server.address property.
 * Before each test an advertising-id binder is registered and a fresh activity gets one CSAdView.
 * Each test loads content under its own widget key and pumps the main looper until the listener
 * has heard enough. It then checks the recorded events, the HTML given to the view, and how
 * getInstance treats widgets across rotation and destruction.
 */
package com.selmelor.lite.sdk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.selmelor.lite.sdk.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.AdvertisingIdServiceStub;
import stubs.QuickSuggestServerStub;

/**
 * Runs the widget as an app does, against the ad server and Play services stand-ins in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class CSAdWidgetTest {

    /**
     * The only integration key the server accepts; any other key gets 403.
     */
    private static final String KEY = "test-key";
    /**
     * The server echoes the subject and the user id, so this page for "running shoes" and
     * "ad-id-1" shows that the request carried both the content and the advertising id.
     */
    private static final String PAGE = "<html><body><h1>Suggested for running shoes</h1><p>User ad-id-1</p></body></html>";
    private static HttpServer server;
    private static int port;

    /**
     * A thread-safe list, because a callback may land on any thread while the test thread reads
     * it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final CSAdWidgetListener listener = new CSAdWidgetListener() {
        public void onWidgetLoaded() {
            hear("loaded");
        }

        public void onNoServing(String reason) {
            hear("noServing: " + reason);
        }

        public void onOrientationChange(boolean isAlreadyLoaded) {
            hear("orientation: " + isAlreadyLoaded);
        }
    };
    private CSAdView view;

    /** An app updates its views from these callbacks, so they must come on the main thread. */
    private void hear(String event) {
        // Tagging off-thread events instead of throwing makes the equality assertions show the
        // wrong thread in their failure message.
        heard.add(Looper.myLooper() == Looper.getMainLooper() ? event : event + " (off the main thread)");
    }

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 takes a free port; it is kept so a test can restart the server on the same
        // address.
        server = QuickSuggestServerStub.start(0, KEY);
        port = server.getAddress().getPort();
        System.setProperty("selmelor.server.address", "http://127.0.0.1:" + port);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Each test starts with tracking allowed; a test that needs it limited registers again.
        registerAdvertisingIdService(false);
        view = newViewInActivity();
    }

    private static void registerAdvertisingIdService(boolean limitAdTrackingEnabled) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.google.android.gms", "AdvertisingIdService"),
                new AdvertisingIdServiceStub("ad-id-1", limitAdTrackingEnabled));
    }

    private static CSAdView newViewInActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout layout = new FrameLayout(activity);
        CSAdView csAdView = new CSAdView(activity, null);
        layout.addView(csAdView);
        activity.setContentView(layout);
        return csAdView;
    }

    /**
     * Distinct widget keys per test keep getInstance from handing one test's widget to another.
     */
    private CSAdWidget load(String widgetKey, String integrationKey, String content) {
        CSAdWidget widget = CSAdWidget.getInstance(view.getContext(), widgetKey);
        widget.setIntegrationKey(integrationKey);
        widget.setAdListener(listener);
        widget.prepareWebView(view);
        widget.load(content);
        return widget;
    }

    /** Runs the main looper while the worker threads and the request go on. */
    private static void idleUntil(BooleanSupplier done, long maxMillis) throws InterruptedException {
        // The loop can end by deadline with done still false; the caller's assertions then fail
        // instead of hanging.
        for (long end = System.currentTimeMillis() + maxMillis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void idleUntilHeard(int count) throws InterruptedException {
        idleUntil(() -> heard.size() >= count, 10_000);
    }

    private static String shownHtml(CSAdView csAdView) {
        return shadowOf(csAdView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void loadShowsTheServersHtmlForTheContent() throws Exception {
        load("load", KEY, "running shoes");
        idleUntilHeard(1);

        assertEquals(Arrays.asList("loaded"), heard);
        assertTrue(view.isLoaded());
        assertEquals(PAGE, shownHtml(view));
    }

    @Test
    public void failedRequestsEndInOnNoServing() throws Exception {
        // "?!" has no letters or digits, so the server answers 500 with an HTML body, and that
        // body is expected as the reason unchanged.
        load("server-error", KEY, "?!");
        // An unknown key gets 403, expected to surface as "403 Error".
        load("wrong-key", "unknown-key", "running shoes");
        idleUntilHeard(2);
        // Compared as sets because the two loads run at once and their callbacks may come in
        // either order.
        assertEquals(new HashSet<>(Arrays.asList(
                "noServing: <html><body><p>No suggestions for this subject</p></body></html>",
                "noServing: 403 Error")), new HashSet<>(heard));

        // With the server stopped the connection fails; only the "Internal Error - " prefix is
        // checked, since the rest is the failure's message.
        server.stop(0);
        try {
            load("no-server", KEY, "running shoes");
            idleUntilHeard(3);
        } finally {
            // Restarts on the same port in finally so later tests still reach the address in the
            // system property.
            server = QuickSuggestServerStub.start(port, KEY);
        }
        assertTrue(heard.get(2), heard.get(2).startsWith("noServing: Internal Error - "));

        // Makes bindService return false, the path where AdvertisingIdClient throws its "not
        // available" IOException, whose message is expected after "Internal Error - ".
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        load("no-advertising-id", KEY, "running shoes");
        idleUntilHeard(4);
        assertEquals("noServing: Internal Error - Google Play services' advertising-id service is not available", heard.get(3));
        // None of the four failed loads gave the shared view any HTML.
        assertFalse(view.isLoaded());
    }

    @Test
    public void emptyContentIsNotServed() throws Exception {
        load("empty", KEY, "");
        idleUntilHeard(1);

        assertEquals(Arrays.asList("noServing: Content isn't defined"), heard);
    }

    @Test
    public void limitAdTrackingSendsNoRequest() throws Exception {
        registerAdvertisingIdService(true);
        load("limited", KEY, "running shoes");
        // No callback is expected, so the test first waits for the SDK's log line about the
        // opt-out, then allows one more second for a late callback before asserting none came.
        idleUntil(() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("opted not to use the advertising-id")), 10_000);
        idleUntil(() -> !heard.isEmpty(), 1000);

        assertTrue(heard.isEmpty());
        assertFalse(view.isLoaded());
    }

    @Test
    public void rotationHandsBackTheLoadedWidgetAndView() throws Exception {
        CSAdWidget widget = load("rotate", KEY, "running shoes");
        idleUntilHeard(1);

        // The land qualifier plus a new activity model a rotation: getInstance with the same key
        // from the new context is expected to return the widget loaded before.
        RuntimeEnvironment.setQualifiers("+land");
        CSAdView newView = newViewInActivity();
        ViewGroup newParent = (ViewGroup) newView.getParent();
        CSAdWidget rotated = CSAdWidget.getInstance(newView.getContext(), "rotate");
        assertSame(widget, rotated);
        // prepareWebView is expected to return the original, already loaded view and put it in the
        // new view's parent in place of the new view.
        assertSame(view, rotated.prepareWebView(newView));
        assertSame(newParent, view.getParent());
        assertNull(newView.getParent());
        // No idling here: the orientation event with true is expected at once, with no second
        // loaded event.
        rotated.load("running shoes");
        assertEquals(Arrays.asList("loaded", "orientation: true"), heard);

        // The widget is handed back only once; another getInstance with the same key gets a new
        // widget.
        assertNotSame(rotated, CSAdWidget.getInstance(newView.getContext(), "rotate"));
    }

    @Test
    public void openInterstitialShowsTheLoadedHtmlInCSAdActivity() throws Exception {
        CSAdWidget widget = load("interstitial", KEY, "running shoes");
        Activity activity = (Activity) view.getContext();
        widget.openInterstitial();
        // Before anything has loaded, openInterstitial is expected to start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        idleUntilHeard(1);
        widget.openInterstitial();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CSAdActivity.class.getName(), started.getComponent().getClassName());
        CSAdActivity adActivity = Robolectric.buildActivity(CSAdActivity.class, started).setup().get();
        CSAdView adView = adActivity.findViewById(R.id.csadactivity_csadview);
        assertEquals(PAGE, shownHtml(adView));

        ((ViewGroup) adView.getParent()).getChildAt(1).performClick();
        // Clicking the second child of the view's parent is expected to finish the activity.
        assertTrue(adActivity.isFinishing());
    }

    @Test
    public void destroyedWidgetIsNotHandedBackAfterRotation() {
        CSAdWidget widget = CSAdWidget.getInstance(view.getContext(), "destroy");
        widget.destroyAdWidget();

        RuntimeEnvironment.setQualifiers("+land");
        // Destroying the widget is expected to drop it, so the same key after rotation yields a
        // new instance.
        assertNotSame(widget, CSAdWidget.getInstance(newViewInActivity().getContext(), "destroy"));
    }
}
