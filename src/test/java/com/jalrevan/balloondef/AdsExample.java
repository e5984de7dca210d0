/*
 * Runs the SDK calls end to end as an app would, printing each status and each page the ad
 * activity loads instead of asserting. With a server that serves only "level_end", fetch and show
 * run for both placements. When show starts an activity, the example builds it and calls the
 * bridge's exit itself. It then opens the offerwall, backs out, and finishes with the app's
 * preference and device helpers.
 */
package com.jalrevan.balloondef;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alrevio.AdServer;
import com.alrevio.Alrevio;
import com.alrevio.AlrevioActivity;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An app that uses the ad SDK and the app's utilities, against the ad server stand-in:
 * mvn -q test -Dtest=AdsExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AdsExample {

	private Activity app;
	private Alrevio.Status last;

	/**
	 * last is cleared before the listener is returned, so await(() -> last != null) waits for this
	 * call's status and not the previous one's.
	 */
	private Alrevio.AlrevioListener listener(final String call) {
		last = null;
		return status -> {
			last = status;
			System.out.println(call + ": " + status);
		};
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			// Unlike the test helper, a timeout throws an exception instead of failing an
			// assertion.
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("no answer in 15 s");
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Plays Android's part: creates the AlrevioActivity that the app started and prints what its WebView loads. */
	private WebView adActivity() throws InterruptedException {
		Activity ad = Robolectric.buildActivity(AlrevioActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		WebView webView = (WebView) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		System.out.println("  WebView loaded " + shadowOf(webView).getLastLoadedUrl());
		return webView;
	}

	@Test
	public void run() throws Exception {
		AdServer server = new AdServer("level_end");
		app = Robolectric.buildActivity(Activity.class).setup().get();

		Alrevio.registerApp(app, "example-app", listener("registerApp"));
		await(() -> last != null);
		System.out.println("userId: " + Alrevio.userId());

		for (String placement : new String[] {"level_end", "main_menu"}) {
			Alrevio.fetchInterstitialAd(placement, listener("fetchInterstitialAd " + placement));
			await(() -> last != null);
			Alrevio.showInterstitialAd(app, placement, listener("showInterstitialAd " + placement));
			// Either a status arrives with no activity, or an activity is started; last stays null
			// only in the second case.
			await(() -> last != null || shadowOf(app).peekNextStartedActivity() != null);
			if (last == null) {
				WebView ad = adActivity();
				System.out.println("  the page calls hydra.exit()");
				((AlrevioActivity.HydraJsInterface) shadowOf(ad).getJavascriptInterface("hydra")).exit();
			}
		}

		Alrevio.showAds(app, "offerwall", listener("showAds offerwall"));
		// The WebView's context is the ad activity, which then receives the Back key.
		Activity wall = (Activity) adActivity().getContext();
		System.out.println("  Back");
		wall.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		server.stop();

		MySharedPreferences prefs = new MySharedPreferences(app);
		// Copies the SDK's user id into the app's own preferences and reads it back.
		prefs.writeSharedPreferences(MySharedPreferences.USER_ID, Alrevio.userId());
		System.out.println("MySharedPreferences " + MySharedPreferences.USER_ID + ": " + prefs.getString(MySharedPreferences.USER_ID));
		System.out.println("system info: " + DeviceUtils.getSystemInfo());
		System.out.println("user country: \"" + DeviceUtils.getUserCountry(app) + "\"");
		System.out.println("version code: " + DeviceUtils.getVersionCode(app));
	}
}
