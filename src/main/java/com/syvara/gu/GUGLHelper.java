/*
 * Chooses an EGL config for the render thread. The public chooseConfig tries 8-8-8 RGB first, then
 * 5-6-5, through a private overload that builds one attribute list and asks eglChooseConfig for a
 * single match. If neither size matches it throws rather than return null.
 */
package com.syvara.gu;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * EGL helpers for the render thread.
 */
public class GUGLHelper {

    /**
     * Picks an OpenGL ES 2 window config with 8-bit RGB, or 565 where the display has none, and a
     * 16-bit depth buffer when asked for.
     */
    public static class SimpleEGLConfigChooser {
        /**
         * Same value as EGL14.EGL_OPENGL_ES2_BIT, which EGL10 does not define; used under
         * EGL_RENDERABLE_TYPE so only ES 2 capable configs match.
         */
        private static final int EGL_OPENGL_ES2_BIT = 4;
        private final boolean withDepth;

        public SimpleEGLConfigChooser(boolean withDepth) {
            this.withDepth = withDepth;
        }

        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            // The 5-6-5 try runs only when no 8-bit config matched, so 8-bit wins whenever one
            // exists.
            EGLConfig config = chooseConfig(egl, display, 8, 8, 8);
            if (config == null)
                config = chooseConfig(egl, display, 5, 6, 5);
            if (config == null)
                throw new IllegalArgumentException("no EGL config for OpenGL ES 2");
            return config;
        }

        private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, int red, int green, int blue) {
            int[] attribs = {
                    EGL10.EGL_RED_SIZE, red,
                    EGL10.EGL_GREEN_SIZE, green,
                    EGL10.EGL_BLUE_SIZE, blue,
                    EGL10.EGL_DEPTH_SIZE, withDepth ? 16 : 0,
                    EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT,
                    EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_NONE };
            // Room for one result, so the first match EGL returns is taken; a successful call that
            // reports count 0 is treated like a failed one.
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!egl.eglChooseConfig(display, attribs, configs, 1, count) || count[0] == 0)
                return null;
            return configs[0];
        }
    }
}
