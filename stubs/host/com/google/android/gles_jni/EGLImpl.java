/*
 * Every display, config, context and surface gets its handle from one static counter; only the
 * current context and surfaces are kept, per thread.
 */
package com.google.android.gles_jni;

import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Host stand-in for the GPU behind EGL10 (android-all's EGLImpl is native code that Robolectric
 * does not shadow). It hands out handles for display, config, context and surfaces; making current
 * and swapping succeed, and a swap waits one frame (about 16 ms) as a display does.
 */
public class EGLImpl implements EGL10 {
    private static final AtomicLong handles = new AtomicLong();
    private final ThreadLocal<EGLContext> current = new ThreadLocal<EGLContext>();
    private final ThreadLocal<EGLSurface[]> currentSurfaces = new ThreadLocal<EGLSurface[]>();

    public boolean eglInitialize(EGLDisplay display, int[] major_minor) {
        if (major_minor != null && major_minor.length >= 2) {
            major_minor[0] = 1;
            major_minor[1] = 4;
        }
        return true;
    }

    public boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
        // Real EGL filters by attrib_list; here one config is always reported, even for null
        // configs or config_size 0.
        if (configs != null && config_size > 0)
            configs[0] = new EGLConfigImpl(handles.incrementAndGet());
        num_config[0] = 1;
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list) {
        return new EGLContextImpl(handles.incrementAndGet());
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list) {
        // Loaded outside Robolectric's sandbox, so the window's type can't be told by instanceof.
        if (native_window == null)
            throw new IllegalArgumentException("eglCreateWindowSurface: no native_window");
        // Android's EGL throws unless the window is a Surface, SurfaceView, SurfaceHolder or
        // SurfaceTexture; here any non-null object gets a surface.
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attrib_list) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object native_pixmap, int[] attrib_list) {
        return new EGLSurfaceImpl(handles.incrementAndGet());
    }

    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        current.set(context);
        currentSurfaces.set(new EGLSurface[] { draw, read });
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        try {
            Thread.sleep(16);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    public EGLDisplay eglGetDisplay(Object native_display) {
        return new EGLDisplayImpl(handles.incrementAndGet());
    }

    public EGLContext eglGetCurrentContext() {
        return current.get() != null ? current.get() : EGL_NO_CONTEXT;
    }

    public EGLDisplay eglGetCurrentDisplay() {
        // Stays EGL_NO_DISPLAY even after eglMakeCurrent, where Android returns the current
        // display.
        return EGL_NO_DISPLAY;
    }

    public EGLSurface eglGetCurrentSurface(int readdraw) {
        EGLSurface[] surfaces = currentSurfaces.get();
        if (surfaces == null)
            return EGL_NO_SURFACE;
        return readdraw == EGL_READ ? surfaces[1] : surfaces[0];
    }

    public int eglGetError() {
        return EGL_SUCCESS;
    }

    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int config_size, int[] num_config) {
        return eglChooseConfig(display, null, configs, config_size, num_config);
    }

    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    public String eglQueryString(EGLDisplay display, int name) {
        return "";
    }

    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        value[0] = 0;
        return true;
    }

    public boolean eglReleaseThread() {
        return true;
    }

    public boolean eglTerminate(EGLDisplay display) {
        return true;
    }

    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object native_pixmap) {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
