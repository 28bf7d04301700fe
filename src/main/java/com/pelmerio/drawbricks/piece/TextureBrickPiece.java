package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A brick textured with one tile of the bricks texture, optionally transparent.
 */
public class TextureBrickPiece extends Piece {
    private int tileIndex;
    private boolean transparent;

    public TextureBrickPiece(PieceHelper helper) {
        super(helper);
    }

    public int getTileIndex() {
        return tileIndex;
    }

    public void setTileIndex(int tileIndex) {
        this.tileIndex = tileIndex;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        tileIndex = ((TextureBrickPiece) source).tileIndex;
        transparent = ((TextureBrickPiece) source).transparent;
        return this;
    }
}
