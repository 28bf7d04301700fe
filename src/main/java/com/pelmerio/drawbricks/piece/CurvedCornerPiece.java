package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A corner piece curved on its outer side.
 */
public class CurvedCornerPiece extends Piece {
    public CurvedCornerPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }
}
