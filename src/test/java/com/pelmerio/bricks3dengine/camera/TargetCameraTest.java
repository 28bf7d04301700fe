package com.pelmerio.bricks3dengine.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;

public class TargetCameraTest {

    private static void assertNear(Vector3 expected, Vector3 actual) {
        assertEquals(actual.x + "," + actual.y + "," + actual.z, 0, expected.distanceTo(actual), 1e-3f);
    }

    private static Vector3 viewDirection(Camera camera) {
        return new Vector3(0, 0, -1).applyQuaternion(camera.quaternion);
    }

    @Test
    public void followsItsTargetInBothModes() {
        TargetCamera camera = new TargetCamera(new PerspectiveCamera(45, 1, 1, 1000));
        Object3D target = new Object3D();
        target.position.set(100, 0, 50);
        // The target's forward axis (+z) turned a quarter about y points along +x.
        target.quaternion.setFromAxisAngle(Vector3.up, (float) Math.PI / 2);
        camera.setTargetObject(target).setHorizontalOffset(-200).setVerticalOffset(50)
                .setLookOffsetY(10).setPositionDamping(0.8f).setRotationDamping(0.2f);

        // Third person: the first update snaps behind and above the target, looking at it.
        camera.update(1 / 60f);
        assertNear(new Vector3(-100, 50, 50), camera.position);
        assertNear(new Vector3(200, -40, 0).normalize(), viewDirection(camera));

        // Then the camera eases after the moving target: a fifth of the way per frame.
        target.position.x += 100;
        camera.update(1 / 60f);
        assertNear(new Vector3(-80, 50, 50), camera.position);
        for (int i = 0; i < 200; i++) camera.update(1 / 60f);
        assertNear(new Vector3(0, 50, 50), camera.position);

        // Turned, the target drags the camera round behind it, with damping.
        target.quaternion.identity();
        Vector3 behind = new Vector3(200, 50, -150);
        camera.update(1 / 60f);
        assertTrue(camera.position.distanceTo(behind) > 100);
        for (int i = 0; i < 300; i++) camera.update(1 / 60f);
        assertNear(behind, camera.position);

        // First person: at the offset in the target's frame, looking along its forward axis.
        target.quaternion.setFromAxisAngle(Vector3.up, (float) Math.PI / 2);
        camera.setCameraMode(TargetCamera.CameraMode.FIRST_PERSON).setVerticalOffset(30)
                .setHorizontalOffset(10).setRotationDamping(1).setPositionDamping(0);
        camera.reset();
        camera.update(1 / 60f);
        assertNear(new Vector3(210, 30, 50), camera.position);
        assertNear(new Vector3(1, 0, 0), viewDirection(camera));
        target.position.z += 40;
        camera.update(1 / 60f);
        assertNear(new Vector3(210, 30, 90), camera.position);
    }
}
