/*
 * Clips a triangle mesh against a plane and returns a new non-indexed geometry holding the part on
 * the plane's positive side, plus any vertices within epsilon of the plane. Each source triangle
 * is loaded into three reusable Vertex holders and walked edge by edge to build a clipped polygon.
 * That polygon is fan-triangulated into fresh attribute lists, and normals and UVs are carried
 * only when the source has them.
 */
package com.pelmerio.bricks3dengine.extras;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.math.Plane;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

import java.util.ArrayList;
import java.util.List;

public class GeometrySlicer {

    /**
     * Distances with absolute value at most this count as on the plane. An edge gets an
     * intersection only when its ends lie strictly on opposite sides of this band.
     */
    private static final float epsilon = 0.00001f;

    /**
     * Keeps one corner's attributes together so a clipped polygon can be built as a list of whole
     * vertices. On intersection points, normal or uv is null when the geometry lacks that
     * attribute.
     */
    private static class Vertex {
        private final Vector3 position;
        private final Vector3 normal;
        private final Vector2 uv;

        public Vertex() {
            this.position = new Vector3();
            this.normal = new Vector3();
            this.uv = new Vector2();
        }

        public Vertex(Vector3 position, Vector3 normal, Vector2 uv) {
            this.position = position;
            this.normal = normal;
            this.uv = uv;
        }
    }

    /**
     * A null list means that attribute is not being built, so a vertex's null normal or uv is
     * never read for it.
     */
    private static void addFace(Vertex a, Vertex b, Vertex c, FloatList positions,
                                FloatList normals, FloatList uvs) {
        positions.addAll(a.position.x, a.position.y, a.position.z,
                b.position.x, b.position.y, b.position.z,
                c.position.x, c.position.y, c.position.z);
        if (normals != null) {
            normals.addAll(a.normal.x, a.normal.y, a.normal.z,
                    b.normal.x, b.normal.y, b.normal.z,
                    c.normal.x, c.normal.y, c.normal.z);
        }
        if (uvs != null) {
            uvs.addAll(a.uv.x, a.uv.y, b.uv.x, b.uv.y, c.uv.x, c.uv.y);
        }
    }

    /**
     * t is the fraction of the way from a to b where the signed distance reaches zero: da = -1 and
     * db = 3 give t = 0.25. The denominator always exceeds 2 * epsilon because of how callers
     * choose edges. The normal is renormalized because linear interpolation shortens it.
     */
    private static Vertex getIntersectionPoint(Geometry geometry, Vertex a, Vertex b, float da, float db) {
        float t = Math.abs(da) / (Math.abs(da) + Math.abs(db));
        return new Vertex(a.position.clone().lerp(b.position, t), !geometry.normals.isEmpty() ? a.normal.clone().lerp(b.normal, t).normalize() : null, !geometry.uvs.isEmpty() ? a.uv.clone().lerp(b.uv, t) : null);
    }

    public static Geometry slice(Geometry geometry, Plane plane) {
        // An input with no vertices returns null. Otherwise a new Geometry is always returned,
        // with no faces if nothing lies in front.
        if (geometry.vertices.isEmpty()) return null;

        final Geometry nonIndexedGeometry = geometry instanceof IndexedGeometry ? geometry.toNonIndexed() : geometry;
        final FloatList positions = new FloatList();
        final FloatList normals = !nonIndexedGeometry.normals.isEmpty() ? new FloatList() : null;
        final FloatList uvs = !nonIndexedGeometry.uvs.isEmpty() ? new FloatList() : null;

        // These holders are reused for every triangle; addFace copies their values out before the
        // next triangle overwrites them.
        final Vertex[] localVertices = new Vertex[]{
                new Vertex(), new Vertex(), new Vertex()
        };
        final List<Vertex> newVertices = new ArrayList<>();
        for (int i : nonIndexedGeometry) {
            nonIndexedGeometry.getVerticesAt(i, localVertices[0].position, localVertices[1].position, localVertices[2].position);
            if (normals != null) {
                nonIndexedGeometry.getNormalsAt(i, localVertices[0].normal, localVertices[1].normal, localVertices[2].normal);
            }
            if (uvs != null) {
                nonIndexedGeometry.getUVsAt(i, localVertices[0].uv, localVertices[1].uv, localVertices[2].uv);
            }

            newVertices.clear();

            // Starting with the last corner as the previous vertex makes the first pass handle the
            // closing edge from the last corner to the first.
            Vertex vB = localVertices[2];
            float dB = plane.distanceToPoint(vB.position);

            // Clips each edge from previous to current. With A and B in front and C behind, the
            // list becomes [C-A crossing, A, B, B-C crossing].
            for (int j = 0; j < 3; j++) {
                Vertex vA = vB;
                Vertex vB2 = localVertices[j];

                float dA = dB;
                dB = plane.distanceToPoint(vB2.position);

                if (dB > epsilon) {
                    if (dA < -epsilon) {
                        // interpolate point on the vertices of the original edge;
                        newVertices.add(getIntersectionPoint(nonIndexedGeometry, vA, vB2, dA, dB));
                    }

                    // add vertex B
                    newVertices.add(vB2);
                }

                // A vertex inside the band is kept unchanged and serves as its own boundary point,
                // since neither adjacent edge counts as crossing.
                if (dB >= -epsilon && dB <= epsilon) {
                    newVertices.add(vB2);
                }

                if (dB < -epsilon && dA > epsilon) {
                    // interpolate point on the vertices of the original edge
                    newVertices.add(getIntersectionPoint(nonIndexedGeometry, vA, vB2, dA, dB));
                }

                vB = vB2;
            }

            // Fans from the first vertex, giving size - 2 triangles: the four-point example yields
            // (C-A crossing, A, B) and (C-A crossing, B, B-C crossing). Fewer than three points,
            // as when a triangle only touches the plane, emit nothing.
            if (!newVertices.isEmpty()) {
                for (int j = 2; j < newVertices.size(); j++) {
                    Vertex faceVertex0 = newVertices.get(0);
                    Vertex faceVertex1 = newVertices.get(j - 1);
                    Vertex faceVertex2 = newVertices.get(j);
                    addFace(faceVertex0, faceVertex1, faceVertex2, positions, normals, uvs);
                }
            }
        }

        Geometry slicedGeometry = new Geometry();
        slicedGeometry.setVertices(positions.toArray());
        if (normals != null) {
            slicedGeometry.setNormals(normals.toArray());
        }
        if (uvs != null) {
            slicedGeometry.setUVs(uvs.toArray());
        }

        return slicedGeometry;
    }
}
