package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;

/**
 * A piston (slider) between two vehicle parts.
 */
public class PistonPiece extends ModelPiece {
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
}
