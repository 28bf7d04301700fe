package com.pelmerio.bricks3dphysics.core;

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

    public static void drawShape(Scene scene, Body body, ShapeChild shapeChild) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void drawWheel(Scene scene, VehicleWheel wheel) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void drawConstraint(Scene scene, Constraint constraint, float size) {
        throw new UnsupportedOperationException("not written yet");
    }
}
