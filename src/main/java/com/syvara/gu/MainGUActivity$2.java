package com.syvara.gu;

class MainGUActivity$2 implements Runnable {
    final MainGUActivity activity;

    MainGUActivity$2(MainGUActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Runs on the render thread; a frame is requested so the view redraws after start.
        MainGUActivity.activityStarted();
        GUSurfaceView.theThread.requestRender();
    }
}
