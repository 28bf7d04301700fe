/*
 * Turns a triangle geometry into line-pair indices by writing each triangle A,B,C as the edges AB,
 * BC and CA, so an edge shared by two triangles is listed twice. Positions are cloned from the
 * source. The iterator and every per-face accessor read from the source geometry, so face queries
 * still see triangles, not lines.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.Iterator;

/**
 * A 'wrapper' to render a mesh faces as a wireframe.
 */
public class WireframeGeometry extends IndexedGeometry {

    /**
     * Supplies the face data for the iterator and the accessors.
     */
    private final Geometry baseGeometry;

    public WireframeGeometry(Geometry geometry) {
        this.baseGeometry = geometry;
        short[] indices;
        if (geometry instanceof IndexedGeometry) {
            IndexedGeometry g = (IndexedGeometry) geometry;
            short[] faceIndices = g.indices.array();

            // Each group of three face entries becomes six line entries. For example, indices
            // (0,1,2,2,3,0) give (0,1,1,2,2,0,2,3,3,0,0,2).
            indices = new short[(faceIndices.length / 3) * 6];
            for (int i = 0, li = 0; i < faceIndices.length; i += 3, li += 6) {
                short iA = faceIndices[i + 0];
                short iB = faceIndices[i + 1];
                short iC = faceIndices[i + 2];
                indices[li + 0] = iA;
                indices[li + 1] = iB;
                indices[li + 2] = iB;
                indices[li + 3] = iC;
                indices[li + 4] = iC;
                indices[li + 5] = iA;
            }
        } else {
            int c = geometry.vertices.count();

            indices = new short[c * 6];
            // Without indices, consecutive vertices taken three at a time form the triangles, so
            // the vertex numbers are the loop counter itself.
            for (int i = 0, li = 0; i < c; i += 3, li += 6) {
                short iA = (short) (i + 0);
                short iB = (short) (i + 1);
                short iC = (short) (i + 2);
                indices[li + 0] = iA;
                indices[li + 1] = iB;
                indices[li + 2] = iB;
                indices[li + 3] = iC;
                indices[li + 4] = iC;
                indices[li + 5] = iA;
            }
        }
        // Only the positions are copied into this geometry.
        setVertices(geometry.vertices.array().clone());
        setIndices(indices);
    }

    @Override
    public Iterator<Integer> iterator() {
        return new GeometryIterator(baseGeometry);
    }

    @Override
    public void getVerticesAt(int index, Vector3 vA, Vector3 vB, Vector3 vC) {
        baseGeometry.getVerticesAt(index, vA, vB, vC);
    }

    @Override
    public void getNormalsAt(int index, Vector3 vA, Vector3 vB, Vector3 vC) {
        baseGeometry.getNormalsAt(index, vA, vB, vC);
    }

    @Override
    public void getUVsAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        baseGeometry.getUVsAt(index, vA, vB, vC);
    }

    @Override
    public void getGroupsAt(int index, float[] vecG) {
        baseGeometry.getGroupsAt(index, vecG);
    }

    @Override
    public void getSkinIndicesAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        baseGeometry.getSkinIndicesAt(index, vA, vB, vC);
    }

    @Override
    public void getSkinWeightsAt(int index, Vector2 vA, Vector2 vB, Vector2 vC) {
        baseGeometry.getSkinWeightsAt(index, vA, vB, vC);
    }
}
