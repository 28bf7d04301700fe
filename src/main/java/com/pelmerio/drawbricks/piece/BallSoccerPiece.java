/*
 * Builds a soccer-ball mesh from two truncated-icosahedron shells, placed in material groups 0 and
 * 1. Thin tubes run along each polyhedron edge and bow outward to follow the sphere. Colors come
 * from parseColors with defaults, and each resulting entry is passed to the material.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.TupleDictionary;
import com.pelmerio.bricks3dengine.extras.shape.curves.QuadraticBezierCurve3;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.geometries.TruncatedIcosahedronGeometry;
import com.pelmerio.bricks3dengine.geometries.TubeGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

public class BallSoccerPiece extends Piece {
    public BallSoccerPiece(PieceHelper helper) {
        super(helper);
        scaleMode = ScaleMode.ALL_UNIFORM;
        colliderType = ColliderType.SPHERE;
        minScale = new Vector3(1, 1, 1);
        maxScale = new Vector3(8, 8, 8);
    }

    @Override
    public Geometry createGeometry() {
        float radius = Mathf.max(width, height, depth) / 2;
        // The two shells differ only in their last constructor argument; they receive groups 0 and
        // 1 below.
        Geometry patches = new TruncatedIcosahedronGeometry(radius, 1, 1);
        Geometry hexagons = new TruncatedIcosahedronGeometry(radius, 1, 2);

        patches.uvs.clear();
        hexagons.uvs.clear();

        // Duplicate vertices are welded before normals are computed, so each shared position gets
        // one averaged normal.
        patches = patches.toIndexed().removeDoubles().computeVertexNormals();
        hexagons = hexagons.toIndexed().removeDoubles().computeVertexNormals();
        patches.setGroups(0);
        hexagons.setGroups(1);

        Geometry geometry = patches.merge(hexagons);

        float[] vertices = TruncatedIcosahedronGeometry.generateVertices();
        short[][] faces = TruncatedIcosahedronGeometry.getFaces();

        Vector3 start = new Vector3(), end = new Vector3(), control = new Vector3();
        // The tube radius is 1/64 of the ball radius; a radius of 32 gives 0.5.
        float lineRadius = 0.5f / 32f * radius;

        // Each raw polyhedron vertex is projected onto the ball's sphere and written back into the
        // same array.
        for (int i = 0; i < vertices.length; i += 3) {
            start.fromArray(vertices, i).normalize().multiply(radius).toArray(vertices, i);
        }

        IndexedGeometry lines = new IndexedGeometry();
        // Records every index pair already turned into a tube.
        TupleDictionary<Short> linesDict = new TupleDictionary<>();

        for (short[] indexes : faces) {
            for (int j = 0; j < indexes.length; j++) {
                int i1 = j;
                // The modulo wraps the last vertex of a face back to its first, closing the
                // outline.
                int i2 = (j + 1) % indexes.length;

                // Creates a geometry only if it doesn't exist.
                if (!linesDict.has(indexes[i1], indexes[i2])) {
                    linesDict.put(indexes[i1], indexes[i2], null);

                    start.fromArray(vertices, indexes[i1] * 3);
                    end.fromArray(vertices, indexes[i2] * 3);

                    // The control point is the edge midpoint scaled by (r/|mid|)². For a ratio of
                    // 1.1, the curve's midpoint, (mid + control)/2, sits at 1.105·|mid| against a
                    // sphere radius of 1.1·|mid|, so the tube follows the surface with a slight
                    // bulge.
                    control.addVectors(start, end).multiply(0.5f);
                    float ratio = start.length() / control.length();
                    control.multiply(ratio * ratio);

                    QuadraticBezierCurve3 lineCurve = new QuadraticBezierCurve3(start, control, end);
                    TubeGeometry lineGeom = new TubeGeometry(lineCurve, lineRadius, 4, 8);
                    lineGeom.uvs.clear();

                    lines.merge(lineGeom);
                }
            }
        }

        // The tubes are welded and joined to group 0, so they share the patch color.
        return geometry.merge(lines.removeDoubles().setGroups(0));
    }

    @Override
    public Material createMaterial(int... colors) {
        colors = PieceHelper.parseColors(new Object[]{0, "#ffffff"}, colors);
        Material material = super.createMaterial();
        material.setColors(colors);
        return material;
    }

    @Override
    public float getScaleStep() {
        // Whole-number scale steps between the minimum of 1 and the maximum of 8.
        return 1;
    }

}
