/*
 * Every point query picks or clamps an x and z inside the rectangle and lifts it onto the plane
 * through pointAt. NavMeshGenerator sets the bounds and index at construction and fills the plane
 * afterwards, so point queries give valid heights only once the plane is set.
 */
package com.pelmerio.bricks3dengine.ai.navmesh;

import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;

/**
 * One convex polygon of a NavMesh, with the plane it lies in: a rectangle in x/z (from the
 * generator's cells) raised onto the plane, linked to the regions an agent can step over to.
 */
public class Region {
    public final Plane plane = new Plane();
    final float minX, minZ, maxX, maxZ;
    /**
     * Position in NavMesh's list; findPath uses it to index its cost and previous arrays.
     */
    final int index;
    final ArrayList<Region> links = new ArrayList<>();

    Region(int index, float minX, float minZ, float maxX, float maxZ) {
        this.index = index;
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
    }

    public Vector3 randomPoint() {
        return pointAt(minX + (float) Math.random() * (maxX - minX), minZ + (float) Math.random() * (maxZ - minZ));
    }

    /**
     * The point of the plane at x, z.
     */
    Vector3 pointAt(float x, float z) {
        // Solves n · p + constant = 0 for y: a normal of (0, 1, 0) with constant −3 gives y 3.
        return new Vector3(x, -(plane.normal.x * x + plane.normal.z * z + plane.constant) / plane.normal.y, z);
    }

    boolean contains(float x, float z) {
        // The 1e-3 margin lets a point on an edge shared by two regions count as inside both.
        return x >= minX - 1e-3f && x <= maxX + 1e-3f && z >= minZ - 1e-3f && z <= maxZ + 1e-3f;
    }

    /**
     * The point of the region nearest to x, z in x/z.
     */
    Vector3 clamp(float x, float z) {
        // Clamps each axis to the bounds, so a point already inside keeps its x and z.
        return pointAt(Math.max(minX, Math.min(maxX, x)), Math.max(minZ, Math.min(maxZ, z)));
    }

    Vector3 center() {
        return pointAt((minX + maxX) / 2, (minZ + maxZ) / 2);
    }
}
