/*
 * Builds one JSONObject from a geometry and hands it to FileUtils to write. Index data sets the
 * type to IndexedGeometry, each non-empty float buffer is stored under its name through put, and
 * bones, animations and tag are added only when present. hierarchy lays out animation tracks so
 * that the entry at position i belongs to bone i. Any JSONException is printed and reported as a
 * false return instead of being thrown.
 */
package com.pelmerio.bricks3dengine.exporters;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.objects.Bone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Writes a geometry as a JSON model that JSONLoader reads back: its per-vertex buffers (and
 * indices), bones, animations and tag ("userData").
 */
public abstract class JSONExporter {

    /**
     * Returns whether the file was written.
     */
    public static boolean export(Geometry geometry, File file) {
        try {
            JSONObject json = new JSONObject();
            // metadata.type is Geometry for both kinds; only the top-level type marks the indexed
            // case.
            json.put("metadata", new JSONObject().put("type", "Geometry"));
            ElementArrayBuffer indices = geometry.getIndices();
            if (indices != null) {
                json.put("type", "IndexedGeometry");
                JSONArray array = new JSONArray();
                // Indices are copied one by one into a JSON array, in buffer order.
                for (int i = 0; i < indices.length(); i++) array.put(indices.get(i));
                json.put("indices", array);
            }
            put(json, "vertices", geometry.vertices);
            put(json, "normals", geometry.normals);
            put(json, "uvs", geometry.uvs);
            // groups is also a FloatArrayBuffer and follows the same rule of being written only
            // when non-empty.
            put(json, "groups", geometry.groups);
            put(json, "skinIndices", geometry.skinIndices);
            put(json, "skinWeights", geometry.skinWeights);
            // influencesPerVertex is the item size of the skin buffer, for example 4 when each
            // vertex has four bone indices. It is written only when skin data exists.
            if (!geometry.skinIndices.isEmpty()) json.put("influencesPerVertex", geometry.skinIndices.getItemSize());
            if (geometry.getBones() != null) {
                JSONArray bones = new JSONArray();
                for (Bone bone : geometry.getBones()) {
                    // Each bone records its parent index, its name, and its position, scale and
                    // rotation quaternion as arrays.
                    bones.put(new JSONObject().put("parent", bone.getParentIndex()).put("name", bone.getName())
                            .put("pos", bone.position.toJSONArray()).put("scl", bone.scale.toJSONArray())
                            .put("rotq", bone.quaternion.toJSONArray()));
                }
                json.put("bones", bones);
            }
            if (geometry.getAnimations() != null) {
                JSONArray animations = new JSONArray();
                for (Animation animation : geometry.getAnimations()) {
                    animations.put(new JSONObject().put("name", animation.getName())
                            .put("length", animation.getDuration()).put("hierarchy", hierarchy(animation)));
                }
                json.put("animations", animations);
            }
            if (geometry.getTag() != null) json.put("userData", geometry.getTag());
            return FileUtils.writeJSONObjectFile(file, json);
        } catch (JSONException e) {
            // Failure is reported through the false return, and the stack trace goes to standard
            // error.
            e.printStackTrace();
            return false;
        }
    }

    private static void put(JSONObject json, String name, FloatArrayBuffer buffer) throws JSONException {
        // Empty buffers are left out rather than written as empty arrays.
        if (!buffer.isEmpty()) json.put(name, buffer.toJSONArray());
    }

    /**
     * JSONLoader gives each hierarchy entry its position as bone index, so entry i holds the keys
     * of the object driving bone i; bones without one get a single key that sets nothing. Keys
     * carry all three channels, which the loader then enables.
     */
    private static JSONArray hierarchy(Animation animation) throws JSONException {
        AnimationObject[] objects = animation.getAnimationObjects();
        // A null list of objects gives an empty hierarchy.
        if (objects == null) objects = new AnimationObject[0];
        int count = 0;
        // count is the largest bone index plus one, so objects with indices 0, 2 and 5 give 6
        // entries.
        for (AnimationObject object : objects) count = Math.max(count, object.getIndex() + 1);
        JSONArray hierarchy = new JSONArray();
        for (int i = 0; i < count; i++) {
            // Placeholders are added first so that every position exists before some of them are
            // given an object's keys.
            JSONArray keys = new JSONArray().put(new JSONObject().put("time", 0));
            hierarchy.put(new JSONObject().put("keys", keys));
        }
        for (AnimationObject object : objects) {
            JSONArray keys = new JSONArray();
            for (AnimationKeyframe keyframe : object.getKeyframes()) {
                keys.put(new JSONObject().put("time", keyframe.getTime()).put("pos", keyframe.position.toJSONArray())
                        .put("scl", keyframe.scale.toJSONArray()).put("rot", keyframe.quaternion.toJSONArray()));
            }
            // The placeholder keys at the object's bone index are replaced. When two objects share
            // an index, only the last one's keys remain.
            hierarchy.getJSONObject(object.getIndex()).put("keys", keys);
        }
        return hierarchy;
    }
}
