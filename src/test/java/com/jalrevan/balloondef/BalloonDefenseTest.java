/*
 * Checks that the BalloonDefense activity starts full-screen in landscape with its game view, and
 * that it holds the wake lock while resumed. The drawing thread must stop on pause and start again
 * on resume, and Back must finish the activity.
 */
package com.jalrevan.balloondef;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BalloonDefenseTest {

	@Test
	public void startsFullScreenInLandscapeWithTheGameViewAndTheScreenKeptOn() {
		BalloonDefense game = Robolectric.buildActivity(BalloonDefense.class).setup().get();

		assertTrue((game.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
		ViewGroup content = game.findViewById(android.R.id.content);
		// The game view sits inside a layout that is the content frame's first child.
		assertSame(game.view, ((ViewGroup) content.getChildAt(0)).getChildAt(0));
		assertTrue(game.WL.isHeld());
	}

	@Test
	public void pauseLetsGoOfTheWakeLockAndStopsDrawingAndResumeTakesThemAgain() {
		ActivityController<BalloonDefense> controller = Robolectric.buildActivity(BalloonDefense.class).setup();
		BalloonDefense game = controller.get();

		// The thread must be dead as soon as pause returns, which Surface.pause's join allows;
		// resume then starts a new Thread object.
		controller.pause();
		assertFalse(game.WL.isHeld());
		assertFalse(game.view.thread.isAlive());

		controller.resume();
		assertTrue(game.WL.isHeld());
		assertTrue(game.view.thread.isAlive());

		// The lock must also be released after a full shutdown.
		controller.pause().stop().destroy();
		assertFalse(game.WL.isHeld());
	}

	@Test
	public void backLeavesTheGame() {
		BalloonDefense game = Robolectric.buildActivity(BalloonDefense.class).setup().get();

		// onKeyDown must return false for Back and still finish the activity.
		assertFalse(game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(game.isFinishing());
	}
}
