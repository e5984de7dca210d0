/*
 * Builds the game activity and prints its layout, its requested orientation, its full-screen flag
 * and its wake-lock state. It then sends Back and prints whether the activity is finishing,
 * asserting nothing along the way.
 */
package com.jalrevan.balloondef;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the game under Robolectric, the Android host here, prints what it shows, then presses Back:
 * mvn -q test -Dtest=GameStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() {
		BalloonDefense game = Robolectric.buildActivity(BalloonDefense.class).setup().get();

		ViewGroup layout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("layout: " + layout.getClass().getSimpleName() + " holding " + layout.getChildAt(0).getClass().getName());
		// Any orientation other than landscape is printed as its raw number.
		System.out.println("orientation requested: "
				+ (game.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : game.getRequestedOrientation()));
		System.out.println("full screen: " + ((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0));
		System.out.println("wake lock held: " + game.WL.isHeld());

		// Back is sent straight to onKeyDown, not through the window.
		game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		System.out.println("after Back, finishing: " + game.isFinishing());
	}
}
