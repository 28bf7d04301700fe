package com.pelmerio.drawbricks.piece;

import android.graphics.Color;
import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A piece whose geometry is stored in its view's config ("geo", packed "groups"), as made by the
 * merge tool. The geometry keeps the place its parts had in the scene, so the view stays at the
 * origin; each group is drawn in its tag's colour ("#rrggbb"), textured groups in white. The
 * piece is added by PieceHelper, not listed in the catalogue.
 */
public class RawGeometryPiece extends ConfigurablePiece {

    public RawGeometryPiece(PieceHelper helper) {
        super(helper);
        // MergeTool looks the piece up by this id.
        id = PieceHelper.MAX_PIECE_ID;
        type = "raw-geometry";
        enabled = false;
        colliderType = ColliderType.TRIMESH;
        useSettingsTool = true;
    }

    /**
     * Packs the geometries (each tagged with its material key) into a config, and writes their
     * overall size into size. Each group is "start,count,tag" in vertices of "geo".
     */
    public static ContentValues fromGeometries(ArrayList<Geometry> geometries, Vector3 size) {
        Geometry merged = new Geometry();
        String[] groups = new String[geometries.size()];
        for (int i = 0; i < groups.length; i++) {
            Geometry geometry = geometries.get(i).toNonIndexed();
            int count = geometry.vertices.count();
            float[] uvs = geometry.uvs.count() == count ? geometry.uvs.array() : new float[count * 2];
            if (geometry.normals.count() != count) geometry.computeVertexNormals();
            groups[i] = merged.vertices.count() + "," + count + "," + geometry.getTag();
            merged.merge(new Geometry().setVertices(geometry.vertices.array()).setNormals(geometry.normals.array()).setUVs(uvs));
        }
        size.copy(merged.computeBoundingBox().getSize());
        ContentValues config = new ContentValues();
        config.put("geo", merged.vertices + ";" + merged.normals + ";" + merged.uvs);
        config.put("groups", groups);
        return config;
    }

    /**
     * Reads "vertices;normals;uvs", each a space-separated float list.
     */
    public static Geometry unpackGeometry(String packedGeometry) {
        String[] parts = packedGeometry.split(";", -1);
        Geometry geometry = new Geometry();
        geometry.vertices.fromString(parts[0]);
        if (parts.length > 1) geometry.normals.fromString(parts[1]);
        if (parts.length > 2 && !parts[2].isEmpty()) geometry.uvs.fromString(parts[2]);
        return geometry;
    }

    /**
     * The geometry of the loaded config, its vertices grouped as "groups" says.
     */
    @Override
    public Geometry getGeometry() {
        Geometry geometry = unpackGeometry(values.getString("geo", ""));
        String[] groups = values.getStringArray("groups");
        if (groups != null) {
            float[] indices = new float[geometry.vertices.count()];
            for (int i = 0; i < groups.length; i++) {
                String[] group = groups[i].split(",");
                int start = Integer.parseInt(group[0]);
                Arrays.fill(indices, start, start + Integer.parseInt(group[1]), i);
            }
            geometry.setGroups(indices);
        }
        return geometry;
    }

    @Override
    public Material createMaterial(int... colors) {
        String[] groups = values.getStringArray("groups");
        if (groups == null) return super.createMaterial(colors);
        int[] groupColors = new int[groups.length];
        for (int i = 0; i < groups.length; i++) {
            String tag = groups[i].split(",", 3)[2];
            groupColors[i] = tag.startsWith("#") ? Color.parseColor(tag) : 0xffffff;
        }
        Material material = super.createMaterial();
        material.setColors(groupColors);
        return material;
    }

    /**
     * Sets whether the piece has a collider ("no_collider" when it has none).
     */
    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirm) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.raw_geometry_piece_dialog);
        CheckBox noCollider = dialog.findViewById(R.id.CBNoCollider);
        noCollider.setChecked(values.containsKey("no_collider"));
        dialog.setOnConfirmListener(data -> {
            if (noCollider.isChecked()) values.put("no_collider", true);
            else values.remove("no_collider");
            if (onConfirm != null) onConfirm.run();
            return true;
        });
        return dialog;
    }
}
