/*
 * Drives the real MainActivity under Robolectric and checks the view's timer, its teardown and its
 * touch handling from outside. Each test launches a fresh activity through setup(), which runs
 * create, start and resume, and reaches the renderer through the view's myRenderer field. The
 * timer ticks on its own thread while the test thread polls renderer fields with waitFor. So
 * checks wait up to 20 seconds instead of assuming a tick rate. Touches are MotionEvents built
 * here and dispatched straight to the view.
 */
package com.example.androidtestp1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.Comparator;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private MyRenderer renderer;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		renderer = activity.myGLView.myRenderer;
	}

	@Test
	public void launchedActivityShowsTheViewWhoseTimerAdvancesTime() throws Exception {
		ViewGroup content = activity.findViewById(android.R.id.content);
		assertSame(activity.myGLView, content.getChildAt(0));
		assertEquals(34, activity.getApplicationInfo().targetSdkVersion);
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, activity.myGLView.getRenderMode());
		// The timer has been running since setup, so the wait is for three ticks past wherever
		// time stands now, not past zero.
		int start = renderer.time;
		waitFor(() -> renderer.time >= start + 3);
	}

	@Test
	public void destroyEndsTheTimerThread() throws Exception {
		// Thread ids grow with creation, so the highest id among threads named Timer- picks the
		// timer started most recently, even if timers from earlier tests in the same JVM are still
		// alive.
		Thread timer = Thread.getAllStackTraces().keySet().stream()
				.filter(thread -> thread.getName().startsWith("Timer-"))
				.max(Comparator.comparingLong(Thread::getId)).get();
		controller.pause().stop().destroy();
		timer.join(20000);
		assertFalse(timer.isAlive());
	}

	@Test
	public void dragTurnsTheModelAndTheSpringComesToRest() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 100, 150);
		touch(MotionEvent.ACTION_MOVE, 200, 250);
		touch(MotionEvent.ACTION_UP, 200, 250);
		// Copied so that the final comparison sees the orientation at release, even if currentRot
		// is changed in place while the spring acts.
		MyQuat released = new MyQuat(renderer.currentRot);
		assertTrue(released.w < 0.99f);
		MyQuat spring = renderer.springRot;
		// springRot is polled by reference, so this waits on the object the renderer keeps
		// updating; it ends once the vector part is exactly zero.
		waitFor(() -> spring.x == 0 && spring.y == 0 && spring.z == 0);
		assertEquals(1f, spring.w, 0f);
		assertNotEquals(released.w, renderer.currentRot.w, 1e-3f);
	}

	@Test
	public void tapInPlaceChangesNothing() {
		touch(MotionEvent.ACTION_DOWN, 120, 160);
		touch(MotionEvent.ACTION_UP, 120, 160);
		MyQuat rot = renderer.currentRot;
		// The identity quaternion in w, x, y, z order: a touch with no movement must leave the
		// rotation untouched.
		assertArrayEquals(new float[] { 1, 0, 0, 0 }, new float[] { rot.w, rot.x, rot.y, rot.z }, 0f);
		assertEquals(1f, renderer.springRot.w, 0f);
	}

	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.myGLView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
