/*
 * Declares the foosball table as a ModelPiece that adds nothing of its own.
 */
package com.pelmerio.drawbricks.piece;

/**
 * A foosball table model.
 */
public class FoosballTablePiece extends ModelPiece {
    public FoosballTablePiece(PieceHelper helper) {
        super(helper);
    }
}
