package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Places the current piece, in the current colors, on the tapped face.
 */
public class PencilTool extends Tool {

    public PencilTool(MainActivity activity) {
        super(activity);
    }

    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Replaces a placed view by a rebuilt one with the given config and scale (null keeps the
     * view's own), at its position; returns the new view.
     */
    public PieceView replace(PieceView pieceView, ContentValues config, Vector3 scale) {
        return replace(pieceView, config, scale, null);
    }

    /**
     * As replace(pieceView, config, scale), moving the new view to position when it is not null.
     */
    public PieceView replace(PieceView pieceView, ContentValues config, Vector3 scale, Vector3 position) {
        throw new UnsupportedOperationException("not written yet");
    }
}
