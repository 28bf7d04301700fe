/*
 * Models a y-axis cylinder by radius and height; bounds, bounding radius, inertia and support
 * points follow from those two values. The segment count is kept only to pass to the drawing
 * geometry.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A cylinder along the y axis centred on the shape origin. The segment count only shapes its
 * geometry.
 */
public class CylinderShape extends Shape implements ConvexShape {

    public final float radius;
    public final float height;
    private final int segments;

    public CylinderShape(float radius, float height, int segments) {
        super((byte) 4);
        this.radius = radius;
        this.height = height;
        this.segments = segments;
        computeBoundingRadius();
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        box.max.set(radius, height * 0.5f, radius);
        box.min.set(-radius, -height * 0.5f, -radius);
        box.transform(position, quaternion);
    }

    @Override
    public void computeBoundingRadius() {
        // The distance from the centre to a rim point, e.g. radius 3 and height 8 give sqrt(9 +
        // 16) = 5.
        boundingRadius = (float) Math.sqrt(radius * radius + height * height * 0.25f);
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        // The two side axes share m (3r² + h²) / 12 and the y axis gets m r² / 2; radius 1, height
        // 2 and mass 12 give 7 and 6.
        float side = mass * (3f * radius * radius + height * height) / 12f;
        target.set(side, 0.5f * mass * radius * radius, side);
    }

    @Override
    public Geometry toGeometry() {
        return new CylinderGeometry(radius, radius, height, segments);
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 target) {
        // The rim point on the side facing direction; a vertical direction gives the cap centre.
        float length = (float) Math.sqrt(direction.x * direction.x + direction.z * direction.z);
        // f scales the horizontal part of direction to the radius: for direction (3, 1, 4) and
        // radius 2 the length is 5, f is 0.4 and the point is (1.2, height / 2, 1.6). A direction
        // with y exactly 0 takes the top cap.
        float f = length > 0f ? radius / length : 0f;
        target.set(direction.x * f, direction.y < 0f ? -height * 0.5f : height * 0.5f, direction.z * f);
    }
}
