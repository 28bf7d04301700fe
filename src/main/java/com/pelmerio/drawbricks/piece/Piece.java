/*
 * Describes one kind of placeable piece: its type, id, size (32 units per grid step), collider,
 * scale limits, grouping, premium pack and markers. Subclasses supply geometry through
 * createGeometry and react to view events through onCreate, onTransform, onPaint, onMirror and
 * onDestroy, each of which receives the PieceView that shows the piece. Geometry is built lazily
 * and cached per instance until setDimension clears it. clone asks the helper for a fresh instance
 * of the same type and fills it with copy, which shares the markers list and the scale vectors by
 * reference.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.animation.PieceListAnimation;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;

public class Piece implements com.pelmerio.bricks3dengine.core.Cloneable<Piece> {
    /**
     * Fallback bounds used by getMinScale and getMaxScale while a piece has no minScale or
     * maxScale of its own.
     */
    public static final Vector3 globalMinScale = new Vector3(0.5f);
    public static final Vector3 globalMaxScale = new Vector3(16f);

    /**
     * English symbols and the "0.#" pattern give a period and at most one decimal whatever the
     * device locale, so 48/32 prints "1.5" and 64/32 prints "2".
     */
    private static final DecimalFormat decimalFormat = new DecimalFormat("0.#", new DecimalFormatSymbols(Locale.ENGLISH));

    public final PieceHelper helper;
    /**
     * Compared by identity in onDestroy to tell this piece's shared geometry from a per-view
     * scaled copy.
     */
    protected Geometry cachedGeometry;
    protected ArrayList<Marker> markers;
    protected ScaleMode scaleMode;
    protected Vector3 minScale;
    protected Vector3 maxScale;
    protected Interaction.Mode interactionMode;
    protected String type;
    protected String filename;
    protected ColliderType colliderType = ColliderType.BOX;
    /**
     * Sizes are in 32ths of a grid step, so the default of 64 is two steps on each axis.
     */
    protected short width = 64;
    protected short height = 64;
    protected short depth = 64;
    protected boolean canBeUsedInVehicle = true;
    protected short id = -1;
    protected boolean enabled = true;
    protected boolean dynamic = false;
    /**
     * -1 marks a piece outside any group; PieceAdapter hides grouped pieces at the top level
     * unless they are the group cover.
     */
    protected byte group = -1;
    protected boolean groupCover;
    protected String premiumPackID;

    private Bitmap image;
    private String animationName;

    public Piece(PieceHelper helper) {
        this.helper = helper;
    }

    public short getId() {
        return id;
    }

    public short getGroup() {
        return group;
    }

    public boolean isGroupCover() {
        return groupCover;
    }

    public void setGroupCover(boolean groupCover) {
        this.groupCover = groupCover;
    }

    public String getPremiumPackID() {
        return premiumPackID;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        String filename = getFilenameWithoutExtension();
        // With no filename the name uses the size in width x depth x height order, so type "brick"
        // sized 64, 64 and 32 becomes "brick-2x2x1".
        return type + "-" + (filename.isEmpty() ? getDimensionAsString() : filename);
    }

    public String getFilenameWithoutExtension() {
        if (filename != null && !filename.isEmpty()) {
            // Strips only a trailing lowercase extension, so "tree.obj" becomes "tree" but
            // "TREE.OBJ" is kept whole.
            return filename.replaceAll("\\.[a-z]+$", "");
        }
        return "";
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }
    public String getFilename() { return filename; }

    public short getWidth() {
        return width;
    }

    public short getHeight() {
        return height;
    }

    public short getDepth() {
        return depth;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCanBeUsedInVehicle() {
        return canBeUsedInVehicle;
    }

    public void setCanBeUsedInVehicle(boolean canBeUsedInVehicle) {
        this.canBeUsedInVehicle = canBeUsedInVehicle;
    }

    public ColliderType getColliderType() {
        return colliderType;
    }

    public Interaction.Mode getInteractionMode() {
        return interactionMode;
    }

    public void setInteractionMode(Interaction.Mode mode) {
        this.interactionMode = mode;
    }

    public Geometry getGeometry() {
        // mirrorX runs only when the geometry is first built, so a cached geometry is mirrored
        // exactly once for "-mirrored" types.
        if (cachedGeometry == null) {
            cachedGeometry = createGeometry();

            if (isMirrored()) cachedGeometry.mirrorX();
        }
        return cachedGeometry;
    }

    public Mesh createMesh(Material material) {
        Mesh mesh = new Mesh(getGeometry(), material);
        mesh.setCullDistanceIndex(1);
        return mesh;
    }

    public String getDimensionAsString() {
        return decimalFormat.format(width / 32f) + "x" + decimalFormat.format(depth / 32f) + "x" + decimalFormat.format(height / 32f);
    }

    public void setDimension(short width, short height, short depth) {
        // Clearing the cache makes the next getGeometry rebuild with the new size.
        cachedGeometry = null;

        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    public void setDimension(float width, float depth, float height) {
        // Takes grid steps in width, depth, height order and reorders them for the short overload,
        // truncating after multiplying by 32; for example (2, 1, 0.5) gives width 64, height 16
        // and depth 32.
        setDimension((short) (width * 32), (short) (height * 32), (short) (depth * 32));
    }

    public boolean isMirrored() {
        return type.endsWith("-mirrored");
    }

    public Bitmap getImage() {
        // Reloads the asset when the bitmap is missing or was recycled elsewhere, so callers
        // always get a usable image if the asset exists.
        if (image == null || image.isRecycled()) {
            String imageFilename = "piece_image/" + id + ".png";
            image = ImageUtils.getBitmapFromAsset(helper.context, imageFilename);
        }
        return image;
    }

    public Material createMaterial(int ... colors) {
        // Falls back to white when no color is passed.
        int color = colors != null && colors.length > 0 ? colors[0] : 0xFFFFFF;

        MeshGouraudMaterial material = new MeshGouraudMaterial(color);
        material.setSpecularColor(0x606060);
        material.setShininess(30f);

        return material;
    }

    public Geometry createGeometry() {
        return null;
    }

    public boolean equals(Piece piece) {
        // Overloads rather than overrides Object.equals. Transformable pieces never match;
        // otherwise type and all three sizes must match, and filenames are compared only when both
        // pieces have one.
        boolean matches = !(this instanceof TransformablePiece) && !(piece instanceof TransformablePiece) &&
                type.equals(piece.type) && width == piece.width && height == piece.height && depth == piece.depth;
        if (matches && filename != null && piece.filename != null) return filename.equals(piece.filename);
        else return matches;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isUseInstancedMesh() {
        return false;
    }

    public boolean isCanConvertToDynamic() {
        return false;
    }

    public PolyhedronShape[] getConnectorShapes() {
        return null;
    }

    public ScaleMode getScaleMode() {
        return scaleMode;
    }

    public void setScaleMode(ScaleMode mode) {
        scaleMode = mode;
    }

    public float getScaleStep() {
        return 0.5f;
    }

    public Vector3 getMinScale() {
        return minScale == null ? globalMinScale : minScale;
    }

    public Vector3 getMaxScale() {
        return maxScale == null ? globalMaxScale : maxScale;
    }

    public void onDestroy(final PieceView pieceView) {
        final GLView glView = helper.getGLView();
        if (glView == null || pieceView.viewMesh == null) return;

        Geometry geometry = pieceView.viewMesh.getGeometry();

        // It is not a predefined geometry and should be destroyed.
        if (scaleMode != null && geometry != null && cachedGeometry != geometry) {
            // A scaled geometry is destroyed only if no other scene object uses it, directly or as
            // the base of an instanced geometry. unused is an array so the lambda can write to it.
            Object3D scene = helper.getScene();
            final boolean[] unused = new boolean[]{ true };

            // Walks the scene, skipping this view's own mesh and comparing the base geometry of
            // instanced objects; the callback returns false at the first other user found.
            scene.forEach(object -> {
                if (object == pieceView.viewMesh) return true;

                Geometry geo = object.getGeometry();

                if (geo instanceof InstancedGeometry) {
                    geo = ((InstancedGeometry) geo).getBaseGeometry();
                }

                if (geo == geometry) {
                    unused[0] = false;
                    return false;
                }

                return true;
            });

            if (unused[0]) {
                // Destruction is queued on the GL thread.
                glView.queueEvent(geometry::onDestroy);
            }
        }
    }

    public void onCreate(PieceView pieceView) {
        // Only alpha values from 0.45 to 0.95 switch the material to weighted blended
        // transparency. For example, alpha 153 gives 0.6 and becomes transparent, while alpha 100
        // gives about 0.39 and alpha 255 gives 1.0, and both stay opaque.
        float opacity = Color.alpha(pieceView.colors[0]) / 255f;
        if (opacity >= 0.45f && opacity <= 0.95f && pieceView.acceptsTransparency()) {
            Material material = pieceView.viewMesh.getMaterial();
            material.setOpacity(opacity);
            material.setTransparency(Material.Transparency.WEIGHTED_BLENDED);
        }
    }

    public void onTransform(PieceView pieceView) {

    }

    public void reset() {

    }

    public boolean onPaint(PieceView pieceView, float opacity, int ... colors) {
        return true;
    }

    public void onMirror(PieceView pieceView, Vector3 position, Vector3 rotation, Vector3 scale) {
        // The view is swapped to the helper's mirror piece, carrying over its "scale" and "config"
        // attributes when present; nothing happens unless a subclass lets canMirror return true.
        if (canMirror()) {
            Piece mirrorPiece = helper.getMirrorPieceFor(this);
            Vector3 viewScale = pieceView.hasAttribute("scale") ? (Vector3) pieceView.getAttribute("scale") : null;
            ContentValues viewConfig = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;
            pieceView.update(mirrorPiece, null, null, viewScale, viewConfig);
        }
    }

    public boolean canMirror() {
        return false;
    }

    @Override
    public Piece copy(Piece original) {
        this.type = original.type;
        this.id = original.id;
        this.filename = original.filename;
        this.colliderType = original.colliderType;
        this.width = original.width;
        this.height = original.height;
        this.depth = original.depth;
        this.canBeUsedInVehicle = original.canBeUsedInVehicle;
        this.enabled = original.enabled;
        this.scaleMode = original.scaleMode;
        this.minScale = original.minScale;
        this.maxScale = original.maxScale;
        this.dynamic = original.dynamic;
        this.group = original.group;
        this.groupCover = original.groupCover;
        this.interactionMode = original.interactionMode;
        this.premiumPackID = original.premiumPackID;
        this.markers = original.markers;
        return this;
    }

    @Override
    public Piece clone() {
        try {
            return helper.getPieceInstanceByType(type, null).copy(this);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public ArrayList<Marker> getMarkers() {
        return markers;
    }

    public ArrayList<Marker> getMarkersWithTag(String tag) {
        // Returns null when the piece has no markers, otherwise a possibly empty list; markers
        // with a null tag never match.
        if (markers == null) return null;
        ArrayList<Marker> result = new ArrayList<>(1);
        for (Marker marker : markers) {
            if (marker.tag != null && marker.tag.equals(tag)) {
                result.add(marker);
            }
        }
        return result;
    }

    public Marker getMarkerByName(String name) {
        if (markers == null) return null;
        for (Marker marker : markers) {
            if (marker.name.equals(name)) {
                return marker;
            }
        }
        return null;
    }

    public Marker getClosestMarker(Vector3 position, Object3D object3D) {
        // A lone marker is returned without any check; otherwise markers with vertices are
        // skipped, and the rest have their centers moved to world space by the object's position
        // and quaternion before their distances are compared. Returns null when every marker is
        // skipped, and the markers list must not be null.
        if (markers.size() == 1) return markers.get(0);

        float minDistance = Float.MAX_VALUE;
        Marker selectedMarker = null;
        Vector3 markerPosition = new Vector3();

        for (Marker marker : markers) {
            if (marker.vertices != null) continue;

            marker.getCenter(markerPosition).transform(object3D.position, object3D.quaternion);

            float distance = markerPosition.distanceTo(position);

            if (distance < minDistance) {
                minDistance = distance;
                selectedMarker = marker;
            }
        }

        return selectedMarker;
    }

    public String getAnimationName() {
        return animationName;
    }

    public void setAnimationName(String animationName) {
        this.animationName = animationName;
    }

    public PieceListAnimation instantiatePieceAnimation() {
        // Loads a class by reflection, so "Door" resolves to
        // <package>.animation.DoorPieceAnimation, which needs a public no-argument constructor.
        // Returns null when that class is missing or cannot be instantiated.
        if (animationName == null) return null;

        try {
            String className = animationName + "PieceAnimation";
            String packageName = helper.context.getPackageName() + ".animation.";
            Class animationClass = Class.forName(packageName + className);
            // Create the animation instance.
            return (PieceListAnimation) animationClass.newInstance();
        } catch (IllegalAccessException | InstantiationException | ClassNotFoundException ex) {
            // No animation is defined for this piece.
        }
        return null;
    }

    /**
     * A null scaleMode is the case onDestroy treats as never having a scaled copy of the geometry.
     */
    public enum ScaleMode {
        NON_UNIFORM,
        ALL_UNIFORM,
        HORIZONTAL_UNIFORM,
        VERTICAL_UNIFORM
    }

    public enum ColliderType {
        NONE,
        BOX,
        SPHERE,
        CAPSULE,
        POLYHEDRON,
        TRIMESH,
        CYLINDER,
        WHEEL,
        MODEL
    }
}
