package com.pelmerio.drawbricks.terrain;

import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.MainActivity;

import org.json.JSONArray;

/**
 * The generated terrain of the main scene: a height map of square elements with a colour per
 * height band, optional water and optional scattered meshes (trees, rocks, ...).
 */
public class TerrainManager {
    private final MainActivity activity;
    private final int[] heightMap;
    private final int[] colors;
    private final int elementSize;
    private final int maxHeight;
    private WaterMesh waterMesh;
    private Body body;
    private boolean destroyed = false;

    /**
     * A terrain fresh from the terrain generator, with the meshes it scattered (or null).
     */
    public TerrainManager(MainActivity activity, int[] heightMap, int[] colors, int elementSize, int maxHeight,
                          boolean showWater, JSONArray scatterMeshes) {
        this.activity = activity;
        this.heightMap = heightMap;
        this.colors = colors;
        this.elementSize = elementSize;
        this.maxHeight = maxHeight;
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * A terrain read from a file; animate is false when it restores an undo snapshot.
     */
    public TerrainManager(MainActivity activity, int[] heightMap, int[] colors, int elementSize, int maxHeight,
                          boolean showWater, boolean animate) {
        this.activity = activity;
        this.heightMap = heightMap;
        this.colors = colors;
        this.elementSize = elementSize;
        this.maxHeight = maxHeight;
        throw new UnsupportedOperationException("not written yet");
    }

    public int[] getColors() {
        return colors;
    }

    public int getElementSize() {
        return elementSize;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public JSONArray getHeightMapAsJSONArray() {
        JSONArray jsonArray = new JSONArray();
        for (int height : heightMap) {
            jsonArray.put(height);
        }
        return jsonArray;
    }

    /**
     * The heights in world units, for the physics heightfield.
     */
    public float[] getHeightMapAsFloatArray() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The water surface, or null when the terrain has no water.
     */
    public WaterMesh getWaterMesh() {
        return waterMesh;
    }

    /**
     * How much of the box is above water: 1 when dry, down to 0 when fully under.
     */
    public float getSubmergedFactor(Box3 aabb) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The terrain's physics body while character control runs, else null.
     */
    public void setBody(Body body) {
        this.body = body;
    }

    public void update(float delta) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void destroy() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
