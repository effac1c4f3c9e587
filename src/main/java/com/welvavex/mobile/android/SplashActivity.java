package com.welvavex.mobile.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Shows the splash screen until the application has finished initializing.
 */
public class SplashActivity extends Activity {

	/**
	 * Minimum time the splash stays up before the first initialization check.
	 */
	private final static int SPLASH_TIME_MS = 2000;

	//  have we shown the activity already?
	private boolean shown = false;

	// Posts the initialization checks; cleared when the activity is destroyed.
	private final Handler splashHandler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// remove title: must be before super.onCreate
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash); 
		updateContentView();
		final OutdoorsApplication app = (OutdoorsApplication)getApplication();
		// The check repeats every second until the application reports it is initialized; there is
		// no upper limit.
		if(!app.isInitialized()) {
			Runnable finish = new Runnable() {

				@Override
				public void run() {
					if(app.isInitialized()) {
						Intent it = new Intent(SplashActivity.this, app.getMainActivityClass());
						// The extra tells the main activity whether the splash was actually
						// displayed.
						it.putExtra("extra_splash_shown", true);
						SplashActivity.this.startActivity(it); 
						SplashActivity.this.overridePendingTransition(0, 0); 
					} 
					else {
						// Check up again soon
						splashHandler.postDelayed(this, 1000);
					}
				}
			};
			splashHandler.postDelayed(finish, SPLASH_TIME_MS);
		} // if
		else {
			// Already initialized: go straight to the main activity
			Intent it = new Intent(SplashActivity.this, app.getMainActivityClass());
			it.putExtra("extra_splash_shown", false);
			SplashActivity.this.startActivity(it); 
			SplashActivity.this.overridePendingTransition(0, 0); 
		} // else
	} // end - onCreate method

	@Override
	protected void onResume() {
		super.onResume();

		//  timer already tripped
		if(shown) {
			// Screen has been seen
			finish();
		}
		// end - shown = false
		else {
			// The first onResume is the initial display; the next one, after returning from the
			// main activity, closes the splash so Back does not show it again.
			shown = true;
		} // end - else
	} // end - onResume

	/**
	 * Allow subclasses to change the Splash content view, but don't put any initialization stuff
	 * in here.
	 */
	protected void updateContentView() {
		// Intentionally blank
	}

	/**
	 * Releases the splash view's drawables to free memory.
	 */
	@Override
	protected void onDestroy() {
		// Detaching drawable callbacks and removing child views lets the splash bitmaps be
		// released while the activity is destroyed.
		splashHandler.removeCallbacksAndMessages(null);
		View view = findViewById(R.id.splash);
		if(view != null) {
			unbindDrawables(view);
		}
		System.gc();
		super.onDestroy();
	}

	/**
	 * Recursively clears background callbacks and removes child views.
	 */
	private void unbindDrawables(View view) {
		if(view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if(view instanceof ViewGroup) {
			for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup)view).getChildAt(i));
			}
			((ViewGroup)view).removeAllViews();
		}
	}
}
