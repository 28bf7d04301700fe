package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A brick with an arched opening under a bridge between two columns.
 */
public class ArchBrickPiece extends Piece {
    private float cornerRadius;
    private short columnWidth;
    private short bridgeHeight;

    public ArchBrickPiece(PieceHelper helper) {
        super(helper);
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setColumnWidth(short columnWidth) {
        this.columnWidth = columnWidth;
    }

    public void setBridgeHeight(short bridgeHeight) {
        this.bridgeHeight = bridgeHeight;
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        ArchBrickPiece piece = (ArchBrickPiece) source;
        cornerRadius = piece.cornerRadius;
        columnWidth = piece.columnWidth;
        bridgeHeight = piece.bridgeHeight;
        return this;
    }
}
