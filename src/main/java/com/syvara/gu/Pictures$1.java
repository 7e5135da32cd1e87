package com.syvara.gu;

import android.graphics.Bitmap;

final class Pictures$1 implements Runnable {
    final Bitmap bitmap;

    Pictures$1(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Flag 1 marks a camera picture; the current pack list goes with it.
        Pictures.passBitmap(this.bitmap, 1, Pictures.cameraPackList);
    }
}
