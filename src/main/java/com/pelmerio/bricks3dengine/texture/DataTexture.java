/*
 * Texture backed by a direct byte buffer that is sized once from width, height and format, so it
 * cannot change size later. Pixels are read and written with absolute indices, which never move
 * the buffer's position. The static helpers build palettes and stripe patterns through setPixel.
 */
package com.pelmerio.bricks3dengine.texture;

import java.nio.ByteBuffer;

/**
 * A texture whose pixels are kept in a byte buffer, rows from y = 0, in RGB8 or RGBA8. Call
 * invalidate after changing pixels.
 */
public class DataTexture extends Texture {

    private final ByteBuffer data;

    public DataTexture(int width, int height, Format format) {
        this.width = width;
        this.height = height;
        setFormat(format);
        // allocateDirect gives zeroed bytes, so every pixel starts black, and transparent in
        // RGBA8; for example, 4 x 2 in RGB8 is 24 bytes.
        this.data = ByteBuffer.allocateDirect(width * height * format.bytesPerPixel);
    }

    /**
     * Copies the pixels and settings of source.
     */
    public DataTexture(DataTexture source) {
        this(source.width, source.height, source.getFormat());
        // put copies from the source's position to its limit, so the source is rewound first and
        // rewound again afterwards so it is left at 0.
        source.data.rewind();
        data.put(source.data).rewind();
        source.data.rewind();
        offset.copy(source.offset);
        scale.copy(source.scale);
        setMinFilter(source.getMinFilter());
        setMagFilter(source.getMagFilter());
        setWrapModeS(source.getWrapModeS());
        setWrapModeT(source.getWrapModeT());
        setFlipY(source.isFlipY());
    }

    public ByteBuffer getData() {
        return data;
    }

    /**
     * color is 0xAARRGGBB; the alpha byte is kept only in RGBA8.
     */
    public void setPixel(int x, int y, int color) {
        final int bytes = getFormat().bytesPerPixel;
        // For example, x 2, y 1, width 4 in RGBA8 gives (1 * 4 + 2) * 4 = 24, so the pixel is
        // bytes 24 to 27 in R, G, B, A order; an out-of-range pixel makes the buffer throw.
        final int index = (y * width + x) * bytes;
        data.put(index, (byte) (color >> 16));
        data.put(index + 1, (byte) (color >> 8));
        data.put(index + 2, (byte) color);
        if (bytes == 4) data.put(index + 3, (byte) (color >>> 24));
    }

    /**
     * Returns 0xAARRGGBB; alpha is 0xFF in RGB8.
     */
    public int getPixel(int x, int y) {
        final int bytes = getFormat().bytesPerPixel;
        final int index = (y * width + x) * bytes;
        // & 0xFF undoes the sign extension of Java's signed byte.
        final int alpha = bytes == 4 ? data.get(index + 3) & 0xFF : 0xFF;
        return alpha << 24 | (data.get(index) & 0xFF) << 16 | (data.get(index + 1) & 0xFF) << 8
                | (data.get(index + 2) & 0xFF);
    }

    /**
     * One RGB8 pixel per color, in a single row, with nearest filtering.
     */
    public static DataTexture fromColors(int[] colors) {
        return fromColors(colors.length, colors);
    }

    /**
     * RGB8 palette of width pixels per row, filled row by row with the colors; pixels past the
     * colors stay black. Nearest filtering.
     */
    public static DataTexture fromColors(int width, int[] colors) {
        // The row count is rounded up: 5 colors at width 4 give (5 + 3) / 4 = 2 rows, with 3 black
        // pixels left over. width must be at least 1.
        final int height = Math.max(1, (colors.length + width - 1) / width);
        final DataTexture texture = new DataTexture(width, height, Format.RGB8);
        for (int i = 0; i < colors.length; i++) {
            texture.setPixel(i % width, i / width, colors[i]);
        }
        texture.setFilter(Filter.NEAREST);
        return texture;
    }

    public static DataTexture createStripeTexture(int stripeWidth, int size, int color1, int color2) {
        return createStripeTexture(stripeWidth, size, color1, color2, false);
    }

    /**
     * size x size RGBA8 texture of alternating color1 and color2 stripes, stripeWidth pixels
     * wide; vertical, or diagonal (45°) when diagonal is true.
     */
    public static DataTexture createStripeTexture(int stripeWidth, int size, int color1, int color2,
                                                  boolean diagonal) {
        final DataTexture texture = new DataTexture(size, size, Format.RGBA8);
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // For example, with stripeWidth 4, columns 0 to 3 get color1 and 4 to 7 get
                // color2; with diagonal, x + y shifts the stripes one pixel per row. stripeWidth
                // must be at least 1.
                final int band = ((diagonal ? x + y : x) / stripeWidth) % 2;
                texture.setPixel(x, y, band == 0 ? color1 : color2);
            }
        }
        return texture;
    }
}
