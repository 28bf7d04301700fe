/*
 * Builds a nose cone from three stacked cylinders: an 8-unit base whose radius is half the larger
 * footprint side, a body of height minus 8 that tapers to a quarter of that side, and an 8-unit
 * tip whose radius is capped at 10. The texture coordinates are cleared before the geometry is
 * returned.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class NoseConePiece extends Piece {

    public NoseConePiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry createGeometry() {
        // For width 40 and depth 32 the base radius is 20 and the tip radius is 10, so the tip
        // cylinder also gets radius 10.
        short radius = (short) (Math.max(width, depth) / 2);
        float tipRadius = Math.max(width, depth) * 0.25f;

        CylinderGeometry geometry = new CylinderGeometry(radius, 8, helper.curveSegments, CapFill.BOTTOM);
        geometry.translateY(-(height / 2 - 4));

        CylinderGeometry cone = new CylinderGeometry(tipRadius, radius, height - 8, helper.curveSegments, CapFill.TOP);
        cone.translateY(4);
        geometry.merge(cone);

        cone = new CylinderGeometry((short) Math.min(tipRadius, 10), 8, helper.curveSegments, CapFill.TOP);
        cone.translateY(height / 2 + 4);
        geometry.merge(cone);

        geometry.uvs.clear();

        return geometry;
    }
}
