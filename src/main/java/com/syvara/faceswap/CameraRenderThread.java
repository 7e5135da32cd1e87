/*
 * Runs a looper thread that owns the EGL context, the camera and, while recording, a video
 * encoder. run() creates the RenderHandler, wakes awaitReady(), sets up EGL, opens the camera and
 * then loops until quitLooper(). Camera output arrives on two paths: YUV byte arrays through
 * onPreviewFrame, swapped into previewBuffer under frameLock, and GL texture updates through
 * onFrameAvailable, which posts to the handler so drawNextFrame() runs on this thread. Each drawn
 * frame hands the latest bytes to the native processframe call, renders with rendergl, and when
 * recording also fills the encoder surface by one of three methods. setupSurface must run before
 * finishSurfaceSetup, which needs both the camera and cameraTexture.
 */
package com.syvara.faceswap;

import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.opengl.Matrix;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.texture.encoder.CameraConfig;
import com.texture.encoder.ContrastBuffer;
import com.texture.encoder.TextureMovieEncoder;
import com.texture.encoder.VideoEncoder;
import com.texture.encoder.gles.Blitter;
import com.texture.encoder.gles.EglCore;
import com.texture.encoder.gles.ExternalTexture;
import com.texture.encoder.gles.GlUtil;
import com.texture.encoder.gles.ProgramType;
import com.texture.encoder.gles.TextureDrawer;
import com.texture.encoder.gles.TextureTarget;
import com.texture.encoder.gles.WindowSurface;
import com.syvara.gu.AppInfo;
import com.syvara.gu.Network;

import java.io.File;
import java.io.IOException;
import java.util.List;

class CameraRenderThread extends Thread implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback
{
	/**
	 * Guards ready, which becomes true once the handler exists and false only after teardown in
	 * run().
	 */
	private Object readyLock = new Object();
	private boolean ready = false;

	/**
	 * Volatile because getHandler() and onFrameAvailable read it from threads other than the one
	 * that assigns it in run().
	 */
	private volatile RenderHandler handler;

	private EglCore eglCore;
	private WindowSurface displaySurface;
	private WindowSurface encoderSurface;

	/**
	 * oesTexture receives camera images. The other three hold the offscreen target that
	 * prepareFramebuffer rebuilds at surface size, with framebuffer zero meaning none has been
	 * made yet.
	 */
	private ExternalTexture oesTexture;
	private int fboTexture;
	private int framebuffer;
	private int depthRenderbuffer;

	private final ContrastBuffer quad = new ContrastBuffer(
		ProgramType.RECTANGLE
	);
	private final TextureDrawer textureDrawer = new TextureDrawer(quad);
	private Blitter blitter;

	/**
	 * Stays the identity here and is handed to the blitter for both its draws.
	 */
	private final float[] transformMatrix;

	SurfaceTexture cameraTexture;

	/**
	 * Chosen in run() from the GL version. A failed blit switches it to RECMETHOD_DRAW_TWICE for
	 * the rest of the session.
	 */
	private int recordMethod;
	private boolean recording;

	private int frameWidth;
	private int frameHeight;

	/**
	 * Area of the encoder surface that receives the picture, set by startRecording(). Pixels
	 * outside it stay black.
	 */
	private Rect viewportRect;

	Camera camera;
	private int previewWidth, previewHeight;

	private VideoEncoder videoEncoder;
	private CameraTexHandler callback;
	private File outputFile;
	private int surfaceWidth;
	private int surfaceHeight;

	/**
	 * Newest preview frame held by this class. Its earlier array is handed back to the camera in
	 * onPreviewFrame.
	 */
	private byte[] previewBuffer;

	private Object frameLock = new Object();
	/**
	 * Allocated on the first processFrame() at width*height*4 bytes and reused after that.
	 */
	byte[] frameCopy;
	/**
	 * Static, so these are shared by all instances. frameFailCount counts consecutive zero results
	 * from processframe, and lastRetryRotation holds the rotation code of the last success, or -1.
	 */
	static int frameFailCount = 0;
	static int lastRetryRotation = -1;
	static boolean versionReported = false;

	/**
	 * Only stores arguments. GL and camera objects are created later on the thread itself in
	 * run().
	 */
	public CameraRenderThread(CameraTexHandler callback, File outputFile)
	{
		this.callback = callback;

		transformMatrix = new float[16];
		Matrix.setIdentityM(transformMatrix, 0);

		viewportRect = new Rect();
		this.outputFile = outputFile;

		Log.d("camtex", outputFile.getAbsolutePath());
	}

	private void setRecordMethod(int recordMethod)
	{
		Log.d("camtex", "RT: setRecordMethod " + recordMethod);
		this.recordMethod = recordMethod;
	}

	/**
	 * Runs on the render thread with a current context. It rebuilds the framebuffer at the new
	 * size and restarts the preview.
	 */
	void surfaceChanged(int width, int height)
	{
		Log.d("camtex", "RenderThread surfaceChanged " + width + "x" + height);
		this.surfaceWidth = width;
		this.surfaceHeight = height;
		finishSurfaceSetup();
	}

	/**
	 * With more than one camera, it picks the first one facing the side that useFrontCamera asks
	 * for and falls back to id 0. The chosen sensor's orientation is published to
	 * CameraTexActivity.cameraOrientation for the rotation math.
	 */
	final void openCamera(int desiredWidth, int desiredHeight, int desiredFps)
	{
		if(camera != null)
		{
			throw new RuntimeException("camera already initialized");
		}

		Camera.CameraInfo info = new Camera.CameraInfo();
		int cnt = Camera.getNumberOfCameras();

		// With exactly one camera, its facing is not checked.
		if(cnt != 1)
		{
			camera = null;

			int direction = Camera.CameraInfo.CAMERA_FACING_BACK;

			if(CameraTexActivity.useFrontCamera)
			{
				direction = Camera.CameraInfo.CAMERA_FACING_FRONT;
			}

			for(int i = 0; i < cnt; i++)
			{
				Camera.getCameraInfo(i, info);

				if(info.facing == direction)
				{
					camera = Camera.open(i);
					CameraTexActivity.cameraOrientation = info.orientation;
					break;
				}
			}

			if(camera == null)
			{
				camera = Camera.open(0);
				Camera.getCameraInfo(0, info);
				CameraTexActivity.cameraOrientation = info.orientation;
			}
		}
		else
		{
			camera = Camera.open(0);
			Camera.getCameraInfo(0, info);
			CameraTexActivity.cameraOrientation = info.orientation;
		}

		if(camera == null)
		{
			throw new RuntimeException("Unable to open camera");
		}

		Camera.Parameters parms = camera.getParameters();

		for(Camera.Size size : parms.getSupportedPreviewSizes())
		{
			Log.d("camtex", "supported preview size: " + Integer.toString(size.width) + " " + Integer.toString(size.height));
		}
		for(int supported : parms.getSupportedPreviewFormats())
		{
			Log.d("camtex", "supported preview format: " + Integer.toString(supported));
		}

		CameraConfig.choosePreviewSize(
			parms, desiredWidth, desiredHeight
		);
		// Fps values are in thousandths, as the Camera API uses, so 30 becomes 30000.
		int previewFps = CameraConfig.chooseFixedPreviewFps(
			parms, desiredFps * 1000
		);

		parms.setRecordingHint(true);

		// Writes the preview size as a string such as "1280x720".
		parms.set("video-size", parms.getPreviewSize().width + "x" + parms.getPreviewSize().height);

		List<Camera.Size> sizes = parms.getSupportedPictureSizes();
		boolean needSet = false;
		// Uses the preview size as the picture size when the camera supports that size.
		for(Camera.Size sz : sizes)
		{
			if(sz.width == parms.getPreviewSize().width && sz.height == parms.getPreviewSize().height)
			{
				needSet = true;
				parms.setPictureSize(parms.getPreviewSize().width, parms.getPreviewSize().height);
			}
		}

		// Ties keep the first widest size in list order.
		if(!needSet)
		{
			// no picture size matches the preview, fall back to the widest one
			Camera.Size bestSize = sizes.get(0);
			for(Camera.Size sz : sizes)
			{
				if(sz.width > bestSize.width)
				{
					bestSize = sz;
				}
			}

			parms.setPictureSize(bestSize.width, bestSize.height);
		}

		camera.setParameters(parms);

		// Read back because the camera may adjust requested values. Only these actual values are
		// logged and stored.
		Camera.Parameters actualParams = camera.getParameters();

		int[] fpsRange = new int[2];

		Camera.Size cameraPreviewSize = actualParams.getPreviewSize();
		actualParams.getPreviewFpsRange(fpsRange);

		String previewFacts = cameraPreviewSize.width + "x" + cameraPreviewSize.height;

		// A fixed range such as [30000,30000] logs "@30.0fps", and anything else logs the span.
		if(fpsRange[0] == fpsRange[1])
		{
			previewFacts += " @" + (fpsRange[0] / 1000.0) + "fps";
		}
		else
		{
			previewFacts +=
				" @[" + (fpsRange[0] / 1000.0) + " - " + (fpsRange[1] / 1000.0) + "] fps";
		}

		Log.i("camtex", "Camera config: " + previewFacts);

		previewWidth = cameraPreviewSize.width;
		previewHeight = cameraPreviewSize.height;

		Log.d("camtex", "got preview size: " + Integer.toString(previewWidth) + " " + Integer.toString(previewHeight));

		// Reports the chosen fps, e.g. 30000 becomes 30.0, rather than the range read back above.
		callback.sendSize(previewWidth, previewHeight, (float)previewFps / 1000.0f);

		// The preview format is left at the platform default of 12 bits per pixel, so 1280x720
		// needs 1,382,400 bytes. Two buffers let the camera fill one while the other sits in
		// previewBuffer.
		camera.addCallbackBuffer(new byte[previewHeight * previewWidth * 3 / 2]);
		camera.addCallbackBuffer(new byte[previewHeight * previewWidth * 3 / 2]);
		camera.setPreviewCallbackWithBuffer(this);
	}

	private void drawFrame(long timestampNanos)
	{
		// The encoder presentation time comes from this clock reading, taken before any rendering.
		long nanoTime = System.nanoTime();

		boolean isSwapOkay = true;

		// Not recording: one render with processing, then a swap.
		if(!recording)
		{
			renderFrame(false, true);
			isSwapOkay = displaySurface.swapBuffers();
		}
		else if(recordMethod == RECMETHOD_DRAW_TWICE)
		{
			renderFrame(false, true);
			isSwapOkay = displaySurface.swapBuffers();

			videoEncoder.frameAvailableSoon();
			encoderSurface.makeCurrent();

			// Clears the whole encoder surface before the scissor limits drawing to viewportRect,
			// so the bars outside it are black.
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			GLES20.glViewport(viewportRect.left,
				viewportRect.top,
				viewportRect.width(),
				viewportRect.height());
			GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
			GLES20.glScissor(viewportRect.left,
				viewportRect.top,
				viewportRect.width(),
				viewportRect.height());

			renderFrame(false, false);

			// The renderwm overlay is drawn only into the encoder image.
			CameraTexActivity.renderwm();

			GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

			encoderSurface.setPresentationTime(nanoTime);
			encoderSurface.swapBuffers();

			// Restores the full-surface viewport before the display context becomes current again.
			GLES20.glViewport(0,
				0,
				displaySurface.getWidth(),
				displaySurface.getHeight());
			displaySurface.makeCurrent();
		}
		else if(eglCore.getGlVersion() >= 3 && recordMethod == RECMETHOD_BLIT_FRAMEBUFFER)
		{
			// Renders once, then copies the display's back buffer into viewportRect of the encoder
			// surface with NEAREST scaling. The display swap comes last because the back buffer
			// contents are no longer defined after a swap.
			renderFrame(false, true);
			videoEncoder.frameAvailableSoon();
			encoderSurface.makeCurrentReadFrom(displaySurface);

			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			GlUtil.checkGlError("before glBlitFramebuffer");

			GLES30.glBlitFramebuffer(
				0, 0, displaySurface.getWidth(), displaySurface.getHeight(),
				viewportRect.left, viewportRect.top, viewportRect.right, viewportRect.bottom,
				GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_NEAREST
			);

			// On a blit error, this frame and all later ones fall back to drawing twice.
			int err = GLES30.glGetError();
			if(err != GLES20.GL_NO_ERROR)
			{
				Log.w("camtex", "ERROR: glBlitFramebuffer failed: 0x" +
					Integer.toHexString(err));
				recordMethod = RECMETHOD_DRAW_TWICE;
				renderFrame(false, false);
			}

			CameraTexActivity.renderwm();
			encoderSurface.setPresentationTime(nanoTime);
			encoderSurface.swapBuffers();

			displaySurface.makeCurrent();
			isSwapOkay = displaySurface.swapBuffers();
		}
		else
		{
			// Renders once into the offscreen framebuffer, then draws its texture to the display
			// and again, inside viewportRect, to the encoder.
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
			GlUtil.checkGlError("glBindFramebuffer");

			renderFrame(false, true);

			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GlUtil.checkGlError("glBindFramebuffer");

			blitter.drawFrame(fboTexture, transformMatrix);

			isSwapOkay = displaySurface.swapBuffers();

			videoEncoder.frameAvailableSoon();
			encoderSurface.makeCurrent();

			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

			GLES20.glViewport(viewportRect.left,
				viewportRect.top,
				viewportRect.width(),
				viewportRect.height());

			blitter.drawFrame(fboTexture, transformMatrix);

			encoderSurface.setPresentationTime(nanoTime);
			encoderSurface.swapBuffers();

			GLES20.glViewport(0,
				0,
				displaySurface.getWidth(),
				displaySurface.getHeight());
			displaySurface.makeCurrent();
		}

		// A failed display swap ends the loop, and run() then releases everything.
		if(!isSwapOkay)
		{
			Log.w("camtex", "swapBuffers failed, killing renderer thread");
			quitLooper();
		}
	}
	static final int RECMETHOD_DRAW_TWICE = 0;
	static final int RECMETHOD_BLIT_FRAMEBUFFER = 2;

	/**
	 * The window surface must be current before the external texture is created. With
	 * reuseSurfaceSize true, the size and camera start are left to a later surfaceChanged() call.
	 * The frame listener is registered last, after the texture is wired to the drawer.
	 */
	void setupSurface(SurfaceHolder holder, boolean reuseSurfaceSize)
	{
		Surface surface = holder.getSurface();

		displaySurface = new WindowSurface(eglCore, surface, false);
		displaySurface.makeCurrent();

		oesTexture = new ExternalTexture(TextureTarget.TEXTURE_EXT);
		int textureId = oesTexture.createTextureObject();
		cameraTexture = new SurfaceTexture(textureId);
		textureDrawer.setTextureId(textureId);

		if(!reuseSurfaceSize)
		{
			surfaceWidth = displaySurface.getWidth();
			surfaceHeight = displaySurface.getHeight();
			finishSurfaceSetup();
		}

		cameraTexture.setOnFrameAvailableListener(this);
	}

	/**
	 * Acts only on a change, so asking to record twice does not create a second encoder.
	 */
	void setRecording(boolean recording)
	{
		if(recording != this.recording)
		{
			if(recording)
			{
				startRecording();
			}
			else
			{
				stopRecording();
			}
			this.recording = recording;
		}
	}

	void renderFrame(boolean swapBuffers, boolean processFrame)
	{
		GlUtil.checkGlError("draw start");

		if(processFrame)
		{
			processFrame();
		}

		// Maps the Surface rotation constant to degrees.
		if(CameraTexActivity.defaultDisplay.getRotation() == Surface.ROTATION_0)
		{
			CameraTexActivity.displayRotation = 0;
		}
		if(CameraTexActivity.defaultDisplay.getRotation() == Surface.ROTATION_90)
		{
			CameraTexActivity.displayRotation = 90;
		}
		if(CameraTexActivity.defaultDisplay.getRotation() == Surface.ROTATION_180)
		{
			CameraTexActivity.displayRotation = 180;
		}
		if(CameraTexActivity.defaultDisplay.getRotation() == Surface.ROTATION_270)
		{
			CameraTexActivity.displayRotation = 270;
		}

		// The front camera mirrors the angle, so 90 becomes 270 and 0 stays 0.
		if(CameraTexActivity.useFrontCamera)
		{
			CameraTexActivity.displayRotation = (360 - CameraTexActivity.displayRotation) % 360;
		}

		// Read once, so a request arriving during this frame is kept for the next one.
		boolean capture = CameraTexActivity.captureRequested;
		// The angle passed is the sensor orientation plus display rotation, which can exceed 359,
		// e.g. 270+180=450. A positive result stamps lastDetectionTime in seconds.
		if(CameraTexActivity.rendergl(
			textureDrawer.textureId, CameraTexActivity.cameraOrientation + CameraTexActivity.displayRotation, CameraTexActivity.useFrontCamera ? 1 : 0, capture ? 1 : 0
		) > 0)
		{
			CameraTexActivity.lastDetectionTime = System.currentTimeMillis() / 1000;
		}

		if(capture)
		{
			CameraTexActivity.captureRequested = false;
		}

		if(swapBuffers)
		{
			displaySurface.swapBuffers();
		}
		GlUtil.checkGlError("draw done");
	}

	/**
	 * RGBA texture as color plus a 16-bit depth renderbuffer, replacing and deleting those of an
	 * earlier call. Throws if the framebuffer is incomplete; leaves the default framebuffer bound.
	 */
	private void prepareFramebuffer(int width, int height)
	{
		GlUtil.checkGlError("prepareFramebuffer start");

		// Old objects are deleted before new ones are made so a resize does not leave them
		// allocated.
		if(framebuffer != 0)
		{
			GLES20.glDeleteTextures(1, new int[] {fboTexture}, 0);
			GLES20.glDeleteFramebuffers(1, new int[] {framebuffer}, 0);
			GLES20.glDeleteRenderbuffers(1, new int[] {depthRenderbuffer}, 0);
		}

		int[] values = new int[1];

		GLES20.glGenTextures(1, values, 0);
		GlUtil.checkGlError("glGenTextures");
		fboTexture = values[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTexture);
		GlUtil.checkGlError("glBindTexture " + fboTexture);

		// A null pointer allocates storage without uploading pixels.
		GLES20.glTexImage2D(
			GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height,
			0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null
		);

		GLES20.glTexParameterf(
			GLES20.GL_TEXTURE_2D,
			GLES20.GL_TEXTURE_MIN_FILTER,
			GLES20.GL_NEAREST
		);

		GLES20.glTexParameterf(
			GLES20.GL_TEXTURE_2D,
			GLES20.GL_TEXTURE_MAG_FILTER,
			GLES20.GL_LINEAR
		);

		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GlUtil.checkGlError("glTexParameter");

		GLES20.glGenFramebuffers(1, values, 0);
		GlUtil.checkGlError("glGenFramebuffers");
		framebuffer = values[0];
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
		GlUtil.checkGlError("glBindFramebuffer " + framebuffer);

		GLES20.glGenRenderbuffers(1, values, 0);
		GlUtil.checkGlError("glGenRenderbuffers");
		depthRenderbuffer = values[0];
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderbuffer);
		GlUtil.checkGlError("glBindRenderbuffer " + depthRenderbuffer);

		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
		GlUtil.checkGlError("glRenderbufferStorage");

		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, depthRenderbuffer);
		GlUtil.checkGlError("glFramebufferRenderbuffer");

		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, fboTexture, 0);
		GlUtil.checkGlError("glFramebufferTexture2D");

		int stat = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		if(stat != GLES20.GL_FRAMEBUFFER_COMPLETE)
		{
			throw new RuntimeException("Framebuffer not complete, status=" + stat);
		}

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GlUtil.checkGlError("prepareFramebuffer done");
	}

	/**
	 * Looper.myLooper() makes this act on the calling thread's looper, so it must be called from
	 * the render thread.
	 */
	final void quitLooper()
	{
		Log.d("camtex", "shutdown");
		Looper.myLooper().quit();
	}

	/**
	 * Leaves eglCore alive so a later setupSurface can reuse it.
	 */
	private void releaseGl()
	{
		GlUtil.checkGlError("releaseGl start");
		if(displaySurface != null)
		{
			displaySurface.release();
			displaySurface = null;
		}
		if(oesTexture != null)
		{
			oesTexture.release();
			oesTexture = null;
		}
		if(cameraTexture != null)
		{
			cameraTexture.release();
			cameraTexture = null;
		}
		GlUtil.checkGlError("releaseGl done");

		eglCore.makeNothingCurrent();
	}

	final void surfaceDestroyed()
	{
		Log.d("camtex", "RenderThread surfaceDestroyed");
		releaseGl();
	}

	private void finishSurfaceSetup()
	{
		// Needs openCamera() and setupSurface() done first, since it uses camera and
		// cameraTexture. The preview starts only here, once a surface exists.
		int width = surfaceWidth;
		int height = surfaceHeight;
		Log.d("camtex", "finishSurfaceSetup size=" + width + "x" + height +
			" camera=" + previewWidth + "x" + previewHeight);
		GLES20.glViewport(0, 0, width, height);

		prepareFramebuffer(width, height);

		Log.d("camtex", "starting camera preview");
		try
		{
			camera.setPreviewTexture(cameraTexture);
		}
		catch(IOException ioe)
		{
			throw new RuntimeException(ioe);
		}
		camera.startPreview();
	}

	final void drawNextFrame()
	{
		// Latches the newest camera image into the external texture. It needs the display context
		// current.
		cameraTexture.updateTexImage();

		drawFrame(0);
	}

	final void releaseCamera()
	{
		// Does nothing once the camera is already released.
		if(camera != null)
		{
			camera.stopPreview();
			camera.release();
			camera = null;
			Log.d("camtex", "releaseCamera -- done");
		}
	}

	private void startRecording()
	{
		// Records at 1280x720, swapped to 720x1280 when the view is taller than wide.
		int recWidth = 1280;
		int recHeight = 720;

		Log.d("camtex", "starting to record");

		if(CameraTexActivity.cameraView.getMeasuredHeight() > CameraTexActivity.cameraView.getMeasuredWidth())
		{
			int c = recWidth;
			recWidth = recHeight;
			recHeight = c;
		}

		int viewWidth = displaySurface.getWidth();
		int viewHeight = displaySurface.getHeight();

		// fit the view's aspect ratio inside the recording frame, centered
		float outputAspect = (float)viewHeight / viewWidth;
		int outWidth, outHeight;
		if(recHeight > recWidth * outputAspect)
		{
			outWidth = recWidth;
			outHeight = (int)(recWidth * outputAspect);
		}
		else
		{
			outWidth = (int)(recHeight / outputAspect);
			outHeight = recHeight;
		}

		int offX = (recWidth - outWidth) / 2;
		int offY = (recHeight - outHeight) / 2;
		viewportRect.set(offX, offY, offX + outWidth, offY + outHeight);
		Log.d("camtex", "Adjusting window " + viewWidth + "x" + viewHeight +
			" to +" + offX + ",+" + offY + " " + viewportRect.width() + "x" + viewportRect.height());

		TextureMovieEncoder movieEncoder;
		try
		{
			movieEncoder = new TextureMovieEncoder(
				recWidth, recHeight,
				4000000,
				outputFile
			);
		}
		catch(IOException ioe)
		{
			throw new RuntimeException(ioe);
		}

		encoderSurface = new WindowSurface(
			eglCore, movieEncoder.getInputSurface(), true
		);
		videoEncoder = new VideoEncoder(movieEncoder);
	}

	/**
	 * The null checks let run() call this during teardown even when nothing was recorded.
	 */
	private void stopRecording()
	{
		if(videoEncoder != null)
		{
			Log.d("camtex", "stopping recorder, mVideoEncoder=" + videoEncoder);
			videoEncoder.stopRecording();
			videoEncoder = null;
		}
		if(encoderSurface != null)
		{
			encoderSurface.release();
			encoderSurface = null;
		}
	}

	/**
	 * Interrupts are swallowed and the wait resumes. It returns once run() has created the
	 * handler, before EGL and the camera exist. Messages posted then are queued until
	 * Looper.loop() starts.
	 */
	public void awaitReady()
	{
		synchronized(readyLock)
		{
			while(!ready)
			{
				try
				{
					readyLock.wait();
				}
				catch(InterruptedException ie)
				{
				}
			}
		}
	}

	public RenderHandler getHandler()
	{
		return handler;
	}

	public void processFrame()
	{
		// Nothing to analyse until the first preview frame has arrived.
		if(previewBuffer == null)
		{
			return;
		}

		// Copying under frameLock keeps onPreviewFrame from swapping previewBuffer mid-copy.
		synchronized(frameLock)
		{
			if(frameCopy == null)
			{
				frameCopy = new byte[frameWidth * frameHeight * 4];
			}

			System.arraycopy(previewBuffer, 0, frameCopy, 0, previewBuffer.length);
		}

		int rotation = CameraTexActivity.displayRotation;
		rotation += CameraTexActivity.cameraOrientation;

		// (displayRotation + cameraOrientation) % 360 maps 90 to 1, 180 to 0, 270 to 3 and
		// anything else to 2. For example, 270+90=360 gives 0, which maps to 2.
		int rotationInt = 2;
		if(rotation % 360 == 90)
		{
			rotationInt = 1;
		}
		if(rotation % 360 == 180)
		{
			rotationInt = 0;
		}
		if(rotation % 360 == 270)
		{
			rotationInt = 3;
		}

		// after repeated failures, try a random orientation half of the time
		if(frameFailCount > 5 && Math.random() < 0.5)
		{
			// r in [0,1) makes r*4-0.5 span [-0.5,3.5), and Math.round yields 0 to 3.
			rotationInt = (int)Math.round(Math.random() * 4.0 - 0.5);
		}

		// stick with the orientation that worked last time
		if(lastRetryRotation != -1)
		{
			// After a success, the same code is reused for every later frame until a failure
			// resets it. A failure leaves it at -1, which is when the random choice above can take
			// effect.
			rotationInt = lastRetryRotation;
		}

		// A zero result counts as a failure and skips the version report.
		if(CameraTexActivity.processframe(frameCopy, frameWidth, frameHeight, 1, rotationInt) == 0)
		{
			frameFailCount++;
			lastRetryRotation = -1;
			return;
		}
		else
		{
			frameFailCount = 0;
			lastRetryRotation = rotationInt;
		}

		// Static, so it runs once per process, after the first successful frame. The version falls
		// back to "x" if the lookup throws.
		if(!versionReported)
		{
			versionReported = true;

			String version = "x";

			try
			{
				PackageInfo pInfo = AppInfo.mainActivity.getPackageManager().getPackageInfo(AppInfo.mainActivity.getPackageName(), 0);
				version = pInfo.versionName;
			}
			catch(Exception ignored)
			{
			}

			Network.startDownload("http://metrics.example/presnull?appkey=YOUR_APP_KEY&ver=" + version + "&ffc=1", -1);
		}
	}

	@Override
	public void run()
	{
		Log.d("camtex", "looper start");
		// The handler must be made after Looper.prepare() so that it binds to this thread's queue.
		Looper.prepare();
		handler = new RenderHandler(this);
		synchronized(readyLock)
		{
			ready = true;
			readyLock.notify();
		}

		eglCore = new EglCore(null, 2);
		Log.d("camtex", "GL version: " + eglCore.getGlVersion());

		// Blitting needs GL 3, and older contexts draw each frame twice.
		if(eglCore.getGlVersion() >= 3)
		{
			setRecordMethod(RECMETHOD_BLIT_FRAMEBUFFER);
		}
		else
		{
			setRecordMethod(RECMETHOD_DRAW_TWICE);
		}

		openCamera(1280, 720, 30);

		Looper.loop();

		Log.d("camtex", "looper quit");
		// The camera is released and a running recording finished before GL is torn down, and
		// ready is cleared last.
		releaseCamera();
		stopRecording();
		releaseGl();
		eglCore.release();

		synchronized(readyLock)
		{
			ready = false;
		}
	}

	@Override public void onFrameAvailable(SurfaceTexture s)
	{
		// May be called off this thread, so it only posts a message and leaves the GL work to the
		// handler.
		handler.sendFrameAvailable();
	}

	@Override
	public void onPreviewFrame(byte[] frame, Camera camera)
	{
		// Camera callbacks arrive on the looper of the thread that called Camera.open, which is
		// this thread.
		if(frame != null)
		{
			camera.getParameters().getPreviewFormat();
			Camera.Size previewSize = camera.getParameters().getPreviewSize();

			synchronized(frameLock)
			{
				if(previewBuffer == null)
				{
					previewBuffer = new byte[frame.length];
				}

				// A size change gives a new array, and that array is what goes back to the camera
				// as a buffer.
				if(previewBuffer.length != frame.length)
				{
					previewBuffer = new byte[frame.length];
				}

				// hand the previous buffer back to the camera for reuse
				byte[] freeBuffer = previewBuffer;
				previewBuffer = frame;

				// Dimensions come from the current parameters on each frame, so processFrame sees
				// the size matching previewBuffer.
				frameWidth = previewSize.width;
				frameHeight = previewSize.height;
				this.camera.addCallbackBuffer(freeBuffer);
			}
		}
	}
}
