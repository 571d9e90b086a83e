/*
 * Quaternion arithmetic for the view's trackball rotation, with x, y, z as the vector part and w
 * as the scalar. Drag vectors become a rotation through crossProduct and getRotFromQuats, and mul
 * composes rotations. scaleAngle and dampAngle rework the angle about the same axis in place, and
 * toMatrix and toMatrixf turn a rotation into a 4x4 array.
 */
package com.example.androidtestp1;

public class MyQuat {
	float x, y, z, w;
	
	public MyQuat() {
		x = 0; y = 0; z = 0; w = 1;
	}
	
	public MyQuat(MyQuat mq) {
		x = mq.x; y = mq.y; z = mq.z; w = mq.w;
	}

	public MyQuat(float w, float x, float y, float z) {
		this.w = w; this.x = x; this.y = y; this.z = z;
	}
	
	/*
	 * Make quat normalized
	 */
	void normalize() {
		// A zero quaternion gives a length of 0, which makes every component NaN.
		double a = Math.sqrt(w*w+x*x+y*y+z*z);
		w = (float) (w/a); x = (float) (x/a); y = (float) (y/a); z = (float) (z/a);
	}
	
	/*
	 * Return conjugated quat
	 */
	MyQuat getConjugate() {
		MyQuat ret = new MyQuat();
		ret.w = w;
		ret.x = -x;
		ret.y = -y;
		ret.z = -z;
		return ret;
	}
	
	/*
	 * Multiply this quat and given operand quat
	 */
	MyQuat mul(final MyQuat op) {
    	MyQuat q = new MyQuat();
		// Hamilton product this*op: the scalar is w*w' minus the dot product, and the vector is
		// w*v' + w'*v + v x v', so operand order matters.
		q.w = w * op.w - (x * op.x + y * op.y + z * op.z); 
		q.x = w * op.x + op.w * x + (y * op.z - z * op.y);
		q.y = w * op.y + op.w * y + (z * op.x - x * op.z);
		q.z = w * op.z + op.w * z + (x * op.y - y * op.x);
		return q;
	}
	
	/*
	 * Rotation quat about this quat's vector part by angle.
	 * Angle must be in radian
	 */
	MyQuat getRotation(final float x, final float y, final float z, final double angle) {
		// The axis is the copy's vector part, made unit length after w is cleared; for example an
		// angle of pi gives w=0 and the unit axis itself.
		MyQuat q = new MyQuat(this);
		double t = Math.sin(angle / 2);
		// Normalize target vector 
    	q.w = 0;
    	q.normalize();
		q.w = (float) Math.cos(angle / 2);
		q.x *= t;
		q.y *= t;
		q.z *= t;
		return q;
	}
    
    /*
	 * Get cross product of vector(x,y,z) and given vector
	 */
	MyQuat crossProduct(final MyQuat op) {
		MyQuat q = new MyQuat();
		q.w = 0.0f;
		q.x = y * op.z - z * op.y;
		q.y = z * op.x - x * op.z;
		q.z = x * op.y - y * op.x;
		return q;
	}
    /*
	 * Get rotation quat from this quat to given quat(x,y,z)
	 */
	MyQuat getRotFromQuats(final MyQuat op, double angle) {
		// For unit inputs the vector part has the length of the sine of the angle between them,
		// while w is set from angle on its own, so the result is generally not unit length; the
		// view normalizes it afterwards.
		MyQuat q = crossProduct(op);
		q.w = (float) Math.cos(angle/2);
		return q;
	}  

	void scaleAngle(double scale) {
		double th;
		// Recovers the angle from w, which must lie in [-1,1], and divides by sin(th/2) to get the
		// unit axis; a w of exactly 1 makes that divisor zero. Example: th=1 rad with scale -0.2
		// flips the axis and leaves th=0.2.
		th = Math.acos(w)*2;
		x = (float) (x / Math.sin(th/2));
		y = (float) (y / Math.sin(th/2));
		z = (float) (z / Math.sin(th/2));
		if ( scale < 0 ) {
			x = -x;
			y = -y;
			z = -z;
			scale = -scale;
		}
		th *= scale;
		x = (float) (x * Math.sin(th/2));
		y = (float) (y * Math.sin(th/2));
		z = (float) (z * Math.sin(th/2));
		w = (float) Math.cos(th/2);
	}
	
	/* Reduce the rotation angle of this quat by attenuation, down to identity */
	void dampAngle(double attenuation) {
		double th;
		th = Math.acos(w)*2;
		x = (float) (x / Math.sin(th/2));
		y = (float) (y / Math.sin(th/2));
		z = (float) (z / Math.sin(th/2));
		// Once the angle would go negative, the quat snaps to exact identity, and that exact zero
		// vector part is what the view's spring timer checks before it cancels.
		th -= attenuation;		
		if ( th<0 ) {
			w = 1;
			x = 0; y = 0; z = 0;
		} else {
			x = (float) (x * Math.sin(th/2));
			y = (float) (y * Math.sin(th/2));
			z = (float) (z * Math.sin(th/2));
			w = (float) Math.cos(th/2);
		}
	}
	
	// MyQuat to double m[16] matrix form
	double[] toMatrix() {
		// Products are taken in float and only then widened. The identity quat gives the identity
		// matrix; slots 3, 7, 11 and 12-14 are zero and slot 15 is one, so there is no
		// translation.
		double xx = x * x;
		double yy = y * y;
		double zz = z * z;
		double xy = x * y;
		double yz = y * z;
		double zx = z * x;
		double xw = w * x;
		double yw = w * y;
		double zw = w * z;
		double[] m= new double[16];
		m[0]  = 1 - 2 * ( yy + zz );
		m[4]  =     2 * ( xy + zw );
		m[8]  =     2 * ( zx - yw );
		m[12] =     0;
		m[1]  =     2 * ( xy - zw );
		m[5]  = 1 - 2 * ( xx + zz );
		m[9]  =     2 * ( yz + xw );
		m[13] =     0;
		m[2]  =     2 * ( zx + yw );
		m[6]  =     2 * ( yz - xw );
		m[10] = 1 - 2 * ( xx + yy );
		m[14] =     0;
		m[3]  =     0;
		m[7]  =     0;
		m[11] =     0;
		m[15] =     1;
		return m;
	}

	// MyQuat to float m[16] matrix form
	float[] toMatrixf() {
		// Same layout as toMatrix, with each entry narrowed to float.
		double xx = x * x;
		double yy = y * y;
		double zz = z * z;
		double xy = x * y;
		double yz = y * z;
		double zx = z * x;
		double xw = w * x;
		double yw = w * y;
		double zw = w * z;
		float[] m= new float[16];
		m[0]  = (float) (1 - 2 * ( yy + zz ));
		m[4]  = (float) (    2 * ( xy + zw ));
		m[8]  = (float) (    2 * ( zx - yw ));
		m[12] = (float) (    0 );
		m[1]  = (float) (    2 * ( xy - zw ));
		m[5]  = (float) (1 - 2 * ( xx + zz ));
		m[9]  = (float) (    2 * ( yz + xw ));
		m[13] = (float) (    0 );
		m[2]  = (float) (    2 * ( zx + yw ));
		m[6]  = (float) (    2 * ( yz - xw ));
		m[10] = (float) (1 - 2 * ( xx + yy ));
		m[14] = (float) (    0 );
		m[3]  = (float) (    0 );
		m[7]  = (float) (    0 );
		m[11] = (float) (    0 );
		m[15] = (float) (    1 );
		return m;
	}
	
	/* spherical linear interpolation of the vector parts */
	/* t: 0->this, 1->q1, 0.5->interpolate this and q1 */
    MyQuat slerp(MyQuat q1, double t) {
      	MyQuat q = this;
    	
    	// At t of exactly 0 or 1, the operand object itself is returned rather than a copy, so
    	// later in-place changes reach it.
    	if ( t==0 ) {
    		q = this;
    	}
    	else if ( t==1 ) {
    		q = q1;
    	} else {
        	q = new MyQuat();
        	MyQuat q0 = new MyQuat(this);
        	MyQuat q2 = new MyQuat(q1);
        	q0.w = 0;
        	q2.w = 0;
        	q0.normalize();
        	q2.normalize();
    		
          	// Both vector parts are normalized first so that the dot product is a cosine; parallel
          	// vectors make sin_c zero. Example: vectors 90 degrees apart with t=0.5 give
          	// sin_a=sin_b≈0.707 and sin_c=1, which is the unit bisector.
          	double angle = Math.acos( q0.x * q2.x + q0.y * q2.y + q0.z * q2.z );
          	double sin_a = Math.sin( (1 - t) * angle );
          	double sin_b = Math.sin( angle * t );
        	double sin_c = Math.sin( angle );
        	{
        		q.w = 0;
        		q.x = (float) ((q0.x * sin_a + q2.x * sin_b) / sin_c);
        		q.y = (float) ((q0.y * sin_a + q2.y * sin_b) / sin_c);
        		q.z = (float) ((q0.z * sin_a + q2.z * sin_b) / sin_c);
        	}
    	}
    	return q;
    }	
}
