package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A curved wedge, optionally with a slope on its right side.
 */
public class CurvedWedgePiece extends Piece {
    private byte indentation;
    private boolean useSlopePieceOnRightSide;

    public CurvedWedgePiece(PieceHelper helper) {
        super(helper);
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    public void setUseSlopePieceOnRightSide(boolean useSlopePieceOnRightSide) {
        this.useSlopePieceOnRightSide = useSlopePieceOnRightSide;
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        CurvedWedgePiece piece = (CurvedWedgePiece) source;
        indentation = piece.indentation;
        useSlopePieceOnRightSide = piece.useSlopePieceOnRightSide;
        return this;
    }
}
