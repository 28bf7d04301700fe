package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * An inside corner of two slopes.
 */
public class SlopeCornerInsidePiece extends Piece {
    private byte indentation;

    public SlopeCornerInsidePiece(PieceHelper helper) {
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
        SlopeCornerInsidePiece piece = (SlopeCornerInsidePiece) source;
        indentation = piece.indentation;
        return this;
    }
}
