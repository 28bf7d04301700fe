/*
 * Keeps a list of sub-meshes in step with three parallel buffers. Item i of the geometry's
 * transforms (three items per instance), and of the material's colors and tileOffsets, all belong
 * to subMeshes.get(i). Every add, remove or clear changes the list and all buffers together under
 * the object's lock, then updateBuffers sets the instance count and flags the buffers. Ids come
 * from a counter that only grows, so removing an instance shifts indices but never ids, and
 * lookups by id go through indexOf.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the base geometry of its InstancedGeometry once per sub-mesh, in one draw call. Each
 * sub-mesh has an id, kept while other sub-meshes come and go, and its own transform and color
 * or tile offset. Per instance, the geometry's transforms hold position, quaternion and scale
 * (4 floats each) and the material's colors and tileOffsets hold the color and the offset.
 */
public class InstancedMesh extends Mesh {

    /**
     * Three items of 4 floats: position in 0..2, quaternion in 4..7 and scale in 8..10, with
     * floats 3 and 11 left at 0.
     */
    private static final int TRANSFORM_SIZE = 12;

    /**
     * The order matches the buffers, so a sub-mesh's index in this list is also its item index
     * there.
     */
    private final ArrayList<SubMesh> subMeshes = new ArrayList<>();
    /**
     * Next id to hand out; clear does not reset it.
     */
    private int nextId;

    public InstancedMesh(InstancedGeometry geometry, InstancedMeshMaterial material) {
        super(geometry, material);
        // The instances spread anywhere, so the base geometry's bounds say nothing.
        setFrustumCulling(FrustumCulling.DISABLED);
    }

    @Override
    public InstancedGeometry getGeometry() {
        return (InstancedGeometry) geometry;
    }

    @Override
    public InstancedMeshMaterial getMaterial() {
        return (InstancedMeshMaterial) material;
    }

    /**
     * Adds a textured instance; returns its id.
     */
    public int addSubMesh(Vector2 tileOffset, Vector3 position, Quaternion quaternion, Vector3 scale) {
        // Not synchronized itself; the lock is taken in add.
        return add(new SubMesh(tileOffset, position, quaternion, scale));
    }

    /**
     * Adds an instance of the color 0xRRGGBB; returns its id.
     */
    public int addSubMesh(int color, Vector3 position, Quaternion quaternion, Vector3 scale) {
        return add(new SubMesh(color, position, quaternion, scale));
    }

    /**
     * Adds the sub-meshes and gives each its id.
     */
    public synchronized void addSubMeshes(List<SubMesh> subMeshes) {
        for (SubMesh subMesh : subMeshes) {
            add(subMesh);
        }
    }

    private synchronized int add(SubMesh subMesh) {
        // The counter advances as each sub-mesh is appended, so ids count up from 0 in the order
        // of adding.
        subMesh.id = nextId++;
        subMeshes.add(subMesh);
        final float[] transform = new float[TRANSFORM_SIZE];
        subMesh.position.toArray(transform, 0);
        transform[4] = subMesh.quaternion.x;
        transform[5] = subMesh.quaternion.y;
        transform[6] = subMesh.quaternion.z;
        transform[7] = subMesh.quaternion.w;
        subMesh.scale.toArray(transform, 8);
        getGeometry().transforms.addAll(transform);
        // Every instance gets a colour item, textured ones included, so the colour buffer stays
        // aligned with the transforms.
        final float[] color = new float[3];
        ColorUtils.toFloatArray(subMesh.color, color, 0);
        getMaterial().colors.addAll(color);
        // An untextured instance still takes a (0, 0) offset to keep the offset buffer aligned.
        if (subMesh.tileOffset != null) {
            getMaterial().tileOffsets.addAll(subMesh.tileOffset.x, subMesh.tileOffset.y);
        } else {
            getMaterial().tileOffsets.addAll(0, 0);
        }
        // Called after all three buffers have grown, so the instance count matches them.
        updateBuffers();
        return subMesh.id;
    }

    /**
     * Removes the instance with this id; an unknown id is ignored.
     */
    public synchronized void removeSubMesh(int id) {
        final int index = indexOf(id);
        if (index == -1) return;
        subMeshes.remove(index);
        // remove counts items: an instance is 3 transform items of 4 floats, one colour, one offset.
        getGeometry().transforms.remove(index * 3, 3);
        getMaterial().colors.remove(index, 1);
        getMaterial().tileOffsets.remove(index, 1);
        updateBuffers();
    }

    /**
     * Removes every instance. Ids are not reused.
     */
    public synchronized void clear() {
        subMeshes.clear();
        getGeometry().transforms.clear();
        getMaterial().colors.clear();
        getMaterial().tileOffsets.clear();
        updateBuffers();
    }

    /**
     * Copies the transform of the instance with this id; returns false for an unknown id.
     */
    public synchronized boolean getSubMeshTransform(int id, Vector3 position, Quaternion quaternion, Vector3 scale) {
        final int index = indexOf(id);
        if (index == -1) return false;
        // Copies the values rather than handing out references, so callers cannot change the
        // stored transform.
        final SubMesh subMesh = subMeshes.get(index);
        position.copy(subMesh.position);
        quaternion.copy(subMesh.quaternion);
        scale.copy(subMesh.scale);
        return true;
    }

    /**
     * Expands box by the world-space vertices of every instance, from matrix as of the last
     * updateMatrix.
     */
    public synchronized Box3 expandBox(Box3 box) {
        final Geometry base = getGeometry().getBaseGeometry();
        final float[] instanceMatrix = Matrix4.getInstance();
        final Vector3 point = new Vector3();
        for (SubMesh subMesh : subMeshes) {
            Matrix4.compose(instanceMatrix, subMesh.position, subMesh.quaternion, subMesh.scale);
            // Combines the instance transform with the mesh's matrix so that the base vertices
            // land in world space.
            Matrix4.multiplyMatrices(instanceMatrix, matrix, instanceMatrix);
            for (int i = 0, l = base.vertices.count(); i < l; i++) {
                // Each vertex passes through Vector3.applyMatrix4 into the one reused point, so
                // nothing is allocated per vertex.
                box.expand(point.fromArrayBuffer(base.vertices, i).applyMatrix4(instanceMatrix));
            }
        }
        return box;
    }

    private int indexOf(int id) {
        // Scans in order and returns the first match, or -1 when no instance has the id.
        for (int i = 0; i < subMeshes.size(); i++) {
            if (subMeshes.get(i).id == id) return i;
        }
        return -1;
    }

    private void updateBuffers() {
        // The instance count follows the list size, e.g. 0 after clear.
        getGeometry().setInstancedCount(subMeshes.size());
        getGeometry().transforms.setNeedsUpdate(true);
        getMaterial().colors.setNeedsUpdate(true);
        getMaterial().tileOffsets.setNeedsUpdate(true);
    }
}
