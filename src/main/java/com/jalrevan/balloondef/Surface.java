package com.jalrevan.balloondef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The game view: while resumed, a drawing thread paints a sky background and one solid balloon
 * standing in for the game's art, whenever there is a surface to draw on.
 */
public class Surface extends SurfaceView implements Runnable {

	public boolean default_lanscape = true;

	BalloonDefense game;
	Thread thread;
	volatile boolean running;
	Paint paint = new Paint();

	public Surface(Context context, BalloonDefense game) {
		super(context);
		this.game = game;
		paint.setColor(Color.RED);
	}

	@Override
	public void run() {
		SurfaceHolder holder = getHolder();
		while (running) {
			android.view.Surface surface = holder.getSurface();
			Canvas canvas = surface != null && surface.isValid() ? holder.lockCanvas() : null;
			if (canvas != null) {
				canvas.drawColor(Color.rgb(135, 206, 235));
				canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 8f, paint);
				holder.unlockCanvasAndPost(canvas);
			}
			try {
				Thread.sleep(16);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	public void resume() {
		running = true;
		thread = new Thread(this);
		thread.start();
	}

	public void pause() {
		running = false;
		try {
			thread.join();
		} catch (InterruptedException e) {
		}
	}

	public void back() {
		game.finish();
	}
}
