package com.pelmerio.bricks3dengine.extras.font;

/**
 * Maps a component point to (x*xScale + y*scale01 + dx, x*scale10 + y*yScale + dy); the defaults
 * are the identity.
 */
public class GlyphComponent {
    protected int glyphIndex;
    protected int dx;
    protected int dy;
    protected float xScale = 1;
    protected float yScale = 1;
    protected float scale01;
    protected float scale10;
}
