package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A wing plate whose outline is one of several shapes.
 */
public class WingPiece extends Piece {
    private byte shapeIndex;

    public WingPiece(PieceHelper helper) {
        super(helper);
    }

    public void setShapeIndex(byte shapeIndex) {
        this.shapeIndex = shapeIndex;
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        WingPiece piece = (WingPiece) source;
        shapeIndex = piece.shapeIndex;
        return this;
    }
}
