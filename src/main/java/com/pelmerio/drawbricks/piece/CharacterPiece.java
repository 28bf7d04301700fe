/*
 * Defines a skinned character piece loaded from a JSON model under models/character, with movement
 * speeds, an interaction flag and equipment ids set by callers. createMesh poses the mesh as idle
 * and attaches one child mesh per equipment found. Equipment is loaded on demand into a map on the
 * helper. createMaterial chooses the skin from the geometry's tag: a color array, a base64 image,
 * or otherwise a PNG texture named after the model file.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.charactercontrol.Equipment;

import org.json.JSONArray;

public class CharacterPiece extends Piece {
    private int moveSpeed;
    private int jumpSpeed;
    private boolean canInteract;
    private String[] equipmentIds;
    private Texture texture;

    public CharacterPiece(PieceHelper helper) {
        super(helper);
        moveSpeed = 2100;
        jumpSpeed = 1280;
        canInteract = true;
        colliderType = ColliderType.CAPSULE;
        // A capsule collider; the override of setCanBeUsedInVehicle below keeps this false.
        canBeUsedInVehicle = false;
    }

    public void setMoveSpeed(int moveSpeed) {
        this.moveSpeed = moveSpeed;
    }

    public void setJumpSpeed(int jumpSpeed) {
        this.jumpSpeed = jumpSpeed;
    }

    public void setCanInteract(boolean canInteract) {
        this.canInteract = canInteract;
    }

    public String[] getEquipmentIds() {
        return equipmentIds;
    }

    public void setEquipmentIds(String[] equipmentIds) {
        this.equipmentIds = equipmentIds;
    }

    @Override
    public Geometry getGeometry() {
        if (cachedGeometry == null) {
            // Any filename not ending in ".json" falls back to character.json; the model is loaded
            // once and then cached.
            String filename = this.filename.endsWith(".json") ? this.filename : "character.json";
            cachedGeometry = (Geometry) JSONLoader.load(helper.context, "models/character/" + filename);
        }
        return cachedGeometry;
    }

    public int getMoveSpeed() {
        return moveSpeed;
    }

    public int getJumpSpeed() {
        return jumpSpeed;
    }

    public boolean isCanInteract() {
        return canInteract;
    }

    public boolean hasEquipments() {
        return equipmentIds != null && equipmentIds.length > 0;
    }

    /**
     * Left empty, so callers cannot re-enable vehicle use.
     */
    @Override
    public void setCanBeUsedInVehicle(boolean canBeUsedInVehicle) {
    }

    @Override
    public Mesh createMesh(Material material) {
        SkinnedMesh mesh = new SkinnedMesh(getGeometry(), material);
        // Starts every new mesh in the "idle" pose before equipment is attached.
        mesh.pose("idle");
        if (hasEquipments()) {
            for (String equipmentId : equipmentIds) {
                // Each id is loaded at most once into helper.equipments. The null check below
                // skips ids for which no equipment was obtained.
                if (!helper.equipments.containsKey(equipmentId)) {
                    helper.equipments.put(equipmentId, Equipment.getInstance(helper.context, equipmentId));
                }
                Equipment equipment = helper.equipments.get(equipmentId);
                if (equipment != null) {
                    mesh.addChild(equipment.getMesh(mesh));
                }
            }
        }
        return mesh;
    }

    @Override
    public Material createMaterial(int... colors) {
        MeshMaterial material = (MeshMaterial) super.createMaterial();

        // The model's tag selects the skin: a JSON array gives per-group colors, a string is a
        // base64 image, and anything else uses the PNG file.
        Object skin = getGeometry().getTag();
        if (skin instanceof JSONArray) {
            material.setColors(JSONUtils.jsonArrayToIntArray((JSONArray) skin));
        } else if (skin instanceof String) {
            // The decoded texture is stored in the field and reused on later calls.
            if (texture == null) {
                texture = new Texture(ImageUtils.base64Decode(((String) skin)));
                texture.setFilter(Filter.NEAREST);
            }
            material.setTexture(texture);
            // Marked transparent so that transparent pixels of the decoded skin can show through.
            material.setTransparent(true);
        } else {
            if (texture == null) {
                // replace swaps every "json" in the name, so "hero.json" becomes "hero.png". A name
                // that getGeometry replaced with character.json takes that model's skin.
                String filename = this.filename.endsWith(".json") ? this.filename : "character.json";
                texture = new Texture(helper.context, "textures/character/" + filename.replace("json", "png"));
                texture.setFilter(Filter.NEAREST);
            }
            // The file texture is mixed with colors[0], so at least one color must be passed.
            material.setTextureCombine(Material.TextureCombine.MIX);
            material.setTexture(texture);
            material.setColor(colors[0]);
        }
        return material;
    }

}
