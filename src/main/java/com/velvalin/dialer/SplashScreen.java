package com.velvalin.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.velvalin.R;

/**
 * Splash screen shown over Main at start; it finishes itself after a short delay.
 */
public class SplashScreen extends Activity {
	private static final long SPLASH_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, SPLASH_TIME);
	}
}
