/*
 * Tests how gallery and camera pictures reach native as rotated bitmaps, and how pictures are
 * compressed, saved with a media scan and shared. A shadow makes MediaStore decode the real bytes,
 * and a provider under the "media" authority answers orientation queries with 90 and the scan
 * call. start() prepares the host, registers that provider, sets the camera pack list and builds
 * the activity, with an optional surface for delivery on the render thread. passed(n) turns the
 * nth passBitmap call into a string of size, rotation and remaining arguments.
 */
package com.syvara.gu;

import static android.content.Intent.*;
import static android.media.ExifInterface.*;
import static android.os.Environment.*;
import static com.syvara.gu.MainGUActivity.*;
import static com.syvara.gu.Pictures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.database.*;
import android.graphics.*;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import com.syvara.faceswap.CameraTexActivity;
import host.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PicturesTest.Media.class)
public class PicturesTest {
    /** Android's getBitmap; Robolectric's gives a blank 100x100. */
    @Implements(MediaStore.Images.Media.class)
    public static class Media {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver r, Uri u) throws IOException {
            return BitmapFactory.decodeStream(r.openInputStream(u));
        }
    }

    /** The media provider: orientation 90, and the scan an image capture asks for. */
    public static class Store extends ContentProvider {
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Returns one row holding 90 whatever is asked; MatrixCursor.addRow needs the row
            // length to match the columns, so the projection must have exactly one column.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[] {90});
            return c;
        }

        public Bundle call(String m, String p, Bundle e) {
            Bundle b = new Bundle();
            // Hands back a file URI for the path passed as the argument.
            b.putParcelable(EXTRA_STREAM, Uri.fromFile(new File(p)));
            return b;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    CameraTexActivity a;

    void start(boolean surface) {
        Host.prepare();
        Robolectric.setupContentProvider(Store.class, "media");
        // "pk" appears as the last argument of camera passBitmap calls.
        cameraPackList = "pk";
        a = Robolectric.buildActivity(CameraTexActivity.class).setup().get();
        if (surface)
            Host.createSurface(a.guSurfaceView, 100, 200);
    }

    static byte[] picture(int format) {
        // A blank 8x4 bitmap, so a quarter turn shows up as 4x8.
        return compressPicture(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), format);
    }

    /** Passed bitmap n's size and rotation, and the call's other arguments. */
    static String passed(int n) throws InterruptedException {
        Object[] c = NativeLib.await("passBitmap", n, 5000).get(n - 1);
        Bitmap b = (Bitmap) c[0];
        // The rotation is read from the matrix the bitmap was created with; when there is none, v
        // stays {1,0,0,0} and the angle is 0.
        Matrix m = shadowOf(b).getCreatedFromMatrix();
        float[] v = {1, 0, 0, 0};
        if (m != null)
            m.getValues(v = new float[9]);
        // atan2 of entries 3 and 0, the sine and cosine of the rotation, in degrees, then moved
        // into 0..359, so -90 becomes 270; for example "4x8 90 1pk".
        return b.getWidth() + "x" + b.getHeight() + " " + (Math.round(Math.toDegrees(Math.atan2(v[3], v[0]))) + 360) % 360 + " " + c[1] + c[2];
    }

    File shot(int orientation) throws IOException {
        File f = new File(a.getExternalCacheDir(), "camera.jpg");
        Files.write(f.toPath(), picture(1));
        ExifInterface e = new ExifInterface(f.getPath());
        // Only the EXIF orientation tag changes; the pixels stay 8x4.
        e.setAttribute(TAG_ORIENTATION, "" + orientation);
        e.saveAttributes();
        return f;
    }

    @Test
    public void galleryPictureIsRotatedByItsMediaStoreOrientation() throws Exception {
        start(false);
        a.pickGalleryPicture();
        var r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ACTION_PICK, r.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, r.intent.getData());
        assertEquals(SELECT_PICTURE, r.requestCode);
        Uri u = Uri.parse("content://media/7");
        Intent data = new Intent().setData(u);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(picture(3)));
        // The provider's 90 turns the 8x4 PNG into 4x8, and gallery calls pass 0 with nothing
        // after it.
        shadowOf(a).receiveResult(r.intent, RESULT_OK, data);
        assertEquals("4x8 90 0", passed(1));

        // A cancelled result passes nothing.
        a.onActivityResult(SELECT_PICTURE, RESULT_CANCELED, data);
        assertEquals(1, NativeLib.calls("passBitmap").size());
    }

    @Test
    public void cameraPictureIsRotatedByItsExifAndPassedOnTheRenderThread() throws Exception {
        start(true);
        a.takeCameraPicture();
        var r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, r.intent.getAction());
        assertEquals(TAKE_CAMERA_PICTURE, r.requestCode);
        // The capture output must be camera.jpg; shot() fills it with a 90° EXIF tag before the
        // result arrives.
        assertEquals(Uri.fromFile(shot(ORIENTATION_ROTATE_90)), r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // With a surface present, the bitmap is passed on the render thread, so passed() waits for
        // it.
        shadowOf(a).receiveResult(r.intent, RESULT_OK, null);
        assertEquals("4x8 90 1pk", passed(1));
    }

    @Test
    public void cameraRotationsAndAPendingPicture() throws Exception {
        start(true);
        int[] exif = {ORIENTATION_ROTATE_180, ORIENTATION_ROTATE_270, ORIENTATION_FLIP_HORIZONTAL};
        // 180 keeps 8x4, 270 gives 4x8, and a horizontal flip is passed with no rotation.
        String[] want = {"8x4 180 1pk", "4x8 270 1pk", "8x4 0 1pk"};
        File f = null;
        for (int i = 0; i < 3; i++) {
            f = shot(exif[i]);
            onActivityPictureResult(null, a, true);
            assertEquals(want[i], passed(i + 1));
        }
        passTheCameraTempFile();
        // With the file gone, the result cannot be passed and stays pending.
        f.delete();
        onActivityPictureResult(null, a, true);
        assertTrue(hasUnpassedCameraBitmap);
        shot(ORIENTATION_ROTATE_90);
        // Once the file exists again, passTheCameraTempFile passes it and clears the flag.
        passTheCameraTempFile();
        assertEquals("4x8 90 1pk", passed(4));
        assertFalse(hasUnpassedCameraBitmap);
    }

    @Test
    public void pictureIsSavedWithAMediaScanAndShared() throws Exception {
        start(false);
        byte[] jpg = picture(1);
        // Saving returns a message and broadcasts a media scan of the new file.
        assertEquals("The picture has been saved.", savePictureFileData(jpg, false));
        Intent scan = shadowOf(a.getApplication()).getBroadcastIntents().get(0);
        assertEquals(ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        String saved = scan.getData().getPath();
        // The file is saved under Pictures/FaceSwap as "save" followed by 19 digits or dashes and
        // .jpg, with the same bytes that were given.
        assertTrue(saved.matches("\\Q" + getExternalStoragePublicDirectory(DIRECTORY_PICTURES) + "/FaceSwap/\\Esave[-0-9]{19}\\.jpg"));
        assertArrayEquals(jpg, Files.readAllBytes(Paths.get(saved)));

        // Sharing writes shared.png to the external cache and starts a chooser around an
        // ACTION_SEND of it.
        sharePictureFileData(picture(3), true);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        assertEquals(Uri.fromFile(new File(a.getExternalCacheDir(), "shared.png")), send.getParcelableExtra(EXTRA_STREAM));
    }

    @Test
    public void compressCodesFailedSaveAndMediaFileNames() throws Exception {
        start(false);
        Bitmap b = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 4096; i++)
            b.setPixel(i % 64, i / 64, i * 0x9E3779B1);
        assertEquals(0x89504E47, ByteBuffer.wrap(compressPicture(b, 3)).getInt());
        // For the same bitmap, format 2 must come out smaller than format 1.
        byte[] low = compressPicture(b, 2);
        assertEquals((short) 0xFFD8, ByteBuffer.wrap(low).getShort());
        assertTrue(low.length < compressPicture(b, 1).length);

        File pics = getExternalStoragePublicDirectory(DIRECTORY_PICTURES), block = new File(pics, "FaceSwap");
        // A plain file where the FaceSwap folder should be makes the save fail; the returned text
        // starts with that path, and no scan is broadcast.
        block.createNewFile();
        assertTrue(savePictureFileData(low, true).startsWith(block.getPath()));
        assertTrue(shadowOf(a.getApplication()).getBroadcastIntents().isEmpty());

        // Image names carry an 8-digit and a 6-digit stamp under MyCameraApp, videos use VID_ and
        // .mp4, and type 3 gives null.
        assertTrue(getOutputMediaFile(MEDIA_TYPE_IMAGE).getPath().matches("\\Q" + pics + "/MyCameraApp/\\EIMG_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(getOutputMediaFile(MEDIA_TYPE_VIDEO).getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertNull(getOutputMediaFile(3));
    }
}
