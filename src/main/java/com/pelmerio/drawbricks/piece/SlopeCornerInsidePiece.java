/*
 * Merges two slope hulls, one with its profile along x and one turned to face front, which share a
 * flat run. The run is indentation cells times SCALE, or the bevel size when indentation is 0;
 * only with indentation is the run studded.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * An inside corner of two slopes: one falling toward +x and one toward +z, each from a flat run
 * along the back or left side (indentation cells, studded, or a bevel without indentation).
 */
public class SlopeCornerInsidePiece extends IndentedPiece {
    public SlopeCornerInsidePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        float lip = PieceHelper.getBevelSize(width, height), run = indentation > 0 ? indentation * PieceHelper.SCALE : lip;
        float[] alongX = PieceShapes.slopeProfile(width, height, lip, run, false, 0);
        float[] alongZ = PieceShapes.slopeProfile(depth, height, lip, run, false, 0);
        // Both hulls use the same lip and run, so the two slopes meet at the same height.
        Geometry geometry = PieceShapes.profileHull(alongX, depth, width, 0, 0, -height / 2f, false)
                .merge(PieceShapes.toFront(PieceShapes.profileHull(alongZ, width, depth, 0, 0, -height / 2f, false)));
        // A zero indentation leaves a bevel run with no studs.
        if (indentation == 0) return geometry;
        studFlatRun(geometry, run);
        // The extra studs sit on a strip (width - run) long and run deep along the back edge,
        // centred at z = (run - depth) / 2.
        return PieceShapes.studs(helper, geometry, width - run, run, run / 2, (run - depth) / 2, height / 2f);
    }
}
