package com.syvara.faceswap;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.syvara.gu.AppInfo;
import com.syvara.gu.GUSurfaceView;
import com.syvara.gu.InAppBilling;
import com.syvara.gu.MainGUActivity;
import com.syvara.gu.Pictures;

/**
 * The launcher and face-swap screen: the camera is drawn by CameraRenderThread into a SurfaceView
 * under the native UI's GL view, and native code finds and swaps the faces.
 */
public class CameraTexActivity extends MainGUActivity implements SurfaceHolder.Callback
{
	static boolean useFrontCamera = false;
	static int cameraOrientation;
	static int displayRotation;
	static Display defaultDisplay;
	static volatile boolean captureRequested = false;
	static long lastDetectionTime;
	static SurfaceView cameraView;

	int videoWidth;
	int videoHeight;

	private CameraRenderThread renderThread;
	private boolean cameraSurfaceExists = false;

	public static native int rendergl(int textureId, int rotation, int frontCamera, int capture);
	public static native int processframe(byte[] frame, int width, int height, int mode, int rotation);
	public static native int useBitmapForFace(Bitmap bitmap, int mode);
	public static native void renderwm();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Set before the native side starts, so it can ask for its art by name.
		GUSurfaceView.resourcesClass = R.raw.class;
		super.onCreate(savedInstanceState);
		AppInfo.AppName = getApplicationInfo().loadLabel(getPackageManager()).toString();
		defaultDisplay = getWindowManager().getDefaultDisplay();

		cameraView = new SurfaceView(this);
		cameraView.getHolder().addCallback(this);
		if(guRelativeLayout != null)
		{
			// Index 0 puts the camera under the native UI's GL view, which stays on top.
			guRelativeLayout.addView(cameraView, 0, new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			guSurfaceView.setZOrderMediaOverlay(true);
		}
		iab = new InAppBilling(this);
	}

	@Override
	public void onDestroy()
	{
		iab.close();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		renderThread = new CameraRenderThread(new CameraTexHandler(this), Pictures.getOutputMediaFile(Pictures.MEDIA_TYPE_VIDEO));
		renderThread.start();
		renderThread.awaitReady();
		if(cameraSurfaceExists)
		{
			renderThread.getHandler().sendSurfaceChanged(cameraView.getHolder(), false);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Ends the thread's looper; the thread then releases camera and GL.
		renderThread.getHandler().sendShutdown();
		try
		{
			renderThread.join();
		}
		catch(InterruptedException ignored)
		{
		}
		renderThread = null;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		cameraSurfaceExists = true;
		if(renderThread != null)
		{
			renderThread.getHandler().sendSurfaceChanged(holder, true);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		if(renderThread != null)
		{
			renderThread.getHandler().sendSize(format, width, height);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		cameraSurfaceExists = false;
		if(renderThread != null)
		{
			renderThread.getHandler().sendSurfaceDestroyed();
		}
	}

	/**
	 * Called by the native UI: reopens the other camera (render thread message 10).
	 */
	public void switchCamera()
	{
		renderThread.getHandler().sendEmptyMessage(10);
	}

	/**
	 * Called by the native UI: starts or stops recording the view into the thread's video file.
	 */
	public void setRecording(boolean on)
	{
		renderThread.getHandler().sendToggle(on);
	}

	/**
	 * Called by the native UI: the next rendered frame is passed to rendergl as a capture.
	 */
	public void requestCapture()
	{
		captureRequested = true;
	}

	/**
	 * Called by the native UI: searches the web for a face picture matching term.
	 */
	public void searchWebForFace(String term)
	{
		startActivity(new Intent(this, WebSearchActivity.class).putExtra("term", term));
	}
}
