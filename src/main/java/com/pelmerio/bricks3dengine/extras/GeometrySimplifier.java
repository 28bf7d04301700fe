/*
 * simplify binary-searches the grid resolution and calls cluster for each trial. cluster snaps
 * every vertex of every face to a grid cell, averages the vertices of each cell into one new
 * vertex, and keeps only the faces whose three corners land in three different cells. The result
 * is built as an indexed geometry, made non-indexed when the source was not, and given freshly
 * computed normals.
 */
package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.HashMap;

/**
 * Reduces the face count of a geometry while keeping its shape, by vertex clustering: the
 * vertices in each cell of a grid over the bounding box are joined at their mean, and faces that
 * collapse are dropped. The finest grid that reaches the wanted count is used.
 */
public class GeometrySimplifier {

    /**
     * Returns a new geometry with about level times the original vertex count (0 to 1), indexed
     * when the source is; positions and normals only.
     */
    public Geometry simplify(Geometry geometry, float level) {
        boolean indexed = geometry.getIndices() != null;
        // The target counts vertices: 1000 vertices at level 0.25 give 250.
        int target = Math.round(geometry.vertices.count() * level);
        Box3 box = geometry.computeBoundingBox();
        Vector3 size = box.getSize();
        // The grid cells are cubes, sized from the longest side of the bounding box.
        float extent = Math.max(size.x, Math.max(size.y, size.z));
        // The coarsest trial is the fallback returned when no finer grid fits the target.
        Geometry best = cluster(geometry, box, extent, indexed);
        // Cells per side: the largest count whose result still fits the target.
        int low = 1, high = 1024;
        while (low < high) {
            // The midpoint is rounded up so that low = cells always makes progress: low 1 and high
            // 2 try 2 rather than 1.
            int cells = (low + high + 1) / 2;
            Geometry result = cluster(geometry, box, extent / cells, indexed);
            // A fit moves the search toward finer grids and a miss toward coarser ones. About 10
            // trials cover the range 1 to 1024.
            if (result.vertices.count() <= target) {
                best = result;
                low = cells;
            } else {
                high = cells - 1;
            }
        }
        return best;
    }

    private static Geometry cluster(Geometry geometry, Box3 box, float cellSize, boolean indexed) {
        HashMap<Long, Integer> cells = new HashMap<>();
        FloatList sums = new FloatList();
        ShortList indices = new ShortList();
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        int[] corners = new int[3];
        for (int face : geometry) {
            geometry.getVerticesAt(face, a, b, c);
            Vector3[] vertices = {a, b, c};
            for (int k = 0; k < 3; k++) {
                Vector3 v = vertices[k];
                // Each cell coordinate takes 21 bits, so x, y and z pack into one long key. cell
                // clamps each part to 2^21 - 1 so the parts never overlap.
                long key = cell(v.x - box.min.x, cellSize) << 42 | cell(v.y - box.min.y, cellSize) << 21
                        | cell(v.z - box.min.z, cellSize);
                Integer index = cells.get(key);
                if (index == null) {
                    // A new cell gets the next index in first-seen order and four zeroed sums: x,
                    // y, z and a count.
                    index = cells.size();
                    cells.put(key, index);
                    sums.addAll(0, 0, 0, 0);
                }
                sums.set(index * 4, sums.get(index * 4) + v.x);
                sums.set(index * 4 + 1, sums.get(index * 4 + 1) + v.y);
                sums.set(index * 4 + 2, sums.get(index * 4 + 2) + v.z);
                sums.set(index * 4 + 3, sums.get(index * 4 + 3) + 1);
                corners[k] = index;
            }
            // A face whose corners share a cell has collapsed to a line or a point and is dropped.
            if (corners[0] != corners[1] && corners[1] != corners[2] && corners[2] != corners[0]) {
                for (int corner : corners) indices.add((short) corner);
            }
        }
        float[] positions = new float[cells.size() * 3];
        for (int i = 0; i < cells.size(); i++) {
            // Each position is the mean of the vertices that fell in the cell. A vertex shared by
            // several faces is counted once per face, so it weighs more.
            for (int k = 0; k < 3; k++) positions[i * 3 + k] = sums.get(i * 4 + k) / sums.get(i * 4 + 3);
        }
        IndexedGeometry result = new IndexedGeometry();
        result.setVertices(positions);
        result.setIndices(indices.toArray());
        if (indexed) return result.computeVertexNormals();
        return result.toNonIndexed().computeVertexNormals();
    }

    private static long cell(float offset, float cellSize) {
        // A zero cell size, as for a box of zero extent, puts every vertex in cell 0.
        return cellSize > 0 ? Math.min((long) (offset / cellSize), (1 << 21) - 1) : 0;
    }
}
