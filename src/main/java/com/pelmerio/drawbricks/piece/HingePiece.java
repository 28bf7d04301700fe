/*
 * Declares the hinge as a ModelPiece that adds nothing of its own.
 */
package com.pelmerio.drawbricks.piece;

/**
 * A free hinge between two vehicle parts.
 */
public class HingePiece extends ModelPiece {
    public HingePiece(PieceHelper helper) {
        super(helper);
    }
}
