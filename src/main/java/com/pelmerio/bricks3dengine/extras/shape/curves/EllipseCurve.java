/*
 * Samples an ellipse arc with separate x and y radii. getPoint works out the sweep from the two
 * angles on every call and writes the point into target.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * 2D ellipse arc around (aX, aY) from startAngle to endAngle (radians), counterclockwise unless
 * clockwise is set.
 */
public class EllipseCurve extends Curve<Vector2> {

    private static final double TWO_PI = Math.PI * 2;

    public final float aX, aY, xRadius, yRadius, startAngle, endAngle;
    public final boolean clockwise;

    public EllipseCurve(float aX, float aY, float xRadius, float yRadius, float startAngle, float endAngle, boolean clockwise) {
        this.aX = aX;
        this.aY = aY;
        this.xRadius = xRadius;
        this.yRadius = yRadius;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.clockwise = clockwise;
    }

    @Override
    public Vector2 getPoint(float t, Vector2 target) {
        double deltaAngle = endAngle - startAngle;
        // Only angles that start out equal give a zero sweep. A gap that merely wraps to zero,
        // such as an end 2PI below the start, becomes a full turn.
        boolean samePoints = Math.abs(deltaAngle) < 1e-6;
        while (deltaAngle < 0) deltaAngle += TWO_PI;
        while (deltaAngle > TWO_PI) deltaAngle -= TWO_PI;
        if (deltaAngle < 1e-6) deltaAngle = samePoints ? 0 : TWO_PI;
        // Clockwise goes the other way round. Example: 0 to PI/2 clockwise sweeps PI/2 - 2PI =
        // -3PI/2, and a sweep of exactly 2PI becomes -2PI.
        if (clockwise) deltaAngle = deltaAngle == TWO_PI ? -TWO_PI : deltaAngle - TWO_PI;
        double angle = startAngle + t * deltaAngle;
        return target.set((float) (aX + xRadius * Math.cos(angle)), (float) (aY + yRadius * Math.sin(angle)));
    }
}
