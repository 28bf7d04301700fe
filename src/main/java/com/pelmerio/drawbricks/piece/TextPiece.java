/*
 * Draws the piece's file name as extruded text, and offers createText, which TextBoardPiece also
 * uses, to centre and fit any text into a given width and height.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FontUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A piece that shows text: its file name (without extension) in the app font, extruded over the
 * depth and fitted into width x height, facing +z.
 */
public class TextPiece extends Piece {
    public TextPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        return createText(helper, getFilenameWithoutExtension(), width, height, depth);
    }

    /**
     * The text extruded over depth, centred and scaled evenly to fit into w x h.
     */
    static Geometry createText(PieceHelper helper, String text, float w, float h, float depth) {
        Geometry geometry = new ShapeGeometry(FontUtils.getFont(helper.context, "RobotoMedium.ttf").generateShapes(text, 100), depth, helper.curveSegments / 2);
        geometry.uvs.clear();
        // Centring first puts the text around the origin, so the scale that follows keeps it
        // centred.
        Vector3 size = geometry.center().computeBoundingBox().getSize();
        // The smaller ratio keeps the letters' aspect: text 400 x 100 fitted to 64 x 32 gives
        // min(0.16, 0.32) = 0.16, ending 64 x 16; z is scaled by 1 so the extrusion keeps its
        // depth.
        float scale = Math.min(w / size.x, h / size.y);
        return geometry.scale(scale, scale, 1);
    }
}
