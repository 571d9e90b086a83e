/*
 * Runs MyRenderer's GL callbacks against StubGL, which records every call, and checks the recorded
 * sequence instead of pixels. Each test gets a fresh renderer and recorder. named() picks out the
 * calls to one GL function in order, and arguments are read by their position in that function's
 * signature. Tick logic is exercised without any timer or GL: the test sets time just below the
 * wanted tick and calls updateTime directly.
 */
package com.example.androidtestp1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

import org.junit.Test;

public class MyRendererTest {
	private final MyRenderer renderer = new MyRenderer();
	private final StubGL stub = new StubGL();

	@Test
	public void surfaceCreatedSetsStateThenUploadsEachPartsBuffers() {
		renderer.onSurfaceCreated(stub.gl, null);
		List<Object> enabled = new ArrayList<>();
		for (StubGL.Call call : stub.named("glEnable")) enabled.add(call.args[0]);
		assertEquals(List.of(GL10.GL_DEPTH_TEST, GL10.GL_LIGHTING, GL10.GL_LIGHT0, GL10.GL_CULL_FACE), enabled);
		List<StubGL.Call> uploads = stub.named("glBufferData");
		assertEquals(10, uploads.size());
		P1Object model = renderer.theObject;
		for (int part = 0; part < 5; part++) {
			assertEquals(GL11.GL_ARRAY_BUFFER, uploads.get(2 * part).args[0]);
			// Each part uploads a vertex buffer and then an index buffer; 48 bytes per vertex is
			// 12 floats, and indices are 2-byte shorts.
			assertEquals(model.sphere_vertex_size[part] * 48, uploads.get(2 * part).args[1]);
			assertEquals(GL11.GL_ELEMENT_ARRAY_BUFFER, uploads.get(2 * part + 1).args[0]);
			assertEquals(model.sphere_index_size[part] * 2, uploads.get(2 * part + 1).args[1]);
		}
	}

	@Test
	public void surfaceCreatedUploadsTheProceduralTexture() {
		renderer.onSurfaceCreated(stub.gl, null);
		List<StubGL.Call> images = stub.named("glTexImage2D");
		assertEquals(1, images.size());
		Object[] args = images.get(0).args;
		// In glTexImage2D(target, level, internalformat, width, height, border, format, type,
		// pixels), positions 3 and 4 are width and height and position 8 is the pixel data.
		assertEquals(940, args[3]);
		assertEquals(300, args[4]);
		assertEquals(GL10.GL_RGBA, args[6]);
		ByteBuffer pixels = (ByteBuffer) args[8];
		assertArrayEquals(new int[] { 255, 100, 100 }, rgb(pixels, 500, 2)); // red band
		assertArrayEquals(new int[] { 255, 100, 100 }, rgb(pixels, 50, 100)); // red circle
		assertArrayEquals(new int[] { 100, 255, 100 }, rgb(pixels, 450, 150)); // green circle, repeated
		assertArrayEquals(new int[] { 255, 255, 100 }, rgb(pixels, 40, 30)); // first sine stripe
		assertArrayEquals(new int[] { 255, 255, 255 }, rgb(pixels, 100, 30)); // white ground
	}

	private static int[] rgb(ByteBuffer pixels, int x, int y) {
		// RGBA rows are 940 pixels wide at four bytes each; for (500, 2) the offset is (2 * 940 +
		// 500) * 4 = 9520.
		int at = (y * 940 + x) * 4;
		assertEquals((byte) 0xff, pixels.get(at + 3));
		// & 0xff turns each signed byte back into the range 0 to 255.
		return new int[] { pixels.get(at) & 0xff, pixels.get(at + 1) & 0xff, pixels.get(at + 2) & 0xff };
	}

	@Test
	public void surfaceChangedSetsTheFrustumForPortraitAndLandscape() {
		renderer.onSurfaceChanged(stub.gl, 100, 200);
		renderer.onSurfaceChanged(stub.gl, 200, 100);
		List<StubGL.Call> frusta = stub.named("glFrustumf");
		// Arguments are left, right, bottom, top, near, far: the shorter side spans -1 to 1 and
		// the longer side is scaled by the aspect, so 100x200 gives top 2 and 200x100 gives right
		// 2.
		assertArrayEquals(new Object[] { -1f, 1f, -2f, 2f, 1.5f, 10f }, frusta.get(0).args);
		assertArrayEquals(new Object[] { -2f, 2f, -1f, 1f, 1.5f, 10f }, frusta.get(1).args);
		assertArrayEquals(new Object[] { 0f, 0f, -3f }, stub.named("glTranslatef").get(1).args);
	}

	@Test
	public void frameDrawsGroundTwiceAndPenguinWithItsShadow() {
		renderer.onSurfaceCreated(stub.gl, null);
		stub.calls.clear();
		renderer.onDrawFrame(stub.gl);
		assertEquals(2, stub.named("glDrawArrays").size());
		int fromBuffers = 0, fromArrays = 0;
		for (StubGL.Call call : stub.named("glDrawElements")) {
			// An Integer last argument is an offset into a bound element buffer; a Buffer means
			// the indices come from client memory, as the morphed flipper arrays do.
			if (call.args[3] instanceof Integer) fromBuffers++; else fromArrays++;
		}
		assertEquals(2 * 6, fromBuffers); // body, two feet, two eyes and the beak, model and shadow
		assertEquals(2 * 2, fromArrays); // the morphed flippers
		List<Object> stencil = new ArrayList<>();
		for (StubGL.Call call : stub.named("glStencilFunc")) stencil.add(call.args[0]);
		// ALWAYS first, then EQUAL: whatever is drawn after the switch is limited to pixels whose
		// stencil value matches the reference.
		assertEquals(List.of(GL10.GL_ALWAYS, GL10.GL_EQUAL), stencil);
	}

	@Test
	public void shadowMatrixProjectsAlongTheLightRayOntoThePlane() {
		float a = 0.6f, b = 0.8f, c = 0f, d = 0.9f;
		float[] light = { 3f, 4f, 5f };
		float[] m = renderer.getShadowMatrix(a, b, c, d, light[0], light[1], light[2]);
		float[] p = { 0.5f, 1f, -2f, 1f };
		float[] q = new float[4];
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) q[row] += m[col * 4 + row] * p[col];
		}
		// p has w = 1, and dividing by the projected w brings q back to ordinary coordinates
		// before the plane test.
		for (int i = 0; i < 3; i++) q[i] /= q[3];
		assertEquals(0f, a * q[0] + b * q[1] + c * q[2] + d, 1e-5f);
		// q lies on the line from the light through p
		float s = (q[0] - light[0]) / (p[0] - light[0]);
		assertEquals(light[1] + s * (p[1] - light[1]), q[1], 1e-4f);
		assertEquals(light[2] + s * (p[2] - light[2]), q[2], 1e-4f);
	}

	@Test
	public void tickMorphsFlippersWalksAndScrollsTheFloor() {
		P1Object reference = new P1Object();
		// ticks 48 and 51 are inside the wave (-5 + 10 and -5 + 7), tick 39 is outside it
		int[][] tickAndFlip = { { 48, 5 }, { 51, 2 }, { 39, -3 } };
		for (int[] expected : tickAndFlip) {
			// updateTime advances time by one, so time is set one below the tick being checked.
			renderer.time = expected[0] - 1;
			renderer.updateTime();
			reference.flip(expected[1]);
			assertArrayEquals(reference.vertex, renderer.theObject.vertex, 0f);
		}

		renderer.time = 44; // tick 45: walk(-20 + 5 * 2)
		renderer.updateTime();
		// The walk angle of tick 45 goes to child 2 as -10 and, mirrored, to child 3 as +10.
		P1Object.Node body = renderer.theObject.sceneRoot.child[0].child[0];
		assertEquals(-10f, ((P1Object.RotateNode) body.child[2]).angle, 0f);
		assertEquals(10f, ((P1Object.RotateNode) body.child[3]).angle, 0f);
		assertEquals(0.01f, ((P1Object.TranslateNode) renderer.theObject.sceneRoot).tr_y, 1e-6f);

		renderer.ground.ground_z = 0.5f;
		renderer.updateTime();
		// The floor moves 0.1 per tick, so 0.5 becomes 0.4; from -0.9 the step would reach -1, and
		// the test expects exactly 1 instead.
		assertEquals(0.4f, renderer.ground.ground_z, 1e-6f);
		renderer.ground.ground_z = -0.9f;
		renderer.updateTime();
		assertEquals(1f, renderer.ground.ground_z, 0f);
	}
}
