/*
 * Interpolates linearly between two stored points; the vectors are kept by reference, not copied.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector2;

/**
 * Straight 2D segment from v1 to v2.
 */
public class LineCurve extends Curve<Vector2> {

    public final Vector2 v1;
    public final Vector2 v2;

    public LineCurve(Vector2 v1, Vector2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public Vector2 getPoint(float t, Vector2 target) {
        // t = 0 gives v1 and t = 1 gives v2; values outside 0..1 extend the line.
        return target.set(v1.x + (v2.x - v1.x) * t, v1.y + (v2.y - v1.y) * t);
    }
}
