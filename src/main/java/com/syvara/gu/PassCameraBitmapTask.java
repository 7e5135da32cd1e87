/*
 * Render-thread task passing a ready camera bitmap, flagged as camera (1), with cameraPackList to
 * native code.
 */
package com.syvara.gu;

import android.graphics.Bitmap;

final class PassCameraBitmapTask implements Runnable {
    final Bitmap bitmap;

    PassCameraBitmapTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        Pictures.passBitmap(this.bitmap, 1, Pictures.cameraPackList);
    }
}
