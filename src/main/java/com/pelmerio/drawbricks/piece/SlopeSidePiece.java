/*
 * Builds the side slope through sideGeometry, which CurvedSidePiece shares, and studs the flat
 * run.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A slope falling toward +x whose back (-z) side closes in, past the flat run, to half the depth
 * at the low end; the flat run is indentation cells (studded) or a bevel.
 */
public class SlopeSidePiece extends IndentedPiece {
    public SlopeSidePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        return sideGeometry(this, false);
    }

    /**
     * The side slope, straight or curved, shared with CurvedSidePiece.
     */
    static Geometry sideGeometry(IndentedPiece piece, boolean curved) {
        short width = piece.width, height = piece.height, depth = piece.depth, indentation = piece.indentation;
        // A curved slope with no indentation has no run; a straight one gets a bevel run.
        float lip = PieceHelper.getBevelSize(width, height), run = indentation > 0 ? indentation * PieceHelper.SCALE : curved ? 0 : lip;
        float[] profile = PieceShapes.slopeProfile(width, height, lip, run, curved, piece.helper.curveSegments);
        // The depth / 2 argument and the run - width / 2 offset are what shape the closing back
        // side; curved controls how the profile is hulled.
        Geometry geometry = PieceShapes.profileHull(profile, depth, run - width / 2f, 0, depth / 2f, -height / 2f, curved);
        // studFlatRun adds the run's studs and returns the geometry.
        return piece.studFlatRun(geometry, run);
    }

    @Override
    public boolean canMirror() {
        return true;
    }
}
