/*
 * Buckets spheres by the cell that holds each centre, and answers range queries by scanning every
 * cell the query's widened box touches, then testing each candidate by exact centre distance. A
 * sphere is found only by queries made after its add.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Sphere;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A uniform grid of spheres for fast neighbour queries. Each sphere is kept in the cell of its
 * centre; queries widen their reach by the largest radius added.
 */
public class GridIndex {
    private final HashMap<Long, ArrayList<Sphere>> cells = new HashMap<>();
    private final float cellSize;
    /**
     * Only grows. It widens every query, so a sphere centred in a neighbouring cell whose surface
     * reaches into the query is still scanned.
     */
    private float maxRadius;

    public GridIndex(float cellSize) {
        this.cellSize = cellSize;
    }

    public void add(Sphere sphere) {
        Vector3 c = sphere.center;
        long key = key(cell(c.x), cell(c.y), cell(c.z));
        ArrayList<Sphere> list = cells.get(key);
        if (list == null) cells.put(key, list = new ArrayList<>());
        list.add(sphere);
        maxRadius = Math.max(maxRadius, sphere.radius);
    }

    /**
     * Clears result and fills it with the spheres that come within radius of center.
     */
    public void query(Vector3 center, float radius, ArrayList<Sphere> result) {
        result.clear();
        // Example: cellSize 1, center.x 0.5, radius 0.2 and maxRadius 1 give reach 1.2, and x
        // cells floor(-0.7) = -1 to floor(1.7) = 1.
        float reach = radius + maxRadius;
        int x0 = cell(center.x - reach), x1 = cell(center.x + reach);
        int y0 = cell(center.y - reach), y1 = cell(center.y + reach);
        int z0 = cell(center.z - reach), z1 = cell(center.z + reach);
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    ArrayList<Sphere> list = cells.get(key(x, y, z));
                    if (list == null) continue;
                    for (Sphere sphere : list) {
                        float r = radius + sphere.radius;
                        if (sphere.center.distanceToSq(center) <= r * r) result.add(sphere);
                    }
                }
            }
        }
    }

    private int cell(float value) {
        return (int) Math.floor(value / cellSize);
    }

    private static long key(int x, int y, int z) {
        // Each index keeps its low 21 bits, so negative cells fit, and cells 2^21 apart share a
        // key; that only adds candidates which the distance test rejects.
        return ((long) (x & 0x1FFFFF) << 42) | ((long) (y & 0x1FFFFF) << 21) | (z & 0x1FFFFF);
    }
}
