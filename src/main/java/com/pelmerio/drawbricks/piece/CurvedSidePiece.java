package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A piece curved on one side, with an optional flat studded run.
 */
public class CurvedSidePiece extends Piece {
    private byte indentation;

    public CurvedSidePiece(PieceHelper helper) {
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
        CurvedSidePiece piece = (CurvedSidePiece) source;
        indentation = piece.indentation;
        return this;
    }
}
