/*
 * Turns a piece view into a collision geometry, a set of physics shapes and a mass. The
 * geometry-only constructor wraps a mesh in one trimesh, while the view constructor picks a build
 * by the piece's collider type after switching the shared PieceHelper to no studs and half the
 * curve segments. Both settings are restored in finally, even when building throws, and any
 * exception falls back to a box of the view's width, height and depth. The result's normals and
 * UVs are cleared, and mass comes from the final geometry's volume.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.extras.GeometrySimplifier;
import com.pelmerio.bricks3dengine.extras.quickhull.QuickHull;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CapsuleGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.CapsuleShape;
import com.pelmerio.bricks3dphysics.shapes.CylinderShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.bricks3dphysics.shapes.SphereShape;
import com.pelmerio.bricks3dphysics.shapes.TrimeshShape;

import java.util.ArrayList;

public class ColliderShape {
    public final Geometry geometry;
    public final Shape[] shapes;
    public final float mass;
    public final Piece.ColliderType type;

    /**
     * Wraps a ready geometry as a single trimesh shape with type TRIMESH.
     */
    public ColliderShape(Geometry geometry) {
        this.geometry = geometry;
        this.shapes = new Shape[]{new TrimeshShape(geometry)};
        this.mass = computeMass(geometry);
        this.type = Piece.ColliderType.TRIMESH;
    }

    public ColliderShape(PieceView pieceView) {
        type = pieceView.piece.getColliderType();
        int width = pieceView.width;
        int depth = pieceView.depth;
        int height = pieceView.height;
        PieceHelper helper = pieceView.piece.helper;

        // The helper's settings are saved because they are changed for the build below and must be
        // put back in finally.
        boolean enableStudCache = helper.enableStud;
        short curveSegmentsCache = helper.curveSegments;

        // Both stay null until a case sets them; NONE sets only geometry, leaving shapes null.
        Geometry geometry = null;
        Shape[] shapes = null;

        // Collider geometry is built without studs and with half the curve segments.
        helper.enableStud = false;
        helper.curveSegments = (short) (helper.curveSegments / 2);

        try {
            switch (type) {
                case MODEL:
                    ModelPiece piece = (ModelPiece) pieceView.piece;
                    PieceHelper.loadModelGeometry(piece);
                    ArrayList<Marker> markers = piece.getMarkers();
                    geometry = new Geometry();
                    QuickHull hull = new QuickHull();
                    Vector3 scale = pieceView.hasAttribute("scale") ? (Vector3) pieceView.getAttribute("scale") : null;
                    int index = 0;
                    // The first pass numbers only the collider markers in list order, so the
                    // shapes array is sized exactly and each marker's shapeIndex matches the slot
                    // it fills in the second pass; other markers are skipped by both loops.
                    for (Marker marker : markers) {
                        if (marker.name.equals("ColliderShape") || marker.name.equals("ColliderTrimesh")) {
                            marker.shapeIndex = (byte) index;
                            index++;
                        }
                    }
                    shapes = new Shape[index];
                    index = 0;
                    for (Marker marker : markers) {
                        float[] vertices = marker.vertices;
                        if (scale != null) {
                            // Cloning before scaling keeps the marker's own vertices unscaled for
                            // builds of other views.
                            vertices = vertices.clone();
                            Matrix4.applyToVector3Array(
                                    Matrix4.makeScale(Matrix4.getInstance(), scale.x, scale.y, scale.z),
                                    vertices, 0, vertices.length
                            );
                        }
                        // A ColliderShape marker becomes the convex hull of its points as a
                        // polyhedron, with the hull added to the geometry; a ColliderTrimesh
                        // marker is used as-is as a triangle mesh.
                        if (marker.name.equals("ColliderShape")) {
                            hull.compute(vertices);
                            shapes[index] = new PolyhedronShape(hull.getVertices(), hull.getFaces(false));
                            shapes[index].setTag(marker.tag);
                            geometry.merge(hull.getGeometry(false));
                            index++;
                        } else if (marker.name.equals("ColliderTrimesh")) {
                            shapes[index] = new TrimeshShape(vertices);
                            shapes[index].setTag(marker.tag);
                            geometry.merge(new Geometry().setVertices(vertices));
                            index++;
                        }
                    }
                    break;
                case POLYHEDRON:
                    if (pieceView.piece instanceof TransformablePiece) {
                        // For instanced views the geometry is rebuilt from the piece and scaled by
                        // what getScale derives from the view's config; otherwise the view mesh's
                        // geometry is copied.
                        if (pieceView.useInstancedMesh) {
                            Vector3 pieceScale = new Vector3();
                            ContentValues config = (ContentValues) pieceView.getAttribute("config");
                            ((TransformablePiece) pieceView.piece).getScale(config, pieceScale);
                            geometry = pieceView.piece.createGeometry().scale(pieceScale.x, pieceScale.y, pieceScale.z);
                        } else {
                            geometry = pieceView.viewMesh.getGeometry().clone();
                        }
                        // Large meshes are simplified first: 150 vertices uses level 0.5, 300 uses
                        // 0.25, and fewer than 100 are kept as they are.
                        if (geometry.vertices.count() >= 100) {
                            float simplificationLevel = geometry.vertices.count() > 200 ? 0.25f : 0.5f;
                            geometry = new GeometrySimplifier().simplify(geometry, simplificationLevel);
                        }
                    } else if (pieceView.piece instanceof FloorPiece) {
                        geometry = pieceView.viewMesh.getGeometry().clone();
                    } else {
                        // Other pieces are rebuilt, mirrored in X when the piece is mirrored, and
                        // scaled like the view.
                        geometry = pieceView.piece.createGeometry();
                        if (pieceView.piece.isMirrored()) {
                            geometry = geometry.mirrorX();
                        }
                        geometry = scaled(geometry, pieceView);
                    }
                    shapes = new Shape[]{new PolyhedronShape(geometry)};
                    break;
                case TRIMESH:
                    geometry = pieceView.piece.createGeometry();
                    if (pieceView.piece.isMirrored()) {
                        geometry = geometry.mirrorX();
                    }
                    geometry = scaled(geometry, pieceView);
                    shapes = new Shape[]{new TrimeshShape(geometry)};
                    break;
                case SPHERE:
                    // Integer division: width 7, height 4, depth 4 gives radius 3.
                    int sphereRadius = Mathf.max(width, height, depth) / 2;
                    geometry = new SphereGeometry(sphereRadius, 8, 4);
                    shapes = new Shape[]{new SphereShape(sphereRadius)};
                    break;
                case CAPSULE:
                    // Capsule and cylinder take the height as their length and half the wider of
                    // width and depth as radius.
                    int capsuleRadius = Math.max(width, depth) / 2;
                    geometry = new CapsuleGeometry(capsuleRadius, height, 8);
                    shapes = new Shape[]{new CapsuleShape(capsuleRadius, height)};
                    break;
                case CYLINDER:
                    int cylinderRadius = Math.max(width, depth) / 2;
                    geometry = new CylinderGeometry(cylinderRadius, cylinderRadius, height, 8);
                    shapes = new Shape[]{new CylinderShape(cylinderRadius, height, 8)};
                    break;
                case BOX:
                    geometry = new BoxGeometry(width, height, depth);
                    shapes = new Shape[]{new BoxShape(width, height, depth)};
                    break;
                case WHEEL:
                    // The wheel radius comes from height and depth, less 2; e.g. height 20, depth
                    // 16 gives 8. The 12-sided cylinder is as long as the width and turned a
                    // quarter turn about Z before being made a polyhedron.
                    int wheelRadius = Math.max(height, depth) / 2 - 2;
                    geometry = new CylinderGeometry(wheelRadius, wheelRadius, width, 12).rotateZ((float) Math.PI / 2);
                    shapes = new Shape[]{new PolyhedronShape(geometry)};
                    break;
                // NONE gives two crossed unit planes scaled to the view's size, with no physics
                // shape.
                case NONE:
                    geometry = new PlaneGeometry(1, 1).merge(new PlaneGeometry(1, 1).rotateY((float) Math.PI / 2))
                            .scale(width, height, depth);
                    break;
            }
        } catch (Exception e) {
            geometry = new BoxGeometry(width, height, depth);
            shapes = new Shape[]{new BoxShape(width, height, depth)};
        } finally {
            // Restore settings.
            helper.enableStud = enableStudCache;
            helper.curveSegments = curveSegmentsCache;
            // Normals and UVs are cleared so only positions remain; geometry is null here only
            // when the type matched none of the cases.
            if (geometry != null) {
                geometry.normals.clear();
                geometry.uvs.clear();
            }
        }

        this.geometry = geometry;
        this.shapes = shapes;
        this.mass = computeMass(geometry);
    }

    /**
     * Mass is the volume divided by 64 squared, 4096, so a volume of 8192 gives 2; a null geometry
     * gives 0.
     */
    private static float computeMass(Geometry geometry) {
        return geometry != null ? (float) (geometry.getVolume() / Math.pow(64, 2)) : 0;
    }

    /**
     * The geometry scaled by the view's "scale" attribute, as the view mesh is, if it has one.
     */
    private static Geometry scaled(Geometry geometry, PieceView pieceView) {
        Vector3 scale = (Vector3) pieceView.getAttribute("scale");
        return scale != null ? geometry.scale(scale.x, scale.y, scale.z) : geometry;
    }
}
