package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A box wall running diagonally across its cell.
 */
public class DiagonalBoxPiece extends Piece {
    private byte thickness;
    private boolean flipEnd;

    public DiagonalBoxPiece(PieceHelper helper) {
        super(helper);
    }

    public void setThickness(byte thickness) {
        this.thickness = thickness;
    }

    public void setFlipEnd(boolean flipEnd) {
        this.flipEnd = flipEnd;
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        DiagonalBoxPiece piece = (DiagonalBoxPiece) source;
        thickness = piece.thickness;
        flipEnd = piece.flipEnd;
        return this;
    }
}
