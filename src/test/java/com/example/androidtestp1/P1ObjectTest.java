/*
 * Checks P1Object's geometry. The sphere parts from setupBuffer must have the vertex and index
 * counts their granularity implies, with every index in range. The flipper base kept for morphing
 * must lie on the unit sphere and wind outward. flip must rebuild from that base each time instead
 * of compounding.
 */
package com.example.androidtestp1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ShortBuffer;
import java.util.List;

import org.junit.Test;

public class P1ObjectTest {
	private final P1Object model = new P1Object();

	@Test
	public void partsAreClosedSpheresOfTheirGranularityFacingOutward() {
		StubGL stub = new StubGL();
		model.setupBuffer(stub.gl);
		List<StubGL.Call> uploads = stub.named("glBufferData");
		for (int part = 0; part < 5; part++) {
			int g = model.granularity[part];
			// For g = 2 that is 4 * 3 * 4 = 48 vertices and 24 * 4 = 96 indices.
			int vertices = 4 * (g + 1) * (g + 2);
			assertEquals(vertices, model.sphere_vertex_size[part]);
			assertEquals(24 * g * g, model.sphere_index_size[part]);
			ShortBuffer indices = (ShortBuffer) uploads.get(2 * part + 1).args[2];
			for (int i = 0; i < model.sphere_index_size[part]; i++) {
				// & 0xffff reads the short as unsigned, so an index above 32767 is still compared
				// as a positive count.
				int index = indices.get(i) & 0xffff;
				assertTrue(index < vertices);
			}
		}
		// the stored flipper base is the unit sphere, and every triangle winds counter-clockwise
		// seen from outside, as back-face culling needs
		float[] v = model.vertexToMorph;
		for (int i = 0; i < v.length; i += P1Object.ISIZE) {
			assertEquals(1.0, Math.sqrt(v[i] * v[i] + v[i + 1] * v[i + 1] + v[i + 2] * v[i + 2]), 1e-5);
		}
		// (b - a) x (c - a) . a reduces to a . (b x c)
		short[] tri = model.indexToMorph;
		for (int i = 0; i < tri.length; i += 3) {
			MyQuat a = position(v, tri[i]);
			MyQuat n = position(v, tri[i + 1]).crossProduct(position(v, tri[i + 2]));
			assertTrue(n.x * a.x + n.y * a.y + n.z * a.z > 0);
		}
	}

	private static MyQuat position(float[] v, int index) {
		return new MyQuat(0, v[index * P1Object.ISIZE], v[index * P1Object.ISIZE + 1], v[index * P1Object.ISIZE + 2]);
	}

	@Test
	public void flipperMorphStartsFromTheStoredSphere() {
		model.flip(2);
		float[] once = model.vertex.clone();
		// Flipping by another amount and back must reproduce the first result bit for bit, which
		// holds only if each flip starts again from the stored sphere.
		model.flip(-3);
		model.flip(2);
		assertArrayEquals(once, model.vertex, 0f);
		// the tip (1, 0, 0) bends to y = 0.6 * 0.12 * 2 at x = 0.7
		boolean tip = false;
		for (int i = 0; i < once.length; i += P1Object.ISIZE) {
			tip |= once[i] == 0.7f && Math.abs(once[i + 1] - 0.144f) < 1e-6f;
		}
		assertTrue(tip);
	}
}
