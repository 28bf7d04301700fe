/*
 * Two uncompressed pixel formats, three or four bytes per pixel; Texture defaults to RGBA8.
 */
package com.pelmerio.bricks3dengine.texture;

/**
 * Pixel formats of texture data; bytesPerPixel is the size of one pixel in a DataTexture.
 */
public enum Format {
    RGB8(3),
    RGBA8(4);

    public final int bytesPerPixel;

    Format(int bytesPerPixel) {
        this.bytesPerPixel = bytesPerPixel;
    }
}
