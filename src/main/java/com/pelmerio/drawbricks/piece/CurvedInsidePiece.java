package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A corner piece curved on its inner side.
 */
public class CurvedInsidePiece extends Piece {
    public CurvedInsidePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }
}
