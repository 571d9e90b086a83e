package com.example.androidtestp1;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class MyGLView extends GLSurfaceView
{
    static final boolean EyePosOnZAxis = false;
    MyRenderer myRenderer;
    float clickedX=0f, clickedY=0f;
    Timer tickTimer, springTimer;
    public MyGLView(Context context)
    {
        super(context);

        setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser() {
        	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay disp) {
        		int[] attribs = new int[] {
        	            EGL10.EGL_RED_SIZE, 8,
        	            EGL10.EGL_GREEN_SIZE, 8,
        	            EGL10.EGL_BLUE_SIZE, 8,
        	            EGL10.EGL_DEPTH_SIZE, 16,
        	            EGL10.EGL_STENCIL_SIZE, 2,
        	            EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
        	            EGL10.EGL_NONE
        	        };
        		
                EGLConfig[] configs = new EGLConfig[1];
                int[] result = new int[1];
                egl.eglChooseConfig(disp, attribs, configs, 1, result);
                if (result[0] == 0) {
                	// Retry without a stencil buffer
                	attribs[9] = 0;
                	egl.eglChooseConfig(disp, attribs, configs, 1, result);
                }
                return configs[0];
            }
        });

        myRenderer = new MyRenderer();
        setRenderer(myRenderer);

        // Render the view only when there is a change in the drawing data
        setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // The period 1000/15 is 66 ms in integer math, about 15 ticks per second; queueEvent runs
        // updateTime on the GL thread. MainActivity cancels this timer when it is destroyed.
        tickTimer = new Timer ( /* isDaemon= */ false);
        tickTimer.schedule(new TimerTask() {
            public void run() {
                // to schedule a runnable in the GLThread
                queueEvent(new Runnable() {
                    public void run() {
                        myRenderer.updateTime();
                    }
                });
            }
        }, /* delay= */ 0, /* period= */ 1000 / 15);
        // This replaces the when-dirty mode set above, so frames are drawn continuously.
        setRenderMode (GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    }
    
    /**
     * Column-major 4x4 matrix times a 4-element column vector, the layout OpenGL uses.
     */
    float[] mul(final float[] m, final float[] v) {
    	float[] result = new float[4];
    	result[0] = m[0]*v[0] + m[4]*v[1] + m[8] *v[2] + m[12]*v[3];
    	result[1] = m[1]*v[0] + m[5]*v[1] + m[9] *v[2] + m[13]*v[3];
    	result[2] = m[2]*v[0] + m[6]*v[1] + m[10]*v[2] + m[14]*v[3];
    	result[3] = m[3]*v[0] + m[7]*v[1] + m[11]*v[2] + m[15]*v[3];
    	return result;
    }

    @Override public boolean onTouchEvent (final MotionEvent event) {
    	float x = event.getX();
    	float y = event.getY();
    	switch(event.getAction()) {
    	case MotionEvent.ACTION_DOWN:
    		clickedX = x; clickedY = y;
    		break;

    	case MotionEvent.ACTION_MOVE:
    		float dx = x - clickedX;
    		float dy = y - clickedY;
    		if (dx != 0 || dy != 0) {
	    		MyQuat motion_from = new MyQuat(), m, motion_to = new MyQuat();
	    		
	            /** The width of this view. */
	            int W=getWidth();

	            /** The height of this view. */
	            int H=getHeight();
	    		{
		    		float l;
		    		l = (float) Math.sqrt(dx*dx+dy*dy);
		    		motion_from.w = 0;
		    		// Maps the touch to [-0.5, 0.5] with y flipped, because screen y grows
		    		// downward; e.g. the view centre gives (0, 0, 1) before normalizing.
		    		motion_from.x = clickedX / W - 0.5f;
		    		motion_from.y = 0.5f - clickedY / H;
		    		motion_from.z = 1.0f;
		    		motion_from.normalize();
		    		motion_to.w = 0;
		    		motion_to.x = x / W - 0.5f;
		    		motion_to.y = 0.5f - y / H;
		    		motion_to.z = 1.0f;
		    		motion_to.normalize();
		    		MyQuat eye = new MyQuat(0.0f, myRenderer.eyeX - myRenderer.tarX, myRenderer.eyeY - myRenderer.tarY, myRenderer.eyeZ - myRenderer.tarZ);
		    		MyQuat up = new MyQuat(0.0f, myRenderer.upX, myRenderer.upY, myRenderer.upZ);
		    		// Screen x, y and z map onto right, up and the target-to-eye direction; these
		    		// need not be orthonormal, hence the normalize.
		    		MyQuat right = up.crossProduct(eye);
		    		
		    		// Transform the screen vectors into the camera's frame
		    		m = new MyQuat(motion_from);
		    		motion_from.x = right.x * m.x + up.x * m.y + eye.x * m.z;
		    		motion_from.y = right.y * m.x + up.y * m.y + eye.y * m.z;
		    		motion_from.z = right.z * m.x + up.z * m.y + eye.z * m.z;
		    		motion_from.normalize();
		    		
		    		m = new MyQuat(motion_to);
		    		motion_to.x = right.x * m.x + up.x * m.y + eye.x * m.z;
		    		motion_to.y = right.y * m.x + up.y * m.y + eye.y * m.z;
		    		motion_to.z = right.z * m.x + up.z * m.y + eye.z * m.z;
		    		motion_to.normalize();
		    		
		    		// l is the drag length in pixels, so atan(l) nears pi/2 quickly; e.g. 100 px
		    		// gives about 1.56 rad.
		    		myRenderer.draggedRot = motion_to.getRotFromQuats(motion_from, Math.atan(l));
	    		}	    		
    	    	// The cross product's length is unrelated to cos(angle/2), so this step makes
    	    	// draggedRot a unit quat.
    	    	myRenderer.draggedRot.normalize();
    		}
    		requestRender();
    		break;
    		
    	case MotionEvent.ACTION_UP:
    		// A release at the press point keeps the current rotation and starts no spring timer.
    		if (x == clickedX && y == clickedY) break;
    		myRenderer.currentRot = myRenderer.currentRot.mul(myRenderer.draggedRot);
    		// springRot takes the dragged object itself; scaleAngle then reverses it in place to a
    		// fifth of its angle, and draggedRot resets to identity.
    		myRenderer.springRot = myRenderer.draggedRot;
    		myRenderer.springRot.scaleAngle(-0.2);
    		myRenderer.draggedRot = new MyQuat();
    		requestRender();
    		// A new release ends the spring timer of the one before, so one timer ticks at a time.
    		if (springTimer != null) springTimer.cancel();
	    		Timer timer = springTimer = new Timer ( /* isDaemon= */ false);
	            timer.schedule(new TimerTask() {
	                public void run() {
	                    // to schedule a runnable in the GLThread
	                    queueEvent(new Runnable() {
	                        public void run() {
	                        	myRenderer.updateValuesByTick();
	                        }
	                    });
	                    // This check runs on the timer thread and stops only when springRot's
	                    // vector part is exactly zero; cancelling the timer also ends its thread.
	                    if (myRenderer.springRot.x==0 && myRenderer.springRot.y==0 && myRenderer.springRot.z==0) timer.cancel();
	                }
	            }, /* delay= */ 0, /* period= */ 30);
    		setRenderMode (GLSurfaceView.RENDERMODE_CONTINUOUSLY);
    		
    		break;
    	}
    	// Returning true for every action keeps MOVE and UP events arriving after DOWN.
    	return true;
    }
}
