/*
 * Owns the EGL display, context and window surface for a GUSurfaceView and runs the native render
 * loop on its own thread. Other threads hand it work through queueEvent and queueDeferredEvent,
 * wake it with requestRender or notifyAll on this object, and append touch and key events to
 * GUSurfaceView's static lists, which dispatchInputEvents drains. Each pass of the loop either
 * runs one queued command, or dispatches pending input and renders a frame through the native
 * calls followed by a buffer swap. surfaceChanged attaches the window surface and makes the
 * context current; surfaceDestroyed moves the context onto a pbuffer so it outlives the window
 * surface.
 */
package com.syvara.gu;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class RenderThread extends Thread {

    GUSurfaceView surfaceView = null;
    GL10 gl = null;
    EGL10 egl = null;
    EGLDisplay eglDisplay = null;
    EGLContext eglContext = null;
    EGLSurface eglSurface = null;
    EGLSurface pbufferSurface = null;
    EGLConfig eglConfig = null;
    /**
     * True only after eglMakeCurrent succeeded on the window surface; deferred commands wait for
     * it, and attachSurface resets it before each attempt.
     */
    boolean contextCurrent = false;

    int viewWidth = 0;
    int viewHeight = 0;
    /**
     * Display density captured in surfaceChanged; passed to native rendering and used to turn
     * touch pixels into density-independent units.
     */
    float density = 0;

    /**
     * Set by requestRender and attachSurface and cleared at each check while a surface exists, so
     * one request yields at most one extra frame.
     */
    boolean renderRequested = false;
    public int renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY;

    /**
     * Both queues are FIFO and guarded by this object's monitor; runQueue is always emptied before
     * any deferred command runs, and deferred commands run only while contextCurrent is true.
     */
    private ArrayList<Runnable> runQueue = new ArrayList<Runnable>();
    private ArrayList<Runnable> deferredQueue = new ArrayList<Runnable>();

    /**
     * Returns only by exception; an InterruptedException from wait ends the thread through run.
     */
    private void renderLoop() throws InterruptedException {
        boolean bRender, bEvent;
        // Height of the last rendered frame; -1 forces the first frame once a surface exists, and
        // any later change, such as 1080 to 720, forces another.
        int currentViewHeight = -1;
        Runnable command;

        setName("GLThread " + getId());
        while (true) {
            command = null;
            bRender = false;
            bEvent = false;

            synchronized (this) {
                // wait until there is a queued command, pending input or a frame to render
                while (true) {
                    if (!runQueue.isEmpty()) {
                        command = runQueue.remove(0);
                        break;
                    }
                    if (contextCurrent && !deferredQueue.isEmpty()) {
                        command = deferredQueue.remove(0);
                        break;
                    }
           		    // Input is checked before the render decision, so one pass can both dispatch
           		    // input and render.
           		    bEvent = hasPendingEvents();
                    if (eglSurface != null) {
                        // Four triggers render: the native side asks through nNeedsRender, the
                        // height changed since the last frame, a render was requested, or the mode
                        // is continuous.
                        if (GUSurfaceView.nNeedsRender() == 1 || currentViewHeight != viewHeight || renderRequested || renderMode == GLSurfaceView.RENDERMODE_CONTINUOUSLY) {
                            renderRequested = false;
                            bRender = true;
                            break;
                        }
                        renderRequested = false;
                    }
                    if (bEvent) {
                        break;
                    }
                    // Releases the monitor until queueEvent, queueDeferredEvent, requestRender or
                    // an input producer calls notifyAll.
                    wait();
                }
            }

            // Commands and input run outside the lock, so producers are not blocked while they
            // execute.
            if (command != null) {
                command.run();
            }
    		if (bEvent) {
    			dispatchInputEvents();
    		}

            if (bRender && viewWidth > 0 && viewHeight > 0) {
                if (eglSurface == null) {
                    attachSurface(surfaceView);
                }
                GUNativeViews.updateSurfaces();
                GUSurfaceView.nGLRender(viewWidth, viewHeight, density);
                swapBuffers();
                // Recorded only after a frame, so a height change keeps triggering renders until
                // one succeeds at the new size.
                currentViewHeight = viewHeight;
            }
             
        }
    }


    /**
     * Returns EGL_SUCCESS or the EGL error code; renderLoop ignores the result.
     */
    public int swapBuffers() {
        if (! egl.eglSwapBuffers(eglDisplay, eglSurface)) {
            return egl.eglGetError();
        }
        return EGL10.EGL_SUCCESS;
    }


    /**
     * surfaceView must already be set, because its Context is cast to Activity to read display
     * metrics; native setup receives the asset manager, the pixel size and the density.
     */
    public void surfaceChanged(int w, int h) {

        Log.d("glsupport", "glthread surfaceChanged " + Integer.toString(w) + " " + Integer.toString(h));

        viewWidth = w;
        viewHeight = h;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        Activity activity = (Activity)surfaceView.getContext();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        density = displayMetrics.density;

        GUSurfaceView.nGLSetupForSurfaceSize(activity.getResources().getAssets(), w, h, density);

        // If surface creation fails, eglSurface stays null and no render is requested.
        if (eglSurface == null) {
            attachSurface(surfaceView);
        }


        if (eglSurface != null) {
            contextCurrent = egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            if (! contextCurrent) {
	            Log.d("gl", "eglMakeCurrent failed");
	        }

	        // Forces a frame at the new size even in on-demand mode.
	        requestRender();
	    }
    }

    /**
     * Lazily initialises the EGL display and config and a single context that is reused across
     * surfaces, then creates a window surface for the given view. On success it releases any
     * pbuffer left by surfaceDestroyed, makes the context current, clears to white, swaps once and
     * requests a render.
     */
    void attachSurface(GUSurfaceView mGUSurfaceView) {

    	Log.d("glsupport", "startUsingsurface on thread " + Long.toString(Thread.currentThread().getId()));

    	if (surfaceView != null) {
    		
    		Log.d("glsupport", "mGUSurfaceview non-empty");
    		if (surfaceView != mGUSurfaceView)
    			Log.d("gl", "mGUSurfaceview differs from current");
    	}
    	
    	surfaceView = mGUSurfaceView;
    	
        if (egl == null) {
            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL10.EGL_NO_DISPLAY) {
                throw new RuntimeException("eglGetDisplay failed");
            }
    
            int[] version = new int[2];
            if(!egl.eglInitialize(eglDisplay, version)) {
                throw new RuntimeException("eglInitialize failed");
            }
            eglConfig = new GUGLHelper.SimpleEGLConfigChooser(true).chooseConfig(egl, eglDisplay);
        }

        if (eglContext == null) {
	        // EGL10 lacks this constant; the value 2 in the list below requests an OpenGL ES 2
	        // context.
	        int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	        int[] attrib_list = {
	                EGL_CONTEXT_CLIENT_VERSION, 2,
	                EGL10.EGL_NONE };

	        eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);

	        // A failed context is nulled before throwing, so the next attach tries to create it
	        // again.
	        if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
		        eglContext = null;
		        Log.d("gl", "createContext failed!");
	            throw new RuntimeException("createContext");
	        }

        }


        // An IllegalArgumentException here is logged and leaves eglSurface null instead of
        // propagating.
        try{
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceView.getHolder(), null);
        }
        catch(java.lang.IllegalArgumentException e) {
	        Log.d("gl", "eglSurface is null with error: " + e.getLocalizedMessage());
	        if(surfaceView.getHolder() == null) {
	        		Log.d("gl", "surfaceholder is null");
	        }
            eglSurface = null;
        }

        if (eglDisplay == null) {
	        Log.d("gl", "mEglDisplay == null");
        }

        if (eglSurface == null) {
	        Log.d("gl", "mEglSurface == null");
        }

        if (eglSurface == null) {
	        Log.d("gl", "mEglSurface == null");

        }

        if (eglContext == null) {
	        Log.d("gl", "mEglContext == null");
        }

        // Reset before the attempt, so a failed surface keeps deferred commands blocked.
        contextCurrent = false;
        if (eglSurface != null) {
	        // The pbuffer is released only once a new window surface exists, so the context is not
	        // left without a surface in between.
	        if (pbufferSurface != null) {
        	    egl.eglDestroySurface(eglDisplay, pbufferSurface);
        	    pbufferSurface = null;
	        }

            contextCurrent = egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
            if (! contextCurrent) {
	            Log.d("gl", "eglMakeCurrent failed");
	        }

	        gl = (GL10) eglContext.getGL();
	        // Clearing and presenting once keeps stale content off the new surface.
	        gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
	        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	        swapBuffers();
	        renderRequested = true;
	    }
    }

    /**
     * notifyAll wakes the wait in renderLoop; commands run in the order they were queued.
     */
    public void queueEvent(Runnable r) {
        synchronized (this) {
            runQueue.add(r);
            notifyAll();
        }
    }

    /**
     * Held until contextCurrent is true, and runs only after runQueue is empty.
     */
    public void queueDeferredEvent(Runnable r) {
        synchronized (this) {
            deferredQueue.add(r);
            notifyAll();
        }
    }
    
    /**
     * Both static lists must be non-null; if either is null, no events are reported.
     */
    public boolean hasPendingEvents() {
		if ( GUSurfaceView.touchEvents != null && GUSurfaceView.keyEvents != null && (GUSurfaceView.touchEvents.size() != 0 || GUSurfaceView.keyEvents.size() != 0) ) {
			return true;
		}
		return false;
	}
	
    /**
     * Drains touch events first, then key events. Coordinates are divided by density, so x 540 px
     * at density 3.0 becomes 180. Moves are coalesced: only each pointer's latest position is sent
     * after the loop, but if a pointer lifts after moving, a move at the up position is sent just
     * before its up.
     */
    public void dispatchInputEvents() {
    	if ( GUSurfaceView.touchEvents != null && GUSurfaceView.keyEvents != null && (GUSurfaceView.touchEvents.size() != 0 || GUSurfaceView.keyEvents.size() != 0) ) {
	        GUSurfaceView.touchEvent touchEvent;
	        Set<Integer>        movedPointers = new TreeSet<Integer>();
	        Map<Integer, Integer> lastX       = new TreeMap<Integer, Integer>();
	        Map<Integer, Integer> lastY       = new TreeMap<Integer, Integer>();

	        while (GUSurfaceView.touchEvents.size() > 0) {
	            touchEvent = GUSurfaceView.touchEvents.get(0);
	            GUSurfaceView.touchEvents.remove(0);

	            if (touchEvent.type == MotionEvent.ACTION_DOWN || touchEvent.type == MotionEvent.ACTION_POINTER_DOWN) {
                    GUSurfaceView.passTouchDown((int) (touchEvent.x / density), (int) (touchEvent.y / density), touchEvent.pointerID);
                }

                if (touchEvent.type == MotionEvent.ACTION_UP || touchEvent.type == MotionEvent.ACTION_POINTER_UP) {
                    if (movedPointers.contains(touchEvent.pointerID)) {
                        GUSurfaceView.passTouchMove((int) (touchEvent.x / density), (int) (touchEvent.y / density), touchEvent.pointerID);
                        movedPointers.remove(touchEvent.pointerID);
                    }
                    GUSurfaceView.passTouchUp((int) (touchEvent.x / density), (int) (touchEvent.y / density), touchEvent.pointerID);
                }

                if (touchEvent.type == MotionEvent.ACTION_CANCEL) {
                    GUSurfaceView.passTouchCancel();
                }
                // Moves are only recorded here, keeping the latest coordinates for each pointer.
                if (touchEvent.type == MotionEvent.ACTION_MOVE) {
                    movedPointers.add(touchEvent.pointerID);
                    lastX.put(touchEvent.pointerID, (int) (touchEvent.x / density));
                    lastY.put(touchEvent.pointerID, (int) (touchEvent.y / density));
                }
            }
            // TreeSet iteration reports the pointers in ascending id order.
            for (int thisPointerID : movedPointers) {
                GUSurfaceView.passTouchMove(lastX.get(thisPointerID), lastY.get(thisPointerID), thisPointerID);
            }

            GUSurfaceView.keyEvent keyEvent;
            while (GUSurfaceView.keyEvents.size() > 0) {
                keyEvent = GUSurfaceView.keyEvents.get(0);
                GUSurfaceView.keyEvents.remove(0);

                // An entry whose keyboardVisibilityChange is not -1 carries only a visibility
                // change and no key press.
                if (keyEvent.keyboardVisibilityChange != -1) {
                    GUSurfaceView.passKeyboardVisibility(keyEvent.keyboardVisibilityChange);
                    continue;
                }

	            GUSurfaceView.passKeyPress(keyEvent.keyCode,keyEvent.charCode);
	        }
        }
    }


    /**
     * Requires EGL to have been initialised by attachSurface. The context stays current on a
     * 128x128 pbuffer, and zeroing the size stops renderLoop from rendering until surfaceChanged
     * supplies a new one.
     */
    public void surfaceDestroyed() {
        Log.d("glsupport", "glthread surfaceDestroyed");
    	if (eglSurface != null) {
        	egl.eglDestroySurface(eglDisplay, eglSurface);
        }
        // keep the context current on a small offscreen surface while no window surface exists
        int[] attrib_list = {
            egl.EGL_WIDTH, 128,
            egl.EGL_HEIGHT, 128,
            egl.EGL_NONE
        };
        pbufferSurface = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, attrib_list);
        egl.eglMakeCurrent(eglDisplay, pbufferSurface, pbufferSurface, eglContext);

        surfaceView = null;
        eglSurface = null;
        viewWidth = 0;
        viewHeight = 0;
    }


    /**
     * Needed in RENDERMODE_WHEN_DIRTY; in continuous mode the loop renders anyway.
     */
    public void requestRender() {
        synchronized (this) {
            renderRequested = true;
            notifyAll();
        }
    }

    /**
     * Interrupting the thread while it waits ends it through the caught InterruptedException.
     */
    @Override
    public void run() {
            setName("GLThread " + getId());
            try {
                renderLoop();
            } catch (InterruptedException e) {
                // fall thru and exit normally
            }
    }

}
