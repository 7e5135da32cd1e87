/*
 * A WebView that paints its page into a Surface handed over through setSurface, so the GL side can
 * use the result as a texture. Each invalidation redraws the page into that surface and asks the
 * render thread for a frame. getTextureId reports the texture only once markReady has been called
 * and at least one draw has completed, and returns -1 before that.
 */
package com.syvara.gu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebOverlay extends WebView implements RenderTarget {

    private Surface surface = null;
    private SurfaceTexture surfaceTexture = null;
    private int textureId = -1;
    private boolean drawing = false;
    private boolean drawn = false;
    private boolean ready = false;
	private int width;
	private int height;
	
    /**
     * width and height are density-independent: the texture size is scaled by density, so 300 at
     * density 2.0 gives 600, while the layout params keep the unscaled values.
     */
    public WebOverlay(Context context, int width, int height) {
        super(context);

		setWebChromeClient(new WebChromeClient(){
		});
		
		setWebViewClient(new WebViewClient());

		float density = AppInfo.mainActivity.getResources().getDisplayMetrics().density;
        this.width  = (int)(width*density);
        this.height = (int)(height*density);

		setLayoutParams(new ViewGroup.LayoutParams(width, height));
    }
	
	@Override
    public void markReady() {
		ready = true;
	}
	
	@Override
    public void setSurface(Surface surface, SurfaceTexture surfaceTexture, int textureId) {
        this.surface = surface;
        this.surfaceTexture = surfaceTexture;
        this.textureId = textureId;
	}
	
	@Override
	public Surface getSurface() {
        return surface;
	}
	
	@Override
	public SurfaceTexture getSurfaceTexture() {
		return surfaceTexture;		
	}
	
	@Override
    public int getTextureId() {
        return (drawn && ready) ? textureId : -1;
    }
	
	@Override
	public int getTextureHeight() {
		return height;
	}
	
	@Override
	public int getTextureWidth() {
		return width;
	}
	
	@Override
    public void drawToSurface() {
		if( surface != null ) {
			try {
				Canvas canvas = surface.lockCanvas(null);
				if( canvas == null ) {
					Log.d("glsupport", "CANVAS IS NULL");
				}
				// Translating by the negative scroll offset puts the visible part of the page at
				// the surface origin; with scrollY 400, content at y 400 lands at y 0.
				canvas.translate(-getScrollX(), -getScrollY());
				super.draw(canvas);
				drawn = true;
				surface.unlockCanvasAndPost(canvas);
				GUSurfaceView.theThread.requestRender();
            }
            catch(Exception e) {
				e.printStackTrace();
			}			
		}
	}

    /**
     * The drawing flag turns any nested invalidate during the redraw into a no-op, so one
     * invalidation produces one draw into the surface.
     */
    @Override
    public void invalidate(int l, int t, int r, int b) {
        if( !drawing ) {
            drawing = true;
            drawToSurface();
            GUSurfaceView.theThread.requestRender();
            super.invalidate();
            drawing = false;
        }
    }
	
}
