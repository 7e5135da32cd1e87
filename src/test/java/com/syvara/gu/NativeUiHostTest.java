/*
 * Tests the activity that hosts the native UI under Robolectric, while NativeLib records each
 * native call so the tests can check its arguments by name and index. The helpers build a
 * CameraTexActivity and give it a 1080x1920 surface. They run work on the render thread through
 * GUSurfaceView.theThread and wait for calls to be recorded. The tests cover layout and lifecycle,
 * the render loop and losing a surface, and converting input from px to dp at density 3. They also
 * cover proxy views, the intents the activity starts, textures made from images, and the web
 * overlay. Every test calls Host.prepare() before anything else.
 */
package com.syvara.gu;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.Surface;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.syvara.faceswap.CameraTexActivity;

import host.Host;
import host.NativeLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGL10;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class NativeUiHostTest {

    /**
     * Robolectric's setup() runs create, start, resume and makes the activity visible; the
     * CameraTexActivity is returned through its MainGUActivity type.
     */
    private static MainGUActivity start() {
        return Robolectric.buildActivity(CameraTexActivity.class).setup().get();
    }

    /**
     * Also gives the view a 1080x1920 surface and blocks for up to 5000 ms until the first
     * nGLRender is recorded, so callers begin with the render thread already drawing.
     */
    private static MainGUActivity startDrawing() throws Exception {
        MainGUActivity a = start();
        Host.createSurface(a.guSurfaceView, 1080, 1920);
        NativeLib.await("nGLRender", 1, 5000);
        return a;
    }

    /**
     * Queues c on the render thread and waits up to 5 s for it; a timeout, or an exception thrown
     * by c, fails the test through FutureTask.get.
     */
    private static <T> T onGl(Callable<T> c) throws Exception {
        FutureTask<T> f = new FutureTask<T>(c);
        GUSurfaceView.theThread.queueEvent(f);
        return f.get(5, TimeUnit.SECONDS);
    }

    /**
     * The empty task runs only after every event queued before it, so it works as a barrier on the
     * render thread before the recorded renders are counted.
     */
    private static int renders() throws Exception {
        onGl(() -> null);
        return NativeLib.calls("nGLRender").size();
    }

    /**
     * Waits until call number i (counted from 0) of name is recorded, then compares its arguments
     * element by element with equals, so boxed types must match too: 3f matches a float density,
     * but 3 would not.
     */
    private static void assertCall(String name, int i, Object... args) throws Exception {
        assertArrayEquals(args, NativeLib.await(name, i + 1, 5000).get(i));
    }

    /**
     * Builds an event from x,y pairs and gives pointer i the id i; for example, touch(ACTION_DOWN,
     * 30, 60) is a single pointer at (30, 60) px.
     */
    private static MotionEvent touch(int action, float... xy) {
        int n = xy.length / 2;
        int[] ids = new int[n];
        PointerCoords[] c = new PointerCoords[n];
        for (int i = 0; i < n; i++) {
            ids[i] = i;
            c[i] = new PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, n, ids, c, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * At xxhdpi the 360x640 dp screen is 1080x1920 px, and the layout nests the view in
     * guRelativeLayout, which sits in mainLayout and is also stored in AppInfo.
     */
    @Test
    public void hostStartLaysOutGlViewStartsNativeAndSendsStartStopOnRenderThread() throws Exception {
        Host.prepare();
        ActivityController<CameraTexActivity> c = Robolectric.buildActivity(CameraTexActivity.class).setup();
        MainGUActivity a = c.get();
        View gv = a.guSurfaceView;
        assertSame(a.guRelativeLayout, gv.getParent());
        assertSame(a.mainLayout, a.guRelativeLayout.getParent());
        assertSame(a.guRelativeLayout, AppInfo.rootRelativeLayout);
        assertEquals(1080, gv.getWidth());
        assertEquals(1920, gv.getHeight());
        // startNDK gets the width in dp, 1080 / 3 = 360, followed by the density 3.
        assertArrayEquals(new Object[] {a, gv, 360f, 3f}, NativeLib.calls("startNDK").get(0));
        assertNull(ShadowToast.getTextOfLatestToast());
        // The first launch sends no activityStarted; only a restart after a stop does.
        assertTrue(NativeLib.calls("activityStarted").isEmpty());

        // Lifecycle events reach native from the render thread, so they are awaited rather than
        // read at once.
        Host.createSurface(a.guSurfaceView, 1080, 1920);
        c.pause().stop();
        assertEquals(1, NativeLib.await("activityStopped", 1, 5000).size());
        c.restart();
        assertEquals(1, NativeLib.await("activityStarted", 1, 5000).size());
    }

    @Test
    public void withoutGlEs2OnlyAToastShows() {
        Host.prepare();
        ConfigurationInfo gl = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in its upper 16 bits, so 0x10000 reports ES 1.0.
        gl.reqGlEsVersion = 0x10000;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setDeviceConfigurationInfo(gl);
        MainGUActivity a = start();
        assertEquals("This device does not support OpenGL ES 2.0.", ShadowToast.getTextOfLatestToast());
        // Without ES 2.0 only the toast appears: the layout is never built and the view stays
        // detached, yet startNDK is still called once.
        assertNull(a.guRelativeLayout);
        assertNull(a.guSurfaceView.getParent());
        assertEquals(1, NativeLib.calls("startNDK").size());
    }

    @Test
    public void renderThreadSetsUpAndDrawsEachSurfaceSize() throws Exception {
        Host.prepare();
        MainGUActivity a = startDrawing();
        // The first setup receives the activity's AssetManager; the test keeps it to check that
        // the second setup gets the same one.
        Object[] setup = NativeLib.await("nGLSetupForSurfaceSize", 1, 5000).get(0);
        assertSame(a.getAssets(), setup[0]);
        assertCall("nGLRender", 0, 1080, 1920, 3f);
        // Mode 0 draws only on request, so the count taken next stays fixed.
        a.guSurfaceView.setRenderMode(0);
        int n = renders();
        // Swapping width and height causes a second setup at 1920x1080, and the next render,
        // number n, uses the new size.
        a.guSurfaceView.surfaceChanged(a.guSurfaceView.getHolder(), 1, 1920, 1080);
        assertCall("nGLSetupForSurfaceSize", 1, setup[0], 1920, 1080, 3f);
        assertCall("nGLRender", n, 1920, 1080, 3f);
    }

    @Test
    public void drawsWhenDirtyOnlyOnRequestAndOtherwiseContinuously() throws Exception {
        Host.prepare();
        MainGUActivity a = startDrawing();
        // In mode 0, 200 ms of idling adds no renders.
        a.guSurfaceView.setRenderMode(0);
        int n = renders();
        Thread.sleep(200);
        assertEquals(n, renders());
        // One request adds exactly one render.
        GUSurfaceView.theThread.requestRender();
        assertEquals(n + 1, NativeLib.await("nGLRender", n + 1, 5000).size());
        // Mode 1 draws continuously, so at least three more renders beyond the requested one must
        // arrive within 5 s.
        a.guSurfaceView.setRenderMode(1);
        assertEquals(n + 4, NativeLib.await("nGLRender", n + 4, 5000).size());
    }

    @Test
    public void destroyedSurfaceKeepsContextOnPbufferAndDrawsNothingUntilANewSize() throws Exception {
        Host.prepare();
        MainGUActivity a = startDrawing();
        RenderThread t = GUSurfaceView.theThread;
        // Once the surface is destroyed, eglSurface is null, but the context stays current on a
        // pbuffer surface.
        Host.destroySurface(a.guSurfaceView);
        int n = renders();
        assertNull(t.eglSurface);
        // Queued as a deferred event, so it runs only while a context is current; it checks that
        // the pbuffer is the draw surface and that the original context is still current.
        FutureTask<Boolean> current = new FutureTask<Boolean>(() -> t.pbufferSurface != null
                && t.egl.eglGetCurrentSurface(EGL10.EGL_DRAW) == t.pbufferSurface
                && t.egl.eglGetCurrentContext() == t.eglContext);
        t.queueDeferredEvent(current);
        assertTrue(current.get(5, TimeUnit.SECONDS));
        // Neither a render request nor a new surface without a size draws anything.
        t.requestRender();
        Thread.sleep(200);
        assertEquals(n, renders());
        a.guSurfaceView.surfaceCreated(a.guSurfaceView.getHolder());
        Thread.sleep(200);
        assertEquals(n, renders());

        // Only surfaceChanged with a size restarts drawing: render n uses 720x1280, the pbuffer is
        // released and the same thread remains installed.
        a.guSurfaceView.surfaceChanged(a.guSurfaceView.getHolder(), 1, 720, 1280);
        assertCall("nGLRender", n, 720, 1280, 3f);
        assertNull(t.pbufferSurface);
        assertSame(t, GUSurfaceView.theThread);
    }

    @Test
    public void deferredEventsWaitForACurrentContext() throws Exception {
        Host.prepare();
        MainGUActivity a = start();
        // A fresh thread with no surface: plain events still run, since onGl returns, but deferred
        // ones are held back.
        RenderThread t = new RenderThread();
        GUSurfaceView.theThread = t;
        t.start();
        FutureTask<Boolean> deferred = new FutureTask<Boolean>(() -> t.egl.eglGetCurrentContext() == t.eglContext);
        t.queueDeferredEvent(deferred);
        onGl(() -> null);
        Thread.sleep(200);
        assertFalse(deferred.isDone());
        // When a surface makes the context current, the deferred task runs, and createSurface
        // reuses t rather than starting another thread.
        Host.createSurface(a.guSurfaceView, 1080, 1920);
        assertTrue(deferred.get(5, TimeUnit.SECONDS));
        assertSame(t, GUSurfaceView.theThread);
    }

    @Test
    public void touchesKeysBackAndKeyboardHeightReachNativeInDp() throws Exception {
        Host.prepare();
        MainGUActivity a = startDrawing();
        WrapperSurfaceView v = a.guSurfaceView;
        // At density 3 the px coordinates are divided by 3: (30, 60) becomes (10, 20), and (90,
        // 120) becomes (30, 40).
        v.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 60));
        // Shifting 1 by 8 puts pointer index 1 into the action, so pointer 1 goes down while
        // pointer 0 stays down.
        v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 30, 60, 90, 120));
        // Pointer 1 lifts at (93, 126) px, which is (31, 42) dp; its changed position produces no
        // move call.
        v.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 30, 60, 93, 126));
        v.onTouchEvent(touch(MotionEvent.ACTION_UP, 30, 60));
        assertCall("passTouchDown", 0, 10, 20, 0);
        assertCall("passTouchDown", 1, 30, 40, 1);
        assertCall("passTouchUp", 0, 31, 42, 1);
        assertCall("passTouchUp", 1, 10, 20, 0);
        assertTrue(NativeLib.calls("passTouchMove").isEmpty());

        // Runs pending main-thread work before the display is shrunk and a layout pass is
        // dispatched.
        shadowOf(Looper.getMainLooper()).idle();
        // A 1320 px display against the 1920 px view leaves 600 px, which is reported as a
        // keyboard of 600 / 3 = 200 dp.
        shadowOf(a.getWindowManager().getDefaultDisplay()).setHeight(1320);
        a.mainLayout.getViewTreeObserver().dispatchOnGlobalLayout();
        // Shift alone is not consumed. A sends its key code with the character 'a', delete sends
        // its code with 0, and back is consumed and reported as a separate call.
        assertFalse(v.onKeyDown(KeyEvent.KEYCODE_SHIFT_LEFT, new KeyEvent(0, KeyEvent.KEYCODE_SHIFT_LEFT)));
        assertTrue(v.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, KeyEvent.KEYCODE_A)));
        assertTrue(v.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(0, KeyEvent.KEYCODE_DEL)));
        assertTrue(v.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK)));
        assertCall("passKeyPress", 0, KeyEvent.KEYCODE_A, (int) 'a');
        assertCall("passKeyPress", 1, KeyEvent.KEYCODE_DEL, 0);
        assertEquals(1, NativeLib.await("androidBackBtnPressed", 1, 5000).size());
        // The last report is the one checked, because layout passes before the resize can also
        // report.
        List<Object[]> shown = NativeLib.calls("passKeyboardVisibility");
        assertArrayEquals(new Object[] {200}, shown.get(shown.size() - 1));
    }

    @Test
    public void movesInABatchCollapseToTheLastAndFollowDownsAndUps() {
        Host.prepare();
        // The view and thread are never started, so dispatchInputEvents drains the static queues
        // on the test thread.
        GUSurfaceView v = new GUSurfaceView(RuntimeEnvironment.getApplication());
        RenderThread t = new RenderThread();
        t.density = 2;
        // Each row is {type, pointer, x, y}; the assertions show that type 0 is down, 2 is move
        // and 1 is up, and at density 2 the coordinates are halved.
        float[][] events = {{0, 0, 10, 20}, {2, 0, 40, 40}, {0, 1, 100, 100}, {2, 0, 80, 60}, {2, 1, 120, 120}, {1, 0, 84, 62}};
        for (float[] e : events) {
            GUSurfaceView.touchEvent te = v.new touchEvent();
            te.type = (int) e[0];
            te.pointerID = (int) e[1];
            te.x = e[2];
            te.y = e[3];
            GUSurfaceView.touchEvents.add(te);
        }
        GUSurfaceView.keyEvent shown = v.new keyEvent();
        shown.keyboardVisibilityChange = 150;
        GUSurfaceView.keyEvents.add(shown);
        t.dispatchInputEvents();
        // Three moves become one per pointer, each with that pointer's last position in the batch:
        // pointer 0's up at (84, 62) gives (42, 31), and pointer 1's move at (120, 120) gives (60,
        // 60).
        List<Object[]> moves = NativeLib.calls("passTouchMove");
        assertEquals(2, moves.size());
        assertArrayEquals(new Object[] {42, 31, 0}, moves.get(0));
        assertArrayEquals(new Object[] {60, 60, 1}, moves.get(1));
        assertArrayEquals(new Object[] {50, 50, 1}, NativeLib.calls("passTouchDown").get(1));
        assertArrayEquals(new Object[] {42, 31, 0}, NativeLib.calls("passTouchUp").get(0));
        // The keyboard height is passed as given, with no density scaling, and a key event that
        // carries only a visibility change produces no key press.
        assertArrayEquals(new Object[] {150}, NativeLib.calls("passKeyboardVisibility").get(0));
        assertTrue(NativeLib.calls("passKeyPress").isEmpty());
        assertTrue(GUSurfaceView.touchEvents.isEmpty());
    }

    @Test
    public void proxyViewsGetIdsAtOnceAppearOnUiThreadMoveInPxAndGo() throws Exception {
        Host.prepare();
        MainGUActivity a = start();
        // The thread is installed but never started, so work handed to it stays in runQueue.
        RenderThread t = new RenderThread();
        GUSurfaceView.theThread = t;
        int[] id = new int[5];
        // Proxy views are requested off the main thread; each id comes back at once, while the
        // view is built later on the main thread.
        Thread nativeUi = new Thread(() -> {
            id[0] = a.newProxyWebView("help");
            id[1] = a.newProxyWebView("http://127.0.0.1/p");
            id[2] = a.newProxyTextFieldView("Name", true);
            id[3] = a.newProxyTextFieldView("Code", false);
            a.setFrameOfProxyView(id[3], 10.5f, 20, 100, 30);
            id[4] = a.newProxyWebView("https://127.0.0.1/s");
        });
        nativeUi.start();
        nativeUi.join(5000);
        // Ids are handed out in sequence, so the fourth is the first plus 3.
        assertEquals(id[0] + 3, id[3]);
        // Nothing exists until the main looper runs.
        assertTrue(MainGUActivity.proxyViews.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // A bare name loads as an asset page with .html appended, while full addresses load
        // unchanged.
        assertEquals("file:///android_asset/help.html", shadowOf((WebView) MainGUActivity.proxyViews.get(id[0])).getLastLoadedUrl());
        assertEquals("http://127.0.0.1/p", shadowOf((WebView) MainGUActivity.proxyViews.get(id[1])).getLastLoadedUrl());
        assertEquals("https://127.0.0.1/s", shadowOf((WebView) MainGUActivity.proxyViews.get(id[4])).getLastLoadedUrl());
        EditText multi = (EditText) MainGUActivity.proxyViews.get(id[2]);
        EditText single = (EditText) MainGUActivity.proxyViews.get(id[3]);
        assertEquals("Name", multi.getText().toString());
        // true gives a multi-line field and false a single-line one.
        assertNotEquals(1, multi.getMaxLines());
        assertEquals(1, single.getMaxLines());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) single.getLayoutParams();
        // The dp frame is multiplied by 3 and truncated: 10.5 gives 31.5, stored as 31, while 20,
        // 100 and 30 give 60, 300 and 90.
        assertArrayEquals(new int[] {31, 60, 300, 90}, new int[] {lp.leftMargin, lp.topMargin, lp.width, lp.height});
        // Setting up the views queued work for the render thread.
        assertFalse(((List<?>) ReflectionHelpers.getField(t, "runQueue")).isEmpty());

        // Removal also runs on the main thread: the field leaves its parent and the map, and the
        // other proxies stay attached.
        a.removeProxyView(id[3]);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(single.getParent());
        assertFalse(MainGUActivity.proxyViews.containsKey(id[3]));
        assertSame(a.guRelativeLayout, multi.getParent());
    }

    @Test
    public void keyboardBrowserPlayStoreAndVersion() {
        Host.prepare();
        MainGUActivity a = start();
        // Both keyboard calls return 0 and switch the soft input that the input method manager
        // reports.
        assertEquals(0, a.showKeyboard());
        assertTrue(shadowOf(a.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
        assertEquals(0, a.hideKeyboard());
        assertFalse(shadowOf(a.getSystemService(android.view.inputmethod.InputMethodManager.class)).isSoftInputVisible());
        a.openBrowserForURL("example.com/a");
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://example.com/a", i.getDataString());
        a.openBrowserForURL("https://example.com");
        assertEquals("https://example.com", shadowOf(a).getNextStartedActivity().getDataString());
        // The store is tried first with a market details URI built from the package name.
        a.gotoPlayStore("com.x");
        assertEquals("market://details?id=com.x", shadowOf(a).getNextStartedActivity().getDataString());
        assertEquals("1.0", a.appVersionStr());

        String web = "https://play.google.com/store/apps/details?id=com.x";
        // Registers a browser only for the listing's web page and turns on activity checking; the
        // expected result is that this web page is started instead of the market URI.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "b";
        browser.activityInfo.name = "b.B";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        shadowOf(a.getApplication()).checkActivities(true);
        a.gotoPlayStore("com.x");
        assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void texForResImagePadsAFileImageToEvenSizeForNative() throws Exception {
        Host.prepare();
        startDrawing();
        File f = File.createTempFile("tex", ".png");
        f.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(33, 17, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Runs on the render thread, where a GL context is current.
        int tex = onGl(() -> GUSurfaceView.texForResImage(f.getAbsolutePath()));
        assertTrue(tex > 0);
        // Odd sizes round up to the next even number: 33 becomes 34 and 17 becomes 18.
        assertCall("newTexture", 0, tex, 34, 18);
    }

    @Test
    public void imagesAndDataForNativeComeFromRawResourcesByNameAndFailWithoutThreadOrResource() throws Exception {
        Host.prepare();
        // Before a render thread exists, texForResImage returns 0.
        assertEquals(0, GUSurfaceView.texForResImage("/none.png"));
        startDrawing();
        // A name without a leading slash is read from the raw resources, byte for byte.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/logo.png")), GUSurfaceView.dataForResource("logo.png"));
        int tex = onGl(() -> GUSurfaceView.texForResImage("logo.png"));
        assertTrue(tex > 0);
        // 16x16 is already even, so it is passed unchanged.
        assertCall("newTexture", 0, tex, 16, 16);
        // A missing resource gives an empty array as data and -1 as a texture, and no texture is
        // registered for it.
        assertEquals(0, GUSurfaceView.dataForResource("none.png").length);
        assertEquals(-1, (int) onGl(() -> GUSurfaceView.texForResImage("none.png")));
        assertEquals(1, NativeLib.calls("newTexture").size());
    }

    @Test
    public void webOverlayGivesItsTextureOnceReadyAndDrawnAndReleasesOnDestroy() throws Exception {
        Host.prepare();
        ActivityController<CameraTexActivity> c = Robolectric.buildActivity(CameraTexActivity.class).setup();
        MainGUActivity a = c.get();
        Host.createSurface(a.guSurfaceView, 1080, 1920);
        // 300 dp wide at density 3 makes a 900 px texture, and the overlay is attached to the
        // render layout.
        WebOverlay w = (WebOverlay) GUNativeViews.newWebOverlay("about:blank", 300, 200);
        assertSame(a.guRelativeLayout, w.getParent());
        assertEquals(900, w.getTextureWidth());
        // The overlay's Surface appears only after the render thread has run, so up to 100 barrier
        // rounds are allowed.
        for (int i = 0; i < 100 && w.getSurface() == null; i++)
            renders();
        Surface s = w.getSurface();
        assertTrue(s.isValid());
        // There is no texture id until the overlay has been drawn; invalidating a region provides
        // one.
        assertEquals(-1, w.getTextureId());
        w.invalidate(0, 0, 10, 10);
        assertTrue(w.getTextureId() > 0);

        // Destroying the activity releases the overlay's Surface.
        c.pause().stop().destroy();
        assertFalse(s.isValid());
    }
}
