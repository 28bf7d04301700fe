/*
 * Keeps a list of hole shapes beside the path's curves. toShapes cuts the curves into one Shape
 * per contour and samples each into a point polygon. It then finds which contours hold each one's
 * first point and returns the solid contours with the others attached as their holes.
 * getHolesPoints samples the holes into point lists.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

/**
 * Path that can have holes. A shape drawn with several contours (e.g. a glyph or an SVG path) is
 * split by toShapes into solid shapes with their holes.
 */
public class Shape extends Path {

    protected ArrayList<Shape> holes = new ArrayList<>();

    /**
     * Keeps the given list itself, so later changes to that list show in this shape.
     */
    public Shape setHoles(ArrayList<Shape> holes) {
        this.holes = holes;
        return this;
    }

    public Shape rect(float x, float y, float width, float height) {
        moveTo(x, y);
        lineTo(x + width, y);
        lineTo(x + width, y + height);
        lineTo(x, y + height);
        // Corners run from (x, y) along x first, which with positive sizes is counterclockwise in
        // a y-up frame.
        closePath();
        return this;
    }

    public ArrayList<ArrayList<Vector2>> getHolesPoints(int divisions) {
        ArrayList<ArrayList<Vector2>> points = new ArrayList<>();
        for (Shape hole : holes) {
            points.add(hole.getPoints(divisions));
        }
        return points;
    }

    /**
     * Splits the contours into solid shapes and holes: a contour inside an odd number of others
     * is a hole of the smallest contour that holds it. A single contour gives this shape.
     */
    public ArrayList<Shape> toShapes() {
        ArrayList<Shape> shapes = new ArrayList<>();
        if (contourStarts.isEmpty()) {
            shapes.add(this);
            // No recorded contour start means one contour, so this shape comes back unchanged,
            // with its holes.
            return shapes;
        }
        int count = contourStarts.size() + 1;
        ArrayList<Shape> contours = new ArrayList<>(count);
        ArrayList<ArrayList<Vector2>> polygons = new ArrayList<>(count);
        for (int c = 0; c < count; c++) {
            int from = c == 0 ? 0 : contourStarts.get(c - 1);
            // contourStarts holds where each contour after the first begins. Contour c runs from
            // its own start to the next one's, and the last contour runs to the end of curves.
            int to = c == count - 1 ? curves.size() : contourStarts.get(c);
            Shape contour = new Shape();
            // The new contour shares the curve objects and starts with no holes.
            contour.curves.addAll(curves.subList(from, to));
            contours.add(contour);
            polygons.add(getPoints(from, to, 12));
        }
        int[] owner = new int[count];
        boolean[] solid = new boolean[count];
        for (int c = 0; c < count; c++) {
            int depth = 0;
            owner[c] = -1;
            float ownerArea = Float.MAX_VALUE;
            for (int o = 0; o < count; o++) {
                if (o == c || polygons.get(c).isEmpty()) continue;
                // Only the contour's first point is tested, so contours that cross each other are
                // placed by that point alone.
                if (ShapeUtils.isPointInPolygon(polygons.get(c).get(0), polygons.get(o))) {
                    depth++;
                    float area = Math.abs(ShapeUtils.area(polygons.get(o)));
                    // The holder with the smallest absolute area is the nearest enclosing one.
                    // Example: nested rings A, B, C, D give D depth 3, so D becomes a hole of C,
                    // which has depth 2 and is solid.
                    if (area < ownerArea) {
                        ownerArea = area;
                        owner[c] = o;
                    }
                }
            }
            solid[c] = depth % 2 == 0;
        }
        for (int c = 0; c < count; c++) {
            if (solid[c]) shapes.add(contours.get(c));
        }
        for (int c = 0; c < count; c++) {
            // Each hole joins its owner's hole list, which started empty with the new contour.
            if (!solid[c] && owner[c] >= 0) contours.get(owner[c]).holes.add(contours.get(c));
        }
        return shapes;
    }
}
