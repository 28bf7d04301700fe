/*
 * Pure math checks that run without Android. They cover marker lookup by tag, marker directions
 * and the nearest-marker search in world space. They also check that mirroring a rotation
 * quaternion reflects a piece's axes, including the axes a slope sets for itself.
 */
package com.pelmerio.drawbricks.piece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class PieceMathTest {

    private static void near(Vector3 expected, Vector3 actual) {
        // Passes when the two vectors are within 1e-4 of each other. The failure message shows the
        // actual vector.
        assertEquals(actual.x + "," + actual.y + "," + actual.z, 0, expected.distanceTo(actual), 1e-4f);
    }

    /**
     * Vertices are flat x,y,z triples: two points give a segment and three a triangle.
     */
    private static Marker marker(String name, float... vertices) {
        FloatList list = new FloatList();
        list.addAll(vertices);
        return new Marker(name, list);
    }

    @Test
    public void closestMarkerIsFoundInWorldSpace() {
        Marker a = marker("Marker-a", 0, 0, 0, 0, 0, 20);
        // The "left" part of this name is the tag that getMarkersWithTag finds.
        Marker b = marker("Marker[2]-b-left", 10, 0, 0, 30, 0, 0);
        Piece piece = new Piece(null);
        piece.markers = new ArrayList<>(Arrays.asList(a, b, marker("Marker-c", 110, 0, 0, 111, 0, 0, 110, 1, 0)));
        assertSame(b, piece.getMarkersWithTag("left").get(0));
        // a runs from (0,0,0) to (0,0,20), so its direction is +z. Triangle c lies in the xy
        // plane, and (1,0,0) × (0,1,0) also gives +z.
        near(new Vector3(0, 0, 1), a.getDirection());
        near(new Vector3(0, 0, 1), piece.getMarkers().get(2).getDirection());

        // a's centre lands on (110, 0, 0), b's on (100, 0, -20); the triangle c is skipped.
        Object3D object = new Object3D();
        object.position.set(100, 0, 0);
        // A quarter turn about y maps (x, y, z) to (z, y, −x). a's centre (0,0,10) therefore
        // becomes (10,0,0), and b's centre (20,0,0) becomes (0,0,−20), before the 100 shift in x.
        object.quaternion.setFromAxisAngle(Vector3.up, (float) Math.PI / 2);
        // (112,0,0) lies 2 from a's centre, while (101,0,−18) lies about 2.24 from b's.
        assertSame(a, piece.getClosestMarker(new Vector3(112, 0, 0), object));
        assertSame(b, piece.getClosestMarker(new Vector3(101, 0, -18), object));
    }

    @Test
    public void mirroredRotationsReflectThePieceAxes() {
        Quaternion q = new Quaternion().setFromEulerAngles(0.4f, 0.9f, 0.2f);
        Vector3 up = Vector3.up.clone(), forward = Vector3.forward.clone(), right = Vector3.right.clone();
        // The piece's up, forward and right axes are passed in, and the rotated up and forward
        // must come out reflected in x.
        Quaternion mirrored = Transform.mirrorQuaternion(q.clone(), up, forward, right);
        Vector3 expected = up.clone().applyQuaternion(q);
        expected.x = -expected.x;
        near(expected, up.clone().applyQuaternion(mirrored));
        expected = forward.clone().applyQuaternion(q);
        expected.x = -expected.x;
        near(expected, forward.clone().applyQuaternion(mirrored));
        // Mirroring twice must return the original rotation up to sign, since q and −q are the
        // same rotation. Hence the check |dot| = 1.
        assertEquals(1, Math.abs(q.dot(Transform.mirrorQuaternion(mirrored, up, forward, right))), 1e-5f);

        // A slope is symmetric in z: its back goes where the mirror image of its forward was.
        new SlopePiece(null).onMirror(null, up, forward, right);
        mirrored = Transform.mirrorQuaternion(q.clone(), up, forward, right);
        expected = Vector3.forward.clone().applyQuaternion(q);
        expected.x = -expected.x;
        near(expected, Vector3.back.clone().applyQuaternion(mirrored));
        // Up is still reflected in x only, becoming (−x, y, z).
        near(Vector3.up.clone().applyQuaternion(q).multiply(new Vector3(-1, 1, 1)), Vector3.up.clone().applyQuaternion(mirrored));
    }
}
