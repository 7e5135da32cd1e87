/*
 * Records each MainGUActivity native call with its arguments in NativeLib; startNDK always returns
 * 1.
 */
package host;

import android.app.Activity;
import android.view.View;

import com.syvara.gu.MainGUActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Native methods of MainGUActivity; see NativeLib. */
@Implements(MainGUActivity.class)
public class ShadowMainGUActivity extends ShadowActivity {
    @Implementation
    protected static int startNDK(Activity activity, View view, float pixels, float dpi) {
        return NativeLib.record(1, "startNDK", activity, view, pixels, dpi);
    }

    @Implementation
    protected static void activityStarted() {
        NativeLib.record(1, "activityStarted");
    }

    @Implementation
    protected static void activityStopped() {
        NativeLib.record(1, "activityStopped");
    }

    @Implementation
    protected static void editTextSizeChanged(int viewId, int height, int maxLines) {
        NativeLib.record(1, "editTextSizeChanged", viewId, height, maxLines);
    }
}
