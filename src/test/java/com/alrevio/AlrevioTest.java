/*
 * Robolectric tests of the SDK's public calls against a local AdServer, which the JVM's proxy
 * properties route requests to. Each test sends statuses to one recording listener. The helpers
 * idle the main looper while polling, so results posted from background work are delivered on the
 * test thread. awaitStatuses compares and then clears the recorded list, so each check covers only
 * the statuses since the one before. setUp clears static SDK state that would otherwise carry over
 * between tests, and tearDown stops whichever server the test made last.
 */
package com.alrevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AlrevioTest {

    /**
     * The listener appends here; a null entry makes awaitStatuses fail, since no expected status
     * is null.
     */
    private final List<Alrevio.Status> statuses = new ArrayList<>();
    /** Records each status, or null for one that reaches the host off the main thread. */
    private final Alrevio.AlrevioListener listener =
            status -> statuses.add(Looper.myLooper() == Looper.getMainLooper() ? status : null);
    private Activity host;
    private AdServer server;

    @Before
    public void setUp() throws Exception {
        // Static state such as a kept interstitial or a started load outlives each test, and would
        // change the statuses the next test expects.
        AlrevioInterstitial.reset();
        Alrevio.interstitialLoadingStarted = false;
        host = Robolectric.buildActivity(Activity.class).setup().get();
        // Its constructor sets http.proxyHost and http.proxyPort, so each server made later in a
        // test takes over the requests.
        server = new AdServer("level_end");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls every 10 ms for up to 15 s, running the main looper's queued work on each pass; the
     * condition is checked before the time limit, so one that is already true passes at once.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Waits for at least as many statuses as expected, then requires an exact match, so an extra
     * status that came in the same wait fails: expecting [OK] but seeing [OK, NotAvailable] fails.
     */
    private void awaitStatuses(Alrevio.Status... expected) throws InterruptedException {
        await(() -> statuses.size() >= expected.length);
        assertEquals(Arrays.asList(expected), statuses);
        statuses.clear();
    }

    /** Builds the AlrevioActivity that the host started, and waits for its WebView to load a page. */
    private Activity adActivity() throws InterruptedException {
        // getNextStartedActivity consumes the intent, so each started activity is built once; the
        // class check confirms the host launched the ad activity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(AlrevioActivity.class.getName(), intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(AlrevioActivity.class, intent).setup().get();
        await(() -> loadedUrl(activity) != null);
        return activity;
    }

    /**
     * The WebView is taken as the first child of the content frame.
     */
    private static WebView webView(Activity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String loadedUrl(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static void pressBack(Activity activity) {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void registeredAppHasAStableUserIdAndItsKeyAndClientTypeReachTheRequests() throws Exception {
        Alrevio.setClientType("unity");
        Alrevio.registerApp(RuntimeEnvironment.getApplication(), "app-key-1", listener);
        awaitStatuses(Alrevio.Status.OK);
        String userId = Alrevio.userId();
        assertNotNull(userId);
        // A second call must give the same id.
        assertEquals(userId, Alrevio.userId());

        // The offerwall URL must carry the registered key, the client type and that same user id
        // as query parameters.
        Alrevio.showAds(host, "offerwall", listener);
        String url = loadedUrl(adActivity());
        assertTrue(url, url.contains("app_key=app-key-1"));
        assertTrue(url, url.contains("client_type=unity"));
        assertTrue(url, url.contains("user_id=" + userId));
    }

    @Test
    public void fetchKeepsAnAvailableAdAndReportsEveryFailureAsNotAvailable() throws Exception {
        Alrevio.fetchInterstitialAd("level_end", listener);
        awaitStatuses(Alrevio.Status.OK);
        // With the server stopped, a second fetch for the same placement must still report OK, so
        // the ad from the first fetch has to be kept.
        server.stop();
        Alrevio.fetchInterstitialAd("level_end", listener);
        awaitStatuses(Alrevio.Status.OK);
        // Dropping the kept ad makes the following fetches go to the network.
        AlrevioInterstitial.reset();

        // A server with no placements answers "unavailable" for every src, extra parameters
        // included.
        server = new AdServer();
        Alrevio.fetchInterstitialAd("level_end", Collections.singletonMap("level", "3"), listener);
        awaitStatuses(Alrevio.Status.NotAvailable);
        server.stop();

        // This server answers 500 for any src except bad_json, which gets 200 with cut-off JSON;
        // only the port is redirected, because http.proxyHost still holds the loopback address
        // AdServer set.
        HttpServer broken = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        broken.createContext("/", exchange -> {
            boolean badJson = exchange.getRequestURI().getRawQuery().contains("src=bad_json");
            byte[] body = (badJson ? "{\"status\":" : "{\"status\":\"available\",\"url\":\"http://x/\"}").getBytes();
            exchange.sendResponseHeaders(badJson ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        broken.start();
        System.setProperty("http.proxyPort", String.valueOf(broken.getAddress().getPort()));
        // Both a server error and unparsable JSON must come out as NotAvailable.
        Alrevio.fetchInterstitialAd("server_error", listener);
        awaitStatuses(Alrevio.Status.NotAvailable);
        Alrevio.fetchInterstitialAd("bad_json", listener);
        awaitStatuses(Alrevio.Status.NotAvailable);
        broken.stop(0);

        // After broken.stop(0) nothing listens on the proxy port, so the request fails and must
        // also give NotAvailable.
        Alrevio.fetchInterstitialAd("no_answer", listener);
        awaitStatuses(Alrevio.Status.NotAvailable);
    }

    @Test
    public void interstitialIsShownFetchedOrKeptAndClosingItReportsOk() throws Exception {
        // No ad is kept yet, so the test waits until the host starts an activity.
        Alrevio.showInterstitialAd(host, "level_end", listener);
        await(() -> shadowOf(host).peekNextStartedActivity() != null);
        Activity ad = adActivity();
        // The page loaded is the url from the server's JSON for this placement.
        assertEquals("http://a.adserver.example/interstitial/level_end", loadedUrl(ad));
        // No status is reported while the ad is open.
        assertTrue(statuses.isEmpty());
        // The page calls exit on the WebView's bridge thread.
        Thread bridge = new Thread(((AlrevioActivity.HydraJsInterface) shadowOf(webView(ad)).getJavascriptInterface("hydra"))::exit);
        bridge.start();
        bridge.join();
        // OK is recorded only if exit's status reaches the listener on the main looper; off it,
        // the listener records null.
        awaitStatuses(Alrevio.Status.OK);
        assertTrue(ad.isFinishing());

        Alrevio.fetchInterstitialAd("level_end", listener);
        awaitStatuses(Alrevio.Status.OK);
        // With the ad fetched and the server stopped, the show that follows must use the kept ad.
        server.stop();
        Alrevio.showInterstitialAd(host, "level_end", Collections.singletonMap("level", "3"), listener);
        ad = adActivity();
        // Back must close the interstitial and report OK.
        pressBack(ad);
        assertTrue(ad.isFinishing());
        awaitStatuses(Alrevio.Status.OK);

        // A placement the new server lacks must give NotAvailable.
        server = new AdServer();
        Alrevio.showInterstitialAd(host, "main_menu", listener);
        awaitStatuses(Alrevio.Status.NotAvailable);
    }

    @Test
    public void offerwallLoadsTheGardenPageAndReportsLaunchAndClose() throws Exception {
        Alrevio.showAds(host, "offerwall", Collections.singletonMap("tab", "coins"), listener);
        // OK is checked right after showAds with no wait, so the launch must be reported during
        // the call itself.
        assertEquals(Arrays.asList(Alrevio.Status.OK), statuses);
        statuses.clear();

        Activity wall = adActivity();
        String url = loadedUrl(wall);
        assertTrue(url, url.startsWith("https://a.adserver.example/garden?"));
        // The URL must carry the placement, the close-button flag, the platform, the extra
        // parameter and a user id.
        for (String param : new String[] {"src=offerwall", "xbtn=y", "platform=android", "tab=coins", "user_id="}) {
            assertTrue(url, url.contains(param));
        }
        // Back on the first page closes the offerwall, even with history behind it.
        shadowOf(webView(wall)).setCanGoBack(true);
        pressBack(wall);
        assertTrue(wall.isFinishing());
        awaitStatuses(Alrevio.Status.OK);
    }

    @Test
    public void storeLinksOpenOutsideAndOtherPagesShowAnError() throws Exception {
        // Built straight from intentForPlacement, so nothing goes through the host.
        Activity wall = Robolectric.buildActivity(AlrevioActivity.class,
                AlrevioActivity.intentForPlacement(host, "offerwall", false, null, null)).setup().get();
        WebView webView = webView(wall);

        // An ext- prefix is handled by opening the rest of the URL in an ACTION_VIEW intent.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "ext-https://example.com/page"));
        Intent view = shadowOf(wall).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/page", view.getDataString());

        // checkActivities(true) makes starting an activity with no handler throw, so the market
        // link fails and a "Link Error" dialog appears.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "market://details?id=game"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Link Error", shadowOf(dialog).getTitle().toString());

        // An interstitial with an ftp URL must show "Service Error"; waiting for a different
        // dialog keeps the earlier "Link Error" one from satisfying the wait.
        Robolectric.buildActivity(AlrevioActivity.class,
                AlrevioActivity.intentForPlacement(host, "level_end", true, "ftp://example.com/ad", null)).setup();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        assertEquals("Service Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
