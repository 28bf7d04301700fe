/*
 * Ties one placement of a shared Piece to its scene objects. The collider mesh holds the transform
 * and is tagged with this view, while the view mesh or an instanced sub-mesh draws it and is kept
 * in step by updateViewMeshTransform. build sets the shared piece up with this view's config,
 * reads the size and meshes, then restores the piece's own state. update takes the view out of the
 * scene if it was in one, rebuilds it and adds it back, calling onDestroy on the old piece and
 * onCreate on the new one. The "config" and "scale" attributes are what later rebuilds fall back
 * on.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.app.DecalUtils;

import org.json.JSONArray;
import org.json.JSONException;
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
    /**
     * -1 means no instanced sub-mesh is in the scene for this view; update, setVisible and
     * updateViewMeshTransform test it before removing or adding one.
     */
    public int subMeshId = -1;
    public boolean useInstancedMesh;
    public ColliderShape colliderShape;
    public Body body;

    /**
     * update reads the "config" and "scale" entries back when its own arguments are null, so build
     * must keep them in step with what it built.
     */
    private final HashMap<String, Object> attributes = new HashMap<>();

    public PieceView(Piece piece, int[] colors, Vector3 position, Quaternion rotation, Vector3 scale, ContentValues config) {
        this.piece = piece;
        this.colors = colors;
        // The collider starts with no geometry; build gives it the collider shape's geometry or a
        // plain box.
        colliderMesh = new Mesh(null, null);
        // isDestroyed compares this tag with the view, so the tag is set before anything else is
        // built.
        colliderMesh.setTag(this);
        colliderMesh.position.copy(position);
        // A null rotation leaves the new mesh's starting rotation.
        if (rotation != null) colliderMesh.quaternion.copy(rotation);
        build(scale, config);
        // build has just made a fresh view mesh, which gets the collider's place here.
        updateViewMeshTransform();
    }

    /**
     * A view at the origin whose size is given in scene units (as for a merged piece).
     */
    public PieceView(Piece piece, int[] colors, Vector3 size, Quaternion rotation, ContentValues config) {
        this(piece, colors, new Vector3(), rotation, null, config);
        // This runs after this() has called build, so it overrides the size read from the piece;
        // for example, a size of (3.4, 2, 5.6) gives 3 x 2 x 6.
        width = (short) Math.round(size.x);
        height = (short) Math.round(size.y);
        depth = (short) Math.round(size.z);
    }

    /**
     * Builds the meshes and collider shape for the piece with the given scale (kept as the
     * "scale" attribute, except for configurable pieces, whose config holds their size) and
     * config (a configurable piece's current values when null).
     */
    private void build(Vector3 scale, ContentValues config) {
        ConfigurablePiece configurable = piece instanceof ConfigurablePiece ? (ConfigurablePiece) piece : null;
        // With no config given, a configurable piece's current values are cloned, so the view
        // never holds the piece's own object.
        if (configurable != null && config == null) config = configurable.values.clone();
        // config is reassigned to the stored clone, so the piece loads the same object that the
        // view keeps as its "config" attribute.
        if (config != null && piece instanceof BaseConfigurablePiece) setAttribute("config", config = config.clone());
        else removeAttribute("config");
        // Scale is ignored for configurable pieces and when all three factors are 1, so a unit
        // scale leaves no "scale" attribute.
        boolean scaled = configurable == null && scale != null && (scale.x != 1 || scale.y != 1 || scale.z != 1);
        if (scaled) setAttribute("scale", scale.clone());
        else removeAttribute("scale");

        // The piece holds this view's config only while the size and mesh are read; the finally
        // block restores it even if reading throws.
        if (configurable != null) configurable.saveState().load(config);
        try {
            width = piece.getWidth();
            height = piece.getHeight();
            depth = piece.getDepth();
            useInstancedMesh = piece.isUseInstancedMesh();
            viewMesh = piece.createMesh(piece.createMaterial(colors));
            if (scaled) {
                // The piece's geometry is scaled on a clone, and the sizes are rounded, so a width
                // of 3 with scale.x 1.5 becomes Math.round(4.5) = 5.
                viewMesh.setGeometry(piece.getGeometry().clone().scale(scale.x, scale.y, scale.z));
                width = (short) Math.round(width * scale.x);
                height = (short) Math.round(height * scale.y);
                depth = (short) Math.round(depth * scale.z);
            }
        } finally {
            if (configurable != null) configurable.restoreState();
        }
        // The collider shape is asked for after restoreState, with this view's size fields already
        // set.
        colliderShape = piece.helper.getColliderShape(this);
        Geometry geometry = colliderShape.geometry;
        // An empty or missing collider geometry falls back to a box of the view's rounded size.
        colliderMesh.setGeometry(geometry != null && geometry.vertices.count() > 0 ? geometry : new BoxGeometry(width, height, depth));
    }

    /**
     * Rebuilds this view for another piece, colors, rotation, scale or config; a null argument
     * keeps the current one.
     */
    public void update(Piece piece, int[] colors, Quaternion rotation, Vector3 scale, ContentValues config) {
        // An own-mesh view is in the scene when the mesh has a parent, and an instanced view is in
        // the scene when it holds a sub-mesh id.
        boolean inScene = viewMesh != null ? viewMesh.getParent() != null : subMeshId != -1;
        if (inScene) {
            DecalUtils.removeFrom(this);
            if (viewMesh != null) viewMesh.remove();
            else instancedMesh.removeSubMesh(subMeshId);
            // onDestroy runs on the old piece, before this.piece may change below.
            this.piece.onDestroy(this);
        }
        // The old size is kept for RawGeometryPiece views, which keep their size across rebuilds.
        short w = width, h = height, d = depth;
        if (piece != null) this.piece = piece;
        if (colors != null) this.colors = colors;
        if (rotation != null) colliderMesh.quaternion.copy(rotation);
        // Null scale or config falls back to the stored attributes, so a colour-only change
        // rebuilds with the same config and scale.
        build(scale != null ? scale : (Vector3) getAttribute("scale"), config != null ? config : (ContentValues) getAttribute("config"));
        if (this.piece instanceof RawGeometryPiece) {
            width = w;
            height = h;
            depth = d;
        }
        // The old sub-mesh id belongs to the mesh that was removed, so it is cleared before the
        // view is added back.
        subMeshId = -1;
        // Only a view that was in the scene is added back, and onCreate then runs on the current
        // piece.
        if (inScene) {
            this.piece.helper.addToScene(this);
            this.piece.onCreate(this);
        }
        updateViewMeshTransform();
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

    /**
     * Whether the view was removed from the scene (its collider no longer tagged with it).
     */
    public boolean isDestroyed() {
        return colliderMesh.getTag() != this;
    }

    /**
     * The config's "dynamic" value when it has one, else the piece's.
     */
    public boolean isDynamic() {
        ContentValues config = (ContentValues) getAttribute("config");
        // A "dynamic" key in the config wins over the piece, even when it is false.
        return config != null && config.containsKey("dynamic") ? config.getBoolean("dynamic") : piece.isDynamic();
    }

    /**
     * Whether the view is part of a controllable vehicle (its "buildingID" names one).
     */
    public boolean isVehiclePiece() {
        MainActivity activity = piece.helper.getActivity();
        return activity != null && hasAttribute("buildingID")
                && activity.getControllableVehicleById(getAttribute("buildingID").toString()) != null;
    }

    /**
     * Only a view drawn by its own mesh can take a translucent material.
     */
    public boolean acceptsTransparency() {
        return viewMesh != null;
    }

    /**
     * Radius of the sphere around the piece's width x height x depth box.
     */
    public float getRadius() {
        // For example, 3 x 4 x 12 gives sqrt(9 + 16 + 144) / 2 = 6.5.
        return (float) Math.sqrt(width * width + height * height + depth * depth) / 2f;
    }

    /**
     * Whether pieceView is in this view's "connectedPieces" list.
     */
    @SuppressWarnings("unchecked")
    public boolean isConnectedWith(PieceView pieceView) {
        // PieceView does not override equals, so contains compares by identity.
        return hasAttribute("connectedPieces") && ((ArrayList<PieceView>) getAttribute("connectedPieces")).contains(pieceView);
    }

    /**
     * Shows or hides the view; hidden views are also skipped by the collision checks.
     */
    public void setVisible(boolean visible) {
        // The collider's visibility is always set, whichever way the view is drawn.
        colliderMesh.setVisible(visible);
        if (viewMesh != null) {
            viewMesh.setVisible(visible);
        } else if (instancedMesh != null && !visible && subMeshId != -1) {
            instancedMesh.removeSubMesh(subMeshId);
            subMeshId = -1;
        } else if (instancedMesh != null && visible && subMeshId == -1) {
            piece.helper.addToScene(this);
        }
    }

    public Box3 computeBoundingBox() {
        return computeBoundingBox(new Box3());
    }

    /**
     * Sets target to the world box around the view's width x height x depth box, as placed by the
     * collider mesh, and returns it.
     */
    public Box3 computeBoundingBox(Box3 target) {
        // The stored, rounded size is boxed, not the mesh geometry.
        return target.setFromSize(width, height, depth).transform(colliderMesh.position, colliderMesh.quaternion);
    }

    /**
     * Copies the collider transform to the view mesh or instanced sub-mesh.
     */
    public void updateViewMeshTransform() {
        // The collider matrix is refreshed first, whether or not a view mesh follows it.
        colliderMesh.updateMatrix();
        if (viewMesh != null) {
            viewMesh.position.copy(colliderMesh.position);
            viewMesh.quaternion.copy(colliderMesh.quaternion);
            viewMesh.updateMatrix();
        } else if (instancedMesh != null && subMeshId != -1) {
            // Instances can't move, so the instance is added again at the new place.
            instancedMesh.removeSubMesh(subMeshId);
            piece.helper.addToScene(this);
        }
    }

    /**
     * The first moving part (bone) of a skinned model view, or null.
     */
    public Object3D getAnimationObject() {
        return getAnimationObjectAt(0);
    }

    public Object3D getAnimationObjectAt(int index) {
        Bone[] bones = getBones();
        // An index past the last bone gives null.
        return bones != null && index < bones.length ? bones[index] : null;
    }

    /**
     * Puts the moving parts back in the pose of the model.
     */
    public void resetAnimationObjectTransform() {
        Bone[] bones = getBones();
        if (bones == null) return;
        // The model's pose is taken from the view mesh's geometry bones; the loop stops at the
        // shorter of the two arrays.
        Bone[] pose = viewMesh.getGeometry().getBones();
        for (int i = 0; i < bones.length && i < pose.length; i++) {
            bones[i].position.copy(pose[i].position);
            bones[i].quaternion.copy(pose[i].quaternion);
        }
    }

    /**
     * Writes the moving parts' transforms as "anim": [position, quaternion, ...] per bone.
     */
    public void saveAnimationObjectTransform(JSONObject json) {
        Bone[] bones = getBones();
        if (bones == null) return;
        JSONArray anim = new JSONArray();
        // Each bone adds two entries, so bone i is stored at 2i and 2i + 1; three bones write six
        // arrays.
        for (Bone bone : bones) anim.put(bone.position.toJSONArray()).put(bone.quaternion.toJSONArray());
        try {
            json.put("anim", anim);
        } catch (JSONException e) {
            // On a JSON error the object is left without "anim".
            e.printStackTrace();
        }
    }

    public void restoreAnimationObjectTransform(JSONObject json) {
        Bone[] bones = getBones();
        JSONArray anim = json.optJSONArray("anim");
        if (bones == null || anim == null) return;
        try {
            // The loop stops when it runs out of bones or of complete pairs; 5 entries with 3
            // bones restore only bones 0 and 1.
            for (int i = 0; i < bones.length && 2 * i + 1 < anim.length(); i++) {
                bones[i].position.fromJSONArray(anim.getJSONArray(2 * i));
                bones[i].quaternion.fromJSONArray(anim.getJSONArray(2 * i + 1));
            }
        } catch (JSONException e) {
            // A malformed entry stops the restore, and the bones before it stay set.
            e.printStackTrace();
        }
    }

    private Bone[] getBones() {
        // Only a SkinnedMesh view mesh has bones; instanced and plain views give null, so the
        // animation methods do nothing for them.
        return viewMesh instanceof SkinnedMesh ? ((SkinnedMesh) viewMesh).getBones() : null;
    }
}
