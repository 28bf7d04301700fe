package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A piece whose top curves down to the front, with an optional flat studded run.
 */
public class CurvedPiece extends Piece {
    private byte indentation;

    public CurvedPiece(PieceHelper helper) {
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
        CurvedPiece piece = (CurvedPiece) source;
        indentation = piece.indentation;
        return this;
    }
}
