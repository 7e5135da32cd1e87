/*
 * Passes surface, size, frame, recording and camera events from other threads to the thread whose
 * looper this handler was created on, where handleMessage calls the matching CameraRenderThread
 * method. The renderer is held weakly, so messages handled after it is collected are logged and
 * dropped.
 */
package com.syvara.faceswap;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

class RenderHandler extends Handler {
    private static final int MSG_SURFACE_CHANGED = 0;
    private static final int MSG_SURFACE_SIZE = 1;
    private static final int MSG_TOGGLE = 5;
    private static final int MSG_SURFACE_DESTROYED = 2;
    private static final int MSG_SHUTDOWN = 3;
    boolean ready = false;
    private WeakReference<CameraRenderThread> rendererRef;

    public RenderHandler(CameraRenderThread rt) {
        this.rendererRef = new WeakReference<>(rt);
    }
    public void sendSurfaceDestroyed()
    {
        sendMessage(obtainMessage(MSG_SURFACE_DESTROYED));
    }
    public void sendSurfaceChanged(SurfaceHolder holder, boolean ready) {
        // The ready flag travels as arg1, 1 or 0, and the holder as obj.
        sendMessage(obtainMessage(MSG_SURFACE_CHANGED, ready?1:0, 0, holder));
    }

    // the first argument is not sent
    public void sendSize(int format, int width, int height) {
        sendMessage(obtainMessage(MSG_SURFACE_SIZE, width, height));
    }
    public void sendToggle(boolean on) {
        sendMessage(obtainMessage(MSG_TOGGLE, on?1:0, 0));
    }
    public void sendShutdown() {
        // handleMessage routes MSG_SHUTDOWN to quitLooper.
        sendMessage(obtainMessage(MSG_SHUTDOWN));
    }
    public void sendFrameAvailable()
    {
        sendMessage(obtainMessage(4));
    }

    /**
     * The local ready is always true, so each msg.arg1 != 0 ? ready : false reduces to whether
     * arg1 is nonzero, and code 9 renders with both arguments true.
     */
    public void handleMessage(Message msg) {
        boolean ready = true;
        int what = msg.what;
        CameraRenderThread renderer = this.rendererRef.get();
        if (renderer == null) {
            Log.w("camtex", "RenderHandler.handleMessage: weak ref is null");
            return;
        }
        switch (what) {
            case MSG_SURFACE_CHANGED:
                renderer.setupSurface((SurfaceHolder)msg.obj, msg.arg1 != 0 ? ready : false);
                break;
            case MSG_SURFACE_SIZE:
                renderer.surfaceChanged(msg.arg1, msg.arg2);
                break;
            case MSG_SURFACE_DESTROYED:
                renderer.surfaceDestroyed();
                break;

            case MSG_SHUTDOWN:
                renderer.quitLooper();
                break;
            // Codes 4, 9 and 10 use literal values; 4 comes from sendFrameAvailable, and no method
            // here sends 9 or 10.
            case 4:
                renderer.drawNextFrame();
                break;
            case 9:
                renderer.renderFrame(ready, ready);
                break;
            // Switches camera: releases the current one, flips the static front-camera flag,
            // reopens at 1280x720 and 30, then reattaches the renderer's texture before restarting
            // the preview.
            case 10:
                renderer.releaseCamera();
                CameraTexActivity.useFrontCamera = !CameraTexActivity.useFrontCamera;
                renderer.openCamera(1280, 720, 30);
                try { renderer.camera.setPreviewTexture(renderer.cameraTexture); } catch (java.io.IOException e) { throw new RuntimeException(e); }
                renderer.camera.startPreview();
                break;
            case MSG_TOGGLE:
                renderer.setRecording(msg.arg1 != 0 ? ready : false);
                break;
            // Any code not listed throws on the looper thread.
            default:
                throw new RuntimeException("unknown message " + what);
        }
    }

}
