// Stand-in for the texture-encoder library's Blitter, written for this project.
package com.texture.encoder.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.texture.encoder.ContrastBuffer;

/**
 * Draws a GL_TEXTURE_2D texture over the whole viewport. Construct and use it on the thread
 * whose EGL context is current.
 */
public class Blitter {
    private static final String VERTEX_SHADER = """
        uniform mat4 uMVPMatrix;
        uniform mat4 uTexMatrix;
        attribute vec4 aPosition;
        attribute vec4 aTextureCoord;
        varying vec2 vTextureCoord;
        void main() {
            gl_Position = uMVPMatrix * aPosition;
            vTextureCoord = (uTexMatrix * aTextureCoord).xy;
        }
        """;
    private static final String FRAGMENT_SHADER = """
        precision mediump float;
        varying vec2 vTextureCoord;
        uniform sampler2D sTexture;
        void main() { gl_FragColor = texture2D(sTexture, vTextureCoord); }
        """;

    private final ContrastBuffer quad = new ContrastBuffer(ProgramType.RECTANGLE);
    private final float[] identity = new float[16];
    private final int program;
    private final int aPosition;
    private final int aTextureCoord;
    private final int uMVPMatrix;
    private final int uTexMatrix;
    private final int sTexture;

    public Blitter() {
        Matrix.setIdentityM(identity, 0);
        program = GlUtil.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        aPosition = attribLocation("aPosition");
        aTextureCoord = attribLocation("aTextureCoord");
        uMVPMatrix = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        sTexture = GLES20.glGetUniformLocation(program, "sTexture");
        GlUtil.checkGlError("glGetUniformLocation");
    }

    private int attribLocation(String name) {
        int location = GLES20.glGetAttribLocation(program, name);
        GlUtil.checkGlError("glGetAttribLocation " + name);
        if (location < 0) {
            throw new RuntimeException("no attribute " + name + " in program");
        }
        return location;
    }

    /** Draws a GL_TEXTURE_2D texture over the viewport, its coordinates mapped by texMatrix. */
    public void drawFrame(int texture, float[] texMatrix) {
        GlUtil.checkGlError("blit start");
        GLES20.glUseProgram(program);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
        GLES20.glUniform1i(sTexture, 0);
        GLES20.glUniformMatrix4fv(uMVPMatrix, 1, false, identity, 0);
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, quad.getCoordsPerVertex(), GLES20.GL_FLOAT, false,
                quad.getVertexStride(), quad.getVertexArray());
        GLES20.glEnableVertexAttribArray(aTextureCoord);
        GLES20.glVertexAttribPointer(aTextureCoord, 2, GLES20.GL_FLOAT, false,
                quad.getTexCoordStride(), quad.getTexCoordArray());
        GlUtil.checkGlError("blit setup");

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, quad.getVertexCount());
        GlUtil.checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTextureCoord);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
    }
}
