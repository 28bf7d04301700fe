/*
 * Builds a box of the piece's size and puts studs on its top face, height / 2 above the centre.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A plain rectangular brick with studs on top.
 */
public class BrickPiece extends Piece {
    public BrickPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        Geometry geometry = new BoxGeometry(width, height, depth);
        // The box's UVs are cleared, so it carries no texture coordinates.
        geometry.uvs.clear();
        return PieceShapes.studs(helper, geometry, width, depth, 0, 0, height / 2f);
    }
}
