package com.pelmerio.drawbricks.piece;

/**
 * A continuous track made of repeated elements.
 */
public class ContinuousTrackPiece extends ModelPiece {
    private byte elementCount;
    private byte power;

    public ContinuousTrackPiece(PieceHelper helper) {
        super(helper);
    }

    public byte getElementCount() {
        return elementCount;
    }

    public void setElementCount(byte elementCount) {
        this.elementCount = elementCount;
    }

    public void setPower(byte power) {
        this.power = power;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        ContinuousTrackPiece piece = (ContinuousTrackPiece) source;
        elementCount = piece.elementCount;
        power = piece.power;
        return this;
    }
}
