/*
 * Value holder describing one instance before it joins an InstancedMesh. The constructors copy the
 * given transform into the object's own final vectors. A tile offset and a colour are
 * alternatives: the tile constructor sets colour 0, and the colour constructor leaves tileOffset
 * null.
 */
package com.pelmerio.bricks3dengine.objects;

import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * One instance of an InstancedMesh waiting to be added: its transform and either a color or a
 * texture tile offset. The id is -1 until InstancedMesh.addSubMeshes assigns it.
 */
public class SubMesh {

    public final Vector3 position = new Vector3();
    public final Quaternion quaternion = new Quaternion();
    /**
     * Starts at zero scale, but every constructor overwrites it from its argument.
     */
    public final Vector3 scale = new Vector3();
    public final Vector2 tileOffset;
    public final int color;
    /**
     * Package-private so that InstancedMesh, in this package, can record the slot it assigned.
     */
    int id = -1;
    private Object tag;

    public SubMesh(Vector2 tileOffset, Vector3 position, Quaternion quaternion, Vector3 scale) {
        this(tileOffset, 0, position, quaternion, scale);
    }

    public SubMesh(int color, Vector3 position, Quaternion quaternion, Vector3 scale) {
        this(null, color, position, quaternion, scale);
    }

    private SubMesh(Vector2 tileOffset, int color, Vector3 position, Quaternion quaternion, Vector3 scale) {
        this.tileOffset = tileOffset != null ? tileOffset.clone() : null;
        this.color = color;
        this.position.copy(position);
        this.quaternion.copy(quaternion);
        this.scale.copy(scale);
    }

    public int getId() {
        return id;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
