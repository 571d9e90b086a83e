/*
 * Draws a textured object standing on a ground plane with a blended planar shadow, using OpenGL ES
 * 1.x, while the camera circles the origin as a tick counter advances. onSurfaceCreated sets up
 * depth testing, lighting and culling and loads the object's buffers and texture, and
 * onSurfaceChanged builds an aspect-correct frustum. Each onDrawFrame draws the ground, then the
 * object, then the object again flattened onto the ground plane as a stencil-clipped translucent
 * shadow. Between frames, updateTime and updateValuesByTick change the shared state that
 * onDrawFrame reads: time, the pose fields and the ground offset.
 */
package com.example.androidtestp1;

import android.opengl.GLSurfaceView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class MyRenderer implements GLSurfaceView.Renderer{
	float	xrot = 0.0f;
	float	yrot = 0.0f;
	
	P1Object theObject = new P1Object();
	Ground ground = new Ground();

	/* 視点・注視点・上方向 */
	float eyeX = 0.0f;
	float eyeY = 0.0f;
	float eyeZ = 1.0f;
	float tarX = 0.0f;
	float tarY = 0.0f;
	float tarZ = 0.0f;
	float upX = 0.0f;
	float upY = 1.0f;
	float upZ = 0.0f;

	@Override
	public void onDrawFrame(GL10 gl) {
		
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        // glClearDepthf only affects later clears, so setting it after glClear has no effect on
        // the current frame; 1.0 matches the GL default.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT | GL10.GL_STENCIL_BUFFER_BIT);
        gl.glClearDepthf(1.0f);
                
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        /*
         * eye-target-up の値を時刻に対して更新
         */
        {
            // The eye height ramps from 1.0 to just under 3.0 and then jumps back every 1000 ticks
            // (time 250 gives 1.5). The eye moves on the unit circle in XZ at 0.01 rad per tick,
            // the target is the opposite point, and the up vector leans toward the target, so at
            // eyeY=1 up is (-cos, 2, -sin).
            eyeY = 1.0f + (time % 1000) / 500.0f;
            double th = time * 0.01f;
            eyeX = (float)(Math.cos(th));
            eyeZ = (float)(Math.sin(th));
            tarX = -(float)(Math.cos(th));
            tarY = 0.0f;
            tarZ = -(float)(Math.sin(th));
            upX = -(float)(Math.cos(th));
            upY = 2.0f / eyeY;
            upZ = -(float)(Math.sin(th));
        }

        MyGLU glu = new MyGLU(gl);
        glu.LookAt(eyeX, eyeY, eyeZ, tarX, tarY, tarZ, upX, upY, upZ);
        
        /* 光源の位置を設定 */
        float[] lightpos = {3.0f, 4.0f, 5.0f, 1.0f};
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightpos, 0);
        gl.glEnable(GL10.GL_LIGHTING);

        /* 物体の回転を適用する */
        float[] rotmat = currentRot.mul(draggedRot).toMatrixf();
        gl.glMultMatrixf(rotmat, 0);
        
        /* 地面を描き、影の描画範囲をステンシルバッファに記録する */
        {
        	/* ステンシルバッファに１を書き込む */
        	gl.glEnable(GL10.GL_STENCIL_TEST);
        	// The stencil test always passes and writes 1 where a ground fragment passes the depth
        	// test, which marks the only pixels that may receive shadow.
        	gl.glStencilFunc(GL10.GL_ALWAYS, 1, 1);
        	gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_REPLACE);
        	
        	/* 地面を設定されたマテリアルコードに合わせて描く */
           	ground.draw(gl);
           	
           	gl.glDisable(GL10.GL_STENCIL_TEST);
        }

        { /* 球を描く。*/
        	
        	/* ambient/diffuse を取得する */
           	float[] ambientBackup = {0.0f, 0.0f, 0.0f, 0.0f};
        	float[] diffuseBackup = {0.0f, 0.0f, 0.0f, 0.0f};
           	// Reading material values needs GL11; without it the backups stay zero and the restore
           	// below writes zero ambient and diffuse.
           	if (gl instanceof GL11)
           	{
               	GL11 gl11 = (GL11)gl;
               	gl11.glGetMaterialfv(GL10.GL_FRONT, GL10.GL_AMBIENT, ambientBackup, 0);
               	gl11.glGetMaterialfv(GL10.GL_FRONT, GL10.GL_DIFFUSE, diffuseBackup, 0);
           	}

        	// With colour material on, the current colour drives the material while the object is
        	// drawn, which is why the material is saved and restored around this step.
        	gl.glEnable(GL11.GL_COLOR_MATERIAL);
           	/* 球を設定されたマテリアルコードに合わせて描く */
           	theObject.draw(gl);
        	gl.glDisable(GL11.GL_COLOR_MATERIAL);
           	
           	/* ambient/diffuse を元に戻す */
           	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, ambientBackup, 0);
           	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, diffuseBackup, 0);
        }
         
        /* 影を描く */
        {
        	/* デプスバッファへの書き込みは行わない */
        	gl.glDepthMask(false);
        	
        	/* デプスバッファの値を1引いてステンシルテストに通るようにする */
            gl.glPolygonOffset(-1.0f, -1.0f);
            gl.glEnable(GL10.GL_POLYGON_OFFSET_FILL);

            /* 現在の視線の向きに合わせて単位マトリクスを設定します */
            gl.glLoadIdentity();
            glu.LookAt(eyeX, eyeY, eyeZ, tarX, tarY, tarZ, upX, upY, upZ);

            /* 地面の法線 (0, 1, 0) を回転する */
            float[] normal = {
            		rotmat[0] * 0.0f + rotmat[4] * 1.0f + rotmat[8] * 0.0f,
            		rotmat[1] * 0.0f + rotmat[5] * 1.0f + rotmat[9] * 0.0f,
            		rotmat[2] * 0.0f + rotmat[6] * 1.0f + rotmat[10] * 0.0f};

            /* 投影行列を計算 */
            float[] mat = getShadowMatrix(normal[0], normal[1], normal[2], 0.9f, lightpos[0], lightpos[1], lightpos[2]);
            gl.glMultMatrixf(mat, 0);

            /* モデルを回転させる */
            gl.glMultMatrixf(rotmat, 0);
        
        	float[] shadowDiffuse = { 0.0f, 0.0f, 0.0f, 0.50f };
        	gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, shadowDiffuse, 0);

            /* 影をアルファ値を含めて描く */
        	gl.glEnable(GL10.GL_BLEND);
            {
            	gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

            	gl.glEnable(GL10.GL_STENCIL_TEST);
            	// EQUAL 1 limits the shadow to ground pixels, and INCR turns each drawn pixel to 2
            	// so overlapping shadow triangles are blended only once.
            	gl.glStencilFunc(GL10.GL_EQUAL, 1, 0xFF);
            	gl.glStencilOp(GL10.GL_KEEP, GL10.GL_KEEP, GL10.GL_INCR);
            	
            	theObject.draw(gl);

            	gl.glDisable(GL10.GL_STENCIL_TEST);
            }

			gl.glDepthMask(true);
           	gl.glDisable(GL10.GL_POLYGON_OFFSET_FILL);
            gl.glDisable(GL10.GL_BLEND);
        }
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        // Calculate The Aspect Ratio Of The Window
        if (height > width)
            gl.glFrustumf(-1.0f, 1.0f, -(float)height/(float)width, (float)height/(float)width, 1.5f, 10.0f);
        else
            gl.glFrustumf(-(float)width/(float)height, (float)width/(float)height, -1.0f, 1.0f, 1.5f, 10.0f);
        
        gl.glTranslatef(0.0f, 0.0f, -3.0f);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
        
        /* ライティングを有効に */
        gl.glEnable(GL10.GL_LIGHTING);
        {
        	 /* 光源を設定 */
             gl.glEnable(GL10.GL_LIGHT0);
             // This position is replaced every frame in onDrawFrame, after LookAt, so the light
             // stays fixed in world space.
             float[] lightpos = {3.0f, 4.0f, 10.0f, 1.0f};
             gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightpos, 0);
        }
    	
        gl.glEnable(GL10.GL_CULL_FACE);
		/* resource読み込み */
        theObject.setupBuffer(gl);
        theObject.initTexture(gl);
	}

	// drag
	MyQuat currentRot = new MyQuat();
	MyQuat draggedRot = new MyQuat();
	MyQuat springRot = new MyQuat();
    
	public void updateValuesByTick() {
		/* 常時、姿勢を更新する */
		currentRot = currentRot.mul(springRot);
		springRot.dampAngle(0.01);
	}

	/*
	 * 毎フレームのアニメーション処理を実施。
	 * 時刻を更新し、キャラクタを変形させる。
	 */
	int time;
	
	public void updateTime() {
		time++;
		{
			// For 40 of every 80 ticks, flip follows a triangle wave from -5 to 5 (time 48 gives
			// t=10 and flip(5)); otherwise it is held at -3.
			if ((time % 80) >= 40) {
				int t = ((time+2) % 20);
				int rev = (t > 10) ? 20 - t : t;
				theObject.flip(-5 + rev);
			} else {
				theObject.flip(-3);
			}
			// walk gets a triangle wave from -20 to 20 with a period of 40 ticks: time 20 gives
			// walk(20) and time 30 gives walk(0).
			int t = time % 40;
			int rev = (t > 20) ? 40 - t : t;
			theObject.walk(-20 + rev * 2);
		}
		// The ground slides 0.1 per tick and wraps to 1 once below -0.99.
		ground.ground_z -= 0.1;
		if(ground.ground_z < -0.99f){
			ground.ground_z = 1;
		}
	}
		
	/*
	 * 投影用マトリクスを計算する関数
	 * 平面(a, b, c, d)に対してワールドとしてある座標(Lx, Ly, Lz)から投影する投影マトリクスを返す。
	 */
	float[] getShadowMatrix(float a, float b, float c, float d, float Lx, float Ly, float Lz)
	{
		// Builds the column-major matrix (P·L)I − L·Pᵀ, which maps X to (P·L)X − (P·X)L on the
		// plane. Example: plane (0,1,0,0) with light (0,1,0) sends (1,0.5,0) to (1,0,0,0.5), which
		// is (2,0,0).
		float[] m = new float[16];
		float Lw = 1.0f;

		/* 内積を先に計算しておく */
		float ip = a * Lx + b * Ly + c * Lz + d * Lw;

		/* マトリクスの各要素を計算する */
		m[0] = - a * Lx; m[4] = - b * Lx; m[8] = - c * Lx; m[12] = - d * Lx;
		m[1] = - a * Ly; m[5] = - b * Ly; m[9] = - c * Ly; m[13] = - d * Ly;
		m[2] = - a * Lz; m[6] = - b * Lz; m[10] = - c * Lz; m[14] = - d * Lz;
		m[3] = - a * Lw; m[7] = - b * Lw; m[11] = - c * Lw; m[15] = - d * Lw;

		/* 対角線の要素に内積の結果を足す */
		m[0] += ip; m[5] += ip; m[10] += ip; m[15] += ip;
		
		return m;
	}

	class MyGLU {
		GL10 gl;
		
		public MyGLU(GL10 gl) {
			this.gl = gl;
		}

		public void LookAt(float eyex, float eyey, float eyez,
				float centerx, float centery, float centerz,
				float upx, float upy, float upz)
		{
		    // Initialize the view-transform matrix.
			float[][] m = {{0.0f, 0.0f, 0.0f, 0.0f},
					{0.0f, 0.0f, 0.0f, 0.0f},
					{0.0f, 0.0f, 0.0f, 0.0f},
					{0.0f, 0.0f, 0.0f, 1.0f}}; 
			
		    // Make eye_to_center be the basis Z vector (Zb).
			float[] t = {0.0f, 0.0f, 0.0f};
			{
		        t[0] = centerx - eyex;
		        t[1] = centery - eyey;
		        t[2] = centerz - eyez;
		        normalize(t);
		    }
		 
		    // Set -Zb as the third column of m.
		    m[0][2] = -t[0];
		    m[1][2] = -t[1];
		    m[2][2] = -t[2];
		 
		    // Read the up-direction from the up arg
			float s[] = {upx, upy, upz};
		 
		    // Normalize the up-direction.
		    normalize(s);
		    
		    // Make u be the basis X vector (Xb = Zb x up).
			float u[] = {0.0f, 0.0f, 0.0f};
		    // forward×up gives the right vector. If up is parallel to forward, u stays zero
		    // because normalize skips it, and the view matrix degenerates.
		    cross(t, s, u);
		    normalize(u);
		    
		    // Recompute s as a true basis Y vector ( Yb = Xb x Zb ).
		    cross(u, t, s);
		 
		    // Now rotate by m.
		    m[0][0] = u[0];
		    m[0][1] = s[0];
		    m[1][0] = u[1];
		    m[1][1] = s[1];
		    m[2][0] = u[2];
		    m[2][1] = s[2];
		    
		    // GL reads the matrix as native-order floats, and position(0) rewinds past the puts.
		    ByteBuffer mbb = ByteBuffer.allocateDirect(m.length * m[0].length * 4);
		    mbb.order(ByteOrder.nativeOrder());
		    FloatBuffer mBuf = mbb.asFloatBuffer();
		    for(int i=0;i<m.length;i++) {
		    	mBuf.put(m[i]);
		    }
		    mBuf.position(0);
		    
		    gl.glMultMatrixf(mBuf);
		 
		    // Translate Eye to origin.
		    gl.glTranslatef(-eyex, -eyey, -eyez);
		}

		private void normalize(float[] v) {
			float r;
			r = (float)Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2] );
			// A zero-length vector is left unchanged to avoid dividing by zero.
			if (r == 0) return;
			v[0] /= r;
			v[1] /= r;
			v[2] /= r;
		}
		 
		private void cross(float[] v1, float[] v2, float[] result) {
			result[0] = v1[1] * v2[2] - v1[2] * v2[1];
			result[1] = v1[2] * v2[0] - v1[0] * v2[2];
			result[2] = v1[0] * v2[1] - v1[1] * v2[0];
		}
	}
}
