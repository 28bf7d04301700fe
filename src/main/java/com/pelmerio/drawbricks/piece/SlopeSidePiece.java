package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A slope falling toward +x whose back (-z) side closes in, past the flat run, to half the depth
 * at the low end; the flat run is indentation cells (studded) or a bevel.
 */
public class SlopeSidePiece extends Piece {
    private byte indentation;

    public SlopeSidePiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setIndentation(byte indentation) {
        this.indentation = indentation;
    }

    @Override
    public Geometry createGeometry() {
        return sideGeometry(this, indentation, false);
    }

    /**
     * The side slope, straight or curved, shared with CurvedSidePiece.
     */
    static Geometry sideGeometry(Piece piece, byte indentation, boolean curved) {
        short width = piece.width, height = piece.height, depth = piece.depth;
        float lip = PieceHelper.getBevelSize(width, height), run = indentation > 0 ? indentation * PieceHelper.SCALE : curved ? 0 : lip;
        float[] profile = PieceShapes.slopeProfile(width, height, lip, run, curved, piece.helper.curveSegments);
        Geometry geometry = PieceShapes.profileHull(profile, depth, run - width / 2f, 0, depth / 2f, -height / 2f, curved);
        if (indentation == 0) return geometry;
        return PieceShapes.studs(piece.helper, geometry, run, depth, (run - width) / 2, 0, height / 2f);
    }

    @Override
    public boolean canMirror() {
        return true;
    }

    @Override
    public String getName() {
        return super.getName() + '-' + indentation;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        SlopeSidePiece piece = (SlopeSidePiece) source;
        indentation = piece.indentation;
        return this;
    }
}
