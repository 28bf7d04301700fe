/*
 * Uses PieceShapes.corner with a run of half the width and half the depth, then studs that
 * quarter.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A slope corner with a flat, studded top: the back left quarter of the piece, from which the
 * slopes fall toward +x and +z.
 */
public class SlopeCornerTruncatedPiece extends Piece {
    public SlopeCornerTruncatedPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        Geometry geometry = PieceShapes.corner(width, height, depth, PieceHelper.getBevelSize(width, height), width / 2f, depth / 2f);
        // The studded quarter is centred at (-width / 4, -depth / 4); a width of 8 gives a 4-wide
        // square centred at x = -2.
        return PieceShapes.studs(helper, geometry, width / 2f, depth / 2f, -width / 4f, -depth / 4f, height / 2f);
    }
}
