// Stand-in for the texture-encoder library's ContrastBuffer, written for this project.
package com.texture.encoder;

import com.texture.encoder.gles.GlUtil;
import com.texture.encoder.gles.ProgramType;

import java.nio.FloatBuffer;

/**
 * Vertex and texture coordinates of a shape drawn as a GL_TRIANGLE_STRIP. The only shape is
 * {@link ProgramType#RECTANGLE}: a quad covering the whole viewport (-1..1) with texture
 * coordinates 0..1.
 */
public class ContrastBuffer {
    private static final int SIZEOF_FLOAT = 4;
    private static final int COORDS_PER_VERTEX = 2;

    // bottom-left, bottom-right, top-left, top-right
    private static final float[] RECT_VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] RECT_TEX_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

    private final FloatBuffer vertexArray;
    private final FloatBuffer texCoordArray;
    private final int vertexCount;

    public ContrastBuffer(ProgramType shape) {
        if (shape != ProgramType.RECTANGLE) {
            throw new IllegalArgumentException("unknown shape " + shape);
        }
        vertexArray = GlUtil.createFloatBuffer(RECT_VERTICES);
        texCoordArray = GlUtil.createFloatBuffer(RECT_TEX_COORDS);
        vertexCount = RECT_VERTICES.length / COORDS_PER_VERTEX;
    }

    public FloatBuffer getVertexArray() {
        return vertexArray;
    }

    public FloatBuffer getTexCoordArray() {
        return texCoordArray;
    }

    public int getVertexCount() {
        return vertexCount;
    }

    public int getCoordsPerVertex() {
        return COORDS_PER_VERTEX;
    }

    /** Bytes between consecutive vertices in {@link #getVertexArray()}. */
    public int getVertexStride() {
        return COORDS_PER_VERTEX * SIZEOF_FLOAT;
    }

    /** Bytes between consecutive entries in {@link #getTexCoordArray()}. */
    public int getTexCoordStride() {
        return 2 * SIZEOF_FLOAT;
    }
}
