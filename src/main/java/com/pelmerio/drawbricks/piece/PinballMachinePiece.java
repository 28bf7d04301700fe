/*
 * Adds nothing to ModelPiece; it only passes the helper on.
 */
package com.pelmerio.drawbricks.piece;

/**
 * A pinball machine model.
 */
public class PinballMachinePiece extends ModelPiece {
    public PinballMachinePiece(PieceHelper helper) {
        super(helper);
    }
}
