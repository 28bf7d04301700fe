/*
 * Turns shapes into a non-indexed extruded mesh. Each shape's outline and holes are sampled into
 * contours, and the holes are spliced into the outline to form one polygon. That polygon is
 * ear-clipped into the caps, and every contour edge becomes two wall triangles. Cap UVs use one
 * bounding box shared by all shapes, and normals come from computeVertexNormals over the finished
 * positions.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Shapes drawn on XY and extruded from z = 0 to z = depth, holes included: a cap facing -Z at
 * z = 0, one facing +Z at z = depth and flat-shaded side walls. A depth of 0 gives only the -Z
 * cap. UVs map each cap to the shapes' bounds and run along the outline on the walls.
 */
public class ShapeGeometry extends Geometry {

    /**
     * Extrusion settings.
     */
    public static class Options {
        /**
         * Extrusion length along +Z; a value of 0 gives the single flat cap.
         */
        public float depth;
        /**
         * Passed to getPoints and getHolesPoints as the sampling count for curves.
         */
        public int curveSegments;
        /**
         * When false, UVs are still built but are not set on the geometry.
         */
        public boolean useUVs = true;

        public Options(float depth, int curveSegments) {
            this.depth = depth;
            this.curveSegments = curveSegments;
        }
    }

    public ShapeGeometry(Shape shape, float depth, int curveSegments) {
        this(list(shape), new Options(depth, curveSegments));
    }

    public ShapeGeometry(ArrayList<Shape> shapes, float depth, int curveSegments) {
        this(shapes, new Options(depth, curveSegments));
    }

    public ShapeGeometry(ArrayList<Shape> shapes, Options options) {
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        ArrayList<ArrayList<ArrayList<Vector2>>> contours = new ArrayList<>();
        for (Shape shape : shapes) {
            ArrayList<ArrayList<Vector2>> shapeContours = new ArrayList<>();
            // The outline runs counterclockwise and the holes clockwise.
            shapeContours.add(contour(shape.getPoints(options.curveSegments), false));
            for (ArrayList<Vector2> hole : shape.getHolesPoints(options.curveSegments)) {
                shapeContours.add(contour(hole, true));
            }
            // Only outline points feed the bounds, which span all shapes together.
            for (Vector2 point : shapeContours.get(0)) {
                minX = Math.min(minX, point.x);
                minY = Math.min(minY, point.y);
                maxX = Math.max(maxX, point.x);
                maxY = Math.max(maxY, point.y);
            }
            contours.add(shapeContours);
        }
        // A flat or empty extent falls back to 1, so the cap UV divisions stay finite.
        float width = maxX > minX ? maxX - minX : 1, height = maxY > minY ? maxY - minY : 1;
        float depth = options.depth;
        FloatList positions = new FloatList(), uvs = new FloatList();
        for (ArrayList<ArrayList<Vector2>> shapeContours : contours) {
            ArrayList<Vector2> polygon = mergeHoles(shapeContours);
            for (int[] t : triangulate(polygon)) {
                // The bottom cap swaps two corners of each triangle, so it winds clockwise seen
                // from +Z and faces -Z. The top cap keeps the counterclockwise order and faces +Z.
                addCap(positions, uvs, polygon, t[0], t[2], t[1], 0, minX, minY, width, height);
                if (depth != 0) addCap(positions, uvs, polygon, t[0], t[1], t[2], depth, minX, minY, width, height);
            }
            // With zero depth the walls would have no area, so they are skipped.
            if (depth == 0) continue;
            for (ArrayList<Vector2> contour : shapeContours) {
                float length = 0, perimeter = 0;
                // The perimeter is summed first so that u can be normalised to 0..1 along the
                // contour.
                for (int i = 0; i < contour.size(); i++) perimeter += distance(contour.get(i), contour.get((i + 1) % contour.size()));
                for (int i = 0; i < contour.size(); i++) {
                    Vector2 a = contour.get(i), b = contour.get((i + 1) % contour.size());
                    // u is the distance walked along the contour divided by the perimeter. On a
                    // unit square (perimeter 4), the second edge spans u from 0.25 to 0.5.
                    float u0 = length / perimeter;
                    length += distance(a, b);
                    float u1 = length / perimeter;
                    // Each edge a-b gives triangles a-b-b' and a-b'-a', whose normal points to the
                    // right of the edge direction. That is out of the solid both for a
                    // counterclockwise outline and for a clockwise hole.
                    addVertex(positions, uvs, a, 0, u0, 0);
                    addVertex(positions, uvs, b, 0, u1, 0);
                    addVertex(positions, uvs, b, depth, u1, 1);
                    addVertex(positions, uvs, a, 0, u0, 0);
                    addVertex(positions, uvs, b, depth, u1, 1);
                    addVertex(positions, uvs, a, depth, u0, 1);
                }
            }
        }
        setVertices(positions.toArray());
        if (options.useUVs) setUVs(uvs.toArray());
        computeVertexNormals();
    }

    private static ArrayList<Shape> list(Shape shape) {
        ArrayList<Shape> shapes = new ArrayList<>(1);
        shapes.add(shape);
        return shapes;
    }

    private static float distance(Vector2 a, Vector2 b) {
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }

    // Drops the closing point that repeats the first one and sets the winding.
    private static ArrayList<Vector2> contour(ArrayList<Vector2> points, boolean clockwise) {
        ArrayList<Vector2> contour = new ArrayList<>(points);
        // Removes every trailing point within 1e-5 of the first, not just one, so no zero-length
        // closing edge remains. The loop stops when one point is left.
        while (contour.size() > 1 && distance(contour.get(0), contour.get(contour.size() - 1)) < 1e-5f) {
            contour.remove(contour.size() - 1);
        }
        // triangulate needs a counterclockwise outline, and the wall normals need this winding for
        // both outlines and holes.
        if (ShapeUtils.isClockwise(contour) != clockwise) Collections.reverse(contour);
        return contour;
    }

    private static void addVertex(FloatList positions, FloatList uvs, Vector2 point, float z, float u, float v) {
        positions.add(point.x, point.y, z);
        uvs.add(u, v);
    }

    private static void addCap(FloatList positions, FloatList uvs, ArrayList<Vector2> polygon, int a, int b, int c, float z, float minX, float minY, float width, float height) {
        for (int i : new int[]{a, b, c}) {
            Vector2 point = polygon.get(i);
            // Cap UVs are the point's place within the shared bounds: with minX 0 and width 4, x =
            // 1 maps to u = 0.25.
            addVertex(positions, uvs, point, z, (point.x - minX) / width, (point.y - minY) / height);
        }
    }

    /**
     * Joins each hole to the outline by a two-way bridge from its rightmost point to the nearest
     * outline or hole point the bridge can reach without crossing an edge, giving one polygon.
     */
    private static ArrayList<Vector2> mergeHoles(ArrayList<ArrayList<Vector2>> contours) {
        ArrayList<Vector2> polygon = new ArrayList<>(contours.get(0));
        ArrayList<ArrayList<Vector2>> holes = new ArrayList<>(contours.subList(1, contours.size()));
        // Holes are processed in order of decreasing maximum x.
        Collections.sort(holes, (h1, h2) -> Float.compare(maxX(h2), maxX(h1)));
        for (ArrayList<Vector2> hole : holes) {
            // Holes with fewer than 3 points, or with no reachable polygon point (best < 0), are
            // left out of the polygon, so the caps get no opening for them.
            if (hole.size() < 3) continue;
            int m = 0;
            for (int i = 1; i < hole.size(); i++) if (hole.get(i).x > hole.get(m).x) m = i;
            Vector2 start = hole.get(m);
            int best = -1;
            float bestDistance = Float.MAX_VALUE;
            for (int i = 0; i < polygon.size(); i++) {
                float d = distance(start, polygon.get(i));
                // The bridge is tested against the current polygon, including earlier bridges, and
                // against the hole itself. Among the points that pass, the closest one wins.
                if (d < bestDistance && !crosses(start, polygon.get(i), polygon) && !crosses(start, polygon.get(i), hole)) {
                    best = i;
                    bestDistance = d;
                }
            }
            if (best < 0) continue;
            // Splices in the polygon up to best, then the hole from m all the way round back to m,
            // then best again and the rest. A 4-point polygon with best 2 and a 3-point hole gives
            // p0 p1 p2 hm hm+1 hm+2 hm p2 p3: nine points, with both bridge ends repeated.
            ArrayList<Vector2> bridged = new ArrayList<>(polygon.subList(0, best + 1));
            for (int i = 0; i <= hole.size(); i++) bridged.add(hole.get((m + i) % hole.size()));
            bridged.addAll(polygon.subList(best, polygon.size()));
            polygon = bridged;
        }
        return polygon;
    }

    private static float maxX(ArrayList<Vector2> points) {
        float max = -Float.MAX_VALUE;
        for (Vector2 point : points) max = Math.max(max, point.x);
        return max;
    }

    // Whether segment pq properly crosses an edge of the closed polygon.
    private static boolean crosses(Vector2 p, Vector2 q, ArrayList<Vector2> polygon) {
        // An edge counts only if each segment's ends lie strictly on opposite sides of the other's
        // line, beyond a 1e-6 margin. Segments that only touch at a shared vertex, or that are
        // collinear, therefore do not count.
        for (int i = 0; i < polygon.size(); i++) {
            Vector2 a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
            float d1 = cross(a, b, p), d2 = cross(a, b, q), d3 = cross(p, q, a), d4 = cross(p, q, b);
            if (((d1 > 1e-6f && d2 < -1e-6f) || (d1 < -1e-6f && d2 > 1e-6f))
                    && ((d3 > 1e-6f && d4 < -1e-6f) || (d3 < -1e-6f && d4 > 1e-6f))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Twice the signed area of triangle o, a, b; it is positive when o, a, b turn
     * counterclockwise.
     */
    private static float cross(Vector2 o, Vector2 a, Vector2 b) {
        return (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x);
    }

    /**
     * Ear clipping of a counterclockwise polygon; returns counterclockwise triangles of indices.
     */
    private static ArrayList<int[]> triangulate(ArrayList<Vector2> polygon) {
        ArrayList<int[]> triangles = new ArrayList<>();
        ArrayList<Integer> remaining = new ArrayList<>();
        for (int i = 0; i < polygon.size(); i++) remaining.add(i);
        // guard caps the loop at n² passes for n input points.
        int guard = remaining.size() * remaining.size();
        while (remaining.size() > 3 && guard-- > 0) {
            boolean clipped = false;
            // Each pass clips the first ear found and then restarts the scan on the shortened
            // list. Neighbours a and c wrap around the ends of remaining.
            for (int i = 0, n = remaining.size(); i < n; i++) {
                int a = remaining.get((i + n - 1) % n), b = remaining.get(i), c = remaining.get((i + 1) % n);
                if (isEar(polygon, remaining, a, b, c)) {
                    triangles.add(new int[]{a, b, c});
                    remaining.remove(i);
                    clipped = true;
                    break;
                }
            }
            // A polygon left without ears (degenerate input) is cut at its first corner.
            if (!clipped) {
                triangles.add(new int[]{remaining.get(remaining.size() - 1), remaining.get(0), remaining.get(1)});
                remaining.remove(0);
            }
        }
        // The last three remaining indices form the final triangle. A polygon of fewer than 3
        // points yields no triangles.
        if (remaining.size() == 3) triangles.add(new int[]{remaining.get(0), remaining.get(1), remaining.get(2)});
        return triangles;
    }

    private static boolean isEar(ArrayList<Vector2> polygon, ArrayList<Integer> remaining, int a, int b, int c) {
        Vector2 pa = polygon.get(a), pb = polygon.get(b), pc = polygon.get(c);
        // Clockwise or near-collinear corners, with cross at most 1e-9, are never ears.
        if (cross(pa, pb, pc) <= 1e-9f) return false;
        for (int index : remaining) {
            Vector2 p = polygon.get(index);
            // Points equal to a corner are skipped, because mergeHoles repeats the bridge vertices
            // and those copies would otherwise block every ear beside them.
            if (index == a || index == b || index == c || p.equals(pa) || p.equals(pb) || p.equals(pc)) continue;
            // A point inside the candidate triangle, or on its edge, blocks it, since all three
            // cross values are then non-negative.
            if (cross(pa, pb, p) >= 0 && cross(pb, pc, p) >= 0 && cross(pc, pa, p) >= 0) return false;
        }
        return true;
    }
}
