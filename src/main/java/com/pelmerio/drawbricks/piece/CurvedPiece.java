/*
 * Turns a curved slope profile (flat over indentation cells, then a quarter ellipse down to the
 * lip) into a full-depth convex hull, then studs the flat run.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A piece whose top curves down (a quarter ellipse bulging up) toward +x to a lip, after an
 * optional flat studded run of indentation cells.
 */
public class CurvedPiece extends IndentedPiece {
    public CurvedPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        // The run in 1/32 units is the indentation cell count times PieceHelper.SCALE; 0 gives a
        // profile that curves from the left edge.
        float run = indentation * PieceHelper.SCALE;
        float[] profile = PieceShapes.slopeProfile(width, height, PieceHelper.getBevelSize(width, height), run, true, helper.curveSegments);
        Geometry geometry = PieceShapes.profileHull(profile, depth, width, 0, 0, -height / 2f, true);
        return studFlatRun(geometry, run);
    }
}
