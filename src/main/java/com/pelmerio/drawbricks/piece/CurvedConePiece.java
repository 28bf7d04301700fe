package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A quarter cone, curved on one corner.
 */
public class CurvedConePiece extends Piece {
    public CurvedConePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }
}
