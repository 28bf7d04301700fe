/*
 * Reuses RotatorPiece's scene hooks and config handling with its own defaults and dialog. load
 * clones a given config or falls back to these defaults, and the dialog edits that loaded copy.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

/**
 * A piston (slider) between two vehicle parts. It is set up as the rotator is, with its travel
 * (max_dist, in bricks) in place of the angles and direction.
 */
public class PistonPiece extends RotatorPiece {
    public PistonPiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * The config a view of this piece uses until the user saves one.
     */
    public static ContentValues getDefaultValues() {
        ContentValues values = new ContentValues();
        values.put("max_dist", 1f);
        values.put("speed", 50);
        values.put("group", 1);
        return values;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirmListener) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.piston_piece_dialog);
        // The fields edit values, the copy that load() made, so a cancelled dialog changes nothing.
        ConfigurablePiece.setupConfigurableFields(dialog, new int[]{R.id.LLConfigurableFields}, values, () -> {
        });
        dialog.setOnConfirmListener(v -> {
            if (onConfirmListener != null) {
                onConfirmListener.run();
            }
            return true;
        });
        return dialog;
    }

    @Override
    public void load(ContentValues values) {
        // Overridden so that a null config loads the piston defaults rather than the rotator's
        // angle defaults; the static getDefaultValues named here is this class's own.
        this.values = values != null ? values.clone() : getDefaultValues();
    }
}
