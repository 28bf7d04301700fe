/*
 * Keeps one int height map, held by reference, and rebuilds from it the terrain mesh, its colour
 * texture and the scattered meshes. The constructors build these, add the mesh to the scene and to
 * activity.objects and optionally add a water plane; sculpt edits the map in place and rebuilds
 * all three; update grows an animated terrain's y scale each frame; destroy takes the meshes out.
 * Old GL data is freed through the GL view's queueEvent.
 */
package com.pelmerio.drawbricks.terrain;

import android.os.SystemClock;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.WaterMesh;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The generated terrain of the main scene: a height map of square elements with a colour per
 * height band, optional water and optional scattered meshes (trees, rocks, ...).
 * The heights run from 0 to 255, which spans 0 to maxHeight in world units; the map is a square
 * of samples elementSize apart, centred on the origin like the physics heightfield.
 */
public class TerrainManager {
    /**
     * The height of the water surface, on the height map's 0..255 scale.
     */
    public static final int WATER_LEVEL = 12;
    private static final long RISE_DURATION = 1000;

    private final MainActivity activity;
    /**
     * The caller's array itself: sculpt writes into it.
     */
    private final int[] heightMap;
    private final int[] colors;
    private final int elementSize;
    private final int maxHeight;
    private final int size;
    private final DataTexture texture;
    private final Mesh mesh;
    /**
     * Set only by the first constructor; while null, updateScatterMeshes does nothing.
     */
    private JSONArray scatterMeshes;
    private WaterMesh waterMesh;
    private Body body;
    /**
     * When the rise of an animated terrain started, in uptime milliseconds; 0 once it is done.
     */
    private long riseStart;
    private boolean destroyed = false;

    /**
     * A terrain fresh from the terrain generator, with the meshes it scattered (or null).
     */
    public TerrainManager(MainActivity activity, int[] heightMap, int[] colors, int elementSize, int maxHeight,
                          boolean showWater, JSONArray scatterMeshes) {
        this(activity, heightMap, colors, elementSize, maxHeight, showWater, true);
        // Assigned after the delegated constructor ran, so the scatter meshes are built here; as
        // children of the mesh they share its flattened scale and rise with it.
        this.scatterMeshes = scatterMeshes;
        updateScatterMeshes();
    }

    /**
     * A terrain read from a file; animate is false when it restores an undo snapshot. An animated
     * terrain rises from flat to its full height.
     */
    public TerrainManager(MainActivity activity, int[] heightMap, int[] colors, int elementSize, int maxHeight,
                          boolean showWater, boolean animate) {
        this.activity = activity;
        this.heightMap = heightMap;
        this.colors = colors;
        this.elementSize = elementSize;
        this.maxHeight = maxHeight;
        // The map must be square: 4225 samples give a side of 65.
        size = (int) Math.round(Math.sqrt(heightMap.length));
        // One texel per sample.
        texture = new DataTexture(size, size, Format.RGB8);
        MeshLambertMaterial material = new MeshLambertMaterial(texture);
        material.setFog(true);
        mesh = new Mesh(createGeometry(), material);
        updateTexture();
        if (animate) {
            riseStart = SystemClock.uptimeMillis();
            // Flattened to the same 0.01 floor that update clamps to.
            mesh.scale.y = 0.01f;
        }
        mesh.updateMatrix();
        activity.getScene().addChild(mesh);
        // Among the objects that taps are tested against, so pieces are placed on the ground seen.
        activity.objects.add(mesh);

        if (showWater) {
            // The water spans the outermost samples: 65 samples 16 apart give 1024.
            float width = (size - 1) * elementSize;
            MeshLambertMaterial waterMaterial = new MeshLambertMaterial(0x3C8DD8);
            waterMaterial.setOpacity(0.7f);
            waterMaterial.setFog(true);
            waterMesh = new WaterMesh(new PlaneGeometry(width, width).rotateX((float) -Math.PI / 2), waterMaterial);
            waterMesh.position.y = toWorldHeight(WATER_LEVEL);
            waterMesh.updateMatrix();
            activity.getScene().addChild(waterMesh);
        }
        // Posted, so the first frame comes once the activity holds this terrain and updates it.
        activity.getGLView().post(activity::render);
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

    public Mesh getMesh() {
        return mesh;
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
        float[] heights = new float[heightMap.length];
        for (int i = 0; i < heights.length; i++) {
            heights[i] = toWorldHeight(heightMap[i]);
        }
        return heights;
    }

    private float toWorldHeight(int height) {
        // With maxHeight 100, 255 maps to 100 and WATER_LEVEL 12 to about 4.7.
        return height * maxHeight / 255f;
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
        // Without water everything counts as dry.
        if (waterMesh == null) return 1;
        float level = waterMesh.position.y;
        float height = aabb.max.y - aabb.min.y;
        // A flat box is either wholly above the water or wholly under.
        if (height <= 0) return aabb.min.y >= level ? 1 : 0;
        // A box from y 0 to 10 with the water at 4 gives (10 - 4) / 10 = 0.6.
        return Mathf.clamp01((aabb.max.y - level) / height);
    }

    /**
     * The terrain's physics body while character control runs, else null.
     */
    public void setBody(Body body) {
        this.body = body;
    }

    /**
     * Raises (amount > 0) or lowers the heights within radius samples of the world point, by
     * amount at the point and less towards the edge. Returns whether any height changed.
     */
    public boolean sculpt(Vector3 point, float amount, float radius) {
        // Moves the world point into sample coordinates: with size 65, half is 32, so world x 0 is
        // column 32, and x 16 with elementSize 16 is column 33.
        float half = (size - 1) * 0.5f;
        float cx = point.x / elementSize + half, cz = point.z / elementSize + half;
        boolean changed = false;
        // Bounds are cut to the map; the lower one is rounded up so no sample before cz - radius
        // is visited.
        for (int z = Math.max(0, (int) Math.ceil(cz - radius)); z <= Math.min(size - 1, cz + radius); z++) {
            for (int x = Math.max(0, (int) Math.ceil(cx - radius)); x <= Math.min(size - 1, cx + radius); x++) {
                // Linear falloff: weight 1 at the point and 0 at radius; radius 4 and distance 2
                // give 0.5, so amount 10 adds 5.
                float weight = 1 - (float) Math.hypot(x - cx, z - cz) / radius;
                if (weight <= 0) continue;
                int i = z * size + x;
                // Rounded and kept within 0..255, so a change too small to round to a new value
                // leaves the sample as it is.
                int height = Mathf.clamp(Math.round(heightMap[i] + amount * weight), 0, 255);
                if (height != heightMap[i]) {
                    heightMap[i] = height;
                    changed = true;
                }
            }
        }
        if (changed) {
            // The new geometry is set before the old one is freed on the GL thread, so the mesh
            // never holds a freed geometry.
            Geometry old = mesh.getGeometry();
            mesh.setGeometry(createGeometry());
            activity.getGLView().queueEvent(old::onDestroy);
            updateTexture();
            updateScatterMeshes();
            activity.render();
        }
        return changed;
    }

    private Geometry createGeometry() {
        JSONArray data = new JSONArray();
        for (int height : heightMap) {
            data.put(Float.valueOf(toWorldHeight(height)));
        }
        // size - 1 segments per side, each elementSize wide.
        return new HeightfieldGeometry(data, size - 1, size - 1, elementSize);
    }

    /**
     * Paints each sample with the colour of its height band. Texture rows run against the
     * geometry's rows, as its v coordinate does.
     */
    private void updateTexture() {
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                // With 4 colours, heights 0..63 take band 0, 64..127 band 1 and 192..255 band 3.
                int band = Math.min(colors.length - 1, heightMap[z * size + x] * colors.length / 256);
                // Row z goes to texture row size - 1 - z, so sample row 0 lands on the last
                // texture row.
                texture.setPixel(x, size - 1 - z, colors[band]);
            }
        }
        texture.invalidate();
    }

    /**
     * Rebuilds the scattered meshes on the terrain surface, as children of the terrain mesh.
     * Each entry is {"type": "tree" or "rock", "points": [column, row, ...]}.
     */
    private void updateScatterMeshes() {
        if (scatterMeshes == null) return;
        for (Object3D child : mesh.getChildren()) {
            mesh.removeChild(child);
            // Each old child is freed on the GL thread after its removal.
            activity.getGLView().queueEvent(child::onDestroy);
        }
        float half = (size - 1) * 0.5f;
        for (int i = 0; i < scatterMeshes.length(); i++) {
            JSONObject entry = scatterMeshes.optJSONObject(i);
            JSONArray points = entry == null ? null : entry.optJSONArray("points");
            if (points == null) continue;
            // Anything but "tree" is drawn as a rock box.
            boolean tree = "tree".equals(entry.optString("type"));
            float height = elementSize * (tree ? 0.8f : 0.25f);
            // Non-indexed so the vertex array can be copied once per point without an index
            // buffer.
            Geometry base = (tree ? new CylinderGeometry(0, elementSize * 0.3f, height, 6)
                    : new BoxGeometry(elementSize * 0.4f, height, elementSize * 0.4f)).toNonIndexed();
            float[] vertices = base.vertices.array(), normals = base.normals.array();
            // Points come in column, row pairs; an odd last value is ignored.
            int count = points.length() / 2;
            float[] allVertices = new float[vertices.length * count], allNormals = new float[normals.length * count];
            for (int k = 0; k < count; k++) {
                // Out-of-range points are clamped to the map's edge rather than skipped.
                int x = Mathf.clamp(points.optInt(2 * k), 0, size - 1), z = Mathf.clamp(points.optInt(2 * k + 1), 0, size - 1);
                // Lifted by half the shape's height above the sample, so a shape centred on its
                // origin stands on the ground.
                float px = (x - half) * elementSize, py = toWorldHeight(heightMap[z * size + x]) + height / 2, pz = (z - half) * elementSize;
                for (int j = 0, o = k * vertices.length; j < vertices.length; j += 3) {
                    allVertices[o + j] = vertices[j] + px;
                    allVertices[o + j + 1] = vertices[j + 1] + py;
                    allVertices[o + j + 2] = vertices[j + 2] + pz;
                }
                // Normals are copied unchanged since each copy is only moved.
                System.arraycopy(normals, 0, allNormals, k * normals.length, normals.length);
            }
            // All points of one entry go into one merged mesh.
            Geometry geometry = new Geometry().setVertices(allVertices).setNormals(allNormals);
            mesh.addChild(new Mesh(geometry, new MeshLambertMaterial(tree ? 0x2E7D32 : 0x8A8580)));
        }
    }

    /**
     * Advances the rise of an animated terrain. It follows the uptime clock, since frames drawn
     * on request get a delta of 0.
     */
    public void update(float delta) {
        if (riseStart == 0) return;
        // 500 ms in, rise is 0.5.
        float rise = (SystemClock.uptimeMillis() - riseStart) / (float) RISE_DURATION;
        // Cleared at the end, after which this call still sets the scale to 1.
        if (rise >= 1) riseStart = 0;
        mesh.scale.y = Mathf.clamp(rise, 0.01f, 1);
        // A render request on each call keeps frames coming until the rise ends.
        activity.render();
    }

    /**
     * Takes the terrain out of the scene and frees its GL resources on the GL thread.
     */
    public void destroy() {
        destroyed = true;
        activity.getScene().removeChild(mesh);
        activity.objects.remove(mesh);
        // Freed on the GL thread; the scatter meshes are children of this mesh and leave the scene
        // with it.
        activity.getGLView().queueEvent(mesh::onDestroy);
        if (waterMesh != null) {
            activity.getScene().removeChild(waterMesh);
            activity.getGLView().queueEvent(waterMesh::onDestroy);
        }
        activity.render();
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
