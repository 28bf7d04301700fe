/*
 * Extrudes a ridge profile along the depth; it has no studs.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * Two slopes back to back: a roof falling toward -x and +x from a bevel-wide ridge along z.
 */
public class SlopeDoublePiece extends Piece {
    public SlopeDoublePiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        float x = width / 2f, y = height / 2f, lip = PieceHelper.getBevelSize(width, height);
        // Pairs of x, y: the low edges at lip - y for x = ±x, and a lip-wide ridge at y around x =
        // 0.
        float[] profile = {-x, lip - y, -lip / 2, y, lip / 2, y, x, lip - y};
        return PieceShapes.profileHull(profile, depth, x, 0, 0, -y, false);
    }
}
