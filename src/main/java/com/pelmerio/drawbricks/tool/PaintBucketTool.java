/*
 * Recolors the tapped piece with the activity's current colors and saves one history entry. The
 * piece decides through onPaint whether it must be rebuilt.
 */
package com.pelmerio.drawbricks.tool;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * Paints the tapped piece with the current colors.
 */
public class PaintBucketTool extends Tool {

    public PaintBucketTool(MainActivity activity) {
        super(activity);
    }

    /**
     * A piece that paints itself (onPaint returns false) only takes the colors; others are rebuilt
     * in them.
     */
    @Override
    public void onActionSelection(RaycastHit<Object3D> hit) {
        if (!PieceHelper.isPiece(hit.object)) return;
        PieceView pieceView = (PieceView) hit.object.getTag();
        int[] colors = activity.getColors();
        // Opacity is the first color's alpha scaled to 0..1, e.g. alpha 128 gives about 0.5.
        if (pieceView.piece.onPaint(pieceView, Color.alpha(colors[0]) / 255f, colors)) {
            // Only the colors are passed; the null arguments leave the other properties as they
            // are.
            pieceView.update(null, colors, null, null, null);
        } else {
            pieceView.colors = colors;
        }
        activity.historyManager.save(R.string.paint_bucket_tool_title);
        activity.render();
    }
}
