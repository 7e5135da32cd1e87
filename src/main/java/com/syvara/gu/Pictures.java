/*
 * Static bridge between Android picture sources and native code. A camera result records the cache
 * file's URI and resolver and sets hasUnpassedCameraBitmap. passTheCameraTempFile then decodes and
 * rotates that file and queues a PassCameraBitmapTask on the render thread, clearing the flag only
 * when no exception occurs. The other helpers compress bitmaps, save bytes into the public
 * Pictures folder and share bytes through a chooser; saving and sharing rely on mainActivity,
 * which MainGUActivity sets in onCreate.
 */
package com.syvara.gu;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Pictures {
    public static Activity mainActivity = null;
    public static native int canPassBitmap(int isCameraPicture);
    public static native int passBitmap(Bitmap bitmap, int isCameraPicture, String packListStr);
    public static Uri cameraTempFileURI;
    public static ContentResolver contentResolver;
    /**
     * Set by each camera result and cleared by passTheCameraTempFile, so a result that
     * canPassBitmap(1) turned away stays pending for a later call.
     */
    public static boolean hasUnpassedCameraBitmap = false;
    public static boolean hasUnpassedGalleryBitmap = false;
    public static String cameraPackList = "";

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    static {
        System.loadLibrary("glndkwrapper");
    }

    public static Uri getOutputMediaFileUri(int type){
        return Uri.fromFile(getOutputMediaFile(type));
    }

    /**
     * Returns null when the folder cannot be created or the type is neither MEDIA_TYPE_IMAGE nor
     * MEDIA_TYPE_VIDEO.
     */
    public static File getOutputMediaFile(int type){
        File mediaFile=null;
        File saveDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MyCameraApp");
        if(!saveDir.exists()){
            if(!saveDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }
        // Names have one-second resolution, so two calls within the same second yield the same
        // file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        if(type==MEDIA_TYPE_IMAGE){
            mediaFile = new File(saveDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        }else if(type == MEDIA_TYPE_VIDEO){
            mediaFile = new File(saveDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        }else {
            return null;
        }
        return mediaFile;
    }

    static public byte[] compressPicture(Bitmap bitmap, int compQuality) {
        Bitmap.CompressFormat compFormat = Bitmap.CompressFormat.JPEG;
        // compQuality 3 selects PNG, 2 selects JPEG at quality 20, and any other value JPEG at 92;
        // PNG is lossless, so the quality number does not change it.
        if (compQuality == 3)
            compFormat = Bitmap.CompressFormat.PNG;
        int quality = 92;
        if (compQuality == 2)
            quality = 20;
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
        bitmap.compress(compFormat, quality, stream);
        return stream.toByteArray();
    }

    public static void passTheCameraTempFile() {
        Bitmap bitmap;

        // Returns at once unless a camera result is pending, so a repeat call after a pass does
        // nothing.
        if (hasUnpassedCameraBitmap == false)
            return;

        Log.d("glsupport", cameraTempFileURI.toString());
        contentResolver.notifyChange(cameraTempFileURI, null);
        try {
            bitmap = MediaStore.Images.Media.getBitmap(contentResolver, cameraTempFileURI);
            // EXIF is read from the file path behind the URI; only the three plain rotation tags
            // map to degrees, and any other value, flips included, leaves 0.
            ExifInterface ei = new ExifInterface(cameraTempFileURI.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotation = 0;

            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotation = 90;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotation = 180;
            if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotation = 270;

            if (bitmap == null) {
                Log.d("glsupport", "bitmap is null");
            } else {
                Log.d("glsupport", "bitmap sizes " + Integer.toString(bitmap.getWidth()) + " " + Integer.toString(bitmap.getHeight()) + " " + Integer.toString(rotation));
            }

            Matrix matrix = new Matrix();

            if (rotation != 0)
                matrix.preRotate(rotation);

            // A new bitmap is built even when the matrix is identity.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            // A decode or EXIF failure returns with the flag still set, so a later call tries the
            // file again.
            return;
        }

        if (bitmap != null) {
            GUSurfaceView.theThread.queueDeferredEvent(new PassCameraBitmapTask(bitmap));
        }

        hasUnpassedCameraBitmap = false;
    }

    public static void onActivityPictureResult(Intent data, Context ctx, boolean isCameraPicture) {
        // Rebuilds the cache path that MainGUActivity.takeCameraPicture gives the camera; the data
        // intent is not read.
        cameraTempFileURI = Uri.fromFile(new File(ctx.getExternalCacheDir(), "camera.jpg"));
        contentResolver = ctx.getContentResolver();

        // The flag is set before canPassBitmap(1) is asked, so if that does not return 1 the
        // picture stays pending.
        if (isCameraPicture)
            hasUnpassedCameraBitmap = true;

        if ((isCameraPicture) && (canPassBitmap(1) == 1)) {
            passTheCameraTempFile();
        }
    }

    public static String savePictureFileData(byte[] data, boolean isPNG) {
        String message = "";

        Log.d("glsupport", "picfile len: " + Integer.toString(data.length));

        // The file goes into the public Pictures folder under AppInfo.AppName, named save plus a
        // timestamp and the chosen extension.
        String dir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES)
                + File.separator + AppInfo.AppName;
        File newdir = new File(dir);
        String ts = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date());
        String filename = dir + "/" + "save" + ts + (isPNG ? ".png" : ".jpg");
        // If the folder cannot be made, opening the stream throws and that exception's message is
        // returned.
        newdir.mkdirs();
        File file = new File(filename);

        try {

            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(data);
            }

            // The scan broadcast lets the media store index the new file.
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            mainActivity.sendBroadcast(mediaScanIntent);

            message = "The picture has been saved.";

        } catch (Exception x) {
            // On failure the caller gets the exception's localized message, which can be null.
            message = x.getLocalizedMessage();
        }

        return message;
    }

    /**
     * Overwrites a fixed cache file each time. A write failure is printed and no chooser opens.
     */
    public static void sharePictureFileData(byte[] data, boolean isPNG) {
        // mainActivity must be set, since both the cache dir and the chooser come from it.
        File sharedFile = new File(mainActivity.getExternalCacheDir(), isPNG ? "shared.png" : "shared.jpg");
        try {
            sharedFile.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(sharedFile)) {
                fos.write(data);
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Intent sIntent = new Intent("android.intent.action.SEND");
        sIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sharedFile));

        // The MIME type follows isPNG, matching the extension chosen for the file.
        if (isPNG == false)
            sIntent.setType("image/jpeg");
        else
            sIntent.setType("image/png");
        mainActivity.startActivity(Intent.createChooser(sIntent, "Share Image"));
    }
}
