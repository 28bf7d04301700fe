/*
 * Builds the wall from a four-corner plan: two corners on the diagonal and two offset from them by
 * thickness, along z or, with flipEnd, along x. The plan is extruded to the piece's height with no
 * smoothing. flipEnd is also added to the name, and it is copied along with thickness.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A box wall running diagonally across its cell, from the back left to the front right corner,
 * thickness (1/32 units) thick; its ends are flush with the left and right sides, or with the
 * back and front when flipEnd is set.
 */
public class DiagonalBoxPiece extends Piece {
    private byte thickness = 8;
    private boolean flipEnd;

    public DiagonalBoxPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    public void setThickness(byte thickness) {
        this.thickness = thickness;
    }

    public void setFlipEnd(boolean flipEnd) {
        this.flipEnd = flipEnd;
    }

    @Override
    public Geometry createGeometry() {
        // With width and depth 64, thickness 8 and no flipEnd, the plan is (-32,-32), (-32,-24),
        // (32,32), (32,24): each end lies on a side and is 8 long along z.
        float x = width / 2f, z = depth / 2f, tx = flipEnd ? thickness : 0, tz = flipEnd ? 0 : thickness;
        return PieceShapes.extrudeUp(PieceShapes.outline(-x, -z, tx - x, tz - z, x, z, x - tx, z - tz), height, helper.curveSegments, false);
    }

    @Override
    public boolean canMirror() {
        return true;
    }

    @Override
    public String getName() {
        // The suffix -0 or -1 keeps the two end types apart under separate names.
        return super.getName() + '-' + (flipEnd ? 1 : 0);
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        DiagonalBoxPiece piece = (DiagonalBoxPiece) source;
        thickness = piece.thickness;
        flipEnd = piece.flipEnd;
        return this;
    }
}
