/*
 * Uses the slope profile with a bevel run, and extrudes it with its own offset; it has no studs.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A slope falling toward +x whose plan narrows, past its bevel run, to a point at the low end.
 */
public class SlopePointedPiece extends Piece {
    public SlopePointedPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        float lip = PieceHelper.getBevelSize(width, height);
        float[] profile = PieceShapes.slopeProfile(width, height, lip, lip, false, 0);
        // The fourth argument is lip - width / 2, the x where the bevel run ends.
        return PieceShapes.profileHull(profile, depth, lip - width / 2f, 0, 0, -height / 2f, false);
    }
}
