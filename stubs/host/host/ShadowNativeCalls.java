/*
 * Records native calls of Network, Pictures, InAppBilling and IAB in NativeLib; returns are a
 * fixed 1, except passBitmap's 0 for a null bitmap.
 */
package host;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Native methods of Network, Pictures, InAppBilling and IAB; see NativeLib. */
public class ShadowNativeCalls {
    @Implements(className = "com.syvara.gu.Network")
    public static class ShadowNetwork {
        @Implementation
        protected static void passDownloadedResult(byte[] bytes, int requestID, int requestStatus) {
            NativeLib.record(1, "passDownloadedResult", bytes, requestID, requestStatus);
        }
    }

    @Implements(className = "com.syvara.gu.Pictures")
    public static class ShadowPictures {
        @Implementation
        protected static int canPassBitmap(int isCameraPicture) {
            return NativeLib.record(1, "canPassBitmap", isCameraPicture);
        }

        @Implementation
        protected static int passBitmap(Bitmap bitmap, int isCameraPicture, String packListStr) {
            return NativeLib.record(bitmap != null ? 1 : 0, "passBitmap", bitmap, isCameraPicture, packListStr);
        }
    }

    @Implements(className = "com.syvara.gu.InAppBilling")
    public static class ShadowInAppBilling {
        @Implementation
        protected static void piap(String productInfo, String signature) {
            NativeLib.record(1, "piap", productInfo, signature);
        }

        @Implementation
        protected static int receivedIAPData(String productID, String price) {
            return NativeLib.record(1, "receivedIAPData", productID, price);
        }
    }

    @Implements(className = "com.syvara.faceswap.IAB")
    public static class ShadowIAB {
        @Implementation
        protected static void piap(String p, String s) {
            // Named IAB.piap so NativeLib.calls("piap") finds only InAppBilling's.
            NativeLib.record(1, "IAB.piap", p, s);
        }
    }
}
