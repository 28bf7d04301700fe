package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;

/**
 * A motorised rotator (hinge) between two vehicle parts.
 */
public class RotatorPiece extends ModelPiece {
    public RotatorPiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * The config a view of this piece uses until the user saves one.
     */
    public static ContentValues getDefaultValues() {
        ContentValues values = new ContentValues();
        values.put("min_angle", 90);
        values.put("max_angle", 90);
        values.put("speed", 50);
        values.put("group", 1);
        values.put("invert", false);
        return values;
    }
}
