/*
 * Merges a box board with raised text from TextPiece.createText, putting them in material groups 0
 * and 1 so the two colours set in createMaterial fall on board and text.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;

/**
 * A board with text on it: the file name (as on TextPiece) raised 2 units on the front (+z) of a
 * board, in the second colour (white by default).
 */
public class TextBoardPiece extends Piece {
    private static final float RELIEF = 2;

    public TextBoardPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        // The box is RELIEF shallower and moved back by RELIEF/2: with depth 32 it spans z
        // -16..14, leaving 2 units in front for the text.
        Geometry board = new BoxGeometry(width, height, depth - RELIEF).translateZ(-RELIEF / 2).toNonIndexed();
        board.uvs.clear();
        board.setGroups(0);
        Geometry text = TextPiece.createText(helper, getFilenameWithoutExtension(), width * 0.8f, height * 0.6f, RELIEF);
        return board.merge(text.translateZ(depth / 2f - RELIEF / 2).setGroups(1));
    }

    @Override
    public Material createMaterial(int... colors) {
        Material material = super.createMaterial();
        material.setColors(PieceHelper.parseColors(new Object[]{0, "#ffffff"}, colors));
        return material;
    }
}
