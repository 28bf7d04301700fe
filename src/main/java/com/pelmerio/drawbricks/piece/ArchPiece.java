/*
 * Builds the arch as a profile made of two half-ellipse arcs, the outer then the inner, and
 * extrudes it by depth. copy carries the thickness along with the base fields.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A curved arch: a half-elliptic band, thickness (1/32 units) thick, standing on the piece's
 * bottom across its width and reaching its top.
 */
public class ArchPiece extends Piece {
    private byte thickness = 8;

    public ArchPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.TRIMESH;
    }

    public void setThickness(byte thickness) {
        this.thickness = thickness;
    }

    @Override
    public Geometry createGeometry() {
        float x = width / 2f, y = height / 2f;
        // Twice the helper's curve segments are used, both for the arcs and for the extrusion.
        int segments = helper.curveSegments * 2;
        FloatList profile = new FloatList();
        // The outer arc is centred on the bottom middle, with semi-axes of half the width and the
        // full height, and runs from 0 to π. The inner arc runs back from π to 0 with both
        // semi-axes reduced by thickness, so the two arcs close into one band.
        profile.addAll(PieceShapes.arc(0, -y, x, height, 0, Math.PI, segments));
        profile.addAll(PieceShapes.arc(0, -y, x - thickness, height - thickness, Math.PI, 0, segments));
        return PieceShapes.extrude(PieceShapes.outline(profile.toArray()), depth, segments, true);
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        thickness = ((ArchPiece) source).thickness;
        return this;
    }
}
