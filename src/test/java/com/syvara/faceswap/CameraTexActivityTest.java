/*
 * Robolectric tests of the camera screen. start() sets up and resumes CameraTexActivity, gives its
 * camera SurfaceView a 1080 by 1920 surface and returns the render thread the activity made.
 * frame() then feeds one preview buffer and one texture-frame event and waits for the rendergl
 * call they produce, so each test steps through frames one at a time. The nested shadows replace
 * GL error, framebuffer blit, EGL context creation and preview-texture behaviour, and static
 * fields here switch them between cases.
 */
package com.syvara.faceswap;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK;
import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import host.Host;
import host.NativeLib;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTexActivityTest.Gl.class, CameraTexActivityTest.Gl3.class, CameraTexActivityTest.Cam.class,
        CameraTexActivityTest.Egl.class})
public class CameraTexActivityTest {
    // Shared with the shadows: blits counts blit calls, blitFails makes the next blit leave an
    // error, noGl3 refuses version-3 contexts.
    static int blits, glError;
    static boolean blitFails, noGl3;

    /** glGetError reports what the last blit left. */
    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        @Implementation
        protected static int glGetError() {
            // Reads and clears the stored error, as glGetError does, so one failed blit is
            // reported once.
            int e = glError;
            glError = 0;
            return e;
        }
    }

    @Implements(GLES30.class)
    public static class Gl3 {
        @Implementation
        protected static void glBlitFramebuffer(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j) {
            // Counts the blit and leaves GL_INVALID_OPERATION pending when blitFails is set, for
            // the next glGetError to return.
            blits++;
            glError = blitFails ? GLES20.GL_INVALID_OPERATION : 0;
        }
    }

    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a, int o) {
            // a[o + 1] is the value after the first attribute key; with noGl3 set, a request whose
            // first value is 3 gets EGL_NO_CONTEXT, as on a device without OpenGL ES 3.
            return noGl3 && a[o + 1] == 3 ? EGL14.EGL_NO_CONTEXT : ShadowEGL14.eglCreateContext(d, c, s, a, o);
        }
    }

    @Implements(Camera.class)
    public static class Cam extends ShadowCamera {
        /**
         * The texture last given to setPreviewTexture, kept so a test can compare it with the
         * thread's cameraTexture.
         */
        SurfaceTexture texture;

        @Implementation
        protected void setPreviewTexture(SurfaceTexture t) {
            texture = t;
        }
    }

    ActivityController<CameraTexActivity> c;

    CameraRenderThread start() {
        Host.prepare();
        // True here keeps frames from sending the one-time report; the live-view test clears it to
        // watch that report.
        CameraRenderThread.versionReported = true;
        // setup() runs create, start and resume, so onResume has already started the render thread
        // and waited for it to be ready.
        c = Robolectric.buildActivity(CameraTexActivity.class).setup();
        // Runs after resume, when renderThread is set, so the activity's surface callbacks forward
        // the surface to it straight away.
        Host.createSurface(CameraTexActivity.cameraView, 1080, 1920);
        return thread();
    }

    CameraRenderThread thread() {
        // Read by reflection because the field is private; each pause and resume replaces the
        // thread, so tests call this again instead of keeping an old one.
        return ReflectionHelpers.getField(c.get(), "renderThread");
    }

    // Polls up to 500 times at 10 ms, about five seconds, then asserts once more so a timeout
    // fails on the final state.
    static void until(BooleanSupplier b) throws InterruptedException {
        for (int i = 0; i < 500 && !b.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(b.getAsBoolean());
    }

    /** A preview frame of fill bytes, then its texture frame; returns the rendergl call that drew it. */
    Object[] frame(int fill) throws InterruptedException {
        CameraRenderThread t = thread();
        // Frames sent before the camera is previewing would have no callback to receive them.
        until(() -> t.camera != null && shadowOf(t.camera).isPreviewing());
        // Earlier rendergl calls are counted so the wait below returns the next one, at index n.
        int n = NativeLib.calls("rendergl").size();
        // A 4:2:0 YUV size: 307200 luma bytes plus half that for chroma, 460800 in all.
        byte[] f = new byte[640 * 480 * 3 / 2];
        Arrays.fill(f, (byte) fill);
        shadowOf(t.camera).invokePreviewCallback(f);
        // Invokes SurfaceTexture's private frame-available entry point for the thread's
        // cameraTexture, so its listener runs as if the camera had queued a frame.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(t.cameraTexture)));
        // Waits up to 5000 ms for n + 1 recorded calls; in the returned arguments index 1 is
        // rotation, 2 the front-camera flag and 3 the capture flag.
        Object[] r = NativeLib.await("rendergl", n + 1, 5000).get(n);
        // An empty task run with runWithScissors blocks until the handler has finished everything
        // queued before it, so the frame's remaining work is done before the test looks.
        t.getHandler().runWithScissors(() -> {}, 5000);
        return r;
    }

    @Test
    public void liveViewDrawsEachFrameAndPingsOnceAfterTheFirstAcceptedOne() throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            // Answers 200 only when the request URI names host metrics.example and 404 otherwise,
            // so status 200 in the report shows it asked for that host.
            x.sendResponseHeaders(x.getRequestURI().getHost().equals("metrics.example") ? 200 : 404, -1);
            x.close();
        });
        s.start();
        try {
            CameraRenderThread t = start();
            System.setProperty("http.proxyPort", "" + s.getAddress().getPort());
            // Cleared after start so the one-time report can fire from the frames below.
            CameraRenderThread.versionReported = false;
            frame(0);
            // A fill-0 frame brings no report within 300 ms; the fill-9 frame after it brings one
            // with -1 and status 200 as its second and third arguments.
            assertEquals(0, NativeLib.await("passDownloadedResult", 1, 300).size());
            frame(9);
            Object[] ping = NativeLib.await("passDownloadedResult", 1, 5000).get(0);
            assertEquals(-1, ping[1]);
            assertEquals(200, ping[2]);
            Object[] drawn = frame(9);
            // Still a single result after a third frame: the report goes out once.
            assertEquals(1, NativeLib.await("passDownloadedResult", 2, 300).size());
            // Back camera: rotation 90, front flag 0, no capture.
            assertEquals(Arrays.asList(90, 0, 0), Arrays.asList(drawn).subList(1, 4));
            Object[] p = NativeLib.calls("processframe").get(2);
            // The third processframe call: width 640, height 480, mode 1, rotation code 1.
            assertEquals(Arrays.asList(640, 480, 1, 1), Arrays.asList(p).subList(1, 5));
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());
            int[] fps = new int[2];
            t.camera.getParameters().getPreviewFpsRange(fps);
            // Camera id 0 and a top preview rate of 30000, which is 30 fps in the thousandths the
            // Camera API uses.
            assertEquals(30000, fps[1]);
            // Runs whatever the render thread posted to the main thread, so videoWidth and
            // videoHeight are set before they are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(640, c.get().videoWidth);
            assertEquals(480, c.get().videoHeight);
            // Pausing shuts the render thread down before the server stops.
            c.pause();
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void switchCameraReopensTheOtherCamera() throws Exception {
        CameraRenderThread t = start();
        frame(9);
        Camera back = t.camera;
        // Message 10 is handled on the render thread, so until waits for the camera field to
        // change.
        c.get().switchCamera();
        until(() -> t.camera != back);
        Object[] drawn = frame(9);
        assertTrue(shadowOf(back).isReleased());
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The new camera previews into the same cameraTexture, so the texture outlives the switch.
        assertSame(t.cameraTexture, ((Cam) Shadow.extract(t.camera)).texture);
        // Front camera: rotation 270 and front flag 1.
        assertEquals(270, drawn[1]);
        assertEquals(1, drawn[2]);
        c.pause();
    }

    @Test
    public void recordingWritesTheVideoFile() throws Exception {
        CameraRenderThread t = start();
        File out = ReflectionHelpers.getField(t, "outputFile");
        // Deleting first makes the exists check below prove this run wrote the file.
        out.delete();
        c.get().setRecording(true);
        frame(9);
        c.get().setRecording(false);
        frame(9);
        // One renderwm call across a frame recorded and a frame after recording stopped.
        assertEquals(1, NativeLib.calls("renderwm").size());
        assertTrue(out.exists());
        c.get().setRecording(true);
        frame(9);
        // The encoder's thread is taken while a second recording runs, so pausing in mid-recording
        // must end it.
        Thread encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(t, "videoEncoder"), "thread");
        c.pause();
        assertFalse(encoder.isAlive());
    }

    @Test
    public void captureReachesRenderglForExactlyOneFrame() throws Exception {
        start();
        assertEquals(0, frame(9)[3]);
        // captureRequested is used up by one frame: the flag is 1 only on the frame right after
        // requestCapture, then 0 again.
        c.get().requestCapture();
        assertEquals(1, frame(9)[3]);
        assertEquals(0, frame(9)[3]);
        c.pause();
    }

    @Test
    public void pauseEndsTheThreadAndResumeDrawsOnTheSurfaceThatExists() throws Exception {
        CameraRenderThread t = start();
        frame(9);
        Camera cam = t.camera;
        c.pause();
        assertFalse(t.isAlive());
        assertTrue(shadowOf(cam).isReleased());
        // The surface still exists, so onResume sends it to the new thread.
        c.resume();
        CameraRenderThread u = thread();
        assertNotSame(t, u);
        frame(9);
        Host.destroySurface(CameraTexActivity.cameraView);
        // Destroying the surface must clear the thread's displaySurface.
        until(() -> ReflectionHelpers.getField(u, "displaySurface") == null);
        c.pause();
    }

    // How many rendergl calls one frame made: 1 when recording copies the view with a blit, 2 when
    // it draws again.
    int recordedDraws() throws InterruptedException {
        int n = NativeLib.calls("rendergl").size();
        frame(9);
        return NativeLib.calls("rendergl").size() - n;
    }

    @Test
    public void recordingBlitsOnGl3DrawsTwiceOnGl2AndOnceABlitFails() throws Exception {
        start();
        blits = 0;
        blitFails = false;
        c.get().setRecording(true);
        // Working GL 3 blits: one draw and one blit per frame. After the failing blit a frame
        // draws twice, and the next frame also draws twice with no new blit, so one failure stops
        // blitting for that thread.
        assertEquals(1, recordedDraws());
        assertEquals(1, blits);
        blitFails = true;
        assertEquals(2, recordedDraws());
        assertEquals(2, recordedDraws());
        assertEquals(2, blits);
        c.get().setRecording(false);
        c.pause();
        // Refusing GL 3 contexts for this resume puts the new thread on GL 2; noGl3 is cleared
        // once a frame shows the thread is up, and recording then draws twice with no blit.
        noGl3 = true;
        c.resume();
        frame(9);
        noGl3 = false;
        c.get().setRecording(true);
        assertEquals(2, recordedDraws());
        assertEquals(2, blits);
        c.get().setRecording(false);
        frame(9);
        c.pause();
    }

    // Runs processFrame directly on a 6-byte buffer, the 4:2:0 size of a 2 by 2 frame, with the
    // given display rotation and camera orientation, and returns the rotation code passed to
    // processframe.
    static int code(CameraRenderThread t, int display, int orientation, int fill) {
        CameraTexActivity.displayRotation = display;
        CameraTexActivity.cameraOrientation = orientation;
        byte[] f = new byte[6];
        Arrays.fill(f, (byte) fill);
        ReflectionHelpers.setField(t, "previewBuffer", f);
        t.processFrame();
        List<Object[]> p = NativeLib.calls("processframe");
        return (int) p.get(p.size() - 1)[4];
    }

    @Test
    public void processFrameMapsRotationsKeepsAcceptedCodesAndRetriesAtRandom() {
        Host.prepare();
        CameraRenderThread.versionReported = true;
        // Built but never started, so processFrame runs on the test thread.
        CameraRenderThread t = new CameraRenderThread(new CameraTexHandler(null), new File("v"));
        ReflectionHelpers.setField(t, "frameWidth", 2);
        ReflectionHelpers.setField(t, "frameHeight", 2);
        // Each row is display rotation, camera orientation, expected code; for example display 0
        // with orientation 90 gives 1, display 90 with 90 gives 0.
        for (int[] k : new int[][] {{0, 0, 2}, {0, 90, 1}, {90, 90, 0}, {0, 270, 3}, {180, 270, 1}})
            assertEquals(k[2], code(t, k[0], k[1], 0));
        // After those five fill-0 frames frameFailCount is 5.
        assertEquals(5, CameraRenderThread.frameFailCount);
        // Display 45 has no mapping; with the fail count held at 5 the code stays 2 on all 20
        // tries.
        for (int i = 0; i < 20; i++) {
            assertEquals(2, code(t, 45, 0, 0));
            CameraRenderThread.frameFailCount = 5;
        }
        // A fill-1 frame resets the fail count to 0.
        assertEquals(2, code(t, 45, 0, 1));
        assertEquals(0, CameraRenderThread.frameFailCount);
        // The accepted code 2 carries over to display 90 while frames are accepted and for the
        // first failed frame; the second failure falls back to the mapped 1.
        assertEquals(2, code(t, 90, 0, 1));
        assertEquals(2, code(t, 90, 0, 0));
        assertEquals(1, code(t, 90, 0, 0));
        int[] seen = new int[4];
        // With the fail count at 6 the code is drawn at random: over 400 frames every code
        // appears, and the mapped 2 takes between half and three quarters of them.
        CameraRenderThread.frameFailCount = 6;
        for (int i = 0; i < 400; i++)
            seen[code(t, 0, 0, 0)]++;
        assertTrue(Arrays.toString(seen), seen[0] > 0 && seen[1] > 0 && seen[3] > 0);
        assertTrue(Arrays.toString(seen), seen[2] > 200 && seen[2] < 300);
    }

    // Reopens with the facing flag set, then checks which id opened and the orientation stored in
    // cameraOrientation.
    static void open(CameraRenderThread t, boolean front, int id, int orientation) {
        CameraTexActivity.useFrontCamera = front;
        t.releaseCamera();
        t.openCamera(1280, 720, 30);
        assertEquals(id, ShadowCamera.getLastOpenedCameraId());
        assertEquals(orientation, CameraTexActivity.cameraOrientation);
    }

    @Test
    public void openCameraChoosesByFacingAndTheWidestPictureSizeWhenNoneMatches() {
        Host.prepare();
        CameraRenderThread t = new CameraRenderThread(new CameraTexHandler(null), new File("v"));
        try {
            ShadowCamera.clearCameraInfo();
            Host.addCamera(0, CAMERA_FACING_FRONT, 270);
            // With only a front camera, a back request still opens id 0, the only camera, with
            // orientation 270.
            open(t, false, 0, 270);
            Camera.Size size = t.camera.getParameters().getPictureSize();
            assertEquals("640x480", size.width + "x" + size.height);
            t.camera.getParameters().set("picture-size-values", "640x360,1024x768,800x600");
            Host.addCamera(1, CAMERA_FACING_BACK, 90);
            Host.addCamera(2, CAMERA_FACING_BACK, 0);
            // A back request opens id 1, the first back camera, rather than 2; a front request
            // opens id 0.
            open(t, false, 1, 90);
            open(t, true, 0, 270);
            size = t.camera.getParameters().getPictureSize();
            // No listed size is 1280x720, so the widest, 1024x768, is chosen.
            assertEquals("1024x768", size.width + "x" + size.height);
            ShadowCamera.clearCameraInfo();
            Host.addCamera(0, CAMERA_FACING_BACK, 90);
            Host.addCamera(1, CAMERA_FACING_BACK, 180);
            // With no front camera, a front request opens id 0, the first camera.
            open(t, true, 0, 90);
        } finally {
            // Releases the camera and resets camera info so later tests start from the default
            // setup.
            t.releaseCamera();
            ShadowCamera.clearCameraInfo();
            Host.prepare();
        }
    }
}
