/*
 * Holds the parser's shared lists and its current object from one line to the next; every raw
 * object reads from the same lists.
 */
package com.pelmerio.bricks3dengine.loaders;

import com.pelmerio.bricks3dengine.core.FloatList;

import java.util.ArrayList;

/**
 * Data read so far from an OBJ file: the indexed positions, normals and UVs shared by all objects,
 * the materials met, and the object being filled.
 */
public class OBJParserState {
    public final FloatList vertices = new FloatList();
    public final FloatList normals = new FloatList();
    public final FloatList uvs = new FloatList();
    /**
     * Material names in the order of their first "usemtl"; a name's index is its group.
     */
    public final ArrayList<String> materials = new ArrayList<>();
    /**
     * Null until a name line or a face starts an object, and null again after each object is
     * finalized.
     */
    public RawObject object;
    public float group;
}
