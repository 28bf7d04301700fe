/*
 * Builds the convex hull of a point cloud with the quickhull method and keeps the last result in
 * this object. compute copies the coordinates to doubles and picks a tolerance from their extent.
 * build then grows a tetrahedron face by face until no point lies outside. The live faces are
 * renumbered to a compact vertex list, and mergeCoplanar joins flat neighbours into polygons. The
 * getters and the shared Result read the vertices, triangles and polygons fields, so they change
 * with every compute call.
 */
package com.pelmerio.bricks3dengine.extras.quickhull;

import com.pelmerio.bricks3dengine.core.IntList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Convex hull of a point cloud (quickhull). compute() keeps the hull in this object, so its
 * getters describe the last computed hull. Points that are all coplanar give an empty hull.
 */
public class QuickHull {

    /**
     * Outcome of a compute() call.
     */
    public class Result {
        /**
         * Reads the enclosing hull at call time, so it reflects the latest compute and not the one
         * that returned this object.
         */
        public Geometry getGeometry() {
            return QuickHull.this.getGeometry(false);
        }
    }

    // A hull triangle a, b, c (counterclockwise from outside) with its plane and outside points.
    private static final class Face {
        final int[] v;
        final double nx, ny, nz, d;
        /**
         * Indices of the points assigned to this face because they lie more than eps outside it.
         */
        final IntList outside = new IntList();
        /**
         * Set once the face is replaced; dead faces stay in the working list but are skipped and
         * left out of the result.
         */
        boolean dead;

        /**
         * The normal is (b - a) x (c - a) normalized, and d is its dot product with a; a
         * degenerate triangle keeps a zero normal, so every distance to it is 0.
         */
        Face(double[] p, int a, int b, int c) {
            v = new int[]{a, b, c};
            double ux = p[b * 3] - p[a * 3], uy = p[b * 3 + 1] - p[a * 3 + 1], uz = p[b * 3 + 2] - p[a * 3 + 2];
            double wx = p[c * 3] - p[a * 3], wy = p[c * 3 + 1] - p[a * 3 + 1], wz = p[c * 3 + 2] - p[a * 3 + 2];
            double x = uy * wz - uz * wy, y = uz * wx - ux * wz, z = ux * wy - uy * wx;
            double length = Math.sqrt(x * x + y * y + z * z);
            if (length > 0) length = 1 / length;
            nx = x * length;
            ny = y * length;
            nz = z * length;
            d = nx * p[a * 3] + ny * p[a * 3 + 1] + nz * p[a * 3 + 2];
        }

        /**
         * Signed distance along the normal: positive outside the face and negative behind it.
         */
        double distance(double[] p, int i) {
            return nx * p[i * 3] + ny * p[i * 3 + 1] + nz * p[i * 3 + 2] - d;
        }
    }

    /**
     * The same Result instance is returned by every compute call.
     */
    private final Result result = new Result();
    private Vector3[] vertices = new Vector3[0];
    private int[][] polygons = new int[0][];
    private int[][] triangles = new int[0][];

    /**
     * Computes the hull of xyz triples.
     */
    public Result compute(float[] points) {
        // Trailing values that do not form a full triple are ignored.
        int n = points.length / 3;
        double[] p = new double[n * 3];
        double[] max = new double[3];
        for (int i = 0; i < n * 3; i++) {
            p[i] = points[i];
            max[i % 3] = Math.max(max[i % 3], Math.abs(p[i]));
        }
        // The tolerance scales with the cloud; points within [-10, 10] on every axis give eps =
        // 1e-6 * 30 = 3e-5.
        double eps = 1e-6 * (max[0] + max[1] + max[2]);
        ArrayList<Face> hull = build(p, n, eps);

        // Hull faces refer to input indices, and compact renumbers them in the order they are
        // first met. For example, faces (5,2,9) and (2,5,7) give vertices 5,2,9,7 and triangles
        // (0,1,2) and (1,0,3). The vertices copy the original float coordinates.
        HashMap<Integer, Integer> compact = new HashMap<>();
        ArrayList<Vector3> hullVertices = new ArrayList<>();
        triangles = new int[hull.size()][];
        for (int f = 0; f < hull.size(); f++) {
            int[] triangle = new int[3];
            for (int k = 0; k < 3; k++) {
                int i = hull.get(f).v[k];
                Integer index = compact.get(i);
                if (index == null) {
                    index = hullVertices.size();
                    compact.put(i, index);
                    hullVertices.add(new Vector3(points[i * 3], points[i * 3 + 1], points[i * 3 + 2]));
                }
                triangle[k] = index;
            }
            triangles[f] = triangle;
        }
        vertices = hullVertices.toArray(new Vector3[0]);
        // Must run after triangles is filled, since mergeCoplanar reads it.
        polygons = mergeCoplanar(hull);
        return result;
    }

    /**
     * Packs a directed edge with from in the high 32 bits and to in the low ones. The reversed
     * edge gives a different key, which is how a face finds the neighbour across an edge.
     */
    private static long key(int from, int to) {
        return (long) from << 32 | to;
    }

    /**
     * Registers or removes the face under its three directed edges in winding order; in a closed
     * hull each edge a→b has its twin b→a on the adjacent face.
     */
    private static void link(HashMap<Long, Face> edges, Face face, boolean add) {
        for (int k = 0; k < 3; k++) {
            long key = key(face.v[k], face.v[(k + 1) % 3]);
            if (add) edges.put(key, face);
            else edges.remove(key);
        }
    }

    // Assigns the point to the face it lies farthest outside of, if any.
    private static void assign(double[] p, int i, ArrayList<Face> faces, double eps) {
        Face best = null;
        // Starting at eps means a point within eps of every face, or behind all of them, is
        // assigned nowhere and drops out of the hull for good.
        double bestDistance = eps;
        for (Face face : faces) {
            double distance = face.distance(p, i);
            if (distance > bestDistance) {
                bestDistance = distance;
                best = face;
            }
        }
        if (best != null) best.outside.add(i);
    }

    private ArrayList<Face> build(double[] p, int n, double eps) {
        ArrayList<Face> result = new ArrayList<>();
        // Fewer than four points cannot span a solid, so the hull is empty.
        if (n < 4) return result;
        // Initial tetrahedron: the farthest pair of axis extremes, the point farthest from their
        // line, then the point farthest from their plane.
        int i0 = 0, i1 = 0;
        double best = -1;
        for (int axis = 0; axis < 3; axis++) {
            int min = 0, max = 0;
            for (int i = 1; i < n; i++) {
                if (p[i * 3 + axis] < p[min * 3 + axis]) min = i;
                if (p[i * 3 + axis] > p[max * 3 + axis]) max = i;
            }
            double distance = distanceSq(p, min, max);
            if (distance > best) {
                best = distance;
                i0 = min;
                i1 = max;
            }
        }
        // i2 maximises |(i1 - i0) x (i - i0)|², the squared doubled area of triangle i0, i1, i. If
        // every point lies on that line, no candidate beats 0 and the base is degenerate, which
        // the flatness check below rejects.
        int i2 = 0;
        best = 0;
        for (int i = 0; i < n; i++) {
            double ax = p[i1 * 3] - p[i0 * 3], ay = p[i1 * 3 + 1] - p[i0 * 3 + 1], az = p[i1 * 3 + 2] - p[i0 * 3 + 2];
            double bx = p[i * 3] - p[i0 * 3], by = p[i * 3 + 1] - p[i0 * 3 + 1], bz = p[i * 3 + 2] - p[i0 * 3 + 2];
            double cx = ay * bz - az * by, cy = az * bx - ax * bz, cz = ax * by - ay * bx;
            double distance = cx * cx + cy * cy + cz * cz;
            if (distance > best) {
                best = distance;
                i2 = i;
            }
        }
        Face base = new Face(p, i0, i1, i2);
        int i3 = 0;
        best = 0;
        // i3 is the point with the largest absolute signed distance from the base plane.
        for (int i = 0; i < n; i++) {
            if (Math.abs(base.distance(p, i)) > Math.abs(best)) {
                best = base.distance(p, i);
                i3 = i;
            }
        }
        // If even that point is within eps of the plane, the cloud is flat and the hull is left
        // empty.
        if (Math.abs(best) <= eps) return result;
        // A positive distance means the base normal points toward i3, into the solid. Swapping i1
        // and i2 flips it, so the base and the three side faces built from it all face outward.
        if (best > 0) {
            int swap = i1;
            i1 = i2;
            i2 = swap;
        }
        // Each of the six edges appears once in each direction among these four faces, so every
        // face finds its neighbours in edges.
        ArrayList<Face> faces = new ArrayList<>(Arrays.asList(new Face(p, i0, i1, i2),
                new Face(p, i0, i3, i1), new Face(p, i1, i3, i2), new Face(p, i2, i3, i0)));
        HashMap<Long, Face> edges = new HashMap<>();
        for (Face face : faces) link(edges, face, true);
        // The four corner points are skipped; every other point goes to the face it is farthest
        // outside of, or nowhere.
        for (int i = 0; i < n; i++) {
            if (i != i0 && i != i1 && i != i2 && i != i3) assign(p, i, faces, eps);
        }

        // faces grows while this loop runs, so faces created here are visited later; the loop ends
        // once no live face has outside points.
        for (int f = 0; f < faces.size(); f++) {
            Face face = faces.get(f);
            if (face.dead || face.outside.size() == 0) continue;
            // The eye is the face's farthest outside point.
            int eye = face.outside.get(0);
            for (int k = 1; k < face.outside.size(); k++) {
                int i = face.outside.get(k);
                if (face.distance(p, i) > face.distance(p, eye)) eye = i;
            }
            // Flood the faces that see the eye point; the edges to the others form the horizon.
            HashSet<Face> visible = new HashSet<>();
            IntList horizon = new IntList();
            ArrayDeque<Face> stack = new ArrayDeque<>();
            visible.add(face);
            stack.push(face);
            while (!stack.isEmpty()) {
                Face current = stack.pop();
                for (int k = 0; k < 3; k++) {
                    int a = current.v[k], b = current.v[(k + 1) % 3];
                    // The neighbour across edge a→b is the face that owns the reversed edge b→a.
                    Face neighbour = edges.get(key(b, a));
                    // A HashSet lookup of null returns false, so a missing neighbour falls through
                    // to the horizon branch.
                    if (visible.contains(neighbour)) continue;
                    if (neighbour != null && neighbour.distance(p, eye) > eps) {
                        visible.add(neighbour);
                        stack.push(neighbour);
                    } else {
                        // The edge is kept in the visible face's winding. The new face a, b, eye
                        // therefore runs opposite to the surviving neighbour's b→a edge, and the
                        // hull stays consistently wound.
                        horizon.add(a, b);
                    }
                }
            }
            ArrayList<Face> created = new ArrayList<>();
            // Visible faces must be unlinked before the new ones are linked. A new face a, b, eye
            // reuses the key of the dead face's a→b edge, so removing afterwards would drop the
            // new entry.
            for (Face dead : visible) {
                dead.dead = true;
                link(edges, dead, false);
            }
            for (int k = 0; k < horizon.size(); k += 2) {
                Face created1 = new Face(p, horizon.get(k), horizon.get(k + 1), eye);
                link(edges, created1, true);
                created.add(created1);
            }
            // Only the new faces can have points outside now. The eye has become a hull vertex,
            // and points outside none of the new faces are inside the hull.
            for (Face dead : visible) {
                for (int k = 0; k < dead.outside.size(); k++) {
                    if (dead.outside.get(k) != eye) assign(p, dead.outside.get(k), created, eps);
                }
            }
            faces.addAll(created);
        }
        // Dead faces remain in faces for the index loop above and are filtered out here.
        for (Face face : faces) {
            if (!face.dead) result.add(face);
        }
        return result;
    }

    private static double distanceSq(double[] p, int a, int b) {
        double x = p[a * 3] - p[b * 3], y = p[a * 3 + 1] - p[b * 3 + 1], z = p[a * 3 + 2] - p[b * 3 + 2];
        return x * x + y * y + z * z;
    }

    // Joins neighbouring triangles with the same normal into one polygon each.
    private int[][] mergeCoplanar(ArrayList<Face> hull) {
        // Keys use the compacted indices in triangles, whose entry f matches hull face f.
        HashMap<Long, Integer> edges = new HashMap<>();
        for (int f = 0; f < hull.size(); f++) {
            for (int k = 0; k < 3; k++) edges.put(key(triangles[f][k], triangles[f][(k + 1) % 3]), f);
        }
        int[] group = new int[hull.size()];
        Arrays.fill(group, -1);
        ArrayList<int[]> result = new ArrayList<>();
        // Floods from each ungrouped triangle; group[f] holds the seed index of the group f
        // joined, or -1.
        for (int seed = 0; seed < hull.size(); seed++) {
            if (group[seed] >= 0) continue;
            Face s = hull.get(seed);
            IntList members = new IntList();
            ArrayDeque<Integer> stack = new ArrayDeque<>();
            group[seed] = seed;
            stack.push(seed);
            while (!stack.isEmpty()) {
                int f = stack.pop();
                members.add(f);
                for (int k = 0; k < 3; k++) {
                    Integer o = edges.get(key(triangles[f][(k + 1) % 3], triangles[f][k]));
                    if (o == null || group[o] >= 0) continue;
                    Face face = hull.get(o);
                    // Compares with the seed's normal rather than the neighbour's, so a gently
                    // curving strip cannot drift into one group. The bound 1 - 1e-5 allows about
                    // 0.26 degrees.
                    if (face.nx * s.nx + face.ny * s.ny + face.nz * s.nz > 1 - 1e-5) {
                        group[o] = seed;
                        stack.push(o);
                    }
                }
            }
            // The polygon is the loop of the group's edges whose other side is outside the group.
            HashMap<Integer, Integer> next = new HashMap<>();
            for (int m = 0; m < members.size(); m++) {
                int[] t = triangles[members.get(m)];
                for (int k = 0; k < 3; k++) {
                    Integer o = edges.get(key(t[(k + 1) % 3], t[k]));
                    // A boundary edge has no triangle on its other side, or one in another group;
                    // next maps its start vertex to its end vertex.
                    if (o == null || group[o] != seed) next.put(t[k], t[(k + 1) % 3]);
                }
            }
            IntList loop = new IntList();
            // Walks next from an arbitrary boundary vertex; the size bound stops the walk even if
            // it never returns to start.
            int start = next.keySet().iterator().next();
            for (Integer v = start; loop.size() <= next.size(); ) {
                loop.add(v);
                v = next.get(v);
                if (v == null || v == start) break;
            }
            // A single loop covering every boundary edge becomes the polygon. Otherwise, for
            // example when the boundary forms several loops, the group's triangles are emitted
            // unchanged.
            if (loop.size() == next.size()) {
                result.add(loop.toArray());
            } else {
                for (int m = 0; m < members.size(); m++) result.add(triangles[members.get(m)]);
            }
        }
        return result.toArray(new int[0][]);
    }

    public Vector3[] getVertices() {
        return vertices;
    }

    /**
     * Each face as indices into getVertices(), counterclockwise seen from outside: coplanar
     * triangles joined into polygons, or only triangles when triangulate is set.
     */
    public int[][] getFaces(boolean triangulate) {
        // Returns the internal arrays, not copies.
        return triangulate ? triangles : polygons;
    }

    /**
     * The hull's triangles: an IndexedGeometry sharing the hull vertices when indexed, else a
     * Geometry with flat normals.
     */
    public Geometry getGeometry(boolean indexed) {
        // Indexed geometry gets three floats per hull vertex. Flat geometry gets nine per
        // triangle, with each corner copied so adjacent triangles share no vertex and normals come
        // out per face.
        float[] positions = new float[indexed ? vertices.length * 3 : triangles.length * 9];
        short[] indices = new short[triangles.length * 3];
        for (int i = 0; i < vertices.length && indexed; i++) vertices[i].toArray(positions, i * 3);
        for (int f = 0; f < triangles.length; f++) {
            for (int k = 0; k < 3; k++) {
                indices[f * 3 + k] = (short) triangles[f][k];
                if (!indexed) vertices[triangles[f][k]].toArray(positions, (f * 3 + k) * 3);
            }
        }
        if (!indexed) return new Geometry().setVertices(positions).computeVertexNormals();
        IndexedGeometry geometry = new IndexedGeometry();
        geometry.setVertices(positions);
        geometry.setIndices(indices);
        return geometry.computeVertexNormals();
    }
}
