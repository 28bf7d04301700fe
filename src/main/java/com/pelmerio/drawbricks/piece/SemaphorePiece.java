package com.pelmerio.drawbricks.piece;

/**
 * A traffic light model.
 */
public class SemaphorePiece extends ModelPiece {
    public SemaphorePiece(PieceHelper helper) {
        super(helper);
    }
}
