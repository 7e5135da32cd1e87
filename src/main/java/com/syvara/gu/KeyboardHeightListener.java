/*
 * Global layout listener that turns changes in the window's visible frame into keyboard-height
 * events for the render surface. Its running state lives in the activity (lastVisibleRect,
 * tallestSeen), so each layout pass is compared against the last one handled.
 */
package com.syvara.gu;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

class KeyboardHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final View rootView;
    final MainGUActivity activity;

    KeyboardHeightListener(MainGUActivity activity, View rootView) {
        this.activity = activity;
        this.rootView = rootView;
    }

    @Override
    public void onGlobalLayout() {
        Rect r = new Rect();
        this.rootView.getRootView().getWindowVisibleDisplayFrame(r);
        // Global layout fires on many passes that leave the visible frame as it was, so only a
        // change in width or height is acted on.
        if(r.height() != this.activity.lastVisibleRect.height() || r.width() != this.activity.lastVisibleRect.width()) {
            DisplayMetrics metrics = new DisplayMetrics();
            this.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // The tallest root height seen so far serves as the keyboard-free height.
            if(this.rootView.getHeight() > this.activity.tallestSeen) {
                this.activity.tallestSeen = this.rootView.getHeight();
            }

            // the shrink of the visible frame, in dp, is passed on as the keyboard height
            int sizeDifference = this.activity.tallestSeen - (r.bottom - r.top);
            // Example: tallestSeen 2000 px, a visible frame 1200 px tall and density 2.5 give 800
            // / 2.5 = 320, truncated to an int.
            int keyboardHeight = (int)(sizeDifference / metrics.density);
            GUSurfaceView.keyEvent keyEventObj = this.activity.guSurfaceView.new keyEvent();
            keyEventObj.charCode = -1;
            keyEventObj.keyCode = -1;
            // Both codes are -1, so this event carries only the height, not a key press.
            keyEventObj.keyboardVisibilityChange = keyboardHeight;
            GUSurfaceView.keyEvents.add(keyEventObj);
            this.activity.guSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
            this.activity.lastVisibleRect = r;
        }

    }
}
