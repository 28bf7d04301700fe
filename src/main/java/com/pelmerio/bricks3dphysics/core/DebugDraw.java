/*
 * Builds line objects for debugging and adds each one to the given scene: a green wireframe per
 * shape, a ray per vehicle wheel, and a yellow figure per constraint. Every call adds a new line
 * and keeps no reference to it, so each drawing shows the state at the moment of the call.
 */
package com.pelmerio.bricks3dphysics.core;

import com.pelmerio.bricks3dengine.geometries.WireframeGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.objects.VehicleWheel;
import com.pelmerio.bricks3dphysics.shapes.ShapeChild;

/**
 * Debug helpers that add line objects to a scene showing shapes, wheels and constraints.
 */
public final class DebugDraw {

    private DebugDraw() {
    }

    /**
     * The shape's wireframe, placed where the body holds it.
     */
    public static void drawShape(Scene scene, Body body, ShapeChild shapeChild) {
        Line line = new Line(new WireframeGeometry(shapeChild.shape.toGeometry()), new LineMaterial(0x00FF00));
        // The shape's local offset is carried into world space by the body's pose; its rotation is
        // the body's rotation followed by the shape's own.
        shapeChild.position.transform(body.position, body.quaternion, line.position);
        line.quaternion.copy(body.quaternion).multiply(shapeChild.quaternion);
        scene.addChild(line);
    }

    /**
     * The wheel's ray, green down to the ground when it touches and red over a radius when not.
     */
    public static void drawWheel(Scene scene, VehicleWheel wheel) {
        // Off the ground, the end lies one radius from the wheel position along the chassis's down
        // direction, which is the wheel's up axis turned by the chassis rotation and negated.
        Vector3 end = wheel.isOnGround() ? wheel.raycastHit.point.clone() : wheel.getUpAxis().clone()
                .applyQuaternion(wheel.getChassisBody().quaternion).multiply(-wheel.getRadius()).add(wheel.position);
        scene.addChild(new Line(wheel.position, end, new LineMaterial(wheel.isOnGround() ? 0x00FF00 : 0xFF0000)));
    }

    /**
     * A cross of the given size at each anchor and a line between the anchors.
     */
    public static void drawConstraint(Scene scene, Constraint constraint, float size) {
        Vector3 a = constraint.localPointA.clone().transform(constraint.bodyA.position, constraint.bodyA.quaternion);
        Vector3 b = constraint.localPointB.clone().transform(constraint.bodyB.position, constraint.bodyB.quaternion);
        // 42 floats hold 14 points: first a and b, then for each anchor three pairs placed h
        // either side of it along x, y and z.
        float[] points = new float[42];
        a.toArray(points, 0);
        b.toArray(points, 3);
        float h = size * 0.5f;
        for (int i = 0; i < 6; i++) {
            Vector3 anchor = i < 3 ? a : b;
            points[6 + i * 6] = anchor.x;
            points[7 + i * 6] = anchor.y;
            points[8 + i * 6] = anchor.z;
            points[9 + i * 6] = anchor.x;
            points[10 + i * 6] = anchor.y;
            points[11 + i * 6] = anchor.z;
            // i % 3 picks the axis; e.g. i = 4 is anchor b on axis y, so points[31] becomes b.y -
            // h and points[34] becomes b.y + h.
            points[6 + i * 6 + i % 3] -= h;
            points[9 + i * 6 + i % 3] += h;
        }
        scene.addChild(new Line(points, new LineMaterial(0xFFFF00)));
    }
}
