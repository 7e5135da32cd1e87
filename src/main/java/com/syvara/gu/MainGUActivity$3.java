package com.syvara.gu;

class MainGUActivity$3 implements Runnable {
    final MainGUActivity activity;

    MainGUActivity$3(MainGUActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Native stop notice, delivered on the render thread.
        MainGUActivity.activityStopped();
    }
}
