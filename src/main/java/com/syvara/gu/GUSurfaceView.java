/*
 * Connects an Android SurfaceView to native rendering code. Surface lifecycle callbacks are
 * wrapped in CreateTask, SizeChangeTask and DestroyTask and handed to a single static
 * RenderThread, which is created on the first surfaceCreated and kept for later surfaces. Static
 * helpers let native code load raw resources as bytes or as OpenGL textures, finding resource IDs
 * by reflection on resourcesClass, which must be assigned first. Texture creation uses the GL10
 * object held by theThread. The native library loads when the class initializes, before any native
 * method can be called.
 */
package com.syvara.gu;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.IntBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

public class GUSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
    public class keyEvent {
        public int keyboardVisibilityChange;
        public int keyCode;
        public int charCode;
    };

    public class touchEvent {
        int type;
        int pointerID;
        float x;
        float y;
    }

    /**
     * One render thread shared by all views; it is null until the first surfaceCreated, and most
     * methods here skip their work while it is null.
     */
    public static RenderThread theThread = null;
    /**
     * Static, so every view shares them; the constructor and each surfaceCreated replace them with
     * fresh empty vectors, dropping whatever the old ones held.
     */
    public static Vector<touchEvent> touchEvents;
    public static Vector<keyEvent> keyEvents;
    /**
     * Class whose public static int fields are looked up by name to get raw resource IDs;
     * dataForResource and texForResImage fail while it is null.
     */
    public static Class resourcesClass;
    
    static
    {
        // Runs at class initialization, so the native methods below are bound before any caller
        // can reach them.
        System.loadLibrary("glndkwrapper");
    }
    
    public static native int passTouchDown(int x, int y, int pointerID);
    public static native int passTouchMove(int x, int y, int pointerID);
    public static native int passTouchUp(int x, int y, int pointerID);
    public static native int passTouchCancel();
    public static native int passKeyboardVisibility(int visible);
    public static native int passKeyPress(int keyCode, int charCode);
    public static native int newTexture(int texID, int width, int height);
    public static native int nGLSetupForSurfaceSize(AssetManager assetMgr, int width, int height, float deviceScaleFactor);
    public static native int nGLRender(int width, int height, float deviceScaleFactor);
    public static native int nNeedsRender();

    public static void notifyGLThread()
    {
        if (theThread != null)
            synchronized(theThread)
            {
                // notifyAll requires holding the thread's monitor, hence the synchronized block;
                // with no thread, nothing happens.
                theThread.notifyAll();
            }
    }
    
    public GUSurfaceView(Context context) 
    {
        super(context);
        touchEvents = new Vector<touchEvent>();
        keyEvents = new Vector<keyEvent>();
        getHolder().addCallback(this);
    }
    
    /**
     * Reads the stream to its end in 65535-byte chunks and returns everything read; an empty
     * stream yields a zero-length array, and an IOException yields null. The stream is left open
     * for the caller to close.
     */
    public static byte[] getBytesFromInputStream(InputStream is) {
        byte[] bytes = null;

        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[0xFFFF];

            for (int len; (len = is.read(buffer)) != -1;)
                os.write(buffer, 0, len);

            os.flush();

            bytes = os.toByteArray();

        } catch (IOException e) {
            return null;
        }

        return bytes;
    }
    
    /**
     * Returns the bytes of a raw resource named after a field of resourcesClass, with a trailing
     * .png dropped, so "logo.png" looks up field logo. A missing field or no render thread yet is
     * logged and returns an empty array; an IOException while reading returns null.
     */
    public static byte[] dataForResource(String name)
    {
        byte[] to = new byte[0];
        try {
            if (resourcesClass == null)
            {
                Log.d("glsupport", "resourcesClass not set up");
            }
            else
            {
                if (name.endsWith(".png")) name = name.substring(0, name.length()-4);
                Field field = resourcesClass.getField(name);
                // For a static field the object passed to getInt is ignored, so passing the Field
                // itself only supplies a non-null argument.
                int fileID = field.getInt(field);
                // The context is reached through the render thread's view, so while theThread is
                // null this throws and lands in the catch.
                InputStream fileInput = theThread.surfaceView.getContext().getResources().openRawResource(fileID);
                to = getBytesFromInputStream(fileInput);
                fileInput.close();
            }
        }
        catch (Exception e)
        {
            Log.d("glsupport", "couldn't open resource " + name + " --- " + e.getLocalizedMessage()); return to;
        }
        return to;
    }
    
    /**
     * Builds a GL texture from a raw resource name or, when the name starts with '/', from an
     * absolute image file, and returns its texture ID. It returns 0 with no render thread and -1
     * when the image cannot be loaded; name must be non-empty, since its first character is read.
     */
    public static int texForResImage(String name)
    {
        Bitmap bitmap;
        
        if (theThread == null)
        {
            Log.d("gl", "attempting creating textures when openGL thread not yet set up");
            return 0;
        }
        
        if (name.charAt(0) != '/')
        {
            try {
                if (name.endsWith(".png")) name = name.substring(0, name.length()-4);
                if (resourcesClass == null)
                {
                    Log.d("glsupport", "resourcesClass not set up"); return -1;
                }
                Field field = resourcesClass.getField(name);
                int fileID = field.getInt(field);
                // Unlike dataForResource, this resolves resources through AppInfo.mainActivity
                // rather than the render thread's view.
                InputStream fileInput = AppInfo.mainActivity.getResources().openRawResource(fileID);
 
                bitmap = BitmapFactory.decodeStream(fileInput);
                fileInput.close();
            }
            catch (Exception e)
            {
                Log.d("glsupport", "couldn't open resource " + name + " --- " + e.getLocalizedMessage()); return -1;
            }
            
        }
        else
        {
            Log.d("glsupport", "opening file " + name);
            
            // copies the file to the app's private cache before decoding it; failures are ignored
            try (InputStream in = new FileInputStream(name);
                 OutputStream out = new FileOutputStream(new File(AppInfo.mainActivity.getCacheDir(), name.substring(name.length()-10)))) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0){
                    out.write(buf, 0, len);
                }
            }
            catch (Exception e)
            {
                
            }
        
            // Decodes the original path, not the cached copy; a null bitmap means the file was
            // missing or could not be decoded.
            bitmap = BitmapFactory.decodeFile(name);
            if (bitmap == null)
            {
                Log.d("glsupport", "couldn't open file " + name);
                return -1;
            }
        }
        
        // The new texture uses linear filtering and clamps at both edges.
        GL10 gl = theThread.gl;
        int[] texID = new int[1];
        gl.glGenTextures (1, texID, 0);
        gl.glBindTexture (GL10.GL_TEXTURE_2D, texID[0]);
        gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        
        // Odd dimensions are rounded up to even ones, so a 33x17 bitmap gets a 34x18 buffer of 612
        // pixels.
        int bitmapContextWidth = bitmap.getWidth();
        if (bitmapContextWidth % 2 == 1)
            bitmapContextWidth++;
        int bitmapContextHeight = bitmap.getHeight();
        if (bitmapContextHeight % 2 == 1)
            bitmapContextHeight++;
        
        int[] imageData = new int[bitmapContextWidth*bitmapContextHeight];
        // With a row stride of 34, getPixels fills only the first 33 columns of 17 rows; the
        // padding pixels stay zero, which is fully transparent.
        bitmap.getPixels(imageData, 0, bitmapContextWidth, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        
        // swap the red and blue channels (ARGB -> ABGR)
        for (int i = 0; i < bitmapContextWidth*bitmapContextHeight; i++)
        {
            int curPixel = imageData[i];
            
            // Each channel is masked before shifting, so the shift never spreads the alpha sign
            // bit; for example 0x80FF4020 becomes 0x802040FF.
            int redPixel = (curPixel & 0x00FF0000) >> 16;
            int greenPixel = curPixel & 0x0000FF00;
            int bluePixel = (curPixel & 0x000000FF) << 16;
            int alphaPixel = curPixel & 0xff000000;
            imageData[i] = alphaPixel | bluePixel | greenPixel | redPixel;
        }
        
        // Uploads the padded size, not the bitmap's own size.
        gl.glTexImage2D (GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, bitmapContextWidth, bitmapContextHeight, 0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(imageData));
        // Native code is told the padded size too, so it sees 34x18 for a 33x17 image.
        newTexture(texID[0], bitmapContextWidth, bitmapContextHeight);
        
        return texID[0];
    }
    
    /**
     * Stores the mode under the thread's lock; only a switch to continuous rendering wakes the
     * thread, and any other mode just updates the field.
     */
    public void setRenderMode(int m)
    {
        if (theThread != null)
            synchronized(theThread)
            {
                theThread.renderMode = m;
                if (m == GLSurfaceView.RENDERMODE_CONTINUOUSLY)
                    theThread.notifyAll();
            }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                   int height)
    {
        // Size changes are dropped until the render thread exists; after that they reach it inside
        // a SizeChangeTask.
        if (theThread != null)
        {
            SizeChangeTask task = new SizeChangeTask(this);
            task.width = width;
            task.height = height;
            theThread.queueEvent(task);
        }
    }

    public void surfaceCreated(SurfaceHolder surfaceholder)
    {
        Log.d("glsupport", "surfaceCreated");
        // theThread is never reset to null here, so a recreated surface reuses the same thread.
        if (theThread == null)
        {
            theThread = new RenderThread();
            theThread.start();
        }
        // The event vectors are reset before the attach task is queued.
        touchEvents = new Vector<touchEvent>();
        keyEvents = new Vector<keyEvent>();
        CreateTask task = new CreateTask(this);
        task.view = this;
        theThread.queueEvent(task);
    }


    public void surfaceDestroyed(SurfaceHolder surfaceholder)
    {
        if (theThread != null)
			theThread.queueEvent(new DestroyTask(this));
    }
}
