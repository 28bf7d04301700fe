package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.piece.PieceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RaycasterTest {

    /**
     * A 100 x 100 square at z = 0 facing +z: face 0 below its diagonal y = x, face 3 above it.
     */
    private static Geometry square() {
        return new Geometry().setVertices(new float[]{-50, -50, 0, 50, -50, 0, 50, 50, 0,
                -50, -50, 0, 50, 50, 0, -50, 50, 0});
    }

    private static RaycastHit<Object3D> tap(Raycaster raycaster, PerspectiveCamera camera,
                                            List<Object3D> objects, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
        raycaster.setFromMotionEventAndCamera(event, camera);
        event.recycle();
        return raycaster.intersectObjects(objects);
    }

    @Test
    public void tapHitsTheNearestMeshWithItsFaceAndPoint() {
        PerspectiveCamera camera = new PerspectiveCamera(90, 1, 1, 1000);
        camera.position.set(0, 0, 100);
        camera.viewport.set(0, 0, 200, 200);
        Scene scene = new Scene();
        Mesh far = new Mesh(square(), null);
        Mesh near = new Mesh(square(), null);
        near.position.set(25, 0, 50);
        near.scale.set(0.5f, 0.5f, 0.5f);
        scene.addChild(far);
        scene.addChild(near);
        scene.updateMatrix();
        List<Object3D> objects = Collections.synchronizedList(new ArrayList<>(Arrays.asList(near, far)));
        Raycaster raycaster = new Raycaster();

        // (140, 80) is 0.4 right of and 0.2 above the centre: the ray (0.4, 0.2, -1) from z = 100.
        RaycastHit<Object3D> hit = tap(raycaster, camera, objects, 140, 80);
        assertTrue(hit.hasHit);
        assertSame(near, hit.object);
        assertEquals(9, hit.faceIndex);
        assertEquals(0, hit.point.distanceTo(new Vector3(20, 10, 50)), 1e-3f);
        assertEquals(0, hit.normal.distanceTo(new Vector3(0, 0, 1)), 1e-5f);
        assertEquals((float) Math.sqrt(3000), hit.distance, 1e-3f);

        // Layer 27 keeps a dragged object out of the cast: the ray goes on to the far square.
        near.layers.set(Raycaster.IGNORED_LAYER);
        hit = tap(raycaster, camera, objects, 140, 80);
        assertSame(far, hit.object);
        assertEquals(0, hit.faceIndex);
        assertEquals(0, hit.point.distanceTo(new Vector3(40, 20, 0)), 1e-3f);
        near.layers.unset(Raycaster.IGNORED_LAYER);

        // The top left corner looks past both squares; a square behind the camera is not hit.
        assertFalse(tap(raycaster, camera, objects, 0, 0).hasHit);
        near.position.z = 150;
        scene.updateMatrix();
        far.position.z = 200;
        far.updateMatrix();
        assertFalse(tap(raycaster, camera, objects, 140, 80).hasHit);
    }

    @Test
    public void studsTakeTheGroupOfTheFaceBelow() {
        // The square laid flat at y = 0: face 0 (x > -z) is group 2, face 3 is group 5.
        Geometry floor = square();
        floor.rotateX((float) -Math.PI / 2);
        floor.setGroups(new float[]{2, 2, 2, 5, 5, 5});
        float[][] centers = {{20, 0.5f, 10}, {-20, 0.5f, 10}, {80, 0.5f, 0}};
        List<Geometry> studs = new ArrayList<>();
        for (float[] c : centers) {
            studs.add(new Geometry().setVertices(new float[]{0, 1, 0, 1, 1, 0, 0, 1, 1})
                    .setTag(new Vector3(c[0], c[1], c[2])));
        }
        PieceHelper.mergeStudGeometries(floor, studs);
        assertEquals(2, studs.get(0).groups.get(0), 0);
        assertEquals(5, studs.get(1).groups.get(0), 0);
        assertEquals(-1, studs.get(2).groups.get(0), 0);
        assertEquals(15, floor.groups.count());
    }
}
