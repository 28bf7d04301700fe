/*
 * Keeps one 3D cursor sprite at the last tapped point while this tool is active, and exposes that
 * point through getPosition. The sprite is built once and reused. Switching away removes it from
 * the scene and clears the position, so getPosition returns null until the next tap.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;

/**
 * Places the 3D cursor on the tapped point, on the grid lines in X and Z. While this tool stays
 * active, buildings and appended files go to the cursor; leaving the tool drops it.
 */
public class Cursor3DTool extends Tool {
    /**
     * Built on the first tap and kept for reuse after it is removed from the scene.
     */
    private Sprite cursor;
    private Vector3 position;

    public Cursor3DTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (position == null) position = new Vector3();
        // X and Z are rounded to multiples of PieceHelper.SCALE; Y keeps the exact hit height.
        position.set(Mathf.roundTo(hit.point.x, PieceHelper.SCALE), hit.point.y, Mathf.roundTo(hit.point.z, PieceHelper.SCALE));
        if (cursor == null) {
            SpriteMaterial material = new SpriteMaterial(new Texture(activity, R.drawable.target_button_1));
            // Depth test is off so the cursor stays visible through pieces.
            material.setDepthTest(false);
            cursor = new Sprite(material);
            cursor.setWidth(PieceHelper.SCALE);
            cursor.setHeight(PieceHelper.SCALE);
        }
        cursor.position.copy(position);
        // Adds the sprite back after onChange has removed it.
        if (cursor.getParent() == null) activity.getScene().addChild(cursor);
        activity.render();
    }

    @Override
    public void onChange(Tool oldTool, Tool newTool) {
        // Every tool gets onChange, so only the move away from this tool clears the cursor.
        if (oldTool == this && newTool != this && cursor != null) {
            cursor.remove();
            position = null;
            activity.render();
        }
    }

    /**
     * The cursor's point, or null while none is set.
     */
    public Vector3 getPosition() {
        return position;
    }
}
