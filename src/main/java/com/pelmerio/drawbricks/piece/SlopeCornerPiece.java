package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * An outside corner of two slopes.
 */
public class SlopeCornerPiece extends Piece {
    private byte indentation;

    public SlopeCornerPiece(PieceHelper helper) {
        super(helper);
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        SlopeCornerPiece piece = (SlopeCornerPiece) source;
        indentation = piece.indentation;
        return this;
    }
}
