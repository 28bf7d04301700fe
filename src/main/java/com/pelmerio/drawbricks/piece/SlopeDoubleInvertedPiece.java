/*
 * Extrudes an x,y profile along the depth and studs the whole top.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * Two inverted slopes back to back: a full studded top whose underside rises toward -x and +x
 * from a bevel-wide keel along z.
 */
public class SlopeDoubleInvertedPiece extends Piece {
    public SlopeDoubleInvertedPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        float x = width / 2f, y = height / 2f, lip = PieceHelper.getBevelSize(width, height);
        // Pairs of x, y: the top edges at y - lip for x = ±x, and a lip-wide keel at -y around x =
        // 0.
        float[] profile = {-x, y - lip, -lip / 2, -y, lip / 2, -y, x, y - lip};
        Geometry geometry = PieceShapes.profileHull(profile, depth, x, 0, 0, y, false);
        return PieceShapes.studs(helper, geometry, width, depth, 0, 0, y);
    }
}
