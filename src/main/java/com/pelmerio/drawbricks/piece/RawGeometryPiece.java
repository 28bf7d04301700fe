/*
 * Packs merged geometries into a config and rebuilds a drawable piece from it. fromGeometries
 * makes a non-indexed geometry with one "start,count,tag" group per source, centres it, and
 * reports its size and centre. getGeometry unpacks "geo" and turns the groups into per-vertex
 * group indices. createMaterial reads each group's tag as a colour or a texture. The size getters
 * measure the unpacked box whenever "geo" is loaded.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Color;
import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A piece whose geometry is stored in its view's config ("geo", packed "groups"), as made by the
 * merge tool. The geometry is centred on the view, which stands where the parts stood; each group
 * is drawn in its tag's colour ("#rrggbb") or with its texture ("floor-<id>", "tilemap-<n>"). The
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
     * Packs the geometries (each tagged with its material key) into a config, centred on their
     * box, and writes the box's size into size and its centre, where the piece stands, into
     * center. Each group is "start,count,tag" in vertices of "geo".
     */
    public static ContentValues fromGeometries(ArrayList<Geometry> geometries, Vector3 size, Vector3 center) {
        Geometry merged = new Geometry();
        String[] groups = new String[geometries.size()];
        for (int i = 0; i < groups.length; i++) {
            // Non-indexed geometry lets each group be counted as a plain run of vertices.
            Geometry geometry = geometries.get(i).toNonIndexed();
            int count = geometry.vertices.count();
            // Missing or mismatched UVs are replaced with zeros, so the merged UV list stays
            // aligned with the vertices.
            float[] uvs = geometry.uvs.count() == count ? geometry.uvs.array() : new float[count * 2];
            if (geometry.normals.count() != count) geometry.computeVertexNormals();
            // start is the merged vertex count before this part is added; parts of 36 and 12
            // vertices give "0,36,tag" and "36,12,tag".
            groups[i] = merged.vertices.count() + "," + count + "," + geometry.getTag();
            merged.merge(new Geometry().setVertices(geometry.vertices.array()).setNormals(geometry.normals.array()).setUVs(uvs));
        }
        Box3 box = merged.computeBoundingBox();
        box.getSize(size);
        box.getCenter(center);
        // The geometry is moved so that its box centre is at the origin; center tells the caller
        // where to place the view.
        merged.translate(-center.x, -center.y, -center.z);
        ContentValues config = new ContentValues();
        // unpackGeometry splits this same three-part form on ";".
        config.put("geo", merged.vertices + ";" + merged.normals + ";" + merged.uvs);
        config.put("groups", groups);
        return config;
    }

    /**
     * Reads "vertices;normals;uvs", each a space-separated float list.
     */
    public static Geometry unpackGeometry(String packedGeometry) {
        // The -1 limit keeps trailing empty parts, so an empty UV part still counts as a third
        // part and is skipped below.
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
            // Each vertex gets its group's index; groups "0,36,..." and "36,12,..." fill indices 0
            // to 35 with 0 and 36 to 47 with 1. Vertices in no group stay at 0.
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

    /**
     * A merged piece is as large as the box of its geometry, however it was opened.
     */
    @Override
    public short getWidth() {
        // With "geo" loaded, the size is the unpacked box, rounded (a box 7.6 wide gives 8); each
        // getter unpacks the geometry again.
        return values.containsKey("geo") ? (short) Math.round(getSize().x) : width;
    }

    @Override
    public short getHeight() {
        return values.containsKey("geo") ? (short) Math.round(getSize().y) : height;
    }

    @Override
    public short getDepth() {
        return values.containsKey("geo") ? (short) Math.round(getSize().z) : depth;
    }

    private Vector3 getSize() {
        // There is no default here, so the callers check for "geo" first.
        return unpackGeometry(values.getString("geo")).computeBoundingBox().getSize();
    }

    /**
     * One material in the groups' colours; with textured groups, a multi-material that draws
     * each of those with its own.
     */
    @Override
    public Material createMaterial(int... colors) {
        String[] groups = values.getStringArray("groups");
        // Without groups, the base material takes the view's colours.
        if (groups == null) return super.createMaterial(colors);
        int[] groupColors = new int[groups.length];
        // The plain material gets no view colours; each group's colour comes from a "#" tag, and
        // any other tag gives 0xffffff.
        Material material = super.createMaterial();
        MultiMaterial textured = new MultiMaterial();
        boolean hasTexture = false;
        for (int i = 0; i < groups.length; i++) {
            // The limit of 3 keeps everything after the second comma as the tag.
            String[] group = groups[i].split(",", 3);
            groupColors[i] = group[2].startsWith("#") ? Color.parseColor(group[2]) : 0xffffff;
            Material groupMaterial = createTexturedMaterial(group[2]);
            hasTexture |= groupMaterial != null;
            // Untextured groups share the plain material, so the multi-material covers every group
            // whenever one group is textured.
            textured.add(groupMaterial != null ? groupMaterial : material, i, Integer.parseInt(group[0]), Integer.parseInt(group[1]));
        }
        material.setColors(groupColors);
        // With no texture, the multi-material is dropped and the plain material carries the
        // per-group colours.
        return hasTexture ? textured : material;
    }

    /**
     * The material of a "floor-<id>" or "tilemap-<n>" group, as FloorPiece and TransformablePiece
     * give it; null for a coloured group.
     */
    private Material createTexturedMaterial(String tag) {
        if (tag.startsWith("tilemap-")) {
            MeshMaterial material = (MeshMaterial) super.createMaterial();
            // substring(8) drops "tilemap-", so "tilemap-12" gives tile 12.
            TransformablePiece.setTile(helper, material, Integer.parseInt(tag.substring(8)));
            return material;
        }
        if (tag.startsWith("floor-")) {
            // The first FloorPiece among the helper's pieces makes the material, with "floor-"
            // dropped from the tag; if there is none, the result is null and the group uses the
            // plain material.
            for (Piece piece : helper.getPieces()) {
                if (piece instanceof FloorPiece) return ((FloorPiece) piece).createMaterial(tag.substring(6), 0xffffff);
            }
        }
        return null;
    }

    /**
     * Sets whether the piece has a collider ("no_collider" when it has none).
     */
    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirm) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.raw_geometry_piece_dialog);
        CheckBox noCollider = dialog.findViewById(R.id.CBNoCollider);
        // Only the key's presence counts, not its value.
        noCollider.setChecked(values.containsKey("no_collider"));
        dialog.setOnConfirmListener(data -> {
            // Confirming writes true or removes the key, so an unchecked box leaves no
            // "no_collider" key.
            if (noCollider.isChecked()) values.put("no_collider", true);
            else values.remove("no_collider");
            if (onConfirm != null) onConfirm.run();
            return true;
        });
        return dialog;
    }
}
