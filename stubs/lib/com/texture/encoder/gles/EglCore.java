// Stand-in for the texture-encoder library's EglCore, written for this project.
package com.texture.encoder.gles;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * An EGL14 display, config and context. The config is always recordable (EGL_RECORDABLE_ANDROID)
 * because window surfaces may feed a video encoder.
 */
public final class EglCore {
    /** Ask for an OpenGL ES 3 context, falling back to ES 2 when there is none. */
    public static final int FLAG_TRY_GLES3 = 2;

    private static final String TAG = "EglCore";
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLConfig config;
    private int glVersion;

    /**
     * @param shared context to share objects with, or null for none
     * @param flags 0 or {@link #FLAG_TRY_GLES3}
     */
    public EglCore(EGLContext shared, int flags) {
        if (shared == null) {
            shared = EGL14.EGL_NO_CONTEXT;
        }

        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        if (display == null || display == EGL14.EGL_NO_DISPLAY
                || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            display = EGL14.EGL_NO_DISPLAY;
            throw new RuntimeException("unable to initialize EGL14 display: " + eglError());
        }

        if ((flags & FLAG_TRY_GLES3) != 0 && tryContext(3, shared)) {
            glVersion = 3;
        } else if (tryContext(2, shared)) {
            glVersion = 2;
        } else {
            String error = eglError();
            release();
            throw new RuntimeException("unable to create an OpenGL ES 2 context: " + error);
        }
    }

    /** Chooses a config for and creates a context of the given ES version; false on failure. */
    private boolean tryContext(int version, EGLContext shared) {
        int renderableType = version >= 3 ? EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT;
        int[] attribs = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, renderableType,
                EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, count, 0)
                || count[0] < 1 || configs[0] == null) {
            Log.w(TAG, "no EGLConfig for OpenGL ES " + version);
            return false;
        }

        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE};
        EGLContext created = EGL14.eglCreateContext(display, configs[0], shared, contextAttribs, 0);
        if (created == null || created == EGL14.EGL_NO_CONTEXT
                || EGL14.eglGetError() != EGL14.EGL_SUCCESS) {
            Log.w(TAG, "eglCreateContext failed for OpenGL ES " + version);
            return false;
        }
        config = configs[0];
        context = created;
        return true;
    }

    /** 2 or 3: the OpenGL ES version of the context. */
    public int getGlVersion() {
        return glVersion;
    }

    /** Destroys the context and terminates the display. Safe to call more than once. */
    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        config = null;
    }

    /** Creates a window surface for a Surface or SurfaceTexture; EGL checks the type. */
    public EGLSurface createWindowSurface(Object surface) {
        int[] attribs = {EGL14.EGL_NONE};
        EGLSurface eglSurface = EGL14.eglCreateWindowSurface(display, config, surface, attribs, 0);
        int error = EGL14.eglGetError();
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE
                || error != EGL14.EGL_SUCCESS) {
            throw new RuntimeException("eglCreateWindowSurface failed: EGL error 0x"
                    + Integer.toHexString(error));
        }
        return eglSurface;
    }

    public void releaseSurface(EGLSurface eglSurface) {
        EGL14.eglDestroySurface(display, eglSurface);
    }

    public void makeCurrent(EGLSurface eglSurface) {
        makeCurrent(eglSurface, eglSurface);
    }

    /** Makes the context current, drawing to draw and reading from read. */
    public void makeCurrent(EGLSurface draw, EGLSurface read) {
        if (!EGL14.eglMakeCurrent(display, draw, read, context)) {
            throw new RuntimeException("eglMakeCurrent failed: " + eglError());
        }
    }

    /** Detaches the context from the thread and from every surface. */
    public void makeNothingCurrent() {
        if (!EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                EGL14.EGL_NO_CONTEXT)) {
            throw new RuntimeException("eglMakeCurrent(none) failed: " + eglError());
        }
    }

    /** @return false when the swap fails (e.g. the window is gone) */
    public boolean swapBuffers(EGLSurface eglSurface) {
        return EGL14.eglSwapBuffers(display, eglSurface);
    }

    /** Timestamp, in nanoseconds, that the encoder sees for the next swapped frame. */
    public void setPresentationTime(EGLSurface eglSurface, long nsecs) {
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs);
    }

    /** Value of a surface attribute such as EGL14.EGL_WIDTH; 0 when the query fails. */
    public int querySurface(EGLSurface eglSurface, int what) {
        int[] value = new int[1];
        EGL14.eglQuerySurface(display, eglSurface, what, value, 0);
        return value[0];
    }

    /** The pending EGL error, as text. */
    static String eglError() {
        return "EGL error 0x" + Integer.toHexString(EGL14.eglGetError());
    }
}
