package host;

import android.graphics.Bitmap;

import com.syvara.faceswap.CameraTexActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native methods of CameraTexActivity; see NativeLib. */
@Implements(CameraTexActivity.class)
public class ShadowCameraTexActivity extends ShadowMainGUActivity {
    @Implementation
    protected static int rendergl(int textureId, int rotation, int frontCamera, int capture) {
        // Draws nothing; returns what the last processframe returned, 1 if that frame held any
        // nonzero byte.
        return NativeLib.record(NativeLib.lastProcessframe(), "rendergl", textureId, rotation, frontCamera, capture);
    }

    @Implementation
    protected static int processframe(byte[] frame, int width, int height, int mode, int rotation) {
        return NativeLib.processframe(frame, width, height, mode, rotation);
    }

    @Implementation
    protected static int useBitmapForFace(Bitmap bitmap, int mode) {
        return NativeLib.record(bitmap != null ? 1 : 0, "useBitmapForFace", bitmap, mode);
    }

    @Implementation
    protected static void renderwm() {
        NativeLib.record(1, "renderwm");
    }
}
