/*
 * Shows the camera preview in a full-screen TextureView and receives raw preview frames into a
 * fixed pool of three reused buffers. onSurfaceTextureAvailable opens and starts the camera once
 * the texture exists, onPreviewFrame logs and recycles each buffer, and onSurfaceTextureDestroyed
 * stops and releases the camera.
 */
package com.syvara.faceswap;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.TextureView;

import java.io.IOException;

public class MainActivity extends Activity implements
        Camera.PreviewCallback, TextureView.SurfaceTextureListener
{
    private TextureView textureView;
    private Camera camera;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.textureView = new TextureView(this);
        this.textureView.setSurfaceTextureListener(this);
        setContentView(this.textureView);
    }

    public void onPreviewFrame(byte[] data, Camera previewCamera)
    {
        Log.d("camera", Integer.toString(data[0]) + " " + Integer.toString(data[1]) + " " + Integer.toString(data[2]));
        // Returning the buffer keeps the pool of three in circulation; without it, delivery stops
        // after three frames.
        camera.addCallbackBuffer(data);
    }

    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height)
    {
        this.camera = Camera.open();
        try
        {
            this.camera.setPreviewTexture(surface);
            Camera.Parameters parameters = this.camera.getParameters();
            // Fps range values are frames per second times 1000, so this pins the preview to
            // exactly 30 fps.
            parameters.setPreviewFpsRange(30000, 30000);
            this.camera.setParameters(parameters);
            // Each buffer holds 2560 * 720 * 2 = 3,686,400 bytes; frames reach onPreviewFrame only
            // while a queued buffer is free.
            this.camera.addCallbackBuffer(new byte[2560 * 720 * 2]);
            this.camera.addCallbackBuffer(new byte[2560 * 720 * 2]);
            this.camera.addCallbackBuffer(new byte[2560 * 720 * 2]);
            this.camera.setPreviewCallbackWithBuffer(this);
            this.camera.startPreview();
            return;
        }
        catch (IOException e)
        {
            Log.e("camera", "preview texture not set", e);
        }
    }

    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
    {
        this.camera.stopPreview();
        this.camera.release();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height)
    {
    }

    public void onSurfaceTextureUpdated(SurfaceTexture surface)
    {
    }

}
