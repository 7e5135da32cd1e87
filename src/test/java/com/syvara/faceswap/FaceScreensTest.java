/*
 * Robolectric tests of the face-picture search screen and of MainActivity's camera preview.
 * startSearch() serves a small PNG at /face.png from a local HTTP server, with 404 text elsewhere,
 * asks CameraTexActivity to search for a term and builds the WebSearchActivity it started. Tests
 * then hand the WebViewClient result links whose imgurl parameter points at that server, and check
 * which paths were fetched, which dialog shows and whether the picture reached useBitmapForFace.
 * The last test drives MainActivity's preview through its TextureView listener.
 */
package com.syvara.faceswap;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sun.net.httpserver.HttpServer;

import host.Host;
import host.NativeLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaceScreensTest {
    /**
     * A Vector because the server records hits on its own thread while the test reads them.
     */
    private final List<String> hits = new Vector<>();
    private HttpServer server;
    private WebSearchActivity search;
    private WebViewClient client;
    private WebView web;

    private void startSearch() throws Exception {
        Host.prepare();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 image, so the test can check the width of the Bitmap passed on.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            hits.add(path);
            byte[] body = path.equals("/face.png") ? png.toByteArray() : "no such image".getBytes();
            x.sendResponseHeaders(path.equals("/face.png") ? 200 : 404, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        // Only created, not resumed, so no render thread starts; it serves to launch the search.
        CameraTexActivity camera = Robolectric.buildActivity(CameraTexActivity.class).create().get();
        camera.searchWebForFace("red hat");
        // The intent CameraTexActivity started, carrying the term, builds the search screen.
        search = Robolectric.buildActivity(WebSearchActivity.class, shadowOf(camera).getNextStartedActivity()).setup().get();
        web = search.findViewById(R.id.searchWebView);
        client = shadowOf(web).getWebViewClient();
    }

    private String request(String path) {
        // URL-encodes the image address into the imgurl parameter of an imgres link, followed by
        // &w=1.
        String url = "https://x.test/imgres?imgurl=" + URLEncoder.encode(image(path)) + "&w=1";
        client.shouldInterceptRequest(web, url);
        return url;
    }

    private String image(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Polls for up to 5 s, then idles the main looper so work posted back from the download runs
     * before the final assert.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void webSearchTakesTheRequestedImageAsTheFaceAndCloses() throws Exception {
        startSearch();
        try {
            // The loaded search page carries the term with its space encoded as +.
            assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://www.google.com/search?q=red+hat&"));
            // A link without the trailing &w=1 still starts a download and shows the Downloading
            // dialog.
            client.shouldInterceptRequest(web, "https://x.test/imgres?imgurl=" + URLEncoder.encode(image("/face.png")));
            assertEquals("Downloading...", dialogMessage());
            // A second link while the first downloads is not fetched: hits ends up as /face.png
            // alone.
            request("/other.png");
            waitFor(search::isFinishing);
            assertEquals(List.of("/face.png"), hits);
            // The 8-pixel-wide bitmap is the first argument of useBitmapForFace.
            assertEquals(8, ((Bitmap) NativeLib.calls("useBitmapForFace").get(0)[0]).getWidth());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void imageWithoutAFaceIsRecordedAsFailedAndNotTriedAgain() throws Exception {
        startSearch();
        try {
            // The 404 text for /none.png yields the no-face message; the URL goes into failedUrls
            // and the screen stays open.
            request("/none.png");
            waitFor(() -> !search.downloading);
            assertEquals("Could not find a face on this picture, please try an other one.", dialogMessage());
            assertTrue(search.failedUrls.contains(image("/none.png")));
            assertFalse(search.isFinishing());
            // The failed URL is not fetched again, and a bare imgurl string without the imgres
            // part starts no download, so one hit remains.
            request("/none.png");
            client.shouldInterceptRequest(web, "imgurl=" + URLEncoder.encode(image("/face.png")) + "&w=1");
            assertFalse(search.downloading);
            assertEquals(List.of("/none.png"), hits);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void previewRunsAt30FpsOnThreeReusedBuffersUntilTheSurfaceGoes() {
        Host.prepare();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextureView view = ReflectionHelpers.getField(main.get(), "textureView");
        SurfaceTexture texture = new SurfaceTexture(0);
        // Calls the listener directly, as the view would when a 1280 by 720 surface becomes
        // available.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        Camera camera = ReflectionHelpers.getField(main.get(), "camera");
        int[] range = new int[2];
        camera.getParameters().getPreviewFpsRange(range);
        // Both ends of the range are 30000, a fixed 30 fps.
        assertArrayEquals(new int[] {30000, 30000}, range);
        assertTrue(shadowOf(camera).isPreviewing());
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        // Three callback buffers are queued; a frame delivered in the second logs its first three
        // bytes under tag camera.
        assertEquals(3, buffers.size());
        byte[] frame = buffers.get(1);
        frame[0] = 1;
        frame[2] = -3;
        shadowOf(camera).invokePreviewCallback(frame);
        assertEquals("1 0 -3", ShadowLog.getLogsForTag("camera").get(0).msg);
        buffers = shadowOf(camera).getAddedCallbackBuffers();
        // The delivered buffer is queued again at the end, so the same arrays are reused.
        assertSame(frame, buffers.get(buffers.size() - 1));
        // Destroying the texture releases the camera.
        view.getSurfaceTextureListener().onSurfaceTextureDestroyed(texture);
        assertTrue(shadowOf(camera).isReleased());
    }
}
