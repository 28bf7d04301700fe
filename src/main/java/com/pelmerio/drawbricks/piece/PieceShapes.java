/*
 * Holds static helpers that the piece types combine. arc and slopeProfile sample curves as xy
 * arrays; outline turns such arrays into shapes for extrude and extrudeUp, and profileHull, corner
 * and hull turn point sets into convex hulls. toFront turns results a quarter about Y, studs adds
 * stud geometry from PieceHelper, and boxUVs assigns texture coordinates. Every smoothed result
 * passes through smooth, so one merge angle applies everywhere.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * Geometry shared by the piece types, in 1/32 units around the piece's centre (x width, y height,
 * z depth; slopes and curves fall toward +x as SlopePiece does): profile extrusions, convex hulls,
 * curves, studs and box-projected UVs. Profiles and plans are xy pairs (a plan's y is z).
 */
final class PieceShapes {
    private PieceShapes() {
    }

    /**
     * The first pair starts the path and the rest are joined in order, then the path is closed
     * back to the start; at least one pair is required.
     */
    static Shape outline(float... xy) {
        Shape shape = new Shape();
        shape.moveTo(xy[0], xy[1]);
        for (int i = 2; i < xy.length; i += 2) shape.lineTo(xy[i], xy[i + 1]);
        shape.closePath();
        return shape;
    }

    /**
     * Extrudes a profile drawn on XY along Z over depth, centred on z = 0, without UVs; smooth
     * shares the normals across curved walls.
     */
    static Geometry extrude(Shape profile, float depth, int segments, boolean smooth) {
        Geometry geometry = new ShapeGeometry(profile.toShapes(), depth, segments);
        geometry.uvs.clear();
        // Shifting by -depth/2 centres an extrusion that starts at z = 0.
        geometry.translateZ(-depth / 2);
        return smooth ? smooth(geometry) : geometry;
    }

    /**
     * Extrudes a plan over height along Y, centred on y = 0.
     */
    static Geometry extrudeUp(Shape plan, float height, int segments, boolean smooth) {
        // Turning +90° about X maps (x, y, z) to (x, -z, y), so the plan's second coordinate
        // becomes z and the extrusion runs along y.
        return extrude(plan, height, segments, smooth).rotateX((float) (Math.PI / 2));
    }

    static Geometry smooth(Geometry geometry) {
        // Indexing comes first, so mergeVertices has shared vertices to work on.
        return geometry.toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);
    }

    static Geometry hull(FloatList points, boolean smooth) {
        // Only the convex hull of the points is kept, so duplicate and inner points add no faces.
        Geometry geometry = new QuickHull().compute(points.toArray()).getGeometry();
        return smooth ? smooth(geometry) : geometry;
    }

    /**
     * xy pairs on the ellipse around (cx, cy) from angle a0 to a1.
     */
    static float[] arc(float cx, float cy, float rx, float ry, double a0, double a1, int segments) {
        // The arc holds segments + 1 points, both ends included, ordered from a0 to a1; callers
        // swap the angles to reverse the direction. With segments 4 from 0 to π/2, the angles step
        // by π/8.
        float[] xy = new float[(segments + 1) * 2];
        for (int i = 0; i <= segments; i++) {
            double a = a0 + (a1 - a0) * i / segments;
            xy[i * 2] = cx + rx * (float) Math.cos(a);
            xy[i * 2 + 1] = cy + ry * (float) Math.sin(a);
        }
        return xy;
    }

    /**
     * Top of a slope profile: flat from -w/2 over run, then straight (or a quarter ellipse bulging
     * up when curved) down to the lip at x = w/2.
     */
    static float[] slopeProfile(float w, float h, float lip, float run, boolean curved, int segments) {
        // With w 64, h 32, lip 8 and run 0, the curve is centred at (-32, -8) with radii 64 and
        // 24, running from (-32, 16) to (32, -8).
        float x0 = -w / 2 + run;
        float[] start = {-w / 2, h / 2};
        float[] fall = curved ? arc(x0, lip - h / 2, w / 2 - x0, h - lip, Math.PI / 2, 0, segments)
                : new float[]{x0, h / 2, w / 2, lip - h / 2};
        FloatList xy = new FloatList();
        xy.addAll(start);
        xy.addAll(fall);
        return xy.toArray();
    }

    /**
     * Convex block between a profile (xy pairs along x) and a flat face at y = flat, over a plan
     * that keeps the full depth up to x = taper, then narrows linearly to [zMin, zMax] at the
     * profile's end.
     */
    static Geometry profileHull(float[] profile, float depth, float taper, float zMin, float zMax, float flat, boolean smooth) {
        FloatList points = new FloatList();
        float end = profile[profile.length - 2];
        for (int i = 0; i < profile.length; i += 2) {
            // t is 0 up to taper and rises linearly to 1 at the profile's last x.
            float x = profile[i], t = x <= taper ? 0 : (x - taper) / (end - taper);
            // As t goes from 0 to 1, lo moves from -depth/2 to zMin and hi moves from depth/2 to
            // zMax. With depth 64 and both ends 0, t = 0.5 gives lo -16 and hi 16.
            float lo = -depth / 2 + (zMin + depth / 2) * t, hi = depth / 2 + (zMax - depth / 2) * t;
            // Each profile point gives four hull points: on the profile and on the flat face, at
            // both z limits.
            points.add(x, profile[i + 1], lo);
            points.add(x, profile[i + 1], hi);
            points.add(x, flat, lo);
            points.add(x, flat, hi);
        }
        return hull(points, smooth);
    }

    /**
     * Outside corner of two straight slopes falling toward +x and +z from a flat top of runX by
     * runZ at the back-left corner.
     */
    static Geometry corner(float w, float h, float d, float lip, float runX, float runZ) {
        FloatList points = new FloatList();
        float x = w / 2, z = d / 2, y = h / 2;
        // The hull points are the four bottom corners, then three lip-height points on the right
        // and front edges, then a top rectangle runX by runZ; with both runs 0, the top shrinks to
        // the back left corner.
        points.addAll(-x, -y, -z, x, -y, -z, x, -y, z, -x, -y, z);
        points.addAll(x, lip - y, -z, x, lip - y, z, -x, lip - y, z);
        points.addAll(-x, y, -z, runX - x, y, -z, runX - x, y, runZ - z, -x, y, runZ - z);
        return hull(points, false);
    }

    /**
     * The same geometry turned a quarter about Y, so what fell toward +x falls toward +z.
     */
    static Geometry toFront(Geometry geometry) {
        // A point on +x ends on +z, and a point on +z ends on -x.
        return geometry.rotateY((float) (-Math.PI / 2));
    }

    /**
     * Adds the studs of a w x d area centred on (x, z) standing on a top face at y.
     */
    static Geometry studs(PieceHelper helper, Geometry geometry, float w, float d, float x, float z, float y) {
        // Both sizes are rounded down to whole multiples of SCALE; less than one cell in either
        // direction adds no studs and returns the geometry as it came.
        int cw = (int) (w / PieceHelper.SCALE) * PieceHelper.SCALE, cd = (int) (d / PieceHelper.SCALE) * PieceHelper.SCALE;
        Geometry studs = cw > 0 && cd > 0 ? helper.createStudGeometry((short) cw, (short) (y * 2), (short) cd) : null;
        return studs == null ? geometry : geometry.merge(studs.translate(x, 0, z));
    }

    /**
     * Adds a stud on each cell of a w x d top at y whose stud lies inside the plan.
     */
    static Geometry studs(PieceHelper helper, Geometry geometry, float[] plan, float w, float d, float y) {
        ArrayList<Vector2> polygon = new ArrayList<>();
        for (int i = 0; i < plan.length; i += 2) polygon.add(new Vector2(plan[i], plan[i + 1]));
        float r = PieceHelper.STUD_RADIUS;
        // Cell centres start half a cell in from each edge and step one cell at a time.
        for (float x = PieceHelper.HALF_SCALE - w / 2; x < w / 2; x += PieceHelper.SCALE) {
            for (float z = PieceHelper.HALF_SCALE - d / 2; z < d / 2; z += PieceHelper.SCALE) {
                // All four corners of the stud's bounding square must lie inside the plan, so a
                // stud cut by a curved or slanted edge is left out.
                if (ShapeUtils.isPointInPolygon(new Vector2(x - r, z - r), polygon) && ShapeUtils.isPointInPolygon(new Vector2(x + r, z - r), polygon)
                        && ShapeUtils.isPointInPolygon(new Vector2(x - r, z + r), polygon) && ShapeUtils.isPointInPolygon(new Vector2(x + r, z + r), polygon)) {
                    studs(helper, geometry, PieceHelper.SCALE, PieceHelper.SCALE, x, z, y);
                }
            }
        }
        return geometry;
    }

    /**
     * Box projection: each vertex maps the two coordinates across its normal's main axis (x or z
     * across, then -y down the sides, or z on top), less origin and divided by unit; max, when
     * given, clamps the result.
     */
    static void boxUVs(Geometry geometry, Vector3 origin, Vector3 unit, Vector2 max) {
        // Each vertex gets one uv pair, taken from its position and its normal.
        float[] uvs = new float[geometry.vertices.count() * 2];
        for (int i = 0; i < uvs.length / 2; i++) {
            float nx = Math.abs(geometry.normals.getX(i)), ny = Math.abs(geometry.normals.getY(i)), nz = Math.abs(geometry.normals.getZ(i));
            float x = (geometry.vertices.getX(i) - origin.x) / unit.x;
            // y is measured downward from origin.y, so v grows down the sides.
            float y = (origin.y - geometry.vertices.getY(i)) / unit.y;
            float z = (geometry.vertices.getZ(i) - origin.z) / unit.z;
            // u takes z when x strictly dominates the normal and x otherwise; v takes z when y is
            // at least as large as both other components. A normal of (0.7, 0.7, 0) therefore gets
            // u = x and v = z, projecting like a top face.
            float u = nx > ny && nx > nz ? z : x, v = ny >= nx && ny >= nz ? z : y;
            // When max is given, each coordinate is clamped to [0, max].
            uvs[i * 2] = max == null ? u : Math.max(0, Math.min(u, max.x));
            uvs[i * 2 + 1] = max == null ? v : Math.max(0, Math.min(v, max.y));
        }
        geometry.setUVs(uvs);
    }
}
