/*
 * Collects one object's expanded per-vertex data and turns it into a geometry, keeping normals,
 * UVs and groups only when every vertex has one.
 */
package com.pelmerio.bricks3dengine.loaders;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * One object ("o" or "g") of an OBJ file with its faces expanded: three vertices per triangle
 * (two per line element), with their normals, UVs and groups when the file has them.
 */
public class RawObject {
    public final String name;
    public final FloatList vertices = new FloatList();
    public final FloatList normals = new FloatList();
    public final FloatList uvs = new FloatList();
    /**
     * Group of each vertex: the material ("usemtl") it was drawn with.
     */
    public final FloatList groups = new FloatList();

    public RawObject(String name) {
        this.name = name;
    }

    /**
     * Merges this object's faces into the geometry and returns it; normals are computed when the
     * file has none.
     */
    public Geometry createGeometry(Geometry target) {
        // The data goes into a new geometry that is merged into target, and the result of the
        // merge is returned.
        Geometry geometry = new Geometry();
        geometry.setVertices(vertices.toArray());
        // Normals are taken only when every vertex has one; a mix of faces with and without
        // normals recomputes them all.
        if (normals.size() == vertices.size()) {
            geometry.setNormals(normals.toArray());
        } else {
            geometry.computeVertexNormals();
        }
        // There are two UV floats per vertex against three position floats, so 30 position floats
        // need 20 UV floats.
        if (uvs.size() / 2 == vertices.size() / 3) geometry.setUVs(uvs.toArray());
        if (groups.size() == vertices.size() / 3) geometry.setGroups(groups.toArray());
        return target.merge(geometry);
    }
}
