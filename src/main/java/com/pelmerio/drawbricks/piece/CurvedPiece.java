package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A piece whose top curves down (a quarter ellipse bulging up) toward +x to a lip, after an
 * optional flat studded run of indentation cells.
 */
public class CurvedPiece extends Piece {
    private byte indentation;

    public CurvedPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    @Override
    public Geometry createGeometry() {
        float run = indentation * PieceHelper.SCALE;
        float[] profile = PieceShapes.slopeProfile(width, height, PieceHelper.getBevelSize(width, height), run, true, helper.curveSegments);
        Geometry geometry = PieceShapes.profileHull(profile, depth, width, 0, 0, -height / 2f, true);
        if (indentation == 0) return geometry;
        return PieceShapes.studs(helper, geometry, run, depth, (run - width) / 2, 0, height / 2f);
    }

    @Override
    public String getName() {
        return super.getName() + '-' + indentation;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        CurvedPiece piece = (CurvedPiece) source;
        indentation = piece.indentation;
        return this;
    }
}
