// Stand-in for the texture-encoder library's CameraConfig, written for this project.
package com.texture.encoder;

import android.hardware.Camera;

import java.util.List;

/** Picks camera preview parameters from what the camera reports as supported. */
@SuppressWarnings("deprecation")
public final class CameraConfig {
    private CameraConfig() {}

    /**
     * Sets the preview size to width x height when supported, otherwise to the supported size
     * with the least |dw| + |dh|. If the camera lists no sizes the request is set as is.
     */
    public static void choosePreviewSize(Camera.Parameters parms, int width, int height) {
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        List<Camera.Size> sizes = parms.getSupportedPreviewSizes();
        for (Camera.Size size : sizes != null ? sizes : List.<Camera.Size>of()) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        if (best == null) {
            parms.setPreviewSize(width, height);
        } else {
            parms.setPreviewSize(best.width, best.height);
        }
    }

    /**
     * Sets the preview fps range to the fixed range (fps, fps), fps in thousandths (30 fps is
     * 30000), when supported; otherwise to the supported range with the least
     * |min - fps| + |max - fps|.
     *
     * @return the rate set, in thousandths; for a variable range its upper bound. If the camera
     *     lists no ranges nothing is set and the current upper bound (or, if unknown, the request)
     *     is returned.
     */
    public static int chooseFixedPreviewFps(Camera.Parameters parms, int fpsTimes1000) {
        // Ranges are {min, max}, i.e. PREVIEW_FPS_MIN_INDEX = 0 and PREVIEW_FPS_MAX_INDEX = 1.
        int[] best = null;
        int bestDiff = Integer.MAX_VALUE;
        List<int[]> ranges = parms.getSupportedPreviewFpsRange();
        for (int[] range : ranges != null ? ranges : List.<int[]>of()) {
            int diff = Math.abs(range[0] - fpsTimes1000) + Math.abs(range[1] - fpsTimes1000);
            if (diff < bestDiff) {
                best = range;
                bestDiff = diff;
            }
        }
        if (best == null) {
            int[] current = new int[2];
            parms.getPreviewFpsRange(current);
            return current[1] > 0 ? current[1] : fpsTimes1000;
        }
        parms.setPreviewFpsRange(best[0], best[1]);
        return best[1];
    }
}
