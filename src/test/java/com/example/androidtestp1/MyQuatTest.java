/*
 * Pins MyQuat's arithmetic to cases with closed-form answers: products of basis units, a 3-4-5
 * normalization, slerp between perpendicular units, angle scaling and damping, and the matrix of a
 * quarter turn about z. Quaternions are compared as (w, x, y, z) arrays through assertQuat.
 */
package com.example.androidtestp1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MyQuatTest {
	private static final float HALF = (float) Math.sqrt(0.5);

	private static void assertQuat(float w, float x, float y, float z, MyQuat q, float delta) {
		assertArrayEquals(new float[] { w, x, y, z }, new float[] { q.w, q.x, q.y, q.z }, delta);
	}

	@Test
	public void mulIsTheHamiltonProductInOrder() {
		MyQuat i = new MyQuat(0, 1, 0, 0), j = new MyQuat(0, 0, 1, 0);
		assertQuat(0, 0, 0, 1, i.mul(j), 0f);
		assertQuat(0, 0, 0, -1, j.mul(i), 0f);
		assertQuat(-1, 0, 0, 0, i.mul(i), 0f);
	}

	@Test
	public void normalizeScalesToUnitLength() {
		MyQuat q = new MyQuat(0, 3, 0, 4);
		q.normalize();
		assertQuat(0, 0.6f, 0, 0.8f, q, 1e-6f);
	}

	@Test
	public void slerpReturnsItsEndsAndTheArcMidpoint() {
		MyQuat x = new MyQuat(0, 1, 0, 0), y = new MyQuat(0, 0, 1, 0);
		assertSame(x, x.slerp(y, 0));
		assertSame(y, x.slerp(y, 1));
		// Halfway along the quarter arc from x to y lies (x + y) / sqrt 2; at one third the angle
		// is 30 degrees, giving cos and sin of pi/6.
		assertQuat(0, HALF, HALF, 0, x.slerp(y, 0.5), 1e-6f);
		float third = (float) Math.sin(Math.PI / 6);
		assertQuat(0, (float) Math.cos(Math.PI / 6), third, 0, x.slerp(y, 1 / 3.0), 1e-6f);
	}

	@Test
	public void scaleAngleWithNegativeScaleReversesAFraction() {
		MyQuat quarterTurnZ = new MyQuat(HALF, 0, 0, HALF);
		quarterTurnZ.scaleAngle(-0.2);
		// The quarter turn has half-angle pi/4; scaling by -0.2 gives half-angle -0.2 * pi/4,
		// about -0.157, hence w = cos and z = -sin of 0.157.
		double half = 0.2 * Math.PI / 4;
		assertQuat((float) Math.cos(half), 0, 0, (float) -Math.sin(half), quarterTurnZ, 1e-6f);
	}

	@Test
	public void dampAngleReducesTheAngleThenReachesIdentityExactly() {
		MyQuat q = new MyQuat((float) Math.cos(0.25), (float) Math.sin(0.25), 0, 0); // 0.5 rad about x
		q.dampAngle(0.3);
		// 0.5 rad less 0.3 leaves 0.2 rad, half-angle 0.1; the second call asks for more than
		// remains and must land exactly on identity.
		assertQuat((float) Math.cos(0.1), (float) Math.sin(0.1), 0, 0, q, 1e-6f);
		q.dampAngle(0.3);
		assertQuat(1, 0, 0, 0, q, 0f);
	}

	@Test
	public void toMatrixfOfAQuarterTurn() {
		float[] m = new MyQuat(HALF, 0, 0, HALF).toMatrixf();
		assertArrayEquals(new float[] { 0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 }, m, 1e-6f);
	}
}
