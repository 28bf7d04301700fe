/*
 * Holds a convex polyhedron as indexed vertices and faces with unit outward normals and plane
 * offsets, plus its unique edges and the faces and edges with distinct directions. The constructor
 * derives all of this once from a shape's vertices and faces, turning inward faces outward. set
 * makes a world copy by transforming vertices and normals while sharing the topology arrays with
 * the local hull. computePlanes rederives normals from the winding after vertices move, and
 * maxDot, minDot and sideNormal answer the projection and clipping queries of the narrowphase.
 */
package com.pelmerio.bricks3dphysics.collision;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A convex polyhedron for the narrowphase: vertices, faces with outward planes, edges, and the
 * faces and edges whose directions differ, which are the separating axes to test. A local hull is
 * built once per shape; a world hull holds a copy placed in world space.
 */
final class Hull {
    /**
     * These arrays can be longer than vertexCount and the face count when a world hull is reused
     * for a smaller shape, so every loop here is bounded by vertexCount or faces.length.
     */
    Vector3[] vertices = new Vector3[0];
    Vector3[] normals = new Vector3[0];
    float[] offsets = new float[0];
    int vertexCount;
    int[][] faces;
    /**
     * Whether each face's vertices turn counter-clockwise about its normal.
     */
    boolean[] ccw;
    /**
     * Unique edges as consecutive vertex index pairs: edge e runs from edges[e] to edges[e + 1],
     * and e steps by two.
     */
    int[] edges;
    /**
     * Indices into faces, and even offsets into edges, whose directions are not repeated; only
     * these are tried as separating axes.
     */
    int[] axisFaces;
    int[] axisEdges;

    Hull() {
    }

    Hull(Vector3[] vertices, int[][] faces) {
        this.faces = faces;
        ensure(vertices.length, faces.length);
        vertexCount = vertices.length;
        Vector3 centroid = new Vector3();
        for (int i = 0; i < vertexCount; i++) {
            this.vertices[i].copy(vertices[i]);
            centroid.add(vertices[i]);
        }
        // Math.max keeps an empty vertex list from dividing by zero.
        centroid.multiply(1f / Math.max(1, vertexCount));
        ccw = new boolean[faces.length];
        computePlanes();
        Vector3 faceCenter = new Vector3();
        for (int f = 0; f < faces.length; f++) {
            faceCenter.setZero();
            for (int index : faces[f]) faceCenter.add(vertices[index]);
            faceCenter.multiply(1f / faces[f].length).sub(centroid);
            // Flat hulls keep their winding; others are turned outward.
            ccw[f] = normals[f].dot(faceCenter) >= -1e-6f * faceCenter.length();
            if (!ccw[f]) {
                normals[f].negate();
                offsets[f] = -offsets[f];
            }
        }
        HashSet<Long> seen = new HashSet<>();
        ArrayList<Integer> list = new ArrayList<>();
        for (int[] face : faces) {
            for (int i = 0; i < face.length; i++) {
                int a = face[i], b = face[(i + 1) % face.length];
                // Both directions of an edge map to one key, with the smaller index in the high
                // half, so an edge shared by two faces is stored once, in the winding of the first
                // face that lists it.
                if (seen.add((long) Math.min(a, b) << 32 | Math.max(a, b))) {
                    list.add(a);
                    list.add(b);
                }
            }
        }
        edges = new int[list.size()];
        for (int i = 0; i < edges.length; i++) edges[i] = list.get(i);
        ArrayList<Vector3> directions = new ArrayList<>();
        list.clear();
        for (int f = 0; f < faces.length; f++) {
            // A face of fewer than three vertices has no normal and is skipped. Opposite normals
            // are both kept, because a face and the one opposite bound the hull on different
            // sides.
            if (faces[f].length >= 3 && addDirection(directions, normals[f], false)) list.add(f);
        }
        axisFaces = toArray(list);
        directions.clear();
        list.clear();
        for (int e = 0; e < edges.length; e += 2) {
            Vector3 d = this.vertices[edges[e + 1]].clone().sub(this.vertices[edges[e]]).normalize();
            // Edges compare both ways, so a box's twelve edges reduce to three axes, one per
            // direction.
            if (addDirection(directions, d, true)) list.add(e);
        }
        axisEdges = toArray(list);
    }

    /**
     * A triangle with a face on each side, whose vertices are set before computePlanes.
     */
    static Hull triangle() {
        Hull hull = new Hull(new Vector3[]{new Vector3(), new Vector3(1f, 0f, 0f), new Vector3(0f, 1f, 0f)},
                new int[][]{{0, 1, 2}, {2, 1, 0}});
        // Both faces are marked counter-clockwise about their own normals, so sideNormal treats
        // either face of the triangle the same way.
        hull.ccw[0] = hull.ccw[1] = true;
        return hull;
    }

    /**
     * A triangle with a face on its upper side only, as the ground of a heightfield.
     */
    static Hull ground() {
        // With this winding computePlanes gives the single face the normal +y, so only the upper
        // side bounds the hull.
        return new Hull(new Vector3[]{new Vector3(), new Vector3(0f, 0f, 1f), new Vector3(1f, 0f, 0f)},
                new int[][]{{0, 1, 2}});
    }

    private static boolean addDirection(ArrayList<Vector3> directions, Vector3 d, boolean bothWays) {
        for (Vector3 other : directions) {
            float dot = other.dot(d);
            // 0.9999 is the cosine above which two unit directions count as the same.
            if (dot > 0.9999f || bothWays && dot < -0.9999f) return false;
        }
        directions.add(d);
        return true;
    }

    private static int[] toArray(ArrayList<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) array[i] = list.get(i);
        return array;
    }

    private void ensure(int vertexCount, int faceCount) {
        if (vertices.length < vertexCount) vertices = grow(vertices, vertexCount);
        if (normals.length < faceCount) {
            normals = grow(normals, faceCount);
            // Offsets are not copied, because every caller rewrites them right after growing.
            offsets = new float[faceCount];
        }
    }

    private static Vector3[] grow(Vector3[] array, int size) {
        Vector3[] result = new Vector3[size];
        System.arraycopy(array, 0, result, 0, array.length);
        for (int i = array.length; i < size; i++) result[i] = new Vector3();
        return result;
    }

    /**
     * Sets this to the local hull placed at position with quaternion.
     */
    Hull set(Hull local, Vector3 position, Quaternion quaternion) {
        // Topology arrays are shared by reference with the local hull, so changing them through a
        // world hull changes the local one too.
        faces = local.faces;
        ccw = local.ccw;
        edges = local.edges;
        axisFaces = local.axisFaces;
        axisEdges = local.axisEdges;
        vertexCount = local.vertexCount;
        ensure(vertexCount, faces.length);
        for (int i = 0; i < vertexCount; i++) {
            local.vertices[i].transform(position, quaternion, vertices[i]);
        }
        for (int f = 0; f < faces.length; f++) {
            normals[f].copy(local.normals[f]).applyQuaternion(quaternion);
            // Offsets are recomputed from a transformed vertex of each face, because the
            // translation changes them while the rotation alone moves the normal.
            offsets[f] = normals[f].dot(vertices[faces[f][0]]);
        }
        return this;
    }

    /**
     * Face normals from the winding (Newell's method) and plane offsets.
     */
    void computePlanes() {
        for (int f = 0; f < faces.length; f++) {
            int[] face = faces[f];
            float x = 0f, y = 0f, z = 0f;
            for (int i = 0; i < face.length; i++) {
                Vector3 a = vertices[face[i]], b = vertices[face[(i + 1) % face.length]];
                x += (a.y - b.y) * (a.z + b.z);
                y += (a.z - b.z) * (a.x + b.x);
                z += (a.x - b.x) * (a.y + b.y);
            }
            // Example: vertices (0,0,0), (1,0,0), (0,1,0) in that order sum to (0, 0, 1), twice
            // the area along +z; normalizing keeps only the winding's direction.
            normals[f].set(x, y, z).normalize();
            offsets[f] = normals[f].dot(vertices[face[0]]);
        }
    }

    /**
     * maxDot and minDot give the hull's extent along an axis; the separating axis test subtracts
     * one hull's maximum from the other's minimum.
     */
    float maxDot(Vector3 axis) {
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < vertexCount; i++) max = Math.max(max, vertices[i].dot(axis));
        return max;
    }

    float minDot(Vector3 axis) {
        float min = Float.MAX_VALUE;
        for (int i = 0; i < vertexCount; i++) min = Math.min(min, vertices[i].dot(axis));
        return min;
    }

    /**
     * Sets target to the outward normal, not unit length, of the plane through edge i of face f
     * that bounds the face.
     */
    Vector3 sideNormal(int f, int i, Vector3 target) {
        int[] face = faces[f];
        Vector3 a = vertices[face[i]], b = vertices[face[(i + 1) % face.length]];
        target.subVectors(b, a);
        // Example: for a counter-clockwise face with normal +z, the edge from (0,0,0) to (1,0,0)
        // gives (1,0,0) x (0,0,1) = (0,-1,0), away from the face's interior, with length equal to
        // the edge length. A clockwise face swaps the operands to keep the result outward.
        return ccw[f] ? target.cross(normals[f]) : target.crossVectors(normals[f], target);
    }
}
