// Stand-in for the texture-encoder library's ExternalTexture, written for this project.
package com.texture.encoder.gles;

import android.opengl.GLES20;

/** A GL texture object bound to a {@link TextureTarget}. Use on the thread owning the context. */
public class ExternalTexture {
    private final TextureTarget target;
    private int textureId;

    public ExternalTexture(TextureTarget target) {
        this.target = target;
    }

    /**
     * Generates a texture, binds it to the target, sets linear filtering and clamp-to-edge
     * wrapping, and returns its name.
     */
    public int createTextureObject() {
        int[] names = new int[1];
        GLES20.glGenTextures(1, names, 0);
        GlUtil.checkGlError("glGenTextures");
        textureId = names[0];

        int glTarget = target.getGlTarget();
        GLES20.glBindTexture(glTarget, textureId);
        GlUtil.checkGlError("glBindTexture " + textureId);

        GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(glTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GlUtil.checkGlError("glTexParameter");
        return textureId;
    }

    /** Deletes the texture made by {@link #createTextureObject()}, if any. */
    public void release() {
        if (textureId != 0) {
            GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
            textureId = 0;
        }
    }
}
