/*
 * Interface for an offscreen draw target: it is given a Surface, its SurfaceTexture and a texture
 * id, and draws itself into that Surface in drawToSurface.
 */
package com.syvara.gu;

import android.graphics.SurfaceTexture;
import android.view.Surface;

interface RenderTarget {

    public void markReady();

    public void setSurface(Surface surface, SurfaceTexture mSurfaceTexture, int textureId);

    public Surface getSurface();

    public SurfaceTexture getSurfaceTexture();

    public int getTextureId();

    public int getTextureWidth();

    public int getTextureHeight();

    public void drawToSurface();

}
