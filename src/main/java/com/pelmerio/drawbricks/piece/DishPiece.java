/*
 * Builds the dish as a smoothed convex hull. Its points are rings sampled on a sphere through the
 * rim and the apex, the rim repeated on the bottom, and the apex itself; one stud is then centred
 * on the top. The rings become ellipses when depth differs from width.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;

/**
 * A round dish: a dome (a spherical cap as high as the piece) with one stud on its top.
 */
public class DishPiece extends Piece {
    public DishPiece(PieceHelper helper) {
        super(helper);
        colliderType = ColliderType.POLYHEDRON;
    }

    @Override
    public Geometry createGeometry() {
        float r = width / 2f, h = height;
        // The sphere through the rim and the top: r^2 + (R - h)^2 = R^2.
        float sphere = (r * r + h * h) / (2 * h);
        // Because r² + h² ≥ 2rh, r / sphere cannot exceed 1 in exact arithmetic; the min keeps
        // rounding from taking asin out of range. With r / sphere = 0.8, maxAngle ≈ 0.927 rad.
        double maxAngle = Math.asin(Math.min(1, r / sphere));
        // Rings start at 1, since the apex point is added on its own after the loop.
        int rings = helper.curveSegments / 2, segments = helper.curveSegments * 2;
        FloatList points = new FloatList();
        for (int i = 1; i <= rings; i++) {
            double polar = maxAngle * i / rings;
            float ringRadius = sphere * (float) Math.sin(polar);
            // The top of the dome is at h/2 and drops by sphere(1 - cos polar). At the last ring,
            // 40 × (1 - 0.6) = 16 = h, which puts the rim at -h/2.
            float y = h / 2 - sphere * (1 - (float) Math.cos(polar));
            float[] ring = PieceShapes.arc(0, 0, ringRadius, ringRadius * depth / width, 0, Math.PI * 2, segments);
            for (int j = 0; j < ring.length; j += 2) points.add(ring[j], y, ring[j + 1]);
            if (i == rings) for (int j = 0; j < ring.length; j += 2) points.add(ring[j], -h / 2, ring[j + 1]);
        }
        points.add(0, h / 2, 0);
        Geometry geometry = PieceShapes.hull(points, true);
        return PieceShapes.studs(helper, geometry, PieceHelper.SCALE, PieceHelper.SCALE, 0, 0, height / 2f);
    }
}
