/*
 * Hosts the game's Surface view in a full-screen, landscape-locked activity and keeps the screen
 * on with a wake lock. The lock is taken in onCreate and onResume and released in onPause and
 * onDestroy, and the view is paused and resumed alongside it. The display's rotation at startup
 * sets the view's default_lanscape flag.
 */
package com.jalrevan.balloondef;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class BalloonDefense extends Activity {
	
	Surface view;
	
	PowerManager.WakeLock WL;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
	    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		
		// FULL_WAKE_LOCK keeps the screen on at full brightness while it is held.
		WL = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Graphics");
		// Not reference-counted, so the one release in onPause lets go of it.
		WL.setReferenceCounted(false);
		
		WL.acquire();

		view = new Surface(this, this);
		
		RelativeLayout lay = new RelativeLayout(this);
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		relParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lay.addView(view);
        
	    setContentView(lay);
		
		
		// Fixes the activity to landscape whatever the device's rotation.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		
	    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    
	  	  int or = display.getRotation();
	  	  
	  	  // landscape - default
	  	  if(or==0) view.default_lanscape = true;
	     	  
	  	  if(or==180) view.default_lanscape = true;
		  
	  	  
	  	  // portrait - default
	  	  if(or==90) view.default_lanscape = false;
	  	  if(or==270) view.default_lanscape = false;
	     
		
	}
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // super.onKeyDown runs first; for the back key the view's own back handler then runs as
	    // well.
	    super.onKeyDown(keyCode, event);
	    
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	      
	    	view.back();
	    	
	    }
	    return false;
	  }
	@Override
	protected void onPause() {
		super.onPause();
		view.pause();
		WL.release();
	}

	@Override
	protected void onResume() {
		super.onResume();
		view.resume();
		// On first start this follows the acquire in onCreate, and with reference counting off,
		// the second acquire adds no extra hold.
		WL.acquire();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		WL.release();
		
	}


}
