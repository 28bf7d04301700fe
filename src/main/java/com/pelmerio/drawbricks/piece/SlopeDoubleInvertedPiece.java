package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * Two inverted slopes back to back.
 */
public class SlopeDoubleInvertedPiece extends Piece {
    public SlopeDoubleInvertedPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }
}
