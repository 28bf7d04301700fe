package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A slope falling to one side, with an optional flat studded run.
 */
public class SlopeSidePiece extends Piece {
    private byte indentation;

    public SlopeSidePiece(PieceHelper helper) {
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
        SlopeSidePiece piece = (SlopeSidePiece) source;
        indentation = piece.indentation;
        return this;
    }
}
