package com.syvara.gu;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The render targets (web overlays) of the current activity. Each new target gets an external
 * texture with a Surface to draw into on the render thread; later frames are latched there too.
 */
public class GUNativeViews {
    private static final List<RenderTarget> targets = new ArrayList<RenderTarget>();

    public static void activityCreated() {
        synchronized (targets) {
            targets.clear();
        }
    }

    public static void activityDestroyed() {
        synchronized (targets) {
            for (RenderTarget target : targets) {
                if (target.getSurface() != null) {
                    target.getSurface().release();
                    target.getSurfaceTexture().release();
                }
            }
            targets.clear();
        }
    }

    /**
     * Called by the native UI: creates a web overlay for the url, width by height dp, on the UI
     * thread, adds it to the root layout and registers it. Its texture comes with the next frame.
     */
    public static RenderTarget newWebOverlay(final String url, final int width, final int height) throws Exception {
        FutureTask<RenderTarget> task = new FutureTask<RenderTarget>(new Callable<RenderTarget>() {
            public RenderTarget call() {
                WebOverlay overlay = new WebOverlay(AppInfo.mainActivity, width, height);
                AppInfo.rootRelativeLayout.addView(overlay);
                overlay.loadUrl(url);
                synchronized (targets) {
                    targets.add(overlay);
                }
                return overlay;
            }
        });
        AppInfo.mainActivity.runOnUiThread(task);
        return task.get();
    }

    /**
     * Runs on the render thread with its context current.
     */
    static void updateSurfaces() {
        synchronized (targets) {
            for (RenderTarget target : targets) {
                if (target.getSurface() == null) {
                    int[] tex = new int[1];
                    GLES20.glGenTextures(1, tex, 0);
                    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, tex[0]);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                    SurfaceTexture surfaceTexture = new SurfaceTexture(tex[0]);
                    surfaceTexture.setDefaultBufferSize(target.getTextureWidth(), target.getTextureHeight());
                    target.setSurface(new Surface(surfaceTexture), surfaceTexture, tex[0]);
                    target.markReady();
                } else {
                    target.getSurfaceTexture().updateTexImage();
                }
            }
        }
    }
}
