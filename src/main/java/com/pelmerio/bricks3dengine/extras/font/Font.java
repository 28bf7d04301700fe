/*
 * Holds parsed font metrics and glyphs and lays out text with them. Characters map through
 * glyphIndices to entries of glyphs. Each layout method scales font units by fontSize /
 * unitsPerEm, trims the text and moves a pen right by each glyph's advance width. A newline resets
 * x to zero and, where y is tracked, lowers it by one line height. Characters with no glyph are
 * skipped without advancing the pen.
 */
package com.pelmerio.bricks3dengine.extras.font;

import com.pelmerio.bricks3dengine.core.SparseIntArray;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.math.Box2;

import java.util.ArrayList;

public class Font {

    protected String fullName = "";
    protected Glyph[] glyphs;
    /**
     * Maps character codes to indices into glyphs.
     */
    protected SparseIntArray glyphIndices;
    /**
     * Design units per em; dividing fontSize by it gives the scale for every metric.
     */
    protected int unitsPerEm;
    protected short ascender;
    protected short descender;
    protected short numberOfHMetrics;

    /**
     * Yields null when the mapped index falls outside glyphs, which makes callers skip the
     * character.
     */
    public Glyph getGlyphAt(char c) {
        int index = glyphIndices.get(c);
        if (index >= 0 && index < glyphs.length) {
            return glyphs[index];
        }
        return null;
    }

    public int getUnitsPerEm() {
        return unitsPerEm;
    }

    public short getAscender() {
        return ascender;
    }

    public short getDescender() {
        return descender;
    }

    public String getFullName() {
        return fullName;
    }

    /**
     * For example, fontSize 24 with unitsPerEm 2048 scales by 0.01171875, and the second line
     * starts at y = -lineHeight.
     */
    public ArrayList<Shape> generateShapes(String text, float fontSize) {
        text = text.trim();

        ArrayList<Shape> shapes = new ArrayList<>();

        float scaleRatio = fontSize / unitsPerEm;
        float lineHeight = getLineHeight(fontSize);

        float x = 0, y = 0;

        for (int i = 0, length = text.length(); i < length; i++) {
            char c = text.charAt(i);

            if (c == '\n') {
                y -= lineHeight;
                x = 0;
                continue;
            }

            Glyph glyph = getGlyphAt(c);

            if (glyph != null) {
                shapes.addAll(glyph.generateShape(scaleRatio, x, y).toShapes());

                x += glyph.advanceWidth * scaleRatio;
            }
        }

        return shapes;
    }

    /**
     * Tracks the widest line, checking after every character. If the trimmed text is empty the
     * loop never runs and the result stays -Float.MAX_VALUE.
     */
    public float measureText(String text, float fontSize) {
        text = text.trim();

        float maxWidth = -Float.MAX_VALUE;
        float scaleRatio = fontSize / unitsPerEm;
        float x = 0;

        for (int i = 0, length = text.length(); i < length; i++) {
            char c = text.charAt(i);

            if (c == '\n') {
                x = 0;
            } else {
                Glyph glyph = getGlyphAt(c);

                if (glyph != null) {
                    x += glyph.advanceWidth * scaleRatio;
                }
            }

            maxWidth = Math.max(x, maxWidth);
        }

        return maxWidth;
    }

    public float getLineHeight(float fontSize) {
        float scaleRatio = fontSize / unitsPerEm;
        // A negative descender adds to the height: ascender 1900, descender -500, unitsPerEm 2048
        // and fontSize 20 give 2400 * 20 / 2048 = 23.4375.
        return (ascender - descender) * scaleRatio;
    }

    public Box2 computeBoundingBox(String text, float fontSize) {
        return computeBoundingBox(text, fontSize, new Box2());
    }

    /**
     * Resets the box, then grows it by each glyph's scaled bounds offset by the pen position.
     * Passing a box lets callers reuse one instead of allocating.
     */
    public Box2 computeBoundingBox(String text, float fontSize, Box2 box) {
        box.makeEmpty();

        text = text.trim();

        float scaleRatio = fontSize / unitsPerEm;
        float lineHeight = getLineHeight(fontSize);

        float x = 0, y = 0;

        for (int i = 0, length = text.length(); i < length; i++) {
            char c = text.charAt(i);

            if (c == '\n') {
                y -= lineHeight;
                x = 0;
                continue;
            }

            Glyph glyph = getGlyphAt(c);

            if (glyph != null) {
                box.min.x = Math.min(box.min.x, glyph.xMin * scaleRatio + x);
                box.min.y = Math.min(box.min.y, glyph.yMin * scaleRatio + y);
                box.max.x = Math.max(box.max.x, glyph.xMax * scaleRatio + x);
                box.max.y = Math.max(box.max.y, glyph.yMax * scaleRatio + y);

                x += glyph.advanceWidth * scaleRatio;
            }
        }

        return box;
    }
}
