package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * The curved counterpart of SlopeSidePiece: the top curves down toward +x while the back (-z)
 * side closes in to half the depth, after an optional flat studded run.
 */
public class CurvedSidePiece extends Piece {
    private byte indentation;

    public CurvedSidePiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    @Override
    public Geometry createGeometry() {
        return SlopeSidePiece.sideGeometry(this, indentation, true);
    }

    @Override
    public boolean canMirror() {
        return true;
    }

    @Override
    public String getName() {
        return super.getName() + '-' + indentation;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        CurvedSidePiece piece = (CurvedSidePiece) source;
        indentation = piece.indentation;
        return this;
    }
}
