/*
 * Builds a wearable item from one JSON entry of the raw equipments resource: a Gouraud material,
 * optionally textured by a 2x2 color bitmap and optionally tinted, plus geometry loaded from an
 * OBJ model. getInstance finds the entry by id and constructs it. getMesh then makes a new mesh
 * that shares this material and geometry, tags it with the Equipment so
 * ControllableCharacter.setEquipmentVisible can find it, and attaches it to the bone for its
 * section.
 */
package com.pelmerio.drawbricks.charactercontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Equipment {
    public final Section section;
    private final MeshGouraudMaterial material;
    private final Geometry geometry;

    public enum Section {
        HEAD,
        HAND_R
    }

    public Equipment(Context context, JSONObject dataObj) throws JSONException {
        // An unknown section name makes valueOf throw IllegalArgumentException, which is not a
        // JSONException.
        section = Section.valueOf(dataObj.getString("section"));

        String id = dataObj.getString("id");
        // The model file name is the id up to its first hyphen, so "hat-red" loads "hat.obj"; an
        // id with no hyphen makes substring throw.
        String model = id.substring(0, id.indexOf("-")) + ".obj";

        Texture texture = null;
        if (dataObj.has("colors")) {
            Bitmap bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            JSONArray colorsArr = dataObj.getJSONArray("colors");
            for (int row = 0; row < bitmap.getHeight(); row++) {
                for (int col = 0; col < bitmap.getWidth(); col++) {
                    // Colors are read in row-major order, with entries 0 and 1 filling the top row
                    // and 2 and 3 the bottom; missing entries default to fully transparent.
                    int color = Color.parseColor(colorsArr.optString(row * bitmap.getWidth() + col, "#00000000"));
                    bitmap.setPixel(col, row, color);
                }
            }
            texture = new Texture(bitmap);
            // Nearest filtering keeps each of the four texels a solid block of color instead of
            // blending them across the model.
            texture.setFilter(Filter.NEAREST);
        }

        material = new MeshGouraudMaterial(texture);
        material.setSpecularColor(0x606060);
        material.setShininess(30);
        // Culling is turned off so both sides of each face are drawn.
        material.setFaceCulling(Material.FaceCulling.NONE);

        if (dataObj.has("color")) {
            material.setColor(Color.parseColor(dataObj.getString("color")));
        }

        material.setTransparent(true);

        geometry = OBJLoader.load(context, "models/equipment/" + model).getGeometry();
    }

    /**
     * Re-reads and parses the whole resource on each call and returns null when no entry has the
     * id; a malformed entry is logged and the scan continues.
     */
    public static Equipment getInstance(Context context, String id) {
        JSONArray dataArr = FileUtils.readJSONArrayFile(context, R.raw.equipments);
        for (int i = 0, l = dataArr.length(); i < l; i++) {
            try {
                JSONObject dataObj = dataArr.getJSONObject(i);
                if (dataObj.getString("id").equals(id)) {
                    return new Equipment(context, dataObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public Mesh getMesh(SkinnedMesh characterMesh) {
        Mesh mesh = new Mesh(geometry, material);
        mesh.setTag(this);

        if (section == Section.HEAD) {
            // Offsets are relative to the bone the mesh is attached to, so the item follows the
            // head or right hand as they animate.
            mesh.position.set(0, 61, -2);
            characterMesh.getBoneByName("Head").attachObject(mesh);
        } else if (section == Section.HAND_R) {
            mesh.position.set(-32, -26, -1.6f);
            characterMesh.getBoneByName("HandR").attachObject(mesh);
        }

        return mesh;
    }
}
