/*
 * Collects the result of a ray cast. The raycaster fills one instance in place and tests each new
 * hit against distance, so the instance ends up holding the nearest hit over many objects.
 */
package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * The nearest hit of a ray cast: the object hit, the world point and normal, the distance from the
 * ray origin and, on a mesh, faceIndex, the position of the face's first vertex in the geometry's
 * vertex array (3 floats per vertex, so faceIndex / 3 is the vertex index).
 */
public class RaycastHit<T> {

    public boolean hasHit;
    public T object;
    public final Vector3 point = new Vector3();
    public final Vector3 normal = new Vector3();
    /**
     * Float.MAX_VALUE lets any first finite hit count as nearer.
     */
    public float distance = Float.MAX_VALUE;
    public int faceIndex = -1;

    /**
     * Clears the hit, so the next cast can store any distance.
     */
    public RaycastHit<T> reset() {
        hasHit = false;
        object = null;
        point.setZero();
        normal.setZero();
        distance = Float.MAX_VALUE;
        faceIndex = -1;
        return this;
    }
}
