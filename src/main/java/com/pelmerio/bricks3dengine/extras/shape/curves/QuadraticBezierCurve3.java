/*
 * Evaluates a quadratic Bézier in 3D from three stored control points and writes the result into
 * the caller's target.
 */
package com.pelmerio.bricks3dengine.extras.shape.curves;

import com.pelmerio.bricks3dengine.extras.shape.Curve;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * 3D quadratic Bézier curve from v0 to v2 with control point v1.
 */
public class QuadraticBezierCurve3 extends Curve<Vector3> {

    public final Vector3 v0, v1, v2;

    public QuadraticBezierCurve3(Vector3 v0, Vector3 v1, Vector3 v2) {
        this.v0 = v0;
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override
    public Vector3 getPoint(float t, Vector3 target) {
        // The three Bernstein weights always sum to 1. At t = 0.5 they are 0.25, 0.5 and 0.25, so
        // v1 pulls the midpoint without being reached.
        float a = (1 - t) * (1 - t), b = 2 * (1 - t) * t, c = t * t;
        return target.set(a * v0.x + b * v1.x + c * v2.x, a * v0.y + b * v1.y + c * v2.y, a * v0.z + b * v1.z + c * v2.z);
    }
}
