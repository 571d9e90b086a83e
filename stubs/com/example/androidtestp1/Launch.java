/*
 * The start, run as `mvn -q test -Dtest=Launch` (-Ddrag=x0,y0,x1,y1 sets the drag): launches
 * MainActivity under Robolectric, lets the app's own 15 Hz timer run about a second, then plays the
 * GL thread's part for the stand-in GL (Robolectric gives the view no surface, so its GL thread runs
 * queued events but never the renderer), drags the view, waits for the spring back and prints what
 * the app computed.
 */
package com.example.androidtestp1;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void launch() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		MyGLView view = activity.myGLView;
		MyRenderer renderer = view.myRenderer;
		Thread.sleep(1000);
		System.out.println("view " + view.getWidth() + "x" + view.getHeight() + "; ticks since the view was created, a second after the launch: "
				+ renderer.time + " ticks, floor at ground_z " + renderer.ground.ground_z);

		StubGL stub = new StubGL();
		onGLThread(view, () -> {
			renderer.onSurfaceCreated(stub.gl, null);
			renderer.onSurfaceChanged(stub.gl, view.getWidth(), view.getHeight());
		});
		for (StubGL.Call call : stub.named("glBufferData")) {
			System.out.println("uploaded buffer: target " + call.args[0] + ", " + call.args[1] + " bytes");
		}
		for (StubGL.Call call : stub.named("glTexImage2D")) {
			System.out.println("uploaded texture: " + call.args[3] + "x" + call.args[4]);
		}
		for (int frame = 0; frame < 3; frame++) {
			stub.calls.clear();
			onGLThread(view, () -> renderer.onDrawFrame(stub.gl));
		}
		System.out.println("one frame: " + stub.calls.size() + " GL calls, "
				+ stub.named("glDrawArrays").size() + " glDrawArrays, "
				+ stub.named("glDrawElements").size() + " glDrawElements");

		String[] drag = System.getProperty("drag", "100,150,200,250").split(",");
		float x0 = Float.parseFloat(drag[0]), y0 = Float.parseFloat(drag[1]);
		float x1 = Float.parseFloat(drag[2]), y1 = Float.parseFloat(drag[3]);
		touch(view, MotionEvent.ACTION_DOWN, x0, y0);
		touch(view, MotionEvent.ACTION_MOVE, x1, y1);
		touch(view, MotionEvent.ACTION_UP, x1, y1);
		System.out.println("after the drag: currentRot " + text(renderer.currentRot) + ", springRot " + text(renderer.springRot));
		long deadline = System.currentTimeMillis() + 20000;
		MyQuat spring = renderer.springRot;
		while ((spring.x != 0 || spring.y != 0 || spring.z != 0) && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		System.out.println("after the spring: currentRot " + text(renderer.currentRot) + ", springRot " + text(spring));
	}

	private static void onGLThread(MyGLView view, Runnable work) throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		view.queueEvent(() -> {
			work.run();
			done.countDown();
		});
		done.await(10, TimeUnit.SECONDS);
	}

	private static void touch(MyGLView view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static String text(MyQuat q) {
		return String.format("(w %.4f, x %.4f, y %.4f, z %.4f)", q.w, q.x, q.y, q.z);
	}
}
