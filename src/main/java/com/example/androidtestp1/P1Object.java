/*
 * Builds a figure of a body, two flippers, two feet, two eyes and a beak from squashed and
 * recolored unit spheres, and draws it with OpenGL ES 1.x through a small scene graph. genParts
 * tessellates a sphere octant by octant into the shared vertex and index arrays, reshapes and
 * colors each vertex, and stores the result as direct buffers in a part slot. morphParts rebuilds
 * the flipper slot from a kept copy of its sphere. The constructor builds the parts and a tree of
 * translate, rotate and buffer nodes, which walk and flip then edit in place. setupBuffer, called
 * with a live context, moves the parts into GPU buffers, and draw walks the tree.
 */
package com.example.androidtestp1;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class P1Object {

	static final int NORMAL_SIZE = 3;
	static final int TEXCOORD_SIZE = 2;
	static final int VERTEX_SIZE = 3;
	static final int COLOR_SIZE = 4;
	/**
	 * Floats per interleaved vertex, 3+3+2+4 = 12, laid out as position at 0, normal at 3, texture
	 * coordinate at 6 and color at 8; the stride handed to GL is ISIZE*4 = 48 bytes.
	 */
	static final int ISIZE = (NORMAL_SIZE + VERTEX_SIZE + TEXCOORD_SIZE + COLOR_SIZE);

    /**
     * One slot per part, indexed by the BODY..BEAK constants; the constructor fills slots 0 to 4.
     */
    private final FloatBuffer[] partsVertexBuffer = new FloatBuffer[10];
    private final ShortBuffer[] partsIndexBuffer = new ShortBuffer[10];
    /**
     * Index count per slot, 3*g*g*8 for granularity g, used as the glDrawElements count;
     * sphere_vertex_size holds the vertex count (g+1)(g+2)/2*8.
     */
    int[] sphere_index_size = new int[10];
    int[] sphere_vertex_size = new int[10];
    int[] granularity = new int[10];

	static final int BODY = 0;
	static final int FLIPPER = 1;
	static final int FOOT = 2;
	static final int EYE = 3;
	static final int BEAK = 4;

    Node sceneRoot = null;
    int[] texture;
    int[] vbo;
    int[] ibo;
    /**
     * Scratch arrays shared by genParts, morphParts and addIndexedOne8thSurface, which writes into
     * whatever arrays these fields hold at the time.
     */
    float[] vertex;
    short[] index;
    /**
     * Base flipper sphere kept from genParts; morphParts clones it on each call.
     */
    float[] vertexToMorph;
    short[] indexToMorph;

	final int TEX_WIDTH = 940;
	final int TEX_HEIGHT = 300;

	final int center1x = 50;
	final int center1y = 100;
	final int center2x = 150;
	final int center2y = 150;
	final int center3x = 250;
	final int center3y = 200;

    public P1Object() {

    	// The first argument picks the slot, the second the shaping rule, the third the
    	// granularity; the body with 50 gets 1326 vertices per octant, 10608 in all, and 60000
    	// indices.
    	genParts(BODY, BODY, 50);
    	genParts(FLIPPER, FLIPPER, 20);
    	genParts(FOOT, FOOT, 20);
    	genParts(EYE, EYE, 10);
    	genParts(BEAK, BEAK, 20);


    	// Must follow genParts(FLIPPER), which sets vertexToMorph.
    	morphParts(FLIPPER, -3);

        // walk reaches nodes by fixed child positions and casts them, so reordering this tree
        // breaks it.
        sceneRoot = new TranslateNode(0f, 0f, 0f);
        sceneRoot.child = new Node[1];

        sceneRoot.child[0] = new RotateNode(0f, 0f, 1f, 30f);
        sceneRoot.child[0].child = new Node[1];

        // The two flippers, feet and eyes each share one slot, so morphing the flipper changes
        // both flippers at once.
        sceneRoot.child[0].child[0] = new VertexBufferNode(BODY);
        sceneRoot.child[0].child[0].child = new Node[7];

        sceneRoot.child[0].child[0].child[0] = new TranslateNode(0.8f, 0.2f, 0f);
        sceneRoot.child[0].child[0].child[0].child = new Node[1];
        sceneRoot.child[0].child[0].child[0].child[0] = new RotateNode(0f, 0f, 1f, -20f);
        sceneRoot.child[0].child[0].child[0].child[0].child = new Node[1];
        sceneRoot.child[0].child[0].child[0].child[0].child[0] = new VertexBufferNode(FLIPPER);

        sceneRoot.child[0].child[0].child[1] = new TranslateNode(-0.8f, 0.2f, 0f);
        sceneRoot.child[0].child[0].child[1].child = new Node[1];
        sceneRoot.child[0].child[0].child[1].child[0] = new RotateNode(0f, 0f, 1f, 20f);
        sceneRoot.child[0].child[0].child[1].child[0].child = new Node[1];
        sceneRoot.child[0].child[0].child[1].child[0].child[0] = new VertexBufferNode(FLIPPER);

        // Rotation before translation places the foot around the body's origin; walk overwrites
        // this 30-degree angle.
        sceneRoot.child[0].child[0].child[2] = new RotateNode(1f, 0f, 0f, 30f);
        sceneRoot.child[0].child[0].child[2].child = new Node[1];
        sceneRoot.child[0].child[0].child[2].child[0] = new TranslateNode(0.5f, -0.7f, 0.2f);
        sceneRoot.child[0].child[0].child[2].child[0].child = new Node[1];
        sceneRoot.child[0].child[0].child[2].child[0].child[0] = new VertexBufferNode(FOOT);

        sceneRoot.child[0].child[0].child[3] = new RotateNode(1f, 0f, 0f, -30f);
        sceneRoot.child[0].child[0].child[3].child = new Node[1];
        sceneRoot.child[0].child[0].child[3].child[0] = new TranslateNode(-0.5f, -0.7f, 0.2f);
        sceneRoot.child[0].child[0].child[3].child[0].child = new Node[1];
        sceneRoot.child[0].child[0].child[3].child[0].child[0] = new VertexBufferNode(FOOT);

        sceneRoot.child[0].child[0].child[4] = new TranslateNode(-0.25f, 0.45f, 0.8f);
        sceneRoot.child[0].child[0].child[4].child = new Node[1];
        sceneRoot.child[0].child[0].child[4].child[0] = new VertexBufferNode(EYE);

        sceneRoot.child[0].child[0].child[5] = new TranslateNode(0.25f, 0.45f, 0.8f);
        sceneRoot.child[0].child[0].child[5].child = new Node[1];
        sceneRoot.child[0].child[0].child[5].child[0] = new VertexBufferNode(EYE);

        sceneRoot.child[0].child[0].child[6] = new TranslateNode(0.0f, 0.2f, 0.7f);
        sceneRoot.child[0].child[0].child[6].child = new Node[1];
        sceneRoot.child[0].child[0].child[6].child[0] = new RotateNode(1f, 0f, 0f, -15f);
        sceneRoot.child[0].child[0].child[6].child[0].child = new Node[1];
        sceneRoot.child[0].child[0].child[6].child[0].child[0] = new VertexBufferNode(BEAK);
    }

    class Node {
        Node[] child = null;
        /**
         * Each child is drawn between a push and a pop, so one child's transforms do not reach its
         * siblings. The root's own translation goes onto the caller's matrix with no push around
         * it, so a caller needing that matrix afterwards must save it.
         */
        public void draw(GL10 gl) {
            if (child != null) {
                for (int i = 0; i < child.length; i++) {
                	gl.glPushMatrix();
                    child[i].draw(gl);
                    gl.glPopMatrix();
                }
            }
        }
    }

    class ScaleNode extends Node {
        /**
         * Nothing sets these, so they stay 0 until assigned, and a zero scale flattens the whole
         * subtree.
         */
        float scale_x, scale_y, scale_z;
        public void draw(GL10 gl) {
        	gl.glScalef(scale_x, scale_y, scale_z);
        	super.draw(gl);
        }
    }

    class TranslateNode extends Node {
        float tr_x, tr_y, tr_z;
        public TranslateNode(float x, float y, float z) {
        	tr_x = x;
        	tr_y = y;
        	tr_z = z;
        }
        public void draw(GL10 gl) {
        	gl.glTranslatef(tr_x, tr_y, tr_z);
        	super.draw(gl);
        }
    }

    class RotateNode extends Node {
        float x, y, z, angle;
        public RotateNode(float x, float y, float z, float angle) {
        	this.x = x;
        	this.y = y;
        	this.z = z;
        	this.angle = angle;
        }
        public void draw(GL10 gl) {
        	gl.glRotatef(angle, x, y, z);
        	super.draw(gl);
        }
    }

    class VertexArrayNode extends Node {
        int va;
        /**
         * Draws nothing and does not call super.draw, so children attached here are never visited.
         */
        public void draw(GL10 gl) {
        }
    }

    class VertexBufferNode extends Node {
        int vb;
        public VertexBufferNode(int vb) {
        	this.vb = vb;
        }
        public void draw(GL10 gl) {
        	// the flipper is morphed at runtime, so it is always drawn from the client-side arrays
        	if (vbo != null && vb != FLIPPER) {
        		// Offsets below are byte offsets into the bound buffer in the 12-float layout:
        		// normal at 12 bytes, texture coordinate at 24, color at 32.
        		GL11 gl11 = (GL11) gl;

        		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vbo[vb]);
                gl11.glVertexPointer(VERTEX_SIZE, GL11.GL_FLOAT, ISIZE * 4, 0);
                gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);

                gl11.glNormalPointer(GL11.GL_FLOAT, ISIZE * 4, NORMAL_SIZE * 4);
                gl11.glEnableClientState(GL11.GL_NORMAL_ARRAY);

                gl11.glTexCoordPointer(TEXCOORD_SIZE, GL11.GL_FLOAT, ISIZE * 4, (NORMAL_SIZE + VERTEX_SIZE) * 4);
                // The texture-coordinate pointer is set, but its array stays disabled, so no
                // per-vertex texture coordinates reach GL.
                gl11.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

                gl11.glColorPointer(COLOR_SIZE, GL11.GL_FLOAT, ISIZE * 4, (NORMAL_SIZE + VERTEX_SIZE + TEXCOORD_SIZE) * 4);
                gl11.glEnableClientState(GL11.GL_COLOR_ARRAY);

            	gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, ibo[vb]);

            	gl11.glDrawElements(GL11.GL_TRIANGLES, sphere_index_size[vb], GL11.GL_UNSIGNED_SHORT, 0);

            	// With a buffer still bound, the flipper's client-array pointers would be read as
            	// offsets into that buffer.
            	gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            	gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
        	} else {
        		// A pointer call given a Buffer starts at the buffer's current position, so each
        		// position call moves the start to the next attribute within the same 48-byte
        		// stride.
        		partsVertexBuffer[vb].position(0);
        		gl.glVertexPointer(VERTEX_SIZE, GL10.GL_FLOAT, ISIZE*4, partsVertexBuffer[vb]);
        		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        		partsVertexBuffer[vb].position(NORMAL_SIZE);

        		gl.glNormalPointer(GL10.GL_FLOAT, ISIZE*4, partsVertexBuffer[vb]);
        		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        		partsVertexBuffer[vb].position(NORMAL_SIZE + VERTEX_SIZE);

        		gl.glTexCoordPointer(TEXCOORD_SIZE, GL10.GL_FLOAT, ISIZE*4, partsVertexBuffer[vb]);
        		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        		partsVertexBuffer[vb].position(NORMAL_SIZE + VERTEX_SIZE + TEXCOORD_SIZE);

        		gl.glColorPointer(COLOR_SIZE, GL10.GL_FLOAT, ISIZE*4, partsVertexBuffer[vb]);
        		gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        		gl.glDrawElements(GL10.GL_TRIANGLES, sphere_index_size[vb], GL10.GL_UNSIGNED_SHORT, partsIndexBuffer[vb]);

        	}
        	super.draw(gl);
        }
    }

    class IndexedVertexArrayNode extends Node {
        int index_buf;
        int va;
        int index_size;
        public void draw(GL10 gl) {
        }
    }

    /**
     * Octant k writes vertices from k*vn_per_one8th and indices from k*in_per_one8th, so the
     * shared arrays must be allocated before the octant calls and reshaped only after them.
     */
    private void genParts(int bufNo, int part, int granularity){
        // Row z of an octant holds z+1 vertices for z from 0 to g, giving (g+1)(g+2)/2, and 2z-1
        // triangles, giving g*g triangles or 3g*g indices; for g = 2 that is 6 vertices and 12
        // indices.
        int vn_per_one8th = (1+granularity)*(2+granularity)/2;
		int in_per_one8th = (granularity*3)*granularity;

		vertex = new float[vn_per_one8th * ISIZE*8];
		index = new short[in_per_one8th*8];

		addIndexedOne8thSurface(1, 1, 1, granularity, vn_per_one8th*0, in_per_one8th*0);
		addIndexedOne8thSurface(1, 1, -1, granularity,vn_per_one8th*1, in_per_one8th*1);
		addIndexedOne8thSurface(1, -1, 1, granularity,vn_per_one8th*2, in_per_one8th*2);
		addIndexedOne8thSurface(1, -1, -1, granularity, vn_per_one8th*3, in_per_one8th*3);
		addIndexedOne8thSurface(-1, 1, 1, granularity,vn_per_one8th*4, in_per_one8th*4);
		addIndexedOne8thSurface(-1, 1, -1, granularity, vn_per_one8th*5, in_per_one8th*5);
		addIndexedOne8thSurface(-1, -1, 1, granularity, vn_per_one8th*6, in_per_one8th*6);
		addIndexedOne8thSurface(-1, -1, -1, granularity,vn_per_one8th*7, in_per_one8th*7);

		for (int i = 0; i < vn_per_one8th*8; ++i){
			float x = vertex[i*ISIZE + 0];
			float y = vertex[i*ISIZE + 1];
			float z = vertex[i*ISIZE + 2];
			float nx = vertex[i*ISIZE + 3];
			float ny = vertex[i*ISIZE + 4];
			float nz = vertex[i*ISIZE + 5];
			float u = vertex[i*ISIZE + 6];
			float v = vertex[i*ISIZE + 7];
			float r;
			float g;
			float b;
			float a;
			switch(part) {
			case BODY:
				{
					// Squashes y about 0.2, by 0.8 below it and 0.9 above it, so -1 becomes -0.76
					// and 1 becomes 0.92; normals stay those of the unit sphere.
					if (y < 0.2f) y = 0.2f + (y-0.2f) * 0.8f; else y = 0.2f + (y-0.2f) * 0.9f;
					if (ny < 0.2f) {
						float dydx = -0.8f*nx/ny;
						float dydz = -0.8f*nz/ny;
					} else {
						float dydx = -0.9f*nx/ny;
						float dydz = -0.9f*nz/ny;
					}

					// white belly on the front, blue elsewhere
					if ((x*0 + y*-0.5 + z*1.0) > 0.84) {
						// The test uses the squashed y: for the point (0, 0, 1), y becomes 0.04,
						// and -0.02 + 1 = 0.98 exceeds 0.84, so it is white.
						r = 1.0f;
						g = 1.0f;
						b = 1.0f; a = 1.0f;
					} else {
						r = 0.0f;
						g = 0.0f;
						b = 1.0f; a = 1.0f;
					}

				}
				break;
			case FLIPPER:
				{
					r = 0.0f;
					g = 0.0f;
					b = 1.0f; a = 1.0f;
				}
				break;
			case FOOT:
				{
					// Flattens the sphere to a plate: x by 0.36, y by 0.072, z by 0.48.
					x = (float) (x * 0.36);
					y = (float) ((y * 0.2f) * 0.36);
					z = (float) (z * 0.48);

					// When ny is 0 these float divisions yield Infinity or NaN without throwing,
					// and since neither branch then runs, the original normal is kept; otherwise
					// the normal becomes (∓dydx, ±1, ∓dydz), its y sign taken from the hemisphere.
					float dydx = -1.0f * nx/ny;
					float dydz = -0.36f / 0.48f * nz/ny;
					if (ny < 0) {
						nx = dydx;
						ny = -1;
						nz = dydz;
					} else if (ny > 0) {
						nx = -dydx;
						ny = 1;
						nz = -dydz;
					}

					r = 1.0f;
					g = 1.0f;
					b = 0.0f; a = 1.0f;
				}
				break;
			case EYE:
				{
					// Uniform scaling keeps the sphere's normals valid, so they are left as they
					// are.
					x = (float) (x * 0.08);
					y = (float) (y * 0.08);
					z = (float) (z * 0.08);
					r = 0.0f;
					g = 0.0f;
					b = 0.0f; a = 1.0f;
				}
				break;

			case BEAK:
				{
					// Scales y by 0.12 and x and z by 0.4; normals follow the same pattern as the
					// foot.
					y = (float) ((y * 0.3f) * 0.4);
					x = (float) (x * 0.4);
					z = (float) (z * 0.4);

					float dydx = -0.3f * nx/ny;
					float dydz = -0.3f * nz/ny;

					if (ny < 0) {
						nx = dydx;
						ny = -1;
						nz = dydz;
					} else if (ny > 0) {
						nx = -dydx;
						ny = 1;
						nz = -dydz;
					}
					r = 1.0f;
					g = 1.0f;
					b = 0.0f; a = 1.0f;
				}
				break;
			default:
				r = 1.0f;
				g = 1.0f;
				b = 0.0f;
				a = 1.0f;
				break;
			}

			vertex[i*ISIZE + 0] = x;
			vertex[i*ISIZE + 1] = y;
			vertex[i*ISIZE + 2] = z;
			vertex[i*ISIZE + 3] = nx;
			vertex[i*ISIZE + 4] = ny;
			vertex[i*ISIZE + 5] = nz;
			vertex[i*ISIZE + 6] = u;
			vertex[i*ISIZE + 7] = v;
			vertex[i*ISIZE + 8] = r;
			vertex[i*ISIZE + 9] = g;
			vertex[i*ISIZE + 10] = b;
			vertex[i*ISIZE + 11] = a;
		}


        // GL reads direct buffers in native byte order; these locals shadow the fields until the
        // slot assignment below.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertex.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer partsVertexBuffer = vbb.asFloatBuffer();
        partsVertexBuffer.put(vertex);
        partsVertexBuffer.position(0);

        ByteBuffer ibb = ByteBuffer.allocateDirect(index.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        ShortBuffer partsIndexBuffer = ibb.asShortBuffer();
        partsIndexBuffer.put(index);
        partsIndexBuffer.position(0);

        this.partsVertexBuffer[bufNo] = partsVertexBuffer;
        this.partsIndexBuffer[bufNo] = partsIndexBuffer;
        this.granularity[bufNo] = granularity;
        sphere_index_size[bufNo] = in_per_one8th * 8;
        sphere_vertex_size[bufNo] = vn_per_one8th * 8;
        // keep the untransformed flipper sphere as the base for later morphing
    	if (bufNo == FLIPPER) {
        	vertexToMorph = vertex;
        	indexToMorph = index;
    	}
    }

    private void morphParts(int bufNo, int morphParam){
        // Uses the slot's stored granularity, which must match the count vertexToMorph was built
        // with; that holds only for FLIPPER, the slot vertexToMorph comes from.
        int vn_per_one8th = (1 + granularity[bufNo])*(2 + granularity[bufNo])/2;
		int in_per_one8th = (granularity[bufNo] * 3) * granularity[bufNo];

		// Without these clones each call would bend the already bent flipper.
		vertex = vertexToMorph.clone();
		index = indexToMorph.clone();

		for (int i = 0; i < vn_per_one8th*8; ++i){
			float x = vertex[i*ISIZE + 0];
			float y = vertex[i*ISIZE + 1];
			float z = vertex[i*ISIZE + 2];
			float nx = vertex[i*ISIZE + 3];
			float ny = vertex[i*ISIZE + 4];
			float nz = vertex[i*ISIZE + 5];
			float u = vertex[i*ISIZE + 6];
			float v = vertex[i*ISIZE + 7];
			float r;
			float g;
			float b;
			float a;
			switch(bufNo) {
			case FLIPPER:
				{
					// Bends y by 0.12*m*x²(1+z²) before scaling: with m = -3 the tip (1, 0, 0)
					// gets y = -0.36, then scaling gives (0.7, -0.216, 0).
					y = (float) (y*0.1 + 0.12*morphParam*(x*x*(1 + z*z)));
					x = (float) (x * 0.7);
					y = (float) ((0.6)*y);
					z = (float) ((0.5)*z);

					// Normals are rebuilt only where ny is nonzero, with y fixed at ±1 by
					// hemisphere as in genParts.
					if (ny != 0) {
						double dydx = -0.1*nx/ny + 0.24*morphParam*nx*(1 + nz*nz);
						double dydz = -0.1*nz/ny + 0.24*morphParam*nx*nx*nz;
						if (ny > 0) {
							nx = (float) -dydx;
							ny = 1;
							nz = (float) -dydz;
						} else {
							nx = (float) dydx;
							ny = -1;
							nz = (float) dydz;
						}
					}

					r = 0.0f;
					g = 0.0f;
					b = 1.0f; a = 1.0f;
				}

				break;

			default:
				r = 0.0f;
				g = 0.0f;
				b = 1.0f; a = 1.0f;
				break;
			}

			vertex[i*ISIZE + 0] = x;
			vertex[i*ISIZE + 1] = y;
			vertex[i*ISIZE + 2] = z;
			vertex[i*ISIZE + 3] = nx;
			vertex[i*ISIZE + 4] = ny;
			vertex[i*ISIZE + 5] = nz;
			vertex[i*ISIZE + 6] = u;
			vertex[i*ISIZE + 7] = v;
			vertex[i*ISIZE + 8] = r;
			vertex[i*ISIZE + 9] = g;
			vertex[i*ISIZE + 10] = b;
			vertex[i*ISIZE + 11] = a;
		}


        // New direct buffers on every call; sphere_index_size needs no update since the arrays
        // keep their sizes.
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertex.length * 4);
        vbb.order(ByteOrder.nativeOrder());
        FloatBuffer partsVertexBuffer = vbb.asFloatBuffer();
        partsVertexBuffer.put(vertex);
        partsVertexBuffer.position(0);

        ByteBuffer ibb = ByteBuffer.allocateDirect(index.length * 2);
        ibb.order(ByteOrder.nativeOrder());
        ShortBuffer partsIndexBuffer = ibb.asShortBuffer();
        partsIndexBuffer.put(index);
        partsIndexBuffer.position(0);

        this.partsVertexBuffer[bufNo] = partsVertexBuffer;
        this.partsIndexBuffer[bufNo] = partsIndexBuffer;
    }


    /**
     * Takes effect on the next draw because the flipper is drawn from the client-side buffers
     * replaced here.
     */
    public void flip(int morph) {
    	morphParts(FLIPPER, morph);
    }

    /**
     * For foot_angle = 20 the feet turn 20 and -20 degrees about x, the body tilts -4 degrees
     * about z, and the figure rises by 0.0001*400 = 0.04.
     */
    public void walk(int foot_angle) {
    	TranslateNode rootTranslate = (TranslateNode) sceneRoot;
    	RotateNode bodyRotate = (RotateNode) sceneRoot.child[0];
        RotateNode footRotateA = (RotateNode) sceneRoot.child[0].child[0].child[2];
        RotateNode footRotateB = (RotateNode) sceneRoot.child[0].child[0].child[3];

        footRotateA.angle = foot_angle;
        footRotateB.angle = -foot_angle;
        bodyRotate.angle = -foot_angle*0.2f;
        rootTranslate.tr_y = 0.0001f * foot_angle*foot_angle;
    }

	/**
	 * Compared against 1000 in initTexture, which gives circles of radius about 31.6 pixels.
	 */
	private int dst2(int x, int y) {
		return x * x + y * y;
	}

	/**
	 * True when x lies within b of a, ends included: near(5, 3, 2) is true, near(6, 3, 2) is
	 * false.
	 */
	private boolean near(int x, int a, int b) {
		return a - b <= x && x <= a + b;
	}

	// fills one octant of the unit sphere by slerping between the axis unit vectors
	void addIndexedOne8thSurface(int xsign, int ysign, int zsign, int granularity, int voffset, int ioffset) {
		// Axis unit vectors for this octant, with signs from the arguments; only their x, y and z
		// fields are read below.
		MyQuat xunit = new MyQuat(0, xsign, 0, 0);
		MyQuat yunit = new MyQuat(0, 0, ysign, 0);
		MyQuat zunit = new MyQuat(0, 0, 0, zsign);
		
		int i = voffset;
		int in = ioffset;
		MyQuat tmp;
		// swap y and z for octants with odd orientation to keep the winding consistent
		if (xsign*ysign*zsign == -1) {
			yunit.z = zsign; yunit.y = 0;
			zunit.y = ysign; zunit.z = 0;
		}
		// The pole vertex sits at voffset, and i_z1x tracks the first vertex of the previous row.
		int i_z1x = i;
		tmp=zunit; 
		vertex[i*ISIZE + 0] = tmp.x;
		vertex[i*ISIZE + 1] = tmp.y;
		vertex[i*ISIZE + 2] = tmp.z;
		vertex[i*ISIZE + 3] = tmp.x;
		vertex[i*ISIZE + 4] = tmp.y;
		vertex[i*ISIZE + 5] = tmp.z;
		// u maps atan2(z, x) from [-π, π] to [0, 1] and v maps y from [-1, 1] to [0, 1]; the point
		// (0, 0, 1) gets u = 0.75 and v = 0.5.
		vertex[i*ISIZE + 6] = (float) ((Math.atan2(tmp.z,tmp.x)/Math.PI+1)/2);
		vertex[i*ISIZE + 7] = (float) ((tmp.y+1)/2);
		i++;
		for (int z = 1; z <= granularity; ++z) {
			// Row z runs from the slerp point at z/granularity toward xunit to the matching point
			// toward yunit, and its z+1 vertices sit at fractions t/z between them.
			MyQuat z2x = zunit.slerp(xunit, (double)z/granularity);
			MyQuat z2y = zunit.slerp(yunit, (double)z/granularity);
			int i_z2x = i;
			int i_z2y = i + z;
			for (int t = 0; t <= z; ++t) {
				tmp = z2x.slerp(z2y,(double)t/z);
				vertex[i*ISIZE + 0] = tmp.x;
				vertex[i*ISIZE + 1] = tmp.y;
				vertex[i*ISIZE + 2] = tmp.z;
				vertex[i*ISIZE + 3] = tmp.x;
				vertex[i*ISIZE + 4] = tmp.y;
				vertex[i*ISIZE + 5] = tmp.z;
				vertex[i*ISIZE + 6] = (float) ((Math.atan2(tmp.z,tmp.x)/Math.PI+1)/2);
				// On the negative x axis atan2 gives π or -π depending on the sign of the zero z,
				// so u is 1 or 0; in the octant with negative x and z, such vertices are forced to
				// 0.
				if (tmp.z == 0.0 && xsign == -1 && zsign == -1) {
					vertex[i*ISIZE + 6] = 0;
				}
				vertex[i*ISIZE + 7] = (float) ((tmp.y+1)/2);
				++i;
			}
			// For granularity 2 the rows are {0}, {1, 2}, {3, 4, 5}, and the triangles are
			// (0,1,2), then (1,3,4), (1,4,2), (2,4,5).
			index[in++] = (short) i_z1x;
			index[in++] = (short) i_z2x;
			index[in++] = (short) (i_z2x+1);
			for (int t = 1; t < z; ++t) {
				int i_z1x_ = i_z1x + t - 1;
				int i_z2y_ = i_z2x + t;
				int i_z1y_ = i_z1x + t;
				int i_z2x_ = i_z2x + t + 1;

				// Both triangles share the edge from i_z2y_ to i_z1y_. The short casts keep the
				// low 16 bits, which GL reads back as unsigned, so a part may hold at most 65536
				// vertices, allowing granularity up to 126.
				index[in++] = (short) i_z1x_;
				index[in++] = (short) i_z2y_;
				index[in++] = (short) i_z1y_;
				index[in++] = (short) i_z1y_;
				index[in++] = (short) i_z2y_;
				index[in++] = (short) i_z2x_;
			}
			i_z1x = i_z2x;
		}
	}

	/**
	 * Needs a GL11 context and the constructor's five slots. Once vbo is set, every part but the
	 * flipper draws from these buffers. Sizes are in bytes: the body uploads 10608*48 = 509184
	 * bytes of vertices and 60000*2 = 120000 bytes of indices.
	 */
	public void setupBuffer(GL10 gl) {
      	GL11 gl11 = (GL11) gl;

		vbo = new int[5];
		ibo = new int[5];
		gl11.glGenBuffers(5, vbo, 0);

      	gl11.glGenBuffers(5, ibo, 0);
      	for (int i = 0; i < 5; ++i){
      		gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vbo[i]);
      		gl11.glBufferData(GL11.GL_ARRAY_BUFFER, sphere_vertex_size[i] * ISIZE*4, partsVertexBuffer[i], GL11.GL_STATIC_DRAW);

          	gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, ibo[i]);
          	gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER, sphere_index_size[i] * 2, partsIndexBuffer[i], GL11.GL_STATIC_DRAW);
      	}

      	gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
      	gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);

	}

	public void draw(GL10 gl) {
		sceneRoot.draw(gl);
	}


	/**
	 * Needs a current GL context and leaves the new texture bound.
	 */
	void initTexture(GL10 gl) {

        ByteBuffer bb = ByteBuffer.allocateDirect(TEX_WIDTH * TEX_HEIGHT * 4);
        bb.order(ByteOrder.BIG_ENDIAN);
        IntBuffer ib = bb.asIntBuffer();

        // Each pixel starts gray (100, 100, 100). The circle and border tests may overlay each
        // other, the wave tests apply only where nothing earlier matched, and pixels no test
        // matched end white.
        for (int y = 0; y < TEX_HEIGHT; ++y) {
        	for (int x = 0; x < TEX_WIDTH; ++x) {

        		boolean none= true;

        		int pr = 100, pg = 100, pb= 100;

        		// Circles repeat every 300 pixels in x: at x = 350, y = 100 the offset 350 % 300 -
        		// 50 is 0, giving (255, 100, 100).
        		if (dst2(x % TEX_HEIGHT - center1x, y - center1y) < 1000) {
        			none = false;
        			pr = 0xff;
        		}

        		if (dst2(x % TEX_HEIGHT - center2x, y - center2y) < 1000) {
        			none = false;
        			pg = 0xff;
        		}

        		if (dst2(x % TEX_HEIGHT - center3x, y - center3y) < 1000) {
        			none = false;
        			pb = 0xff;
        		}

        		if (y < 5 || y + 5 > TEX_HEIGHT) {
        			none = false;
        			pr = 0xff;
        		}

        		// Three sine waves of amplitude 30 and period 60 rows, each 7 pixels wide, repeat
        		// every 240 pixels at x offsets 40, 120 and 200, colored yellow, cyan and magenta.
        		if (none && near(x % 240 - 40, (int) (30 * Math.sin(Math.PI*10*y/TEX_HEIGHT)), 3)) {
        			pg = pr = 0xff;
        			none = false;
        		}
        		if (none && near(x % 240 - 120, (int) (30 * Math.sin(Math.PI*10*y/TEX_HEIGHT)), 3)) {
        			pb = pg = 0xff;
        			none = false;
        		}
        		if (none && near(x % 240 - 200, (int) (30 * Math.sin(Math.PI*10*y/TEX_HEIGHT)), 3)) {
        			pr = pb = 0xff;
        			none = false;
        		}

        		if (none) {
        			pb = pg = pr = 0xff;
        		}

        		// RGBA packed big-endian
        		ib.put(pr << 24 | pg << 16 | pb << 8 | 0xff);
        	}

        }

        // The upload reads bb from its position; the IntBuffer view keeps its own position, so
        // writing through it leaves bb's unmoved.
        ib.position(0);
        bb.position(0);

        texture = new int[1];

        gl.glGenTextures(1, texture, 0);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);

        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, TEX_WIDTH, TEX_HEIGHT,
                    0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, bb);

        // No mipmaps are generated, so both filters use plain linear sampling.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D,
                GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
	}
}
