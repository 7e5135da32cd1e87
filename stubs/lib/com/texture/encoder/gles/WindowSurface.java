// Stand-in for the texture-encoder library's WindowSurface, written for this project.
package com.texture.encoder.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.util.Log;
import android.view.Surface;

/**
 * An EGL window surface on a {@link Surface} or SurfaceTexture, drawn with an {@link EglCore}'s
 * context.
 */
public class WindowSurface {
    private final EglCore eglCore;
    private EGLSurface eglSurface;
    private Object surface;
    private final boolean releaseSurface;

    /**
     * @param releaseSurface whether {@link #release()} also releases the Surface
     */
    public WindowSurface(EglCore eglCore, Object surface, boolean releaseSurface) {
        this.eglCore = eglCore;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = eglCore.createWindowSurface(surface);
    }

    public void makeCurrent() {
        eglCore.makeCurrent(eglSurface);
    }

    /** Draws to this surface while reading (e.g. for glBlitFramebuffer) from readSurface. */
    public void makeCurrentReadFrom(WindowSurface readSurface) {
        eglCore.makeCurrent(eglSurface, readSurface.eglSurface);
    }

    /** @return false when the swap fails */
    public boolean swapBuffers() {
        boolean ok = eglCore.swapBuffers(eglSurface);
        if (!ok) {
            Log.d("WindowSurface", "swapBuffers failed: " + EglCore.eglError());
        }
        return ok;
    }

    public void setPresentationTime(long nsecs) {
        eglCore.setPresentationTime(eglSurface, nsecs);
    }

    /** Width in pixels as EGL reports it (0 if it cannot tell). */
    public int getWidth() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_WIDTH);
    }

    /** Height in pixels as EGL reports it (0 if it cannot tell). */
    public int getHeight() {
        return eglCore.querySurface(eglSurface, EGL14.EGL_HEIGHT);
    }

    /** Destroys the EGL surface and, if asked at construction, releases the Surface. */
    public void release() {
        if (eglSurface != EGL14.EGL_NO_SURFACE) {
            eglCore.releaseSurface(eglSurface);
            eglSurface = EGL14.EGL_NO_SURFACE;
        }
        if (releaseSurface && surface instanceof Surface) {
            ((Surface) surface).release();
        }
        surface = null;
    }
}
