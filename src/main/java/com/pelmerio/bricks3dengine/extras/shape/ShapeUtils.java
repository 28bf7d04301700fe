/*
 * Polygon tests on point lists that close implicitly from the last point back to the first.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.List;

/**
 * Polygon helpers for shapes.
 */
public abstract class ShapeUtils {

    /**
     * Signed area (shoelace formula); positive when the points run counterclockwise in a y-up
     * frame.
     */
    public static float area(List<Vector2> contour) {
        float area = 0;
        // p starts at the last index, so the closing edge is summed too, and an empty list gives
        // 0. Example: (0,0), (1,0), (1,1), (0,1) gives 1.
        for (int p = contour.size() - 1, q = 0; q < contour.size(); p = q++) {
            area += contour.get(p).x * contour.get(q).y - contour.get(q).x * contour.get(p).y;
        }
        return area * 0.5f;
    }

    public static boolean isClockwise(List<Vector2> points) {
        // A zero area, from fewer than three points or a flat polygon, reads as not clockwise.
        return area(points) < 0;
    }

    /**
     * Even-odd ray casting test.
     */
    public static boolean isPointInPolygon(Vector2 point, List<Vector2> polygon) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Vector2 a = polygon.get(i), b = polygon.get(j);
            // The half-open y test skips horizontal edges and keeps b.y - a.y nonzero. Each edge
            // crossed to the right of the point flips inside.
            if ((a.y > point.y) != (b.y > point.y)
                    && point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }
}
