/*
 * Deletes the tapped piece through erase and records one history entry. erase itself neither saves
 * history nor renders, so any other caller must do both.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Removes the tapped piece.
 */
public class EraserTool extends Tool {

    public EraserTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        // Taps on anything that is not a piece do nothing.
        if (!PieceHelper.isPiece(hit.object)) return;
        erase((PieceView) hit.object.getTag());
        activity.historyManager.save(R.string.eraser_tool_title);
        activity.render();
    }

    /**
     * Removes the view from the scene, the activity's objects, the physics world and its piece.
     */
    public void erase(PieceView pieceView) {
        activity.objects.remove(pieceView.colliderMesh);
        // A piece without a physics body skips this step.
        if (pieceView.body != null) pieceView.body.remove();
        activity.getPieceHelper().removeFromScene(pieceView);
        // onDestroy runs after the view has left the objects and the scene.
        pieceView.piece.onDestroy(pieceView);
    }
}
