package com.pelmerio.bricks3dengine.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.math.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrbitControlsTest {

    private final PerspectiveCamera camera = new PerspectiveCamera(45, 1, 1, 10000);
    private final OrbitControls controls;

    public OrbitControlsTest() {
        camera.position.set(0, 0, 500);
        controls = new OrbitControls(camera).setMinDistance(100).setMaxDistance(1000);
    }

    /**
     * Sends a touch event with one pointer per (x, y) pair.
     */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[i * 2];
            coords[i].y = xy[i * 2 + 1];
        }
        controls.onTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private float distance() {
        return camera.position.distanceTo(controls.target);
    }

    /**
     * The camera's forward axis points from it to the target.
     */
    private void assertLooksAtTarget() {
        camera.updateMatrix();
        Vector3 toTarget = controls.target.clone().sub(camera.position).normalize();
        assertTrue(toTarget.isAlmostEquals(new Vector3(-camera.matrix[8], -camera.matrix[9], -camera.matrix[10])));
    }

    @Test
    public void oneFingerDragRotatesAroundTheTargetOrPansWhenRotationIsOff() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 150, 120);
        touch(MotionEvent.ACTION_UP, 150, 120);
        assertEquals(500, camera.position.z, 0.001f);
        controls.update();
        assertTrue(controls.getAzimuthalAngle() < -0.01f);
        assertTrue(camera.position.y > 1);
        assertEquals(500, distance(), 0.01f);
        assertLooksAtTarget();

        controls.reset();
        assertEquals(0, camera.position.distanceTo(controls.initialPosition), 0.001f);
        controls.setEnableRotate(false);
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_MOVE, 60, 100);
        controls.update();
        assertTrue(controls.target.x > 1);
        assertEquals(controls.target.x, camera.position.x, 0.001f);
        assertEquals(500, distance(), 0.01f);
    }

    @Test
    public void pinchAndZoomChangeTheDistanceWithinItsBounds() {
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 100, 100, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
        controls.update();
        assertEquals(250, distance(), 0.01f);
        assertLooksAtTarget();

        touch(MotionEvent.ACTION_MOVE, 140, 100, 160, 100);
        controls.update();
        assertEquals(1000, distance(), 0.01f);

        controls.zoomIn();
        controls.update();
        assertEquals(800, distance(), 0.01f);
        controls.zoomOut();
        controls.zoomOut();
        controls.update();
        assertEquals(1000, distance(), 0.01f);
        for (int i = 0; i < 20; i++) controls.zoomIn();
        controls.update();
        assertEquals(100, distance(), 0.01f);
        assertLooksAtTarget();
    }
}
