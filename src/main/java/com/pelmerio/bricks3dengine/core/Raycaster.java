/*
 * Casts a ray against scene objects and keeps the nearest hit in a RaycastHit. The ray is set
 * directly, or from a touch and a perspective camera. intersectObject sends each object to a
 * sprite disc test or a triangle test, and both write to the result through store only when the
 * new distance is nearer than the one it already holds. The scratch vectors and matrices are
 * shared by every call, so one Raycaster must not be used by two threads at once.
 */
package com.pelmerio.bricks3dengine.core;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;

import java.util.List;

/**
 * A ray from origin along direction (unit length), hitting between near and far. Objects are
 * tested one by one, without their children, from their matrix as of the last updateMatrix:
 * meshes by the triangles of their geometry (both faces), sprites in world units as a disc of
 * their larger size. Lines, instanced meshes, fixed-size sprites and objects on layer 27 are
 * never hit.
 */
public class Raycaster {

    public static final int IGNORED_LAYER = 27;

    public final Vector3 origin = new Vector3();
    public final Vector3 direction = new Vector3(0, 0, -1);
    private float near = 0;
    private float far = Float.MAX_VALUE;

    /**
     * Scratch storage reused by each test. intersectSprite and intersectGeometry both overwrite p,
     * q and s.
     */
    private final float[] inverse = Matrix4.getInstance();
    private final float[] normalMatrix = Matrix3.getInstance();
    private final Vector3 localOrigin = new Vector3();
    private final Vector3 localDirection = new Vector3();
    private final Vector3 vA = new Vector3(), vB = new Vector3(), vC = new Vector3();
    private final Vector3 edge1 = new Vector3(), edge2 = new Vector3();
    private final Vector3 p = new Vector3(), q = new Vector3(), s = new Vector3();

    public float getNear() {
        return near;
    }

    public Raycaster setNear(float near) {
        this.near = near;
        return this;
    }

    public float getFar() {
        return far;
    }

    public Raycaster setFar(float far) {
        this.far = far;
        return this;
    }

    /**
     * Sets the ray from the camera through the touched point. The event coordinates are taken in
     * the camera's viewport, or in the whole display while the viewport is empty.
     */
    public Raycaster setFromMotionEventAndCamera(MotionEvent event, PerspectiveCamera camera) {
        float width = camera.viewport.width, height = camera.viewport.height;
        // An empty viewport falls back to the display size, but its x and y offset is still
        // subtracted below.
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        // Maps the touch to normalized device coordinates: viewport.x gives -1 and the right edge
        // +1, and y is flipped because screen y grows downward. A touch at 300 in a 400-wide
        // viewport at x 0 gives 300 / 400 * 2 - 1 = 0.5.
        final float x = (event.getX() - camera.viewport.x) / width * 2 - 1;
        final float y = 1 - (event.getY() - camera.viewport.y) / height * 2;
        // The tangent of half the vertical field of view scales y at depth 1, and x is also scaled
        // by the aspect ratio.
        final float tan = (float) Math.tan(Math.toRadians(camera.getFOV()) / 2);
        // The camera matrix is refreshed first, so both the origin and the direction come from the
        // camera's current transform.
        camera.updateMatrix();
        camera.getWorldPosition(origin);
        // The point at depth 1 in view space, then taken to world space.
        direction.set(x * tan * camera.getAspect(), y * tan, -1).applyMatrix4(camera.matrix)
                .sub(origin).normalize();
        return this;
    }

    public RaycastHit<Object3D> intersectObject(Object3D object) {
        return intersectObject(object, new RaycastHit<>());
    }

    /**
     * Stores the hit in result when it is nearer than the hit result already holds.
     */
    public RaycastHit<Object3D> intersectObject(Object3D object, RaycastHit<Object3D> result) {
        if (object.layers.isSet(IGNORED_LAYER) || object instanceof Line || object instanceof InstancedMesh) {
            return result;
        }
        // Sprites are tested first because their test ignores geometry. Other objects without
        // geometry are left out.
        if (object instanceof Sprite) {
            intersectSprite((Sprite) object, result);
        } else if (object.getGeometry() != null) {
            intersectGeometry(object, object.getGeometry(), result);
        }
        return result;
    }

    /**
     * The nearest hit among the objects. A synchronized list is locked while it is read.
     */
    public RaycastHit<Object3D> intersectObjects(List<? extends Object3D> objects) {
        final RaycastHit<Object3D> result = new RaycastHit<>();
        // The list is always locked on itself. For a list from Collections.synchronizedList this
        // is the lock its own methods use, so no other thread changes the list during the loop.
        synchronized (objects) {
            for (int i = 0; i < objects.size(); i++) {
                intersectObject(objects.get(i), result);
            }
        }
        return result;
    }

    private void intersectSprite(Sprite sprite, RaycastHit<Object3D> result) {
        if (sprite.isFixedSize()) return;
        sprite.getWorldPosition(p);
        // q is the vector from the origin to the sprite centre, so its dot with the unit direction
        // is the distance along the ray to the point nearest the centre.
        final float t = q.subVectors(p, origin).dot(direction);
        // Nothing is stored for a point behind near, past far, or no nearer than the stored hit.
        if (t < near || t > far || t >= result.distance) return;
        s.copy(direction).multiply(t).add(origin);
        final float radius = Math.max(sprite.getWidth(), sprite.getHeight()) / 2;
        // Squared distances avoid a square root. A 2 by 4 sprite gives radius 2, so the ray must
        // pass within 2 of the centre.
        if (s.distanceToSq(p) > radius * radius) return;
        // The normal points back along the ray, and faceIndex -1 marks a hit that is not on a mesh
        // face.
        store(result, sprite, t, s, q.copy(direction).negate(), -1);
    }

    /**
     * Möller–Trumbore test of each triangle, in the object's local space.
     */
    private void intersectGeometry(Object3D object, Geometry geometry, RaycastHit<Object3D> result) {
        // The test runs in local space so the geometry vertices need not be transformed. The
        // inverse is rebuilt from object.matrix on every call.
        Matrix4.inverse(inverse, object.matrix);
        localOrigin.copy(origin).applyMatrix4(inverse);
        // The direction is not normalized, so t stays the world distance.
        localDirection.copy(direction).add(origin).applyMatrix4(inverse).sub(localOrigin);

        // Starting from the stored distance, capped by far, keeps only triangles strictly nearer
        // than any earlier hit, across objects as well as across faces.
        float nearest = Math.min(result.distance, far);
        int hitFace = -1;
        for (int face : geometry) {
            geometry.getVerticesAt(face, vA, vB, vC);
            edge1.subVectors(vB, vA);
            edge2.subVectors(vC, vA);
            p.crossVectors(localDirection, edge2);
            final float det = edge1.dot(p);
            // A near-zero determinant means the ray runs parallel to the triangle's plane. The
            // absolute value accepts triangles hit from either side.
            if (Math.abs(det) < 1e-12f) continue;
            final float invDet = 1 / det;
            s.subVectors(localOrigin, vA);
            // u and v are barycentric coordinates. The hit lies inside the triangle only when u >=
            // 0, v >= 0 and u + v <= 1.
            final float u = s.dot(p) * invDet;
            if (u < 0 || u > 1) continue;
            q.crossVectors(s, edge1);
            final float v = localDirection.dot(q) * invDet;
            if (v < 0 || u + v > 1) continue;
            final float t = edge2.dot(q) * invDet;
            if (t >= near && t < nearest) {
                nearest = t;
                hitFace = face;
            }
        }
        if (hitFace == -1) return;

        // The winning triangle is reloaded because the loop left vA to vC and the edges holding
        // the last face tested.
        geometry.getVerticesAt(hitFace, vA, vB, vC);
        // The face normal is taken to world space through the normal matrix of object.matrix. It
        // is then flipped whenever it points along the ray, so a hit on either side gets a normal
        // facing back toward the origin.
        Matrix3.getNormalMatrix(normalMatrix, object.matrix);
        q.crossVectors(edge1.subVectors(vB, vA), edge2.subVectors(vC, vA)).applyMatrix3(normalMatrix).normalize();
        if (q.dot(direction) > 0) q.negate();
        s.copy(direction).multiply(nearest).add(origin);
        // The face value is multiplied by 3 floats per vertex, so a face value of 4 is stored as
        // faceIndex 12.
        store(result, object, nearest, s, q, hitFace * 3);
    }

    /**
     * Overwrites every field without comparing, so callers must check the distance first.
     */
    private static void store(RaycastHit<Object3D> result, Object3D object, float distance,
                              Vector3 point, Vector3 normal, int faceIndex) {
        result.hasHit = true;
        result.object = object;
        result.distance = distance;
        result.point.copy(point);
        result.normal.copy(normal);
        result.faceIndex = faceIndex;
    }
}
