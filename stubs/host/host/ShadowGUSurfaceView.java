package host;

import android.content.res.AssetManager;

import com.syvara.gu.GUSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** Native methods of GUSurfaceView; see NativeLib. */
@Implements(GUSurfaceView.class)
public class ShadowGUSurfaceView extends ShadowSurfaceView {
    @Implementation
    protected static int passTouchDown(int x, int y, int pointerID) {
        return NativeLib.record(1, "passTouchDown", x, y, pointerID);
    }

    @Implementation
    protected static int passTouchMove(int x, int y, int pointerID) {
        return NativeLib.record(1, "passTouchMove", x, y, pointerID);
    }

    @Implementation
    protected static int passTouchUp(int x, int y, int pointerID) {
        return NativeLib.record(1, "passTouchUp", x, y, pointerID);
    }

    @Implementation
    protected static int passTouchCancel() {
        return NativeLib.record(1, "passTouchCancel");
    }

    @Implementation
    protected static int passKeyboardVisibility(int visible) {
        return NativeLib.record(1, "passKeyboardVisibility", visible);
    }

    @Implementation
    protected static int passKeyPress(int keyCode, int charCode) {
        return NativeLib.record(1, "passKeyPress", keyCode, charCode);
    }

    @Implementation
    protected static int newTexture(int texID, int width, int height) {
        return NativeLib.record(1, "newTexture", texID, width, height);
    }

    @Implementation
    protected static int nGLSetupForSurfaceSize(AssetManager assetMgr, int width, int height, float deviceScaleFactor) {
        return NativeLib.record(1, "nGLSetupForSurfaceSize", assetMgr, width, height, deviceScaleFactor);
    }

    @Implementation
    protected static int nGLRender(int width, int height, float deviceScaleFactor) {
        // Draws nothing; like the other recorders it returns a fixed 1.
        return NativeLib.record(1, "nGLRender", width, height, deviceScaleFactor);
    }

    @Implementation
    protected static int nNeedsRender() {
        // Always 0, without recording a call, unlike every other method here, so a test cannot
        // await it.
        return 0;
    }
}
