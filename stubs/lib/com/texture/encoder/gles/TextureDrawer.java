// Stand-in for the texture-encoder library's TextureDrawer, written for this project.
package com.texture.encoder.gles;

import com.texture.encoder.ContrastBuffer;

/**
 * Holds the texture to draw and the shape to draw it on. This project draws the texture itself
 * (natively), so the stand-in only carries the texture id.
 */
public class TextureDrawer {
    /** Texture name set by {@link #setTextureId(int)}; 0 until then. */
    public int textureId;

    private final ContrastBuffer shape;

    public TextureDrawer(ContrastBuffer shape) {
        this.shape = shape;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }
}
