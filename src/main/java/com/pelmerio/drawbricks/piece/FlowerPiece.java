/*
 * Builds a flower mesh from an SVG outline named by the piece's filename. The outline is extruded
 * into a petal, a cylinder stem is aligned against it, and a stud is placed on top; the three
 * parts are then merged into one geometry. None of the parts keeps UVs.
 */
package com.pelmerio.drawbricks.piece;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.extras.SVGPathParser;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;

public class FlowerPiece extends Piece {

    public FlowerPiece(@NonNull PieceHelper helper) {
        super(helper);

        canBeUsedInVehicle = false;
    }

    @Override
    public Geometry createGeometry() {
        String shapeContent = FileUtils.readTextFile(helper.context, "shapes/" + this.filename);
        Shape shape = new SVGPathParser().parse(shapeContent);

        // The extrusion depth is 0.375 of the height and the stem height is 0.625 of it, so
        // together they add up to the full piece height.
        ShapeGeometry.Options petalOptions = new ShapeGeometry.Options(height * 0.375f, 8);
        petalOptions.useUVs = false;
        Geometry petalGeometry = new ShapeGeometry(shape.toShapes(), petalOptions);
        // Turns the outline upright, then shifts it by minus half the width and depth and raises
        // it by half the height.
        petalGeometry.rotateX((float) (Math.PI / 2)).translate(-width / 2, height / 2, -depth / 2);
        petalGeometry = petalGeometry.toIndexed().mergeVertices(PieceHelper.MERGE_ANGLE);

        // The stem's UVs are cleared, matching the petal built with useUVs off, so the merged
        // parts agree.
        Geometry stemGeometry = new CylinderGeometry(13, height * 0.625f, helper.curveSegments, CapFill.BOTH);
        stemGeometry.uvs.clear();
        stemGeometry.alignTo(petalGeometry, null, Geometry.AlignMode.NEGATIVE, null);

        Geometry studGeometry = new CylinderGeometry(PieceHelper.STUD_RADIUS, PieceHelper.STUD_HEIGHT, helper.curveSegments, CapFill.TOP);
        studGeometry.uvs.clear();
        // The stud's base sits at height/2 + 4.
        studGeometry.translateY(height / 2 + 4);

        return petalGeometry.merge(stemGeometry).merge(studGeometry);
    }

    @Override
    public String getName() {
        // For example, "rose.svg" becomes "rose-" followed by the dimension string.
        return filename.replace(".svg", "") + "-" + getDimensionAsString();
    }
}
