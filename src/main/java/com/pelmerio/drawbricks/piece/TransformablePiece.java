/*
 * Sizes a box or cylinder piece by the scale in its values and textures it with a tilemap tile
 * chosen in a dialog. getGeometry asks geometryCache for the key from hashValue, and on a miss the
 * cache builds the base shape, scales it and rebuilds its UVs. onScaleChange multiplies the stored
 * scale, createMaterial adds the tile, and onConfigChanged has the pencil tool replace the view so
 * both are made again.
 */
package com.pelmerio.drawbricks.piece;

import android.widget.GridView;

import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.widget.TilemapAdapter;

/**
 * A box or cylinder whose size is free within its scale mode, colored or textured from the
 * tilemap ("tex_id" in the view's config). The config holds the size as a factor of the base
 * dimension ("scl"); the cylinder lies along z, so its scale mode links x and y.
 */
public class TransformablePiece extends ConfigurablePiece {
    /**
     * Scaled geometries by hashValue(); create() builds from the current values.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(PieceHelper.MAX_CACHE_SIZE) {
        @Override
        protected Geometry create(String key) {
            // The key is not parsed; the current values are read, which works because getGeometry
            // builds the key from those same values just before the lookup.
            float[] scl = values.getFloatArray("scl");
            Geometry geometry = createGeometry().scale(scl[0], scl[1], scl[2]);
            // UVs are redone after scaling, since those from createGeometry fit the unscaled
            // shape; this way a tile keeps spanning SCALE * tex_scl units however far the piece is
            // stretched.
            generateUVs(geometry, values);
            return geometry;
        }
    };

    public TransformablePiece(PieceHelper helper) {
        super(helper);
        useSettingsTool = true;
    }

    @Override
    public void reset() {
        super.reset();
        // tex_id 0 means no tile: createMaterial and the dialog apply a tile only above 0.
        values.put("tex_id", 0);
        values.put("scl", new float[]{1, 1, 1});
    }

    /**
     * Builds the tilemap UVs of geometry from the projection and scale in config: "tex_proj" 0
     * projects each face along its main axis, 1 wraps a sphere around the centre; one tile spans
     * "tex_scl" (u, v) cells of 32 units.
     */
    public static void generateUVs(Geometry geometry, ContentValues config) {
        float[] texScl = config.getFloatArray("tex_scl", new float[]{2f, 2f});
        // With the default tex_scl {2, 2}, one tile spans 2 * SCALE units each way.
        float unitU = PieceHelper.SCALE * texScl[0], unitV = PieceHelper.SCALE * texScl[1];
        if (config.getInt("tex_proj", 0) == 0) {
            PieceShapes.boxUVs(geometry, new Vector3(), new Vector3(unitU, unitV, unitU), null);
            return;
        }
        // Spherical projection: u from the angle around y and v from the angle down from +y, each
        // times the radius so arc length sets the density; (0, 0, 64) with both units 64 gives u 0
        // and v π/2 ≈ 1.57.
        float[] uvs = new float[geometry.vertices.count() * 2];
        Vector3 point = new Vector3();
        for (int i = 0; i < uvs.length / 2; i++) {
            point.fromArrayBuffer(geometry.vertices, i);
            float radius = point.length();
            uvs[i * 2] = (float) Math.atan2(point.x, point.z) * radius / unitU;
            uvs[i * 2 + 1] = radius > 0 ? (float) Math.acos(point.y / radius) * radius / unitV : 0;
        }
        geometry.setUVs(uvs);
    }

    /**
     * Writes the scale stored in config into target and returns target.
     */
    public Vector3 getScale(ContentValues config, Vector3 target) {
        return target.fromArray(config.getFloatArray("scl", new float[]{1, 1, 1}), 0);
    }

    /**
     * The base (unscaled) box or cylinder, with UVs for the current values.
     */
    @Override
    public Geometry createGeometry() {
        Geometry geometry;
        if (type.startsWith("transformable-cylinder")) {
            // Built standing along y, turned to lie along z, then squashed in y by height / width:
            // width 32 and height 16 give radius 16 halved to 8 in y.
            geometry = new CylinderGeometry(width / 2f, depth, helper.curveSegments * 2, CapFill.BOTH)
                    .rotateX((float) (Math.PI / 2)).scale(1, (float) height / width, 1);
        } else {
            geometry = new BoxGeometry(width, height, depth);
        }
        generateUVs(geometry, values);
        return geometry;
    }

    @Override
    public Geometry getGeometry() {
        // Views with equal scale and UV settings share one geometry; an evicted entry is rebuilt
        // on the next lookup.
        return geometryCache.get(hashValue());
    }

    @Override
    public String hashValue() {
        float[] scl = values.getFloatArray("scl");
        float[] texScl = values.getFloatArray("tex_scl", new float[]{2f, 2f});
        // The key holds only what shapes the geometry, e.g. "1.0-2.0-1.0-0-2.0-2.0"; tex_id is
        // left out, as the tile lives in the material.
        return scl[0] + "-" + scl[1] + "-" + scl[2] + "-" + values.getInt("tex_proj", 0) + "-" + texScl[0] + "-" + texScl[1];
    }

    @Override
    public short getWidth() {
        // The short cast truncates: width 32 at scale 1.5 gives 48, at 1.01 it gives 32 (from
        // 32.32).
        return (short) (width * values.getFloatArray("scl")[0]);
    }

    @Override
    public short getHeight() {
        return (short) (height * values.getFloatArray("scl")[1]);
    }

    @Override
    public short getDepth() {
        return (short) (depth * values.getFloatArray("scl")[2]);
    }

    /**
     * Scales the size held in config by scale, a factor of the current size.
     */
    @Override
    public ContentValues onScaleChange(ContentValues config, Vector3 scale) {
        // Cloned so the stored array is not changed in place; factors compound, so {1, 1, 1}
        // scaled by (2, 1, 0.5) becomes {2, 1, 0.5}, and by 2 again in x becomes {4, 1, 0.5}.
        float[] scl = config.getFloatArray("scl", new float[]{1, 1, 1}).clone();
        scl[0] *= scale.x;
        scl[1] *= scale.y;
        scl[2] *= scale.z;
        config.put("scl", scl);
        return config;
    }

    @Override
    public Material createMaterial(int... colors) {
        MeshMaterial material = (MeshMaterial) super.createMaterial(colors);
        int texId = values.getInt("tex_id");
        if (texId > 0) {
            setTile(helper, material, texId);
        }
        return material;
    }

    // A copy of the tilemap offset to the tile, repeated over the faces, under a white colour.
    // A merged box (RawGeometryPiece) keeps its tile through it too.
    static void setTile(PieceHelper helper, MeshMaterial material, int texId) {
        Texture texture = helper.tilemapTexture.clone();
        // The offset goes into the clone, so the shared tilemapTexture stays unshifted for other
        // materials.
        PieceHelper.getTileOffset(helper.tilemapTexture, texId, texture.offset);
        material.setTexture(texture);
        material.setTileRepeat(true);
        material.setColor(0xffffff);
    }

    @Override
    public boolean isUseInstancedMesh() {
        return helper.isUseInstancedMesh();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirm) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.transformable_piece_dialog);
        // Edits go to a copy that reaches the piece only on confirm.
        ContentValues values = new ContentValues(this.values);
        GLTextureView view = dialog.findViewById(R.id.GLTextureView);
        // Two materials made once and swapped in update: a grey one for tex_id 0 and one that
        // takes the tile.
        MeshMaterial plain = (MeshMaterial) super.createMaterial(0xb7b7b7);
        MeshMaterial textured = (MeshMaterial) super.createMaterial();
        // The preview geometry comes from this.values; it stays right because the dialog changes
        // only tex_id, which the geometry key leaves out.
        Mesh mesh = new Mesh(getGeometry(), plain);
        view.getRenderer().getScene().addChild(mesh);
        ConfigurablePieceDisplay display = new ConfigurablePieceDisplay(view) {
            @Override
            public void update() {
                // values here is the dialog's copy, not the field.
                int texId = values.getInt("tex_id");
                // With tex_id 0 the textured material keeps its last tile but is not shown.
                if (texId > 0) setTile(helper, textured, texId);
                mesh.setMaterial(texId > 0 ? textured : plain);
                fitCameraToObject(mesh);
            }
        };
        TilemapAdapter adapter = new TilemapAdapter(activity);
        // Grid positions are used directly as tile ids, position 0 being no texture.
        adapter.setSelectedPosition(values.getInt("tex_id"));
        GridView gridView = dialog.findViewById(R.id.GridView);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, item, position, id) -> {
            adapter.setSelectedPosition(position);
            values.put("tex_id", position);
            display.update();
        });
        dialog.setOnConfirmListener(data -> {
            this.values.putAll(values);
            if (onConfirm != null) onConfirm.run();
            return true;
        });
        display.update();
        return dialog;
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // The texture changes the material, so the view is rebuilt.
        ((PencilTool) helper.getActivity().tools.get("pencil")).replace(pieceView, values, null);
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        // Geometries stay in the cache, shared by the views of equal config.
    }
}
