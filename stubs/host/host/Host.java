package host;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.syvara.faceswap.CameraTexActivity;
import com.syvara.gu.GUSurfaceView;
import com.syvara.gu.Pictures;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;

/**
 * The host's part of running the app under Robolectric, shared by the start and the tests: the
 * device (a back and a front camera, OpenGL ES 2, an H.264 encoder), the billing service, and the
 * surface callbacks that Android makes and Robolectric does not.
 */
public final class Host {
    private Host() {
    }

    /**
     * Prepares the device before an activity starts; returns the bound billing service. Robolectric
     * keeps one class loader for many tests, so the app's statics are first set back to what a new
     * process has, and a GL render thread left from before is ended.
     */
    public static BillingService prepare() {
        NativeLib.clear();
        Thread glThread = ReflectionHelpers.getStaticField(GUSurfaceView.class, "theThread");
        if (glThread != null) {
            // Only a thread waiting for work sees the interrupt, so it is made to wait first.
            synchronized (glThread) {
                ReflectionHelpers.setField(glThread, "renderMode", 0);
            }
            glThread.interrupt();
            try {
                glThread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ReflectionHelpers.setStaticField(GUSurfaceView.class, "theThread", null);
        Class<?> cameraThread = ReflectionHelpers.loadClass(Host.class.getClassLoader(), "com.syvara.faceswap.CameraRenderThread");
        ReflectionHelpers.setStaticField(cameraThread, "frameFailCount", 0);
        ReflectionHelpers.setStaticField(cameraThread, "lastRetryRotation", -1);
        ReflectionHelpers.setStaticField(cameraThread, "versionReported", false);
        ReflectionHelpers.setStaticField(CameraTexActivity.class, "useFrontCamera", false);
        ReflectionHelpers.setStaticField(CameraTexActivity.class, "captureRequested", false);
        Pictures.hasUnpassedCameraBitmap = false;
        // The app's own report and version addresses go through a proxy on this machine, where
        // nothing listens, instead of out to the network; loopback addresses go direct.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");

        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);

        ConfigurationInfo gl = new ConfigurationInfo();
        gl.reqGlEsVersion = 0x20000;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        org.robolectric.Shadows.shadowOf(am).setDeviceConfigurationInfo(gl);

        // An encoder that passes its input through: the recorded stream is what was drawn.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                }));
        return BillingService.bind();
    }

    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** As Android does when a SurfaceView's surface appears: surfaceCreated, then surfaceChanged. */
    public static void createSurface(SurfaceView view, int width, int height) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, width, height);
    }

    public static void destroySurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceDestroyed(holder);
    }
}
