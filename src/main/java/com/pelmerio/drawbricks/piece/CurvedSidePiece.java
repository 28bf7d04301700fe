/*
 * Hands the geometry to SlopeSidePiece.sideGeometry with the curved flag set, and reports that the
 * piece can be mirrored.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * The curved counterpart of SlopeSidePiece: the top curves down toward +x while the back (-z)
 * side closes in to half the depth, after an optional flat studded run.
 */
public class CurvedSidePiece extends IndentedPiece {
    public CurvedSidePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        return SlopeSidePiece.sideGeometry(this, true);
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
