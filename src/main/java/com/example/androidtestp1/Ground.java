/*
 * Builds an 8x8 checkerboard floor in the y=0 plane and draws it with OpenGL ES 1.x fixed-function
 * calls. The constructor puts one colour's 32 squares, as triangles with upward normals, into
 * native-order direct buffers. draw() renders that set twice, the second pass rotated so it covers
 * the remaining squares in the other grey, and ground_z moves the board along z.
 */
package com.example.androidtestp1;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Ground {
	private final FloatBuffer mVertexBuffer;
	private final FloatBuffer mNormalBuffer;
	/**
	 * Offset along z that draw() reads on every call, so changing it scrolls the floor.
	 */
	float ground_z = 0.0f;
	public Ground() {
		float vertices[] = new float[24*24];
		float normal[] = new float[24*24];
		int f=0;
		// Two triangles on every other cell of an 8x8 grid
        for (int i=-4; i<4; ++i) {
            for (int j=-4; j<4; ++j) {
                // An even i+j keeps 32 of the 64 cells, and 18 floats per cell fills exactly the
                // 576 floats allocated.
                if ((i+j)%2 == 0) {
	            	vertices[f++] = i;   vertices[f++] = 0.0f; vertices[f++] = j;
	            	vertices[f++] = i;   vertices[f++] = 0.0f; vertices[f++] = j+1;
	            	vertices[f++] = i+1; vertices[f++] = 0.0f; vertices[f++] = j+1;
	            	vertices[f++] = i+1; vertices[f++] = 0.0f; vertices[f++] = j+1;
	            	vertices[f++] = i+1; vertices[f++] = 0.0f; vertices[f++] = j;
	            	vertices[f++] = i;   vertices[f++] = 0.0f; vertices[f++] = j;
	            }
            }
        }
        int fn=0;
        // f/18 is 32, which gives one (0,1,0) normal for each vertex.
        for (int i=0; i<f/(3*6); ++i) {
        	normal[fn++] = 0.0f; normal[fn++] = 1.0f; normal[fn++] = 0.0f;
        	normal[fn++] = 0.0f; normal[fn++] = 1.0f; normal[fn++] = 0.0f;
        	normal[fn++] = 0.0f; normal[fn++] = 1.0f; normal[fn++] = 0.0f;
        	normal[fn++] = 0.0f; normal[fn++] = 1.0f; normal[fn++] = 0.0f;
        	normal[fn++] = 0.0f; normal[fn++] = 1.0f; normal[fn++] = 0.0f;
        	normal[fn++] = 0.0f; normal[fn++] = 1.0f; normal[fn++] = 0.0f;
        }

        ByteBuffer vbb = ByteBuffer.allocateDirect(f * 4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asFloatBuffer();
        mVertexBuffer.put(vertices);
        mVertexBuffer.position(0);

        ByteBuffer vnb = ByteBuffer.allocateDirect(f * 4);
        vnb.order(ByteOrder.nativeOrder());
        mNormalBuffer = vnb.asFloatBuffer();
        mNormalBuffer.put(normal);
        mNormalBuffer.position(0);
	}
	
	
	public void draw(GL10 gl) {
		float[] patterns = {
				0.7f, 0.7f, 0.7f, 1f,
				0.3f, 0.3f, 0.3f, 1f
				};
		int pattern = 0;
		float tmp = ground_z;
		// A negative offset is raised by one cell and the colours are swapped, since a one-cell
		// shift flips the checker parity; for example -0.3 becomes 0.7 with pattern 1.
		if (ground_z < 0.0f) {
			tmp = ground_z + 1;
			pattern = 1;
		}
		
        gl.glPushMatrix();
        gl.glTranslatef(0.0f, -0.9f, tmp);
	    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
	    gl.glNormalPointer(GL10.GL_FLOAT, 0, mNormalBuffer);
	    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, patterns, pattern*4);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6*32);
        // Rotating 90 degrees about y maps cell (i,j) to (j,-i-1), whose index sum has the
        // opposite parity, so the same vertices cover the other squares.
        gl.glRotatef(90.0f, 0.0f, 1.0f, 0.0f);
		gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE, patterns, (1-pattern)*4);
        gl.glDrawArrays(GL10.GL_TRIANGLES, 0, 6*32);
        gl.glPopMatrix();
	}
}
