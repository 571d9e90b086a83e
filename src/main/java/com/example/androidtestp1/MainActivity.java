/*
 * Shows one MyGLView as the whole screen, passes pause and resume on to it, and cancels its
 * tickTimer when the activity is destroyed.
 */
package com.example.androidtestp1;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
	MyGLView myGLView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		myGLView = new MyGLView(this);
		setContentView(myGLView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		myGLView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		myGLView.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The destroy test expects the timer thread to be gone within 20 seconds after this call.
		myGLView.tickTimer.cancel();
	}
}
