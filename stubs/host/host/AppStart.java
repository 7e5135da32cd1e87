package host;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.syvara.faceswap.CameraTexActivity;
import com.syvara.faceswap.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on the host (Robolectric): launches CameraTexActivity as Android does, with its
 * surfaces and two camera frames, then MainActivity with its preview, and prints what each did.
 * Run by the README's start command; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Host.prepare();
        ActivityController<CameraTexActivity> controller = Robolectric.buildActivity(CameraTexActivity.class).setup();
        CameraTexActivity activity = controller.get();
        SurfaceView cameraView = (SurfaceView) ReflectionHelpers.getStaticField(CameraTexActivity.class, "cameraView");
        SurfaceView guView = ReflectionHelpers.getField(activity, "guSurfaceView");
        Host.createSurface(guView, 1080, 1920);
        Host.createSurface(cameraView, 1080, 1920);

        deliverCameraFrame(activity, (byte) 0);
        deliverCameraFrame(activity, (byte) 0x40);
        NativeLib.await("nGLRender", 1, 5000);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== CameraTexActivity");
        for (Object[] call : NativeLib.calls("processframe"))
            System.out.println("processframe(" + ((byte[]) call[0]).length + " bytes, " + call[1] + "x" + call[2] + ", mode " + call[3] + ", rotation code " + call[4] + ")");
        for (Object[] call : NativeLib.calls("rendergl"))
            System.out.println("rendergl(texture " + call[0] + ", rotation " + call[1] + ", front " + call[2] + ", capture " + call[3] + ")");
        System.out.println("native UI frames rendered: " + NativeLib.calls("nGLRender").size());
        System.out.println("preview size reaching the activity: " + ReflectionHelpers.getField(activity, "videoWidth") + "x" + ReflectionHelpers.getField(activity, "videoHeight"));
        printViews(activity.getWindow().getDecorView(), "");

        controller.pause().stop().destroy();

        System.out.println("== MainActivity");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextureView textureView = ReflectionHelpers.getField(main.get(), "textureView");
        SurfaceTexture texture = new SurfaceTexture(0);
        // On a device Android calls this once the TextureView's hardware-drawn surface exists;
        // Robolectric draws nothing, so the listener is called directly.
        textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        Camera camera = ReflectionHelpers.getField(main.get(), "camera");
        byte[] frame = shadowOf(camera).getAddedCallbackBuffers().get(0);
        frame[0] = 1;
        frame[1] = 2;
        frame[2] = 3;
        shadowOf(camera).invokePreviewCallback(frame);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("camera"))
            System.out.println("frame log: " + item.msg);
        System.out.println("preview fps range: " + Arrays.toString(range(camera)));
        textureView.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        main.pause().stop().destroy();
    }

    /**
     * A preview frame from the camera (each byte set to fill), then the camera texture's
     * frame-available; waits for its draw.
     */
    private static void deliverCameraFrame(CameraTexActivity activity, byte fill) throws InterruptedException {
        Object renderThread = ReflectionHelpers.getField(activity, "renderThread");
        int drawn = NativeLib.calls("rendergl").size();
        long end = System.currentTimeMillis() + 5000;
        while ((ReflectionHelpers.getField(renderThread, "camera") == null
                || !shadowOf((Camera) ReflectionHelpers.getField(renderThread, "camera")).isPreviewing())
                && System.currentTimeMillis() < end)
            Thread.sleep(5);
        Camera camera = ReflectionHelpers.getField(renderThread, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Android's default preview format, NV21, carries 12 bits per pixel, so a real frame
        // buffer is width × height × 3 / 2 bytes; 640×480 gives 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, fill);
        shadowOf(camera).invokePreviewCallback(frame);
        SurfaceTexture texture = ReflectionHelpers.getField(renderThread, "cameraTexture");
        // Android's native SurfaceTexture calls this private static method when a camera frame
        // reaches the texture, and it posts onFrameAvailable; under Robolectric nothing calls it,
        // so it is called here by hand.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<SurfaceTexture>(texture)));
        NativeLib.await("rendergl", drawn + 1, 5000);
    }

    private static int[] range(Camera camera) {
        int[] range = new int[2];
        camera.getParameters().getPreviewFpsRange(range);
        return range;
    }

    private static void printViews(View view, String indent) {
        System.out.println(indent + view.getClass().getSimpleName() + " " + view.getWidth() + "x" + view.getHeight());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
