// Stand-in for the texture-encoder library's TextureTarget, written for this project.
package com.texture.encoder.gles;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/** Texture binding targets. */
public enum TextureTarget {
    /** External texture, as a SurfaceTexture (e.g. the camera's) fills. */
    TEXTURE_EXT(GLES11Ext.GL_TEXTURE_EXTERNAL_OES),
    TEXTURE_2D(GLES20.GL_TEXTURE_2D);

    private final int glTarget;

    TextureTarget(int glTarget) {
        this.glTarget = glTarget;
    }

    /** The GL enum to bind textures of this kind to. */
    public int getGlTarget() {
        return glTarget;
    }
}
