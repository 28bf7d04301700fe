/*
 * Records a 2D outline as a list of curve segments while tracking a pen position. Drawing calls
 * append LineCurve, arc, ellipse or anonymous Bezier segments and move currentPoint to each
 * segment's end. moveTo and closePath manage contour bounds through contourStarts and startPoint.
 * getPoints later samples the stored curves into a polyline, and clear resets all of this state.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.extras.shape.curves.ArcCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.EllipseCurve;
import com.pelmerio.bricks3dengine.extras.shape.curves.LineCurve;
import com.pelmerio.bricks3dengine.math.Vector2;

import java.util.ArrayList;

/**
 * 2D path made of curves, drawn with canvas-like commands. A moveTo after drawing starts a new
 * contour; the drawing commands return this for chaining.
 */
public class Path {

    /**
     * Segments in drawing order; consecutive contours share this list and are split only by
     * contourStarts.
     */
    protected final ArrayList<Curve> curves = new ArrayList<>();
    /**
     * Index in curves where each contour after the first starts.
     */
    protected final ArrayList<Integer> contourStarts = new ArrayList<>();
    protected final Vector2 currentPoint = new Vector2();
    /**
     * Start of the current contour and the target of closePath.
     */
    private final Vector2 startPoint = new Vector2();

    public Path moveTo(float x, float y) {
        // Records a contour start only if something has been drawn and the last recorded start is
        // not already at this index. Consecutive moveTo calls therefore add nothing: lineTo,
        // lineTo, moveTo, moveTo gives contourStarts [2].
        if (!curves.isEmpty() && (contourStarts.isEmpty() || contourStarts.get(contourStarts.size() - 1) != curves.size())) {
            contourStarts.add(curves.size());
        }
        currentPoint.set(x, y);
        startPoint.set(x, y);
        return this;
    }

    public Path lineTo(float x, float y) {
        curves.add(new LineCurve(new Vector2(currentPoint.x, currentPoint.y), new Vector2(x, y)));
        currentPoint.set(x, y);
        return this;
    }

    public Path quadraticCurveTo(float cpx, float cpy, float x, float y) {
        // The start is captured now, since currentPoint changes with later commands.
        final float x0 = currentPoint.x, y0 = currentPoint.y;
        curves.add(new Curve<Vector2>() {
            @Override
            public Vector2 getPoint(float t, Vector2 target) {
                // Quadratic Bernstein weights; at t = 0.5 they are 0.25, 0.5, 0.25.
                float a = (1 - t) * (1 - t), b = 2 * (1 - t) * t, c = t * t;
                return target.set(a * x0 + b * cpx + c * x, a * y0 + b * cpy + c * y);
            }
        });
        currentPoint.set(x, y);
        return this;
    }

    public Path bezierCurveTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {
        final float x0 = currentPoint.x, y0 = currentPoint.y;
        curves.add(new Curve<Vector2>() {
            @Override
            public Vector2 getPoint(float t, Vector2 target) {
                float k = 1 - t;
                // Cubic weights; at t = 0.5 they are 0.125, 0.375, 0.375, 0.125, and t = 0 or 1
                // gives the end points.
                float a = k * k * k, b = 3 * k * k * t, c = 3 * k * t * t, d = t * t * t;
                return target.set(a * x0 + b * cp1x + c * cp2x + d * x, a * y0 + b * cp1y + c * cp2y + d * y);
            }
        });
        currentPoint.set(x, y);
        return this;
    }

    /**
     * Joins the current point back to the start of the contour.
     */
    public Path closePath() {
        // No segment is added when the pen is already within 1e-4 of the start on both axes;
        // closePath itself starts no new contour.
        if (!isNear(currentPoint, startPoint.x, startPoint.y)) lineTo(startPoint.x, startPoint.y);
        return this;
    }

    private static boolean isNear(Vector2 point, float x, float y) {
        return Math.abs(point.x - x) < 1e-4f && Math.abs(point.y - y) < 1e-4f;
    }

    // Adds a curve, joined by a line from the current point when the path already has curves.
    private void addCurve(Curve<Vector2> curve) {
        // Sampled at t = 0 to find where the curve starts.
        Vector2 first = curve.getPoint(0, new Vector2());
        if (curves.isEmpty()) {
            // On an empty path the curve's start becomes the contour start, so closePath returns
            // there.
            startPoint.set(first.x, first.y);
        } else if (!isNear(currentPoint, first.x, first.y)) {
            lineTo(first.x, first.y);
        }
        curves.add(curve);
        // Writes the curve's end at t = 1 straight into currentPoint.
        curve.getPoint(1, currentPoint);
    }

    /**
     * Arc around (x, y) from startAngle sweeping centralAngle radians.
     */
    public Path arc(float x, float y, float radius, float startAngle, float centralAngle, boolean clockwise) {
        addCurve(new ArcCurve(x, y, radius, startAngle, centralAngle, clockwise));
        return this;
    }

    /**
     * Counterclockwise arc around (x, y) from startAngle to endAngle.
     */
    public Path arcTo(float x, float y, float radius, float startAngle, float endAngle) {
        // The sweep is the angle difference; for example, 0 to π/2 gives a quarter turn.
        return arc(x, y, radius, startAngle, endAngle - startAngle, false);
    }

    public Path ellipse(float x, float y, float xRadius, float yRadius) {
        // moveTo begins a new contour; addCurve adds a joining line only if the ellipse's first
        // point is not within 1e-4 of (x + xRadius, y).
        moveTo(x + xRadius, y);
        addCurve(new EllipseCurve(x, y, xRadius, yRadius, 0, (float) (Math.PI * 2), false));
        return this;
    }

    /**
     * Rectangle from (x0, y0) to (x1, y1) with corners rounded by radius.
     */
    public Path roundRect(float x0, float y0, float x1, float y1, float radius) {
        final float halfPi = (float) (Math.PI / 2);
        // Corners are visited in the order (x1, y0), (x1, y1), (x0, y1), (x0, y0). Each arc sweeps
        // π/2 from the angle that continues the previous edge. addCurve bridges any gap between an
        // edge's end and an arc's start with a line.
        moveTo(x0 + radius, y0);
        lineTo(x1 - radius, y0);
        arc(x1 - radius, y0 + radius, radius, -halfPi, halfPi, false);
        lineTo(x1, y1 - radius);
        arc(x1 - radius, y1 - radius, radius, 0, halfPi, false);
        lineTo(x0 + radius, y1);
        arc(x0 + radius, y1 - radius, radius, halfPi, halfPi, false);
        lineTo(x0, y0 + radius);
        arc(x0 + radius, y0 + radius, radius, (float) Math.PI, halfPi, false);
        return closePath();
    }

    /**
     * Star around (cx, cy) with points tips on outerRadius and the notches between them on
     * innerRadius; the first tip points up (-Y).
     */
    public Path star(float cx, float cy, int points, float outerRadius, float innerRadius) {
        for (int i = 0; i < points * 2; i++) {
            // Vertices alternate tip and notch every π / points radians, starting at -π/2. With
            // points 5 the step is 36 degrees and the first tip is at (cx, cy - outerRadius).
            double angle = -Math.PI / 2 + i * Math.PI / points;
            float radius = i % 2 == 0 ? outerRadius : innerRadius;
            float x = cx + radius * (float) Math.cos(angle), y = cy + radius * (float) Math.sin(angle);
            if (i == 0) moveTo(x, y);
            else lineTo(x, y);
        }
        return closePath();
    }

    /**
     * Outline of the segment from (x0, y0) to (x1, y1) drawn width wide, as a closed rectangle.
     */
    public Path stroke(float x0, float y0, float x1, float y1, float width) {
        float dx = x1 - x0, dy = y1 - y0;
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction, so nothing is drawn.
        if (length == 0) return this;
        // Half-width offset along the segment's normal. From (0, 0) to (10, 0) with width 2 it is
        // (0, 1), so the corners are (0, 1), (0, -1), (10, -1), (10, 1).
        float nx = -dy / length * width / 2, ny = dx / length * width / 2;
        moveTo(x0 + nx, y0 + ny);
        lineTo(x0 - nx, y0 - ny);
        lineTo(x1 - nx, y1 - ny);
        lineTo(x1 + nx, y1 + ny);
        return closePath();
    }

    /**
     * Returns the live list, so changes made through it alter the path.
     */
    public ArrayList<Curve> getCurves() {
        return curves;
    }

    public ArrayList<Vector2> getPoints() {
        return getPoints(12);
    }

    /**
     * Points along every curve: one segment per line, divisions per other curve (twice for full
     * ellipses). A point equal to the previous one is skipped.
     */
    public ArrayList<Vector2> getPoints(int divisions) {
        return getPoints(0, curves.size(), divisions);
    }

    /**
     * Samples the curves with indices from inclusive to exclusive, such as one contour between two
     * contourStarts entries.
     */
    protected ArrayList<Vector2> getPoints(int from, int to, int divisions) {
        ArrayList<Vector2> points = new ArrayList<>();
        for (int c = from; c < to; c++) {
            Curve curve = curves.get(c);
            // A line needs only its two ends; an ellipse gets twice the divisions, for example 24
            // segments for the default 12.
            int resolution = curve instanceof LineCurve ? 1 : curve instanceof EllipseCurve ? divisions * 2 : divisions;
            for (int i = 0; i <= resolution; i++) {
                Vector2 point = (Vector2) curve.getPoint(i / (float) resolution, new Vector2());
                Vector2 last = points.isEmpty() ? null : points.get(points.size() - 1);
                // Only exact duplicates are skipped, so a shared end and start of consecutive
                // curves appears once; lines (0,0)-(1,0) and (1,0)-(1,1) give three points.
                if (last == null || last.x != point.x || last.y != point.y) points.add(point);
            }
        }
        return points;
    }

    public boolean isEmpty() {
        return curves.isEmpty();
    }

    public Path clear() {
        curves.clear();
        contourStarts.clear();
        // Clearing contourStarts as well keeps the next moveTo from recording a start, since
        // curves is empty.
        currentPoint.set(0, 0);
        startPoint.set(0, 0);
        return this;
    }
}
