/*
 * Adds nothing to ModelPiece; all behaviour is inherited.
 */
package com.pelmerio.drawbricks.piece;

/**
 * A thruster model.
 */
public class ThrusterPiece extends ModelPiece {
    public ThrusterPiece(PieceHelper helper) {
        super(helper);
    }
}
