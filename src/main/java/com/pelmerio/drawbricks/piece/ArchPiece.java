package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A curved arch of the given thickness.
 */
public class ArchPiece extends Piece {
    private byte thickness;

    public ArchPiece(PieceHelper helper) {
        super(helper);
    }

    public void setThickness(byte thickness) {
        this.thickness = thickness;
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        ArchPiece piece = (ArchPiece) source;
        thickness = piece.thickness;
        return this;
    }
}
