/*
 * Records androidBackBtnPressed calls in NativeLib.
 */
package host;

import com.syvara.gu.WrapperSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native method of WrapperSurfaceView; see NativeLib. */
@Implements(WrapperSurfaceView.class)
public class ShadowWrapperSurfaceView extends ShadowGUSurfaceView {
    @Implementation
    protected static void androidBackBtnPressed() {
        NativeLib.record(1, "androidBackBtnPressed");
    }
}
