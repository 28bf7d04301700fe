/*
 * Builds the corner with PieceShapes.corner using the same run on both axes, and studs that square
 * only when indentation is above 0.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * An outside corner of two slopes, falling toward +x and +z from a flat top at the back left
 * corner: indentation cells square, studded, or a bevel without indentation.
 */
public class SlopeCornerPiece extends IndentedPiece {
    public SlopeCornerPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        float lip = PieceHelper.getBevelSize(width, height), run = indentation > 0 ? indentation * PieceHelper.SCALE : lip;
        Geometry geometry = PieceShapes.corner(width, height, depth, lip, run, run);
        if (indentation == 0) return geometry;
        // The run x run square is centred at ((run - width) / 2, (run - depth) / 2); with a width
        // of 4 and a run of 2, x = -1.
        return PieceShapes.studs(helper, geometry, run, run, (run - width) / 2, (run - depth) / 2, height / 2f);
    }
}
