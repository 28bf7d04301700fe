/*
 * Builds a tapering slope: a slope profile with a lip of the bevel size at both ends is turned
 * into a hull, and the collider is a polyhedron so it follows that shape.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A slope falling toward +x that narrows, past its bevel run, to half its depth at the low end.
 */
public class SlopeTaperPiece extends Piece {
    public SlopeTaperPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        float lip = PieceHelper.getBevelSize(width, height);
        float[] profile = PieceShapes.slopeProfile(width, height, lip, lip, false, 0);
        return PieceShapes.profileHull(profile, depth, lip - width / 2f, -depth / 4f, depth / 4f, -height / 2f, false);
    }
}
