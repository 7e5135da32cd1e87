/*
 * Carries video size and duration from any thread to the thread whose looper this handler runs on,
 * where the size is stored on a CameraTexActivity held only weakly, so a queued message never
 * keeps a finished activity alive.
 */
package com.syvara.faceswap;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

class CameraTexHandler extends Handler {
    private WeakReference<CameraTexActivity> activityRef;

    public CameraTexHandler(CameraTexActivity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    public void sendSize(int width, int height, float dur) {
        sendMessage(obtainMessage(0, width, height));
        // Duration travels as whole milliseconds in arg1, truncated: 2.5f seconds becomes 2500.
        sendMessage(obtainMessage(1, (int) (dur * 1000f), 0));
    }

    public void handleMessage(Message msg) {
        int what = msg.what;

        CameraTexActivity activity = this.activityRef.get();
        if (activity == null) {
            Log.d("camtex", "Got message for dead activity");
            return;
        }

        switch (what) {
            case 0:
                activity.videoWidth = msg.arg1;
                activity.videoHeight = msg.arg2;
                break;
            default:
                Log.d("camtex", "Unknown message");
                break;
        }
    }
}
