// Stand-in for the texture-encoder library's ProgramType, written for this project.
package com.texture.encoder.gles;

/** Shapes a ContrastBuffer can hold; this stand-in knows only the full-viewport rectangle. */
public enum ProgramType {
    RECTANGLE
}
