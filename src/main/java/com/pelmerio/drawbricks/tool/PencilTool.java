/*
 * Creates pieces of the current type on tapped faces and rebuilds placed pieces with a new config
 * or scale. onActionSelection computes a grid-snapped position for a fresh PieceView, registers it
 * in the objects and scene, and saves history. replace rebuilds a view in place and can keep a
 * chosen point fixed while it grows; it saves no history, so that is left to its caller.
 */
package com.pelmerio.drawbricks.tool;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Places the current piece, in the current colors, on the tapped face.
 */
public class PencilTool extends Tool {

    public PencilTool(MainActivity activity) {
        super(activity);
    }

    /**
     * The new piece touches the tapped face; along the face it snaps to the grid (whole bricks
     * across, steps of 8 up). A piece that would overlap others is lifted onto them.
     */
    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        PieceView pieceView = new PieceView(activity.getCurrentPiece(), activity.getColors(), new Vector3(), null, null, null);
        Vector3 size = new Vector3(pieceView.width, pieceView.height, pieceView.depth);
        Vector3 normal = hit.normal;
        // Dominant axis of the face normal: 0 for x, 1 for y, 2 for z, with ties going to the
        // lower index.
        int axis = Math.abs(normal.x) >= Math.abs(normal.y) && Math.abs(normal.x) >= Math.abs(normal.z) ? 0
                : Math.abs(normal.y) >= Math.abs(normal.z) ? 1 : 2;
        // A reference, so setting its values moves the collider directly.
        Vector3 position = pieceView.colliderMesh.position;
        for (int a = 0; a < 3; a++) {
            float half = size.getValueAt(a) / 2;
            // Whole units, so that a tap half way between two places always picks the same one.
            float point = Math.round(hit.point.getValueAt(a));
            if (a == axis) {
                // Along the normal the centre sits half a size out from the face, e.g. a tap at y
                // = 24 on a +y face with height 12 gives centre 30 and a bottom at 24.
                position.setValueAt(a, point + Math.signum(normal.getValueAt(a)) * half);
            } else {
                int step = a == 1 ? PieceHelper.STUD_HEIGHT : PieceHelper.SCALE;
                // Across the face the low edge lands on a multiple of the step, e.g. on a side
                // face with step 8, half-height 6 and point 21: round(15 / 8) = 2, so the centre
                // is 16 + 6 = 22 with the low edge at 16.
                position.setValueAt(a, Math.round((point - half) / step) * step + half);
            }
        }
        activity.simpleCollisionDetector.detectCollision(pieceView.colliderMesh);

        activity.objects.add(pieceView.colliderMesh);
        activity.getPieceHelper().addToScene(pieceView);
        pieceView.updateViewMeshTransform();
        PieceHelper.snapToClosestObject(activity, pieceView);
        pieceView.piece.onCreate(pieceView);
        activity.getVisualGrid().expand();
        activity.historyManager.save(R.string.pencil_tool_title);
        activity.render();
    }

    /**
     * Replaces a placed view by a rebuilt one with the given config and scale (null keeps the
     * view's own), at its position; returns the new view.
     */
    public PieceView replace(PieceView pieceView, ContentValues config, Vector3 scale) {
        return replace(pieceView, config, scale, null);
    }

    /**
     * As replace(pieceView, config, scale), scaled about position when it is not null: the point
     * of the view at position stays put (the scale tool passes the face opposite the one it grows).
     * The view is rebuilt in place, so it keeps its attributes and its place in the objects.
     */
    public PieceView replace(PieceView pieceView, ContentValues config, Vector3 scale, Vector3 position) {
        Vector3 center = pieceView.colliderMesh.position;
        // Measured before update so the ratio compares the old size with the new one.
        Vector3 oldSize = pieceView.computeBoundingBox().getSize();
        pieceView.update(null, null, null, scale, config);
        if (position != null) {
            Vector3 newSize = pieceView.computeBoundingBox().getSize();
            for (int a = 0; a < 3; a++) {
                // A zero old size gives ratio 1, leaving that coordinate alone instead of dividing
                // by zero.
                float ratio = oldSize.getValueAt(a) > 0 ? newSize.getValueAt(a) / oldSize.getValueAt(a) : 1;
                // The distance from the fixed point scales with the size, e.g. old width 40, new
                // width 80, fixed x = 0: centre 20 becomes 0 + 20 × 2 = 40, so the face at 0 stays
                // put.
                center.setValueAt(a, position.getValueAt(a) + (center.getValueAt(a) - position.getValueAt(a)) * ratio);
            }
            pieceView.updateViewMeshTransform();
        }
        activity.getVisualGrid().expand();
        activity.render();
        return pieceView;
    }
}
