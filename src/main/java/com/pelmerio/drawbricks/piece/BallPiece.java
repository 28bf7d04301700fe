/*
 * Builds a configurable sphere piece whose diameter comes from the "size" value and whose surface
 * is either plain or one tile of a shared tilemap, chosen by "tex_id". Scaled geometry is kept in
 * an LRU cache keyed by hashValue, so pieces with equal size, texture projection and texture scale
 * share one geometry. createContentDialog edits a copy of the values. It previews each change in a
 * GL view, rebuilding through createGeometry(ContentValues, Geometry) and switching materials
 * through onTileItemClick, and writes the copy back to the piece only when the user confirms.
 */
package com.pelmerio.drawbricks.piece;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.widget.TilemapAdapter;

public class BallPiece extends ConfigurablePiece {
    /**
     * The cache's create ignores its key and builds from the piece's current values. This works
     * because getGeometry asks for exactly the key that hashValue derives from those same values
     * at that moment.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(PieceHelper.MAX_CACHE_SIZE) {
        @Override
        protected Geometry create(String key) {
            return createGeometry(values, new Geometry());
        }
    };

    public BallPiece(PieceHelper helper) {
        super(helper, false);
        scaleMode = ScaleMode.ALL_UNIFORM;
        maxScale = new Vector3(8.0f, 8.0f, 8.0f);
        colliderType = ColliderType.SPHERE;
        // Called after the shape settings so the defaults "tex_id" 0, "size" 2 and "dynamic" true
        // exist before any geometry or dialog reads them.
        reset();
        useSettingsTool = true;
    }

    @Override
    public void reset() {
        super.reset();
        values.put("tex_id", 0);
        values.put("size", 2);
        values.put("dynamic", true);
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirm) {
        final ContentDialog contentDialog = new ContentDialog(activity, R.layout.ball_piece_dialog);
        // The dialog edits this copy. Cancelling leaves the piece's own values untouched; only the
        // confirm listener copies the edits back.
        final ContentValues values = new ContentValues(this.values);
        final GLTextureView glTextureView = contentDialog.findViewById(R.id.GLTextureView);

        Scene scene = glTextureView.getRenderer().getScene();
        Geometry geometry = new Geometry();
        // Two preview materials: a plain grey one for tile position 0 and a textured one for any
        // other tile; onTileItemClick swaps between them.
        Material material = super.createMaterial(0xb7b7b7);
        MeshMaterial textureMaterial = (MeshMaterial) super.createMaterial();
        Texture tilemapTexture = new Texture(activity, "textures/tilemap.png");
        tilemapTexture.setWrapMode(WrapMode.REPEAT);
        tilemapTexture.setFlipY(false);
        tilemapTexture.setFilter(Filter.NEAREST);
        // One UV unit spans 16 texels, so a 256-pixel-wide tilemap gives a horizontal scale of
        // 0.0625; the offset then selects which tile is shown.
        tilemapTexture.scale.set(16f / tilemapTexture.getWidth(), 16f / tilemapTexture.getHeight());
        textureMaterial.setTexture(tilemapTexture);
        textureMaterial.setTileRepeat(true);

        // The preview geometry starts empty and is filled in place by the field-change callback
        // below, which keeps the same Geometry object that the mesh holds.
        final Mesh mesh = new Mesh(geometry, material);
        scene.addChild(mesh);

        final ConfigurablePieceDisplay display = new ConfigurablePieceDisplay(glTextureView) {
            @Override
            public void update() {
                fitCameraToObject(mesh);
            }
        };

        final TilemapAdapter tileMapAdapter = new TilemapAdapter(activity);
        final GridView gridView = contentDialog.findViewById(R.id.GridView);
        gridView.setOnItemClickListener((adapterView, view, position, id)
                -> onTileItemClick(tileMapAdapter, tilemapTexture, mesh, textureMaterial, material, glTextureView,
                values, adapterView, view, position, id));
        // Replays a click on the stored tile so that the preview material and the highlighted cell
        // match "tex_id" when the dialog opens.
        gridView.performItemClick(null, values.getInt("tex_id"), 0);
        gridView.setAdapter(tileMapAdapter);

        // On each field change, the preview geometry is rebuilt in place from the dialog's copy
        // and the camera is refitted to the new size.
        setupConfigurableFields(contentDialog, new int[]{R.id.LLConfigurableFields, R.id.CBDynamic}, values, () -> {
            createGeometry(values, geometry);
            display.update();
        });
        contentDialog.setOnConfirmListener(dlg -> {
            // Edits are committed before onConfirm runs, so the callback sees the new values.
            this.values.putAll(values);
            if (onConfirm != null) onConfirm.run();
            return true;
        });

        return contentDialog;
    }

    /**
     * Position 0 means untextured. Any higher position shifts the preview texture's offset to that
     * tile, using the layout of helper.tilemapTexture. The chosen position is written only into
     * the dialog's copy of the values.
     */
    public void onTileItemClick(TilemapAdapter tileMapAdapter, Texture tilemapTexture,
                                Mesh mesh, MeshMaterial textureMaterial, Material material,
                                GLTextureView glTextureView, ContentValues values,
                                AdapterView<?> adapterView, View view, int position, long id) {
        tileMapAdapter.setSelectedPosition(position);

        if (position > 0) {
            PieceHelper.getTileOffset(helper.tilemapTexture, position, tilemapTexture.offset);
            mesh.setMaterial(textureMaterial);
        } else {
            mesh.setMaterial(material);
        }
        glTextureView.requestRender();
        values.put("tex_id", position);
    }

    /**
     * Copies fresh vertex and normal arrays from a newly built sphere, so the target never shares
     * arrays with it. The copy is then scaled so that its largest dimension equals SCALE times
     * size. For example, a largest dimension of 32 with SCALE*size of 48 multiplies every
     * coordinate by 1.5. UVs are generated after scaling and centering, so they follow the final
     * size.
     */
    private Geometry createGeometry(ContentValues config, Geometry geometry) {
        Geometry sourceGeometry = createGeometry();
        geometry.setVertices(sourceGeometry.vertices.array().clone());
        geometry.setNormals(sourceGeometry.normals.array().clone());

        float size = config.getFloat("size");
        float scale = (PieceHelper.SCALE * size) / Mathf.max(width, height, depth);
        if (!Mathf.isAlmostEquals(scale, 1)) {
            geometry.scale(scale, scale, scale);
        }

        geometry.center();
        TransformablePiece.generateUVs(geometry, config);

        return geometry;
    }

    @Override
    public Geometry createGeometry() {
        // The radius is half the largest dimension in integer arithmetic, so 33 gives 16.
        int radius = Mathf.max(width, height, depth) / 2;
        // The sphere uses 24 segments around and 12 from pole to pole. Its UVs are dropped because
        // generateUVs rebuilds them from the config.
        Geometry geometry = new SphereGeometry(radius, 24, 12).toNonIndexed();
        geometry.uvs.clear();

        return geometry;
    }

    @Override
    public Geometry getGeometry() {
        return geometryCache.get(hashValue());
    }

    @Override
    public String hashValue() {
        // A missing "tex_scl" counts as {2, 2}. For example, size 2 with "tex_proj" 0 gives the
        // key "2.0-0-2.0-2.0". "tex_id" is left out because the tile lives in the material, not
        // the geometry.
        float[] texScl = values.getFloatArray("tex_scl", new float[]{2f, 2f});
        return values.getFloat("size") + "-" +
                values.getInt("tex_proj", 0) + "-" +
                texScl[0] + "-" + texScl[1];
    }

    @Override
    public void onDestroy(PieceView pieceView) {

    }

    /**
     * Rebuilds the placed piece through the pencil tool's replace, using the piece's current
     * values.
     */
    @Override
    public void onConfigChanged(PieceView pieceView) {
        ((PencilTool) helper.getActivity().tools.get("pencil")).replace(pieceView, values, null);
    }

    @Override
    public Material createMaterial(int... colors) {
        // Reads colors[0], so callers must pass at least one color. With a tile selected, the
        // tilemap is cloned, the clone's offset is moved to that tile, and white replaces the
        // requested color.
        MeshMaterial material = (MeshMaterial) super.createMaterial(colors[0]);
        int texId = values.getInt("tex_id");

        if (texId > 0) {
            Texture texture = helper.tilemapTexture.clone();
            PieceHelper.getTileOffset(helper.tilemapTexture, texId, texture.offset);
            material.setTexture(texture);
            material.setTileRepeat(true);
            material.setColor(0xffffff);
        }
        return material;
    }

    @Override
    public short getWidth() {
        // Each dimension is SCALE times size, clamped to at least 16; the cast drops any fraction.
        // The same rule applies to all three axes.
        return (short) Math.max(16, values.getFloat("size") * PieceHelper.SCALE);
    }

    @Override
    public short getHeight() {
        return (short) Math.max(16, values.getFloat("size") * PieceHelper.SCALE);
    }

    @Override
    public short getDepth() {
        return (short) Math.max(16, values.getFloat("size") * PieceHelper.SCALE);
    }

    @Override
    public void load(ContentValues config) {
        // A null config is ignored.
        if (config == null) return;
        // A scalar "tex_scl" is widened to {scl, scl} so that hashValue's getFloatArray can read
        // both axes.
        if (config.containsKey("tex_scl")
                && !ArrayUtils.isArray(config.get("tex_scl"))) {
            float scl = config.getFloat("tex_scl");
            config.put("tex_scl", new float[] {scl, scl});
        }
        super.load(config);
    }

    @Override
    public ContentValues onScaleChange(ContentValues config, Vector3 scale) {
        // Scaling is uniform, so only x is used: size 2 with a scale of 1.5 becomes 3.
        config.put("size", config.getFloat("size") * scale.x);
        return config;
    }
}
