/*
 * Render-thread task: notifies native code that the activity started, then requests a frame.
 */
package com.syvara.gu;

class ActivityStartedTask implements Runnable {
    final MainGUActivity activity;

    ActivityStartedTask(MainGUActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainGUActivity.activityStarted();
        GUSurfaceView.theThread.requestRender();
    }
}
