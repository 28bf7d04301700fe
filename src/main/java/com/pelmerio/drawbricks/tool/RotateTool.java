/*
 * Turns a tapped piece a quarter turn about the world vertical axis, snaps it back onto the X–Z
 * grid, and keeps the turn only if the collider then overlaps nothing. The old position and
 * rotation are kept, so a blocked turn is restored exactly. A kept turn updates the piece's meshes
 * and decals and saves one history entry.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Rotates the tapped piece a quarter turn about the vertical axis through its centre, then snaps
 * it back onto the grid on X and Z. A turn into another piece is undone.
 */
public class RotateTool extends Tool {
    /**
     * Shared and never changed; four taps bring a piece back to its first rotation.
     */
    private static final Quaternion QUARTER_TURN = new Quaternion().setFromAxisAngle(Vector3.up, (float) Math.PI / 2);

    public RotateTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) return;
        Object3D collider = hit.object;
        PieceView pieceView = (PieceView) collider.getTag();
        // Copies, so the turn can be undone after the collider is changed in place.
        Vector3 position = collider.position.clone();
        Quaternion quaternion = collider.quaternion.clone();

        // Premultiplying applies the turn in world space after the existing rotation; normalize
        // keeps the quaternion at unit length as turns pile up.
        collider.quaternion.premultiply(QUARTER_TURN).normalize();
        // Width and depth swap after the turn, so the centre is snapped again using the rotated,
        // rounded size.
        GridHelper.snapToGrid(collider.position, PieceHelper.SCALE, pieceView.computeBoundingBox().getSize().round());
        // The height is restored so only X and Z are snapped.
        collider.position.y = position.y;

        if (activity.simpleCollisionDetector.detectCollision(collider, true)) {
            collider.position.copy(position);
            collider.quaternion.copy(quaternion);
            AppUtils.showToast(activity, R.string.no_room_to_rotate_the_piece);
            return;
        }

        pieceView.piece.onTransform(pieceView);
        pieceView.updateViewMeshTransform();
        DecalUtils.updateTransform(pieceView);
        activity.historyManager.save(R.string.rotate_tool_title);
        activity.render();
    }
}
