/*
 * Runnable queued on the render thread that tells native code the activity stopped.
 */
package com.syvara.gu;

class ActivityStoppedTask implements Runnable {
    final MainGUActivity activity;

    ActivityStoppedTask(MainGUActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        MainGUActivity.activityStopped();
    }
}
