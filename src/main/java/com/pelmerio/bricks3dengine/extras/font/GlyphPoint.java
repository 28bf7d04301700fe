/*
 * Holds one outline point; Glyph reads its coordinates and flags to trace contours.
 */
package com.pelmerio.bricks3dengine.extras.font;

/**
 * Outline point of a TrueType glyph, in font units.
 */
public class GlyphPoint {
    protected short x;
    protected short y;
    protected boolean onCurve;
    protected boolean lastPointOfContour;
}
