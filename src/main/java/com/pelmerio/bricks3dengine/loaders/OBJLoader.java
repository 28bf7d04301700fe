/*
 * Reads an OBJ asset line by line into shared position, normal and UV lists, and copies the
 * referenced values into the current raw object as faces and lines arrive. A new "o" or "g" line,
 * and the end of the file, finalize the current object into a scene object, either through the
 * listener or as a mesh with a default material. A single object is returned alone; several, or
 * none, come back under a new parent.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;

/**
 * Loader of Wavefront OBJ models from the assets: positions, normals, UVs, triangulated faces,
 * lines, objects and groups ("o", "g") and materials ("usemtl", as vertex groups).
 */
public abstract class OBJLoader {

    /**
     * Turns each parsed object into a scene object; returning null leaves it out.
     */
    public interface OnObjectCreationListener {
        Object3D onFinalizeObject(OBJParserState state, RawObject rawObject);
    }

    /**
     * Loads the file as one mesh per object; a file with a single object gives that mesh.
     */
    public static Object3D load(Context context, String path) {
        return load(context, path, null);
    }

    /**
     * Loads the file, creating each object through the listener (or as a mesh when it is null).
     * Returns the only object created, or a parent of all of them.
     */
    public static Object3D load(Context context, String path, OnObjectCreationListener listener) {
        ArrayList<Object3D> objects = new ArrayList<>();
        OBJParserState state = new OBJParserState();
        // Lines are split on newline only; a trailing carriage return is removed by the trim.
        for (String line : FileUtils.readTextFile(context, path).split("\n")) {
            String[] parts = line.trim().split("\\s+");
            // Keywords not listed here, such as comments or blank lines, fall through and are
            // ignored.
            switch (parts[0]) {
                case "v":
                    // Extra values on the line are ignored, and missing ones read as 0.
                    state.vertices.add(parse(parts, 1), parse(parts, 2), parse(parts, 3));
                    break;
                case "vn":
                    state.normals.add(parse(parts, 1), parse(parts, 2), parse(parts, 3));
                    break;
                case "vt":
                    state.uvs.add(parse(parts, 1), parse(parts, 2));
                    break;
                case "o":
                case "g":
                    // The object built so far is closed before the next one starts, so faces
                    // always go to the latest name.
                    finalizeObject(state, listener, objects);
                    // The name is the rest of the line, so "g left arm" gives "left arm".
                    state.object = new RawObject(parts.length > 1 ? line.trim().substring(2).trim() : "");
                    break;
                case "usemtl": {
                    String name = parts.length > 1 ? parts[1] : "";
                    if (!state.materials.contains(name)) state.materials.add(name);
                    // The group is the material's index in first-seen order, so switching back to
                    // a material reuses its number.
                    state.group = state.materials.indexOf(name);
                    break;
                }
                case "f":
                    // Polygons are split into a fan of triangles from their first vertex.
                    for (int i = 2; i + 1 < parts.length; i++) {
                        // "f 1 2 3 4" gives triangles (1, 2, 3) and (1, 3, 4); a face with fewer
                        // than three vertices gives none.
                        addVertex(state, parts[1]);
                        addVertex(state, parts[i]);
                        addVertex(state, parts[i + 1]);
                    }
                    break;
                case "l":
                    // Each consecutive pair becomes its own segment, so "l 1 2 3" adds four
                    // vertices: 1, 2, 2, 3.
                    for (int i = 1; i + 1 < parts.length; i++) {
                        addVertex(state, parts[i]);
                        addVertex(state, parts[i + 1]);
                    }
                    break;
            }
        }
        finalizeObject(state, listener, objects);
        if (objects.size() == 1) return objects.get(0);
        Object3D parent = new Object3D();
        for (Object3D object : objects) parent.addChild(object);
        return parent;
    }

    private static float parse(String[] parts, int index) {
        return index < parts.length ? Float.parseFloat(parts[index]) : 0;
    }

    // Negative OBJ indices count back from the last element read.
    private static int index(String value, int count) {
        int index = Integer.parseInt(value);
        // With 8 positions read, -1 gives 7 and 3 gives 2, both zero-based.
        return index < 0 ? count + index : index - 1;
    }

    private static void addVertex(OBJParserState state, String vertex) {
        // Faces that come before any "o" or "g" go to an unnamed object.
        if (state.object == null) state.object = new RawObject("");
        RawObject object = state.object;
        String[] indices = vertex.split("/");
        // Slots are split on "/", so "5//2" has an empty UV slot and only its normal is copied.
        int v = index(indices[0], state.vertices.size() / 3) * 3;
        object.vertices.add(state.vertices.get(v), state.vertices.get(v + 1), state.vertices.get(v + 2));
        if (indices.length > 1 && !indices[1].isEmpty()) {
            int t = index(indices[1], state.uvs.size() / 2) * 2;
            object.uvs.add(state.uvs.get(t), state.uvs.get(t + 1));
        }
        if (indices.length > 2 && !indices[2].isEmpty()) {
            int n = index(indices[2], state.normals.size() / 3) * 3;
            object.normals.add(state.normals.get(n), state.normals.get(n + 1), state.normals.get(n + 2));
        }
        // Groups start only after the first "usemtl"; vertices read before it get none, and
        // RawObject then drops groups for any object whose counts differ.
        if (!state.materials.isEmpty()) object.groups.add(state.group);
    }

    private static void finalizeObject(OBJParserState state, OnObjectCreationListener listener, ArrayList<Object3D> objects) {
        RawObject rawObject = state.object;
        state.object = null;
        // An object with no vertices, such as a name line with no faces, produces nothing.
        if (rawObject == null || rawObject.vertices.size() == 0) return;
        Object3D object = listener != null
                ? listener.onFinalizeObject(state, rawObject)
                : new Mesh(rawObject.createGeometry(new Geometry()), new MeshMaterial());
        if (object != null) objects.add(object);
    }
}
