/*
 * Holds one TrueType glyph's outline and metrics and turns the outline into a Shape. generateShape
 * walks the flat point list and cuts it into contours at points flagged lastPointOfContour. It
 * hands each index range to appendContour, which emits moveTo, lineTo and quadraticCurveTo calls
 * with every coordinate scaled and then offset.
 */
package com.pelmerio.bricks3dengine.extras.font;

import com.pelmerio.bricks3dengine.extras.shape.Shape;

import java.util.ArrayList;

/**
 * TrueType glyph: its outline points (quadratic contours), bounds and advance width, in font
 * units.
 */
public class Glyph {
    /**
     * All contours' points in one list, in order; each contour ends at a point flagged
     * lastPointOfContour.
     */
    protected final ArrayList<GlyphPoint> points = new ArrayList<>();
    protected ArrayList<GlyphComponent> components;
    protected boolean composite;
    protected short xMin, yMin, xMax, yMax;
    protected int advanceWidth;

    public int getAdvanceWidth() {
        return advanceWidth;
    }

    /**
     * Builds the outline as one shape with a contour per glyph contour, scaled by scale and moved
     * by (x, y). Between two off-curve points the on-curve midpoint is implied.
     */
    public Shape generateShape(float scale, float x, float y) {
        Shape shape = new Shape();
        int start = 0;
        for (int i = 0; i < points.size(); i++) {
            // A point ends a contour when it is flagged, and the final point always ends one, so
            // an unflagged tail is still drawn.
            if (!points.get(i).lastPointOfContour && i < points.size() - 1) continue;
            appendContour(shape, start, i, scale, x, y);
            start = i + 1;
        }
        return shape;
    }

    private void appendContour(Shape shape, int first, int last, float scale, float x, float y) {
        int count = last - first + 1;
        // A single point encloses nothing, so it draws nothing.
        if (count < 2) return;
        // Starts on an on-curve point, or on the midpoint of the first two when there is none.
        int begin = 0;
        while (begin < count && !points.get(first + begin).onCurve) begin++;
        float startX, startY;
        if (begin < count) {
            GlyphPoint p = points.get(first + begin);
            startX = p.x;
            startY = p.y;
        } else {
            // Every point is off-curve here, so the contour starts at the implied midpoint of
            // points 0 and 1; the walk then runs from index 1, ends on point 0, and the closing
            // curve after the loop returns to that midpoint.
            begin = 0;
            startX = (points.get(first).x + points.get(first + 1).x) / 2f;
            startY = (points.get(first).y + points.get(first + 1).y) / 2f;
        }
        shape.moveTo(startX * scale + x, startY * scale + y);
        GlyphPoint control = null;
        // Visits the count points after begin with wraparound, so with an on-curve start the last
        // step lands back on it and closes the contour.
        for (int k = 1; k <= count; k++) {
            GlyphPoint p = points.get(first + (begin + k) % count);
            if (!p.onCurve) {
                // Two off-curve points in a row make a curve to their midpoint; for example,
                // controls (0,0) and (10,4) end a curve at (5,2).
                if (control != null) {
                    float mx = (control.x + p.x) / 2f, my = (control.y + p.y) / 2f;
                    shape.quadraticCurveTo(control.x * scale + x, control.y * scale + y, mx * scale + x, my * scale + y);
                }
                control = p;
            } else if (control != null) {
                shape.quadraticCurveTo(control.x * scale + x, control.y * scale + y, p.x * scale + x, p.y * scale + y);
                control = null;
            } else {
                shape.lineTo(p.x * scale + x, p.y * scale + y);
            }
        }
        // A contour that ends on an off-curve point closes with a curve back to the start point.
        if (control != null) {
            shape.quadraticCurveTo(control.x * scale + x, control.y * scale + y, startX * scale + x, startY * scale + y);
        }
    }
}
