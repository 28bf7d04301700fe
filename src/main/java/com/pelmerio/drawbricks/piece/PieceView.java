package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.objects.Body;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One placed piece: the shared {@link Piece} definition plus this placement's colors, size,
 * collider mesh (tagged with this view, kept in the activity's objects), view mesh or instanced
 * sub-mesh, physics body and free-form attributes ("config", "scale", "uid", ...).
 */
public class PieceView {
    public Piece piece;
    public int[] colors;
    public short width;
    public short height;
    public short depth;
    public Mesh colliderMesh;
    public Mesh viewMesh;
    public InstancedMesh instancedMesh;
    public int subMeshId = -1;
    public boolean useInstancedMesh;
    public ColliderShape colliderShape;
    public Body body;

    private final HashMap<String, Object> attributes = new HashMap<>();

    public PieceView(Piece piece, int[] colors, Vector3 position, Quaternion rotation, Vector3 scale, ContentValues config) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * A view at the origin whose size is given in scene units (as for a merged piece).
     */
    public PieceView(Piece piece, int[] colors, Vector3 size, Quaternion rotation, ContentValues config) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Rebuilds this view for another piece, colors, rotation, scale or config; a null argument
     * keeps the current one.
     */
    public void update(Piece piece, int[] colors, Quaternion rotation, Vector3 scale, ContentValues config) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean hasAttribute(String name) {
        return attributes.containsKey(name);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public void setAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    public boolean isDestroyed() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isDynamic() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Whether the view is part of a controllable vehicle (its "buildingID" names one).
     */
    public boolean isVehiclePiece() {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean acceptsTransparency() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Radius of the sphere around the piece's width x height x depth box.
     */
    public float getRadius() {
        return (float) Math.sqrt(width * width + height * height + depth * depth) / 2f;
    }

    /**
     * Whether pieceView is in this view's "connectedPieces" list.
     */
    @SuppressWarnings("unchecked")
    public boolean isConnectedWith(PieceView pieceView) {
        return hasAttribute("connectedPieces") && ((ArrayList<PieceView>) getAttribute("connectedPieces")).contains(pieceView);
    }

    public void setVisible(boolean visible) {
        throw new UnsupportedOperationException("not written yet");
    }

    public Box3 computeBoundingBox() {
        return computeBoundingBox(new Box3());
    }

    /**
     * Sets target to the world box around the view's width x height x depth box, as placed by the
     * collider mesh, and returns it.
     */
    public Box3 computeBoundingBox(Box3 target) {
        return target.setFromSize(width, height, depth).transform(colliderMesh.position, colliderMesh.quaternion);
    }

    /**
     * Copies the collider transform to the view mesh or instanced sub-mesh.
     */
    public void updateViewMeshTransform() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object3D getAnimationObject() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Object3D getAnimationObjectAt(int index) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void resetAnimationObjectTransform() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void saveAnimationObjectTransform(JSONObject json) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void restoreAnimationObjectTransform(JSONObject json) {
        throw new UnsupportedOperationException("not written yet");
    }
}
