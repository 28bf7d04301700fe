package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A plain rectangular brick with studs on top.
 */
public class BrickPiece extends Piece {
    public BrickPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }
}
