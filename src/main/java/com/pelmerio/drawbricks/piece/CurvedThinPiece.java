package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A thin curved plate.
 */
public class CurvedThinPiece extends Piece {
    private float thickness;

    public CurvedThinPiece(PieceHelper helper) {
        super(helper);
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        CurvedThinPiece piece = (CurvedThinPiece) source;
        thickness = piece.thickness;
        return this;
    }
}
