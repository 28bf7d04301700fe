/*
 * Samples a circular arc. getPoint turns t into an angle along the sweep and writes the point at
 * radius from the centre into the given target.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * 2D circular arc around (aX, aY) starting at startAngle and sweeping deltaAngle radians,
 * counterclockwise unless clockwise is set.
 */
public class ArcCurve extends Curve<Vector2> {

    public final float aX, aY, radius, startAngle;
    private final float deltaAngle;
    public final boolean clockwise;

    public ArcCurve(float aX, float aY, float radius, float startAngle, float deltaAngle, boolean clockwise) {
        this.aX = aX;
        this.aY = aY;
        this.radius = radius;
        this.startAngle = startAngle;
        this.deltaAngle = deltaAngle;
        this.clockwise = clockwise;
    }

    public float getDeltaAngle() {
        return deltaAngle;
    }

    @Override
    public Vector2 getPoint(float t, Vector2 target) {
        // t = 0 gives startAngle and t = 1 gives the end of the sweep. Example: startAngle 0,
        // deltaAngle PI/2 and t = 0.5 give PI/4, or -PI/4 when clockwise.
        double angle = startAngle + t * (clockwise ? -deltaAngle : deltaAngle);
        return target.set((float) (aX + radius * Math.cos(angle)), (float) (aY + radius * Math.sin(angle)));
    }
}
