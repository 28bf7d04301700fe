/*
 * Builds the inside corner from two full-depth hulls of the same kind of curved slope profile. One
 * falls along x; the other is built along x with width and depth swapped, then turned by toFront
 * to fall along z. The two are merged.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * An inside corner of two curved slopes (as CurvedPiece's), one curving down toward +x and one
 * toward +z.
 */
public class CurvedInsidePiece extends Piece {
    public CurvedInsidePiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        float lip = PieceHelper.getBevelSize(width, height), bottom = -height / 2f;
        float[] alongX = PieceShapes.slopeProfile(width, height, lip, 0, true, helper.curveSegments);
        float[] alongZ = PieceShapes.slopeProfile(depth, height, lip, 0, true, helper.curveSegments);
        // The taper equals the full length, past every profile point, so neither block narrows.
        return PieceShapes.profileHull(alongX, depth, width, 0, 0, bottom, true)
                .merge(PieceShapes.toFront(PieceShapes.profileHull(alongZ, width, depth, 0, 0, bottom, true)));
    }
}
