package com.syvara.gu;

import android.util.Log;
import android.view.View;

/**
 * Records the laid-out view. Once it has nonzero bounds wider than 1, it queues an
 * empty Runnable, which wakes the render thread.
 */
class LayoutChangeListener implements View.OnLayoutChangeListener {

    public int viewId;
    public View view;
    final ProxyViewTask owner;

    LayoutChangeListener(ProxyViewTask owner) {
        this.owner = owner;
    }

    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view = v;
        if ((left != 0 || top != 0 || right != 0 || bottom != 0) && right - left > 1) {
            Log.d("glsupport", "nativetext javalistener: " + Integer.toString(left) + " " + Integer.toString(top) + " " +  Integer.toString(right) + " " +  Integer.toString(bottom));
            if( owner.activity.guSurfaceView !=null && GUSurfaceView.theThread != null) {
                GUSurfaceView.theThread.queueEvent(new Runnable(){
                    public void run() {
                    };
                });
            }
        }
    }

}
