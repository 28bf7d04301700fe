/*
 * Holds a triangle list as per-vertex attribute buffers and edits it in place. Setters hand a
 * whole array to a buffer and mark it for upload. Transforms rewrite the arrays, mark them the
 * same way and drop the cached bounding box, which getBoundingBox rebuilds on demand. getBuffers
 * gives every geometry the same buffer order, so copy, merge, toNonIndexed and mirrorX pair
 * buffers by position. These methods also consult getIndices, null here, to choose between index
 * work and vertex work.
 */
package com.pelmerio.bricks3dengine.geometries;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix3;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Non-indexed triangle geometry: every three consecutive vertices form one face, so the per-face
 * getters take the index of a face's first vertex. Iterating yields those face offsets.
 */
public class Geometry implements Iterable<Integer> {

    /**
     * Side of the target that alignTo puts the geometry on, per axis.
     */
    public enum AlignMode {NEGATIVE, POSITIVE}

    public final FloatArrayBuffer vertices = new FloatArrayBuffer(3);
    public final FloatArrayBuffer normals = new FloatArrayBuffer(3);
    public final FloatArrayBuffer uvs = new FloatArrayBuffer(2);
    public final FloatArrayBuffer tangents = new FloatArrayBuffer(4);
    /**
     * One value per vertex, e.g. the material or colour index of its face.
     */
    public final FloatArrayBuffer groups = new FloatArrayBuffer(1);
    /**
     * Skin buffers hold two values per vertex unless setSkinIndices(float) switches skinIndices to
     * one; getPairsAt reads either layout.
     */
    public final FloatArrayBuffer skinIndices = new FloatArrayBuffer(2);
    public final FloatArrayBuffer skinWeights = new FloatArrayBuffer(2);

    /**
     * Cached box, where null means it must be rebuilt. setVertices, the transforms, merge and copy
     * reset it, but edits made straight to vertices.array() do not.
     */
    protected Box3 boundingBox;
    private Bone[] bones;
    private Animation[] animations;
    private Object tag;

    /**
     * Every setter goes through here, so the buffer is marked for upload along with its new
     * values.
     */
    private static void set(FloatArrayBuffer buffer, float[] values) {
        buffer.put(values);
        buffer.setNeedsUpdate(true);
    }

    /**
     * Writes, from offset on, two triangles for each quad of a grid of rows x segments quads whose
     * vertices lie row by row, segments + 1 to a row. Returns the offset after them.
     */
    protected static int gridIndices(short[] indices, int offset, int rows, int segments) {
        // Vertex numbers start at 0 whatever the offset, so the grid must be the geometry's first
        // vertices. Example: rows = 1 and segments = 2 give faces (0, 3, 1), (3, 4, 1), (1, 4, 2)
        // and (4, 5, 2).
        int columns = segments + 1;
        for (int row = 0; row < rows; row++) {
            for (int x = 0; x < segments; x++) {
                short a = (short) (row * columns + x), b = (short) (a + columns), c = (short) (b + 1), d = (short) (a + 1);
                indices[offset++] = a;
                indices[offset++] = b;
                indices[offset++] = d;
                indices[offset++] = b;
                indices[offset++] = c;
                indices[offset++] = d;
            }
        }
        return offset;
    }

    public Geometry setVertices(float[] values) {
        set(vertices, values);
        // New positions make any cached box stale.
        boundingBox = null;
        return this;
    }

    public Geometry setNormals(float[] values) {
        set(normals, values);
        return this;
    }

    public Geometry setUVs(float[] values) {
        set(uvs, values);
        return this;
    }

    public Geometry setGroups(float[] values) {
        set(groups, values);
        return this;
    }

    /**
     * Gives every vertex the same group.
     */
    public Geometry setGroups(float value) {
        // The array is sized from vertices.count(), so positions must be set first; with none, the
        // group array is empty.
        float[] values = new float[vertices.count()];
        Arrays.fill(values, value);
        return setGroups(values);
    }

    public Geometry setSkinIndices(float[] values) {
        set(skinIndices, values);
        return this;
    }

    /**
     * Gives every vertex the same single skin index (item size 1).
     */
    public Geometry setSkinIndices(float value) {
        float[] values = new float[vertices.count()];
        Arrays.fill(values, value);
        // The item size changes before the values are put, so the buffer reads one float per
        // vertex.
        skinIndices.setItemSize(1);
        return setSkinIndices(values);
    }

    public Geometry setSkinWeights(float[] values) {
        set(skinWeights, values);
        return this;
    }

    public Bone[] getBones() {
        return bones;
    }

    public Geometry setBones(Bone... bones) {
        this.bones = bones;
        return this;
    }

    public Animation[] getAnimations() {
        return animations;
    }

    public Geometry setAnimations(Animation[] animations) {
        this.animations = animations;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public Geometry setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    /**
     * Index buffer of an indexed geometry; null here.
     */
    public ElementArrayBuffer getIndices() {
        return null;
    }

    /**
     * index is the number of the face's first vertex, as the iterator yields it; the next two
     * vertices complete the face.
     */
    public void getVerticesAt(int index, Vector3 vA, Vector3 vB, Vector3 vC) {
        vA.fromArray(vertices.array(), index * 3);
        vB.fromArray(vertices.array(), (index + 1) * 3);
        vC.fromArray(vertices.array(), (index + 2) * 3);
    }

    public void getNormalsAt(int index, Vector3 vA, Vector3 vB, Vector3 vC) {
        vA.fromArray(normals.array(), index * 3);
        vB.fromArray(normals.array(), (index + 1) * 3);
        vC.fromArray(normals.array(), (index + 2) * 3);
    }

    public void getUVsAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        vA.fromArray(uvs.array(), index * 2);
        vB.fromArray(uvs.array(), (index + 1) * 2);
        vC.fromArray(uvs.array(), (index + 2) * 2);
    }

    public void getGroupsAt(int index, float[] vecG) {
        vecG[0] = groups.get(index);
        vecG[1] = groups.get(index + 1);
        vecG[2] = groups.get(index + 2);
    }

    public void getSkinIndicesAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        getPairsAt(skinIndices, index, vA, vB, vC);
    }

    public void getSkinWeightsAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        getPairsAt(skinWeights, index, vA, vB, vC);
    }

    // Item size 1 fills x and sets y to -1, as IndexedGeometry does.
    private static void getPairsAt(FloatArrayBuffer buffer, int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        // Any item size other than 1 or 2 leaves the three vectors as they were.
        if (buffer.getItemSize() == 1) {
            vA.set(buffer.get(index), -1);
            vB.set(buffer.get(index + 1), -1);
            vC.set(buffer.get(index + 2), -1);
        } else if (buffer.getItemSize() == 2) {
            vA.fromArray(buffer.array(), index * 2);
            vB.fromArray(buffer.array(), (index + 1) * 2);
            vC.fromArray(buffer.array(), (index + 2) * 2);
        }
    }

    /**
     * Flat normals: each face's normal is given to its three vertices.
     */
    public Geometry computeVertexNormals() {
        // Works on raw positions, where each 9 floats form one face. Floats left over after the
        // last whole face keep zero normals.
        float[] v = vertices.array();
        if (v == null) return this;
        float[] n = new float[v.length];
        for (int i = 0; i + 8 < v.length; i += 9) {
            float abx = v[i + 3] - v[i], aby = v[i + 4] - v[i + 1], abz = v[i + 5] - v[i + 2];
            float acx = v[i + 6] - v[i], acy = v[i + 7] - v[i + 1], acz = v[i + 8] - v[i + 2];
            // This is the cross product of AB and AC, so counterclockwise corners give a normal by
            // the right-hand rule. Example: (0,0,0), (1,0,0) and (0,1,0) give (0, 0, 1).
            float x = aby * acz - abz * acy, y = abz * acx - abx * acz, z = abx * acy - aby * acx;
            float length = (float) Math.sqrt(x * x + y * y + z * z);
            // A degenerate face has length 0 and keeps a zero normal instead of dividing by zero.
            if (length > 0) {
                x /= length;
                y /= length;
                z /= length;
            }
            for (int j = 0; j < 9; j += 3) {
                n[i + j] = x;
                n[i + j + 1] = y;
                n[i + j + 2] = z;
            }
        }
        return setNormals(n);
    }

    public Box3 computeBoundingBox() {
        // The same Box3 object is reused, so callers holding it see later recomputations.
        if (boundingBox == null) boundingBox = new Box3();
        boundingBox.makeEmpty();
        // With no positions, the box stays empty.
        if (!vertices.isEmpty()) boundingBox.setFromArray(vertices.array());
        return boundingBox;
    }

    public Box3 getBoundingBox() {
        return boundingBox != null ? boundingBox : computeBoundingBox();
    }

    /**
     * Volume enclosed by the faces, from the signed volumes of the tetrahedra they form with the
     * origin.
     */
    public float getVolume() {
        Vector3 a = new Vector3(), b = new Vector3(), c = new Vector3();
        double volume = 0;
        // Each face adds a · (b × c), which is six times the signed volume of its tetrahedron with
        // the origin. For a closed mesh, where the origin sits cancels out, and the absolute value
        // makes a consistent winding in either direction give the same result.
        for (int i : this) {
            getVerticesAt(i, a, b, c);
            volume += a.x * (b.y * c.z - b.z * c.y) - a.y * (b.x * c.z - b.z * c.x) + a.z * (b.x * c.y - b.y * c.x);
        }
        return (float) Math.abs(volume / 6.0);
    }

    /**
     * Transforms positions by the column-major 4x4 matrix and normals by its normal matrix.
     */
    public Geometry applyMatrix4(float[] m) {
        float[] v = vertices.array();
        if (v != null) {
            for (int i = 0; i + 2 < v.length; i += 3) {
                float x = v[i], y = v[i + 1], z = v[i + 2];
                // Homogeneous w comes from the matrix's bottom row, elements 3, 7, 11 and 15. A w
                // of 0 is treated as 1 to avoid dividing by zero, and an affine matrix always
                // gives w = 1.
                float w = m[3] * x + m[7] * y + m[11] * z + m[15];
                if (w == 0) w = 1;
                // In column-major order, elements 12 to 14 are the translation.
                v[i] = (m[0] * x + m[4] * y + m[8] * z + m[12]) / w;
                v[i + 1] = (m[1] * x + m[5] * y + m[9] * z + m[13]) / w;
                v[i + 2] = (m[2] * x + m[6] * y + m[10] * z + m[14]) / w;
            }
            vertices.setNeedsUpdate(true);
        }
        float[] n = normals.array();
        if (n != null) {
            // Normals skip translation and perspective and go through the 3x3 normal matrix, which
            // is also read column by column.
            float[] nm = Matrix3.getNormalMatrix(new float[9], m);
            for (int i = 0; i + 2 < n.length; i += 3) {
                float x = n[i], y = n[i + 1], z = n[i + 2];
                float nx = nm[0] * x + nm[3] * y + nm[6] * z;
                float ny = nm[1] * x + nm[4] * y + nm[7] * z;
                float nz = nm[2] * x + nm[5] * y + nm[8] * z;
                float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A zero-length normal leaves length at 0, so the normal stays zero.
                if (length > 0) length = 1 / length;
                n[i] = nx * length;
                n[i + 1] = ny * length;
                n[i + 2] = nz * length;
            }
            normals.setNeedsUpdate(true);
        }
        boundingBox = null;
        return this;
    }

    private static float[] matrix(float m0, float m1, float m2, float m4, float m5, float m6,
                                  float m8, float m9, float m10, float x, float y, float z) {
        // The arguments fill the upper 3x3 column by column and are named by their array index.
        // The translation goes in the last column, with no perspective.
        return new float[]{m0, m1, m2, 0, m4, m5, m6, 0, m8, m9, m10, 0, x, y, z, 1};
    }

    public Geometry rotateX(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // Rotates right-handed about +X: y' = c y - s z and z' = s y + c z, so PI/2 takes (0, 1,
        // 0) to (0, 0, 1).
        return applyMatrix4(matrix(1, 0, 0, 0, c, s, 0, -s, c, 0, 0, 0));
    }

    public Geometry rotateY(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // Rotates right-handed about +Y, so PI/2 takes (1, 0, 0) to (0, 0, -1).
        return applyMatrix4(matrix(c, 0, -s, 0, 1, 0, s, 0, c, 0, 0, 0));
    }

    public Geometry rotateZ(float angle) {
        float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
        // Rotates right-handed about +Z, so PI/2 takes (1, 0, 0) to (0, 1, 0).
        return applyMatrix4(matrix(c, s, 0, -s, c, 0, 0, 0, 1, 0, 0, 0));
    }

    public Geometry scale(float x, float y, float z) {
        // Goes through applyMatrix4, so normals follow a non-uniform or negative scale and are
        // renormalised.
        return applyMatrix4(matrix(x, 0, 0, 0, y, 0, 0, 0, z, 0, 0, 0));
    }

    public Geometry translate(float x, float y, float z) {
        // Adds the offset directly instead of building a matrix, since normals need no change for
        // a move.
        float[] v = vertices.array();
        if (v == null) return this;
        for (int i = 0; i + 2 < v.length; i += 3) {
            v[i] += x;
            v[i + 1] += y;
            v[i + 2] += z;
        }
        vertices.setNeedsUpdate(true);
        boundingBox = null;
        return this;
    }

    public Geometry translateX(float x) {
        return translate(x, 0, 0);
    }

    public Geometry translateY(float y) {
        return translate(0, y, 0);
    }

    public Geometry translateZ(float z) {
        return translate(0, 0, z);
    }

    /**
     * Moves the bounding box centre to the origin.
     */
    public Geometry center() {
        Box3 box = computeBoundingBox();
        // An empty box has no centre, so nothing moves.
        if (box.isEmpty()) return this;
        Vector3 center = box.getCenter();
        return translate(-center.x, -center.y, -center.z);
    }

    /**
     * Moves the geometry so that, on each axis with a mode, its box touches the target box from
     * that side: POSITIVE puts its minimum on the target's maximum, NEGATIVE its maximum on the
     * target's minimum. A null mode centres it on the target on that axis.
     */
    public Geometry alignTo(Geometry target, AlignMode x, AlignMode y, AlignMode z) {
        Box3 box = target.computeBoundingBox();
        return alignTo(box.min, box.max, x, y, z);
    }

    /**
     * Same as the Geometry overload, with the point as the target box.
     */
    public Geometry alignTo(Vector3 point, AlignMode x, AlignMode y, AlignMode z) {
        return alignTo(point, point, x, y, z);
    }

    private Geometry alignTo(Vector3 min, Vector3 max, AlignMode x, AlignMode y, AlignMode z) {
        Box3 box = computeBoundingBox();
        // Example: a target x range of [0, 2] and this box at [5, 6] give dx = -3 for POSITIVE
        // ([2, 3]), -6 for NEGATIVE ([-1, 0]) and -4.5 for null ([0.5, 1.5], centred on 1).
        float dx = x == null ? (min.x + max.x - box.min.x - box.max.x) / 2 : x == AlignMode.POSITIVE ? max.x - box.min.x : min.x - box.max.x;
        float dy = y == null ? (min.y + max.y - box.min.y - box.max.y) / 2 : y == AlignMode.POSITIVE ? max.y - box.min.y : min.y - box.max.y;
        float dz = z == null ? (min.z + max.z - box.min.z - box.max.z) / 2 : z == AlignMode.POSITIVE ? max.z - box.min.z : min.z - box.max.z;
        return translate(dx, dy, dz);
    }

    /**
     * Mirrors the geometry on the X axis and swaps two corners of each face so the faces keep
     * facing outward.
     */
    public Geometry mirrorX() {
        // A mirror reverses the winding, so swapping each face's second and third corners restores
        // it.
        scale(-1, 1, 1);
        ElementArrayBuffer indices = getIndices();
        if (indices != null) {
            // For indexed geometry, only the index triples change and the vertex data stays where
            // it is.
            for (int i = 0; i + 2 < indices.length(); i += 3) {
                short b = indices.get(i + 1);
                indices.put(i + 1, indices.get(i + 2));
                indices.put(i + 2, b);
            }
            indices.setNeedsUpdate(true);
        } else {
            for (FloatArrayBuffer buffer : getBuffers()) {
                if (buffer.isEmpty()) continue;
                int size = buffer.getItemSize();
                float[] array = buffer.array();
                // Otherwise, whole items of the second and third corners are swapped in every
                // non-empty buffer, so all attributes stay with their positions. A trailing
                // partial face is left alone.
                for (int i = 0; (i + 3) * size <= array.length; i += 3) {
                    for (int j = 0; j < size; j++) {
                        float b = array[(i + 1) * size + j];
                        array[(i + 1) * size + j] = array[(i + 2) * size + j];
                        array[(i + 2) * size + j] = b;
                    }
                }
                buffer.setNeedsUpdate(true);
            }
        }
        return this;
    }

    private FloatArrayBuffer[] getBuffers() {
        // The order is fixed and shared by every geometry, so two calls line up buffer by buffer.
        // A new buffer has to be added here to be copied, merged, mirrored or expanded.
        return new FloatArrayBuffer[]{vertices, normals, uvs, tangents, groups, skinIndices, skinWeights};
    }

    /**
     * Flip all the array buffers.
     */
    public Geometry flipArrayBuffers() {
        for (FloatArrayBuffer buffer : getBuffers()) {
            if (!buffer.isEmpty()) buffer.flip();
        }
        return this;
    }

    /**
     * Expands an indexed geometry into one vertex per face corner; a non-indexed one is returned
     * as it is.
     */
    public Geometry toNonIndexed() {
        ElementArrayBuffer indices = getIndices();
        if (indices == null) return this;
        Geometry geometry = new Geometry();
        FloatArrayBuffer[] source = getBuffers();
        FloatArrayBuffer[] target = geometry.getBuffers();
        for (int b = 0; b < source.length; b++) {
            if (source[b].isEmpty()) continue;
            int size = source[b].getItemSize();
            float[] array = source[b].array();
            // Each non-empty buffer is expanded by copying the item at every index. Example:
            // indices 0, 1, 2, 2, 1, 3 over 2-float UVs give 12 floats, with vertices 1 and 2
            // appearing twice.
            float[] result = new float[indices.length() * size];
            for (int i = 0; i < indices.length(); i++) {
                System.arraycopy(array, indices.get(i) * size, result, i * size, size);
            }
            // The item size is set before the values, so the target counts items the same way.
            target[b].setItemSize(size);
            set(target[b], result);
        }
        // Bones, animations and tag are shared by reference, not copied.
        geometry.bones = bones;
        geometry.animations = animations;
        geometry.tag = tag;
        return geometry;
    }

    /**
     * Returns an indexed copy whose indices name the vertices in order; an indexed geometry is
     * returned as it is.
     */
    public IndexedGeometry toIndexed() {
        if (this instanceof IndexedGeometry) return (IndexedGeometry) this;
        IndexedGeometry geometry = new IndexedGeometry();
        geometry.copy(this);
        short[] indices = new short[vertices.count()];
        // Index i names vertex i, so the faces are the same triples as before.
        for (short i = 0; i < indices.length; i++) indices[i] = i;
        geometry.setIndices(indices);
        return geometry;
    }

    /**
     * Appends the source's buffers; an indexed source is expanded first when this geometry is not
     * indexed.
     */
    public Geometry merge(Geometry source) {
        // This geometry has no indices to extend, so an indexed source is first expanded to one
        // vertex per face corner.
        if (getIndices() == null && source.getIndices() != null) source = source.toNonIndexed();
        FloatArrayBuffer[] target = getBuffers();
        FloatArrayBuffer[] from = source.getBuffers();
        for (int b = 0; b < target.length; b++) {
            if (!from[b].isEmpty()) {
                // An empty target takes the source's item size so the appended data keeps its
                // layout; for example, single skin indices stay at one per vertex.
                if (target[b].isEmpty()) target[b].setItemSize(from[b].getItemSize());
                target[b].merge(from[b]);
            }
        }
        // Positions have grown, so the cached box is dropped.
        boundingBox = null;
        return this;
    }

    public Geometry copy(Geometry source) {
        FloatArrayBuffer[] target = getBuffers();
        FloatArrayBuffer[] from = source.getBuffers();
        for (int b = 0; b < target.length; b++) {
            // Item sizes are copied even for empty buffers, so a later setter on this geometry
            // uses the source's layout.
            target[b].setItemSize(from[b].getItemSize());
            // Arrays are cloned, so later edits to either geometry do not reach the other. An
            // empty source buffer clears the target's.
            if (!from[b].isEmpty()) {
                set(target[b], from[b].array().clone());
            } else {
                target[b].clear();
            }
        }
        // These references are shared with the source, as in toNonIndexed.
        bones = source.bones;
        animations = source.animations;
        tag = source.tag;
        boundingBox = null;
        return this;
    }

    @Override
    public Geometry clone() {
        // Copies into a new Geometry through copy, so buffer arrays are cloned while bones,
        // animations and tag are shared.
        return new Geometry().copy(this);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new GeometryIterator(this);
    }

    public void draw(GLRenderer glRenderer, int mode, int first, int count) {
        // count is capped at the vertex count; for example, a request for 100 with 36 vertices
        // draws 36 from first.
        GLES20.glDrawArrays(mode, first, Math.min(count, vertices.count()));
    }

    /**
     * Clears the geometry's buffers from memory, once it is not going to be used anymore.
     */
    public void onDestroy() {
        // After this, every buffer is empty until its setter is called again.
        for (FloatArrayBuffer buffer : getBuffers()) {
            buffer.clear();
        }
    }
}
