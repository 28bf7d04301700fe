package com.pelmerio.bricks3dengine.extras.font;

/**
 * Maps a component point to (x*xScale + y*scale10 + dx, x*scale01 + y*yScale + dy), as the font
 * format defines scale01 and scale10; the defaults are the identity.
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
