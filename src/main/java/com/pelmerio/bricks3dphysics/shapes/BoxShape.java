/*
 * Models a box by its half extents, from which its bounds, bounding radius, inertia, drawing
 * geometry and support points are all derived. A static helper also builds the same box as
 * polyhedron data, and the inertia formula is shared with shapes that approximate themselves by a
 * box.
 */
package com.pelmerio.bricks3dphysics.shapes;

import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * An axis-aligned box centred on the shape origin, given by its full width, height and depth.
 */
public class BoxShape extends Shape implements ConvexShape {

    public final Vector3 halfExtents;

    public BoxShape(float width, float height, float depth) {
        super((byte) 3);
        // Halving here lets every other method work from the centre, e.g. width 4 gives
        // halfExtents.x 2.
        halfExtents = new Vector3(width * 0.5f, height * 0.5f, depth * 0.5f);
        computeBoundingRadius();
    }

    /**
     * Corners and faces of a box of the given full size centred on the origin. Each face lists
     * its four corners counter-clockwise seen from outside.
     */
    public static PolyhedronShape.Builder getBuilder(float width, float height, float depth) {
        float x = width * 0.5f, y = height * 0.5f, z = depth * 0.5f;
        float[] vertices = {
                -x, -y, -z, x, -y, -z, x, y, -z, -x, y, -z,
                -x, -y, z, x, -y, z, x, y, z, -x, y, z
        };
        // Vertices 0 to 3 lie at -z and 4 to 7 at +z; the faces are, in order, the -z, +z, -y, +y,
        // -x and +x sides.
        int[][] faces = {
                {3, 2, 1, 0}, {4, 5, 6, 7}, {5, 4, 0, 1},
                {2, 3, 7, 6}, {0, 4, 7, 3}, {1, 2, 6, 5}
        };
        return new PolyhedronShape.Builder(vertices, faces);
    }

    /**
     * Inertia of a solid box with the given half extents.
     */
    public static void computeLocalInertia(Vector3 halfExtents, float mass, Vector3 target) {
        float x = halfExtents.x * 2f, y = halfExtents.y * 2f, z = halfExtents.z * 2f;
        // Uses mass / 12 times the sum of the squares of the two other full sizes; a cube of side
        // 2 and mass 12 gives 12 / 12 × (4 + 4) = 8 on each axis.
        target.set(mass / 12f * (y * y + z * z), mass / 12f * (x * x + z * z),
                mass / 12f * (x * x + y * y));
    }

    @Override
    public void computeWorldAABB(Vector3 position, Quaternion quaternion, Box3 box) {
        box.max.copy(halfExtents);
        box.min.copy(halfExtents).negate();
        // The local bounds are set first, then placed in the world by position and quaternion.
        box.transform(position, quaternion);
    }

    @Override
    public void computeBoundingRadius() {
        boundingRadius = halfExtents.length();
    }

    @Override
    public void computeLocalInertia(float mass, Vector3 target) {
        computeLocalInertia(halfExtents, mass, target);
    }

    @Override
    public Geometry toGeometry() {
        return new BoxGeometry(halfExtents.x * 2f, halfExtents.y * 2f, halfExtents.z * 2f);
    }

    @Override
    public void getSupportPoint(Vector3 direction, Vector3 target) {
        // Returns the corner in the direction's octant; a zero component picks the positive side.
        target.set(direction.x < 0f ? -halfExtents.x : halfExtents.x,
                direction.y < 0f ? -halfExtents.y : halfExtents.y,
                direction.z < 0f ? -halfExtents.z : halfExtents.z);
    }
}
