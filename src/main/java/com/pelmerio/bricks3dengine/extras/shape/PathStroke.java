/*
 * Turns a polyline of consecutive x, y floats into stroke vertices. create walks the points once
 * and gets each point's incoming and outgoing directions from angle. It derives a clamped join
 * direction with wrap and appends two vertices per point, whose third float pack builds.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.core.FloatList;

/**
 * Builds the triangle strip that strokes a polyline of x, y points, as vertices of 3 floats
 * appended to the output list: x, y and a packed z that GLCanvas's stroke shader expands, holding
 * the incoming segment angle (z / 8192), the offset angle (z / 4, both mod 2048, as
 * (angle + PI) * 1000 / PI) and the side (z mod 4, 0 or 2 for -1 or 1). Each point gives one
 * vertex per side; a polyline whose last point is its first one is closed with mitered joins all
 * round.
 */
public abstract class PathStroke {

    public enum JoinStyle {MITER}

    public enum CapStyle {BUTT}

    public static void create(FloatList points, JoinStyle joinStyle, CapStyle capStyle, int curveSegments, FloatList output) {
        create(points, 0, points.size(), joinStyle, capStyle, curveSegments, output);
    }

    /**
     * Strokes count floats of points starting at float start.
     */
    public static void create(FloatList points, int start, int count, JoinStyle joinStyle, CapStyle capStyle, int curveSegments, FloatList output) {
        // An odd trailing float is dropped, and fewer than two points append nothing.
        int n = count / 2;
        if (n < 2) return;
        float firstX = points.get(start), firstY = points.get(start + 1);
        float lastX = points.get(start + (n - 1) * 2), lastY = points.get(start + (n - 1) * 2 + 1);
        // Closing needs three or more points and a last point within 1e-3 of the first; m then
        // leaves out that repeated point.
        boolean closed = n > 2 && Math.abs(firstX - lastX) < 1e-3f && Math.abs(firstY - lastY) < 1e-3f;
        int m = closed ? n - 1 : n;
        // A closed line runs one step further, where i = k % m returns to point 0. So a closed
        // square of 5 points gives 5 vertex pairs, ending where it began.
        for (int k = 0, end = closed ? m : m - 1; k <= end; k++) {
            int i = k % m;
            int previous = closed ? (i - 1 + m) % m : i - 1;
            int next = closed ? (i + 1) % m : i + 1;
            float x = points.get(start + i * 2), y = points.get(start + i * 2 + 1);
            // The ends of an open line have only one segment, so in and out are made equal there
            // and the turn is zero.
            double in = previous >= 0 ? angle(points, start, previous, x, y, false) : Double.NaN;
            double out = next < m ? angle(points, start, next, x, y, true) : in;
            if (previous < 0) in = out;
            // The offset follows the bisector; very sharp turns are limited so the miter stays
            // within about 4 widths.
            double turn = Math.max(-2.6, Math.min(2.6, wrap(out - in)));
            // Example: points (0,0), (1,0), (1,1) give, at (1,0), in = 0, out = PI/2, turn = PI/2
            // and offsetAngle = PI/4.
            double offsetAngle = wrap(in + turn / 2);
            output.add(x, y, pack(in, offsetAngle, 0));
            output.add(x, y, pack(in, offsetAngle, 2));
        }
    }

    private static double angle(FloatList points, int start, int other, float x, float y, boolean outgoing) {
        float ox = points.get(start + other * 2), oy = points.get(start + other * 2 + 1);
        // Both directions point along the travel, from the earlier point to the later one, so in
        // and out compare directly.
        return outgoing ? Math.atan2(oy - y, ox - x) : Math.atan2(y - oy, x - ox);
    }

    /**
     * Wraps by whole turns into [-PI, PI], so out - in = -6 reads as about 0.28 rather than nearly
     * a full turn.
     */
    private static double wrap(double angle) {
        while (angle > Math.PI) angle -= Math.PI * 2;
        while (angle < -Math.PI) angle += Math.PI * 2;
        return angle;
    }

    private static float pack(double segmentAngle, double offsetAngle, int side) {
        // Each angle maps to 0..2000, which fits in 11 bits. Example: in = 0, offset PI/4 and side
        // 2 give 1000 * 8192 + 1250 * 4 + 2 = 8197002. The largest value stays below 2^24, so the
        // float holds it exactly.
        long a1 = Math.round((segmentAngle + Math.PI) * 1000 / Math.PI);
        long a2 = Math.round((offsetAngle + Math.PI) * 1000 / Math.PI);
        return a1 * 8192 + a2 * 4 + side;
    }
}
