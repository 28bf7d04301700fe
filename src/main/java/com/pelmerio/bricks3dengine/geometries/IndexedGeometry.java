/*
 * Stores triangle meshes whose corners are addressed through a short index buffer, so one vertex
 * record can be shared by several faces. The per-face accessors take the offset of a face's first
 * entry in that buffer and resolve the three vertex numbers through it before reading positions,
 * normals, UVs, groups or skin data. getLinkedFaces flood-fills faces into groups using a link
 * test, a normal-angle limit and optional cutting planes. mergeVertices rebuilds the attribute
 * buffers from those groups, welding equal positions only inside a group, and then recomputes
 * normals. removeDoubles welds equal positions across the whole mesh and drops faces that
 * collapse.
 */
package com.pelmerio.bricks3dengine.geometries;

import android.opengl.GLES20;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.Callback;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.IntList;
import com.pelmerio.bricks3dengine.core.ShortList;
import com.pelmerio.bricks3dengine.core.SparseIntArray;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;

public class IndexedGeometry extends Geometry {

    /**
     * Entries are read in threes. Each entry is a vertex number, not a float offset, so readers
     * multiply it by the attribute's item size.
     */
    public final ElementArrayBuffer indices = new ElementArrayBuffer();

    /**
     * Replaces the index contents and flags the buffer as changed, then returns this so calls can
     * be chained.
     */
    public Geometry setIndices(short... values) {
        indices.put(values);
        indices.setNeedsUpdate(true);
        return this;
    }

    @Override
    public void getVerticesAt(int index, Vector3 vA, Vector3 vB, Vector3 vC) {
        // index is the offset of the face's first entry, so face k starts at 3k. A stored vertex
        // number of 5 maps to float offset 15 in the position array.
        vA.fromArray(vertices.array(), indices.get(index + 0) * 3);
        vB.fromArray(vertices.array(), indices.get(index + 1) * 3);
        vC.fromArray(vertices.array(), indices.get(index + 2) * 3);
    }

    @Override
    public void getNormalsAt(int index, Vector3 vA, Vector3 vB, Vector3 vC) {
        vA.fromArray(normals.array(), indices.get(index + 0) * 3);
        vB.fromArray(normals.array(), indices.get(index + 1) * 3);
        vC.fromArray(normals.array(), indices.get(index + 2) * 3);
    }

    @Override
    public void getUVsAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        // UVs have two floats per vertex, hence the factor of 2.
        vA.fromArray(uvs.array(), indices.get(index + 0) * 2);
        vB.fromArray(uvs.array(), indices.get(index + 1) * 2);
        vC.fromArray(uvs.array(), indices.get(index + 2) * 2);
    }

    @Override
    public void getGroupsAt(int index, float[] vecG) {
        // Groups hold one float per vertex, so the vertex number indexes them directly.
        vecG[0] = groups.get(indices.get(index + 0));
        vecG[1] = groups.get(indices.get(index + 1));
        vecG[2] = groups.get(indices.get(index + 2));
    }

    @Override
    public void getSkinIndicesAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        // Item size 1 gives the single value with -1 in y, and item size 2 reads a pair. Any other
        // size leaves the three vectors unchanged.
        if (skinIndices.getItemSize() == 1) {
            vA.set(skinIndices.get(indices.get(index + 0)), -1);
            vB.set(skinIndices.get(indices.get(index + 1)), -1);
            vC.set(skinIndices.get(indices.get(index + 2)), -1);
        } else if (skinIndices.getItemSize() == 2) {
            vA.fromArray(skinIndices.array(), indices.get(index + 0) * 2);
            vB.fromArray(skinIndices.array(), indices.get(index + 1) * 2);
            vC.fromArray(skinIndices.array(), indices.get(index + 2) * 2);
        }
    }

    @Override
    public void getSkinWeightsAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        // Follows the same item-size rules as getSkinIndicesAt.
        if (skinWeights.getItemSize() == 1) {
            vA.set(skinWeights.get(indices.get(index + 0)), -1);
            vB.set(skinWeights.get(indices.get(index + 1)), -1);
            vC.set(skinWeights.get(indices.get(index + 2)), -1);
        } else if (skinWeights.getItemSize() == 2) {
            vA.fromArray(skinWeights.array(), indices.get(index + 0) * 2);
            vB.fromArray(skinWeights.array(), indices.get(index + 1) * 2);
            vC.fromArray(skinWeights.array(), indices.get(index + 2) * 2);
        }
    }

    @Override
    public Geometry computeVertexNormals() {
        // Starts from an all-zero normal buffer the length of the position buffer, so the sums
        // below begin at zero.
        normals.put(new float[vertices.length()]);
        Vector3 vA = new Vector3(), vB = new Vector3(), vC = new Vector3();
        Vector3 cb = new Vector3();
        for (int i = 0; i < indices.length(); i += 3) {
            short iA = indices.get(i + 0);
            short iB = indices.get(i + 1);
            short iC = indices.get(i + 2);
            getVerticesAt(i, vA, vB, vC);
            // Each corner receives this face normal added to what earlier faces left there. A
            // vertex shared by faces with normals (0,0,1) and (1,0,0) accumulates (1,0,1).
            Triangle.computeNormal(vA, vB, vC, cb, false);
            normals.set(iA, normals.getX(iA) + cb.x, normals.getY(iA) + cb.y, normals.getZ(iA) + cb.z);
            normals.set(iB, normals.getX(iB) + cb.x, normals.getY(iB) + cb.y, normals.getZ(iB) + cb.z);
            normals.set(iC, normals.getX(iC) + cb.x, normals.getY(iC) + cb.y, normals.getZ(iC) + cb.z);
        }
        // Normalizing the sums turns (1,0,1) into about (0.707,0,0.707), a direction between the
        // adjoining faces.
        for (int i = 0; i < normals.count(); i++) {
            cb.fromArrayBuffer(normals, i).normalize();
            normals.set(i, cb.x, cb.y, cb.z);
        }
        normals.setNeedsUpdate(true);
        return this;
    }

    /**
     * Groups faces into connected sets by depth-first search with an explicit stack. Each face
     * value from the iterator serves both as the face offset for getVerticesAt and as the slot in
     * usedFaces, which has one entry per index. A face is marked used before it is pushed, so each
     * face ends up in one group only. Every pop scans all faces, so the cost grows with the square
     * of the face count.
     */
    public ArrayList<IntList> getLinkedFaces(float maxAngle, Plane[] cuttingPlanes) {
        Triangle t1 = new Triangle();
        Triangle t2 = new Triangle();
        // maxAngle is in degrees and becomes a cosine threshold. For example, 30 gives about
        // 0.866, so two faces join only when the dot product of their normals exceeds that value.
        float cosMaxAngle = (float) Math.cos(Mathf.toRadians(maxAngle));

        Stack<Integer> stack = new Stack<>();
        boolean[] usedFaces = new boolean[indices.length()];
        ArrayList<IntList> linkedFacesList = new ArrayList<>();
        for (int fa : this) {
            if (usedFaces[fa]) continue;
            IntList linkedFaces = new IntList();
            usedFaces[fa] = true;
            linkedFaces.add(fa);
            stack.add(fa);
            while (!stack.isEmpty()) {
                int fc = stack.pop();
                getVerticesAt(fc, t1.vA, t1.vB, t1.vC);
                Vector3 t1Normal = t1.computeNormal();
                for (int fo : this) {
                    if (usedFaces[fo]) continue;
                    getVerticesAt(fo, t2.vA, t2.vB, t2.vC);
                    if (t1.isLinkedWith(t2, .0001f)) {
                        if (cuttingPlanes != null) {
                            // Faces whose midpoints lie on opposite sides of a cutting plane are not linked
                            Vector3 t1Mid = t1.midpoint();
                            Vector3 t2Mid = t2.midpoint();
                            boolean cutEdge = false;
                            for (Plane plane : cuttingPlanes) {
                                // A plane breaks the link when the signed distances of the two
                                // midpoints differ in sign, and one such plane is enough.
                                if (Mathf.sign(plane.distanceToPoint(t1Mid)) != Mathf.sign(plane.distanceToPoint(t2Mid))) {
                                    cutEdge = true;
                                    break;
                                }
                            }
                            if (cutEdge) continue;
                        }
                        Vector3 t2Normal = t2.computeNormal();
                        // The neighbour is compared with the face just popped, not with the
                        // group's first face, so a group can bend gradually past maxAngle overall.
                        if (t1Normal.dot(t2Normal) > cosMaxAngle) {
                            usedFaces[fo] = true;
                            linkedFaces.add(fo);
                            stack.add(fo);
                        }
                    }
                }
            }
            linkedFacesList.add(linkedFaces);
        }
        return linkedFacesList;
    }

    public Geometry mergeVertices(float maxAngle) {
        return mergeVertices(maxAngle, null);
    }

    /**
     * Rebuilds positions, UVs, groups and skin data so that, within each linked group, corners
     * whose position hash is equal share one vertex, while different groups never share vertices.
     * Normals are then recomputed, which gives smooth shading inside a group and a hard edge
     * between groups. For a cube with maxAngle 30, perpendicular sides have a dot product of 0 and
     * stay apart. Each of the 8 corners is then stored once per side touching it: 24 vertices, if
     * each side's two triangles link.
     */
    public Geometry mergeVertices(float maxAngle, Plane[] cuttingPlanes) {
        ArrayAssoc<Short> vertexMap = new ArrayAssoc<>();
        FloatList positionList = new FloatList();
        // An optional attribute is rebuilt only when its source buffer has data; a null list marks
        // an attribute to skip.
        FloatList uvList = !uvs.isEmpty() ? new FloatList() : null;
        FloatList groupList = !groups.isEmpty() ? new FloatList() : null;
        FloatList skinIndexList = !skinIndices.isEmpty() ? new FloatList() : null;
        FloatList skinWeightList = !skinWeights.isEmpty() ? new FloatList() : null;
        Triangle triangle = new Triangle();
        ShortList newIndices = new ShortList();
        // Reads the corners from the shared triangle, so getVerticesAt must fill it before each
        // call. iFace locates the old vertex number from which attributes are copied.
        Callback<Integer> pushVertex = (iFace) -> {
            for (int i = 0; i < 3; i++) {
                Vector3 vertex = triangle.get(i);
                String index = vertex.hashValue();
                if (!vertexMap.containsKey(index)) {
                    // The new vertex number is the count of positions written so far; for example,
                    // 9 floats give vertex 3.
                    newIndices.add((short) (positionList.size() / 3));
                    vertexMap.put(index, newIndices.get(newIndices.size() - 1));
                    positionList.add(vertex.x, vertex.y, vertex.z);
                    int vertexIndex = indices.get(iFace + i);
                    // The other attributes come from the first corner that introduced this
                    // position in the group. Later corners with the same hash reuse them.
                    if (uvList != null) uvList.add(uvs.getX(vertexIndex), uvs.getY(vertexIndex));
                    if (groupList != null) groupList.add(groups.get(vertexIndex));
                    if (skinIndexList != null)
                        skinIndexList.add(skinIndices.getX(vertexIndex), skinIndices.getY(vertexIndex));
                    if (skinWeightList != null)
                        skinWeightList.add(skinWeights.getX(vertexIndex), skinWeights.getY(vertexIndex));
                } else {
                    newIndices.add(vertexMap.get(index));
                }
            }
            return true;
        };
        for (IntList linkedFaces : getLinkedFaces(maxAngle, cuttingPlanes)) {
            // Clearing the map for each group keeps equal positions in different groups as
            // separate vertices.
            vertexMap.clear();
            for (int faceIndex, i = 0; i < linkedFaces.size(); i++) {
                faceIndex = linkedFaces.get(i);
                getVerticesAt(faceIndex, triangle.vA, triangle.vB, triangle.vC);
                pushVertex.call(faceIndex);
            }
        }
        setVertices(positionList.toArray());
        if (uvList != null) setUVs(uvList.toArray());
        if (groupList != null) setGroups(groupList.toArray());
        if (skinIndexList != null) setSkinIndices(skinIndexList.toArray());
        if (skinWeightList != null) setSkinWeights(skinWeightList.toArray());
        setIndices(newIndices.toArray());
        // Normals are not copied above, so they are rebuilt from the new indices.
        computeVertexNormals();
        return this;
    }

    /**
     * Welds vertices whose position hashes match across the whole mesh and keeps the normal and UV
     * of the first occurrence. It then rewrites the indices and removes faces that have collapsed.
     */
    public Geometry removeDoubles() {
        ArrayAssoc<Integer> hashToIndex = new ArrayAssoc<>();
        FloatList positionList = new FloatList();
        FloatList normalList = !normals.isEmpty() ? new FloatList() : null;
        FloatList uvList = !uvs.isEmpty() ? new FloatList() : null;

        // Maps each old vertex number to its new, compacted number.
        SparseIntArray indicesMap = new SparseIntArray();

        Vector3 vector = new Vector3();
        for (int index = 0, i = 0, n = vertices.count(); i < n; i++) {
            vector.fromArrayBuffer(vertices, i);
            String hash = vector.hashValue();
            if (!hashToIndex.containsKey(hash)) {
                positionList.add(vector.x, vector.y, vector.z);
                if (normalList != null)
                    normalList.add(normals.getX(i), normals.getY(i), normals.getZ(i));
                if (uvList != null)
                    uvList.add(uvs.getX(i), uvs.getY(i));
                hashToIndex.put(hash, i);
                indicesMap.put(i, index);
                index++;
            } else {
                // hashToIndex holds the old number of the first occurrence, so its mapping gives
                // the shared new number. With vertex 2 equal to vertex 0, the map becomes 0→0,
                // 1→1, 2→0.
                indicesMap.put(i, indicesMap.get(hashToIndex.get(hash)));
            }
        }

        IntList degenerateFaces = new IntList();
        for (int i = 0; i < indices.length(); i += 3) {
            indices.put(i, (short) indicesMap.get(indices.get(i)));
            indices.put(i + 1, (short) indicesMap.get(indices.get(i + 1)));
            indices.put(i + 2, (short) indicesMap.get(indices.get(i + 2)));
            // Faces with two equal corners are degenerate and get removed
            for (int a = 0, b = 1; a < 3; a++, b = (a + 1) % 3) {
                if (indices.get(i + a) == indices.get(i + b)) {
                    degenerateFaces.add(i);
                    break;
                }
            }
        }
        // Each removal shifts later faces down by three entries, so each stored offset is reduced
        // by the running offset. Faces at 6 and 15 are removed at 6 and then at 12.
        for (int i = 0, offset = 0; i < degenerateFaces.size(); i++, offset += 3) {
            indices.remove(degenerateFaces.get(i) - offset, 3);
        }

        setVertices(positionList.toArray());
        if (normalList != null)
            setNormals(normalList.toArray());
        if (uvList != null)
            setUVs(uvList.toArray());
        indices.setNeedsUpdate(true);

        return this;
    }

    @Override
    public Geometry copy(Geometry source) {
        // A non-indexed source is copied entirely by the base class, and this index buffer is left
        // as it is.
        if (!(source instanceof IndexedGeometry))
            return super.copy(source);

        IndexedGeometry i = (IndexedGeometry) source;
        if (!i.indices.isEmpty())
            indices.put(i.indices.array().clone());
        indices.setNeedsUpdate(true);
        super.copy(source);
        return this;
    }

    @Override
    public Geometry clone() {
        return new IndexedGeometry().copy(this);
    }

    @Override
    public Geometry merge(Geometry source) {
        if (!(source instanceof IndexedGeometry)) {
            // The index arithmetic below needs an indexed source, so any other source is converted
            // first.
            source = source.toIndexed();
        }

        IndexedGeometry s = (IndexedGeometry) source;
        short[] sourceIndices = s.indices.array();
        short[] destIndices = indices.array();
        // A missing destination array is treated as empty so that source indices can still be
        // appended.
        if (sourceIndices != null && destIndices == null) {
            destIndices = new short[0];
        }
        short[] mergedIndices = null;
        if (sourceIndices != null) {
            // Source vertex numbers are shifted by this geometry's current vertex count, read
            // before super.merge runs. With 4 vertices here, source index 2 becomes 6.
            int destVertexCount = vertices.count();
            mergedIndices = Arrays.copyOf(destIndices, destIndices.length + sourceIndices.length);
            for (int i = 0; i < sourceIndices.length; i++) {
                mergedIndices[destIndices.length + i] = (short) (sourceIndices[i] + destVertexCount);
            }
        }
        setIndices(mergedIndices);
        return super.merge(source);
    }

    @Override
    public Iterator<Integer> iterator() {
        // getLinkedFaces enumerates faces through this iterator.
        return new GeometryIterator(this);
    }

    @Override
    public ElementArrayBuffer getIndices() {
        // Returns the live buffer, so changes made through it affect this geometry.
        return indices;
    }

    @Override
    public void draw(GLRenderer glRenderer, int mode, int first, int count) {
        // The count is clamped to the number of indices, and the unsigned short type matches the
        // short entries. first is passed as the byte offset into the bound element buffer, so a
        // first of 6 skips three indices.
        GLES20.glDrawElements(mode, Math.min(count, indices.length()), GLES20.GL_UNSIGNED_SHORT, first);
    }

    /**
     * Flip all the array buffers.
     */
    @Override
    public Geometry flipArrayBuffers() {
        super.flipArrayBuffers();
        // The index buffer is declared in this class, so it is flipped here after the base class
        // flips its own buffers.
        indices.flip();
        return this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The index data is declared in this class, so it is cleared here after the base class
        // cleanup.
        indices.clear();
    }
}
