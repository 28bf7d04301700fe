/*
 * Adds nothing to ModelPiece beyond passing the helper to it.
 */
package com.pelmerio.drawbricks.piece;

/**
 * A radio model.
 */
public class RadioPiece extends ModelPiece {
    public RadioPiece(PieceHelper helper) {
        super(helper);
    }
}
