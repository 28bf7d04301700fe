/*
 * Builds the piece catalogue from a raw JSON resource: each entry becomes a Piece subclass chosen
 * by its type string, shared JSON fields are applied, and a RawGeometryPiece is appended last. The
 * helper owns the textures and collider cache that pieces share, builds stud and OBJ model
 * geometry, and creates mirrored variants on demand by cloning and offsetting ids. It also places
 * piece views in the scene, either as their own view mesh or as sub meshes of one InstancedMesh
 * per type key, optionally queued until addPendingMeshesToScene. setScene must be called before
 * any view is added, because both placement paths add children to that scene.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;
import android.graphics.Color;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ArrayIntSet;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ColorUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.geometries.CapFill;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.InstancedGeometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.loaders.OBJParserState;
import com.pelmerio.bricks3dengine.loaders.RawObject;
import com.pelmerio.bricks3dengine.material.InstancedMeshMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SubMesh;
import com.pelmerio.bricks3dengine.renderer.GLCapabilities;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.CompressedCubeTexture;
import com.pelmerio.bricks3dengine.texture.CubeTexture;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.drawbricks.BaseActivity;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.charactercontrol.Equipment;
import com.pelmerio.drawbricks.charactercontrol.interaction.Interaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PieceHelper {

    /**
     * Grid pitch in model units: studs are laid out every 32 units in mergeStudGeometry,
     * getGridSize works modulo this value, and INV_SCALE is its reciprocal, 0.03125.
     */
    public static final byte SCALE = 32;
    public static final byte HALF_SCALE = 16;
    public static final float INV_SCALE = (1f / SCALE);
    /**
     * Radius and height given to every stud cylinder; STUD_HEIGHT also doubles as the larger bevel
     * size in getBevelSize.
     */
    public static final byte STUD_RADIUS = 10;
    public static final byte STUD_HEIGHT = 8;
    public static final byte TILEMAP_ITEM_COUNT = 33;
    /**
     * Offset that turns a base piece id into its mirrored id and back; base id 42 becomes mirrored
     * id 10042 in getMirrorPieceFor and getPieceById.
     */
    public static final short MAX_PIECE_ID = 10000;
    public static final byte MERGE_ANGLE = 35;
    public static final short MAX_CACHE_SIZE = 100;

    /**
     * Shapes are looked up by the string key built in getColliderShape, so views with equal keys
     * get the shape from the cache instead of a newly built one.
     */
    private final ColliderShapeCache colliderShapeCache = new ColliderShapeCache();

    protected final ArrayAssoc<Equipment> equipments = new ArrayAssoc<>();
    /**
     * Number of segments used for each stud cylinder.
     */
    protected short curveSegments = 12;
    /**
     * When false, mergeStudGeometry adds nothing and createStudGeometry returns null, which makes
     * loadModelGeometry skip every Stud object of a model file.
     */
    protected boolean enableStud = true;

    public final Context context;
    public final Texture bricksTexture;
    public final Texture tilemapTexture;

    /**
     * Catalogue in JSON order, followed by the RawGeometryPiece; getPieceById and
     * getMirrorPieceFor append mirrored clones to it at run time, so it can grow after
     * construction.
     */
    private final ArrayList<Piece> pieces = new ArrayList<>();
    /**
     * Created on the first call to getCubeReflectionTexture and reused afterwards.
     */
    private CubeTexture cubeReflectionTexture;

    public PieceHelper(Context context) {
        this.context = context;

        // A JSONException stops parsing at the failing entry, so later entries and the
        // RawGeometryPiece are not added; the textures below are still created either way.
        try {
            JSONArray pieces = FileUtils.readJSONArrayFile(context, R.raw.pieces);

            int length = pieces.length();

            for (int i = 0; i < length; i++) {
                this.pieces.add(parsePiece(pieces.getJSONObject(i)));
            }

            this.pieces.add(new RawGeometryPiece(this));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        bricksTexture = new Texture(context, "textures/bricks.png");
        bricksTexture.setFilter(Filter.NEAREST);
        bricksTexture.setFlipY(false);

        tilemapTexture = new Texture(context, "textures/tilemap.png");
        // Scales UVs so that one 16 by 16 pixel tile spans one UV unit; on a texture 256 pixels
        // wide, scale.x would be 16/256 = 0.0625. The 16 matches the tile size used by
        // getTileOffset.
        tilemapTexture.scale.set(16f / tilemapTexture.getWidth(), 16f / tilemapTexture.getHeight());
        tilemapTexture.setFilter(Filter.NEAREST);
        tilemapTexture.setWrapMode(WrapMode.REPEAT);
        tilemapTexture.setFormat(Format.RGB8);
        tilemapTexture.setFlipY(false);
    }

    /**
     * Turns one catalogue entry into a configured piece. A missing "type" throws JSONException; an
     * unknown enum name in scaleMode, interactionMode or colliderType throws
     * IllegalArgumentException, which the constructor does not catch. Optional fields fall back to
     * id -1, group -1 and no premium pack.
     */
    private Piece parsePiece(JSONObject piece) throws JSONException {
        String type = piece.getString("type");

        // The type is passed with any "-mirrored" suffix; getPieceInstanceByType strips it for the
        // class choice, but the full string is stored on the instance.
        Piece instance = getPieceInstanceByType(type, piece);
        instance.type = type;
        instance.id = (short) piece.optInt("id", -1);
        instance.dynamic = piece.optBoolean("dynamic", false);
        instance.premiumPackID = piece.optString("premiumPackID", null);
        instance.group = (byte) piece.optInt("group", -1);
        instance.setGroupCover(piece.optBoolean("groupCover", false));
        instance.setFilename(piece.optString("filename"));

        if (piece.has("canBeUsedInVehicle")) {
            instance.setCanBeUsedInVehicle(piece.getBoolean("canBeUsedInVehicle"));
        }

        // Applied after getPieceInstanceByType, so a scaleMode given in JSON overrides the mode
        // preset for transformable cylinders and boxes.
        if (piece.has("scaleMode")) {
            instance.setScaleMode(Piece.ScaleMode.valueOf(piece.getString("scaleMode")));
        }

        if (piece.has("dimension")) {
            JSONArray dimension = piece.getJSONArray("dimension");

            instance.setDimension(
                    (float) dimension.getDouble(0),
                    (float) dimension.getDouble(1),
                    (float) dimension.getDouble(2)
            );
        }

        if (piece.has("interactionMode")) {
            instance.setInteractionMode(Interaction.Mode.valueOf(piece.getString("interactionMode")));
        }

        if (piece.has("colliderType")) {
            instance.colliderType = Piece.ColliderType.valueOf(piece.getString("colliderType"));
        }

        // Colors are only applied to BaseModelPiece instances; other piece types ignore this
        // field.
        if (piece.has("colors") && instance instanceof BaseModelPiece) {
            ((BaseModelPiece) instance).setColors(JSONUtils.jsonArrayToObjectArray(piece.getJSONArray("colors")));
        }

        if (piece.has("backfaceCulling")) {
            ((ModelPiece) instance).setBackfaceCulling(piece.getBoolean("backfaceCulling"));
        }

        if (piece.has("animationName")) {
            instance.setAnimationName(piece.getString("animationName"));
        }

        // Called last, once type, dimension and every optional setting above are in place on the
        // instance.
        instance.reset();

        return instance;
    }

    /**
     * Maps a type string to a new piece, stripping every "-mirrored" so "slope-mirrored" yields a
     * SlopePiece like "slope". The JSON object may be null, in which case type-specific settings
     * are skipped; any unlisted type falls back to a plain Piece.
     */
    protected Piece getPieceInstanceByType(String type, JSONObject piece) throws JSONException {
        switch (type.replace("-mirrored", "")) {
            case "ball":
                return new BallPiece(this);
            case "ball-soccer":
                return new BallSoccerPiece(this);
            case "brick":
                return new BrickPiece(this);
            case "arch-brick":
                ArchBrickPiece archBrickPiece = new ArchBrickPiece(this);

                if (piece != null) {
                    if (piece.has("cornerRadius")) {
                        archBrickPiece.setCornerRadius((float) piece.getDouble("cornerRadius"));
                    }
                    if (piece.has("columnWidth")) {
                        archBrickPiece.setColumnWidth((short) piece.getInt("columnWidth"));
                    }
                    if (piece.has("bridgeHeight")) {
                        archBrickPiece.setBridgeHeight((short) piece.getInt("bridgeHeight"));
                    }
                }

                return archBrickPiece;
            case "photo-frame":
                return new PhotoFramePiece(this);
            case "arch":
                ArchPiece archPiece = new ArchPiece(this);

                if (piece != null) {
                    if (piece.has("thickness")) {
                        archPiece.setThickness((byte) piece.getInt("thickness"));
                    }
                }

                return archPiece;
            case "beacon-light":
                return new BeaconLightPiece(this);
            case "flower":
                return new FlowerPiece(this);
            case "slope-pyramid":
                return new SlopePyramidPiece(this);
            case "curved-cone":
                return new CurvedConePiece(this);
            case "transformable-cylinder":
                TransformablePiece transformableCylinderPiece = new TransformablePiece(this);
                // Cylinders scale uniformly in the vertical-uniform mode, boxes in the non-uniform
                // mode; both share the TransformablePiece class.
                transformableCylinderPiece.setScaleMode(Piece.ScaleMode.VERTICAL_UNIFORM);
                return transformableCylinderPiece;
            case "transformable-box":
                TransformablePiece transformableBoxPiece = new TransformablePiece(this);
                transformableBoxPiece.setScaleMode(Piece.ScaleMode.NON_UNIFORM);
                return transformableBoxPiece;
            case "dish":
                return new DishPiece(this);
            case "diagonal-box":
                DiagonalBoxPiece diagonalBoxPiece = new DiagonalBoxPiece(this);

                if (piece != null) {
                    if (piece.has("thickness")) {
                        diagonalBoxPiece.setThickness((byte) piece.getInt("thickness"));
                    }
                    if (piece.has("flipEnd")) {
                        diagonalBoxPiece.setFlipEnd(piece.getBoolean("flipEnd"));
                    }
                }

                return diagonalBoxPiece;
            case "perforated-box":
                return new PerforatedBoxPiece(this);
            case "timer-display":
                return new TimerDisplayPiece(this);
            case "curved-corner":
                return new CurvedCornerPiece(this);
            case "curved-inside":
                return new CurvedInsidePiece(this);
            case "curved-side":
                CurvedSidePiece curvedSidePiece = new CurvedSidePiece(this);

                if (piece != null) {
                    // optInt defaults to 0, so whenever JSON is given the indentation is set
                    // explicitly, even when the field is absent.
                    curvedSidePiece.setIndentation((byte) piece.optInt("indentation", 0));
                }

                return curvedSidePiece;
            case "curved-thin":
                CurvedThinPiece curvedThinPiece = new CurvedThinPiece(this);

                if (piece != null && piece.has("thickness")) {
                    curvedThinPiece.setThickness((float) piece.getDouble("thickness"));
                }

                return curvedThinPiece;
            case "curved":
                CurvedPiece curvedPiece = new CurvedPiece(this);

                if (piece != null) {
                    curvedPiece.setIndentation((byte) piece.optInt("indentation", 0));
                }

                return curvedPiece;
            case "curved-wedge":
                CurvedWedgePiece curvedWedgePiece = new CurvedWedgePiece(this);

                if (piece != null) {
                    curvedWedgePiece.setIndentation((byte) piece.optInt("indentation", 0));
                }

                return curvedWedgePiece;
            case "curved-wedge-slope":
                // Same class as "curved-wedge", differing only in the slope flag set here.
                CurvedWedgePiece curvedWedgeSlopePiece = new CurvedWedgePiece(this);
                curvedWedgeSlopePiece.setUseSlopePieceOnRightSide(true);

                if (piece != null) {
                    curvedWedgeSlopePiece.setIndentation((byte) piece.optInt("indentation", 0));
                }
                return curvedWedgeSlopePiece;
            case "text":
                return new TextPiece(this);
            case "nose-cone":
                return new NoseConePiece(this);
            case "floor":
                return new FloorPiece(this);
            case "fence":
                return new FencePiece(this);
            case "round-brick":
                return new RoundBrickPiece(this);
            case "text-board":
                return new TextBoardPiece(this);
            case "model":
                // ModelPiece.getInstance picks the concrete class; only a VehiclePiece result gets
                // the allowed vehicle class.
                Piece model = ModelPiece.getInstance(this, piece);

                if (model instanceof VehiclePiece && piece != null) {
                    if (piece.has("allowedVehicleClass")) {
                        ((VehiclePiece) model).setAllowedVehicleClass(piece.getString("allowedVehicleClass"));
                    }
                }

                return model;

            case "slope":
                SlopePiece slopePiece = new SlopePiece(this);

                if (piece != null) {
                    slopePiece.setIndentation((byte) piece.optInt("indentation", 0));
                    // Both bevels default to true when the JSON leaves them out.
                    slopePiece.setBevelStart(piece.optBoolean("bevelStart", true));
                    slopePiece.setBevelEnd(piece.optBoolean("bevelEnd", true));
                }

                return slopePiece;
            case "slope-front":
                return new SlopeFrontPiece(this);
            case "slope-wedge":
                SlopeWedgePiece slopeWedgePiece = new SlopeWedgePiece(this);

                if (piece != null) {
                    slopeWedgePiece.setIndentation((byte) piece.optInt("indentation", 0));
                }

                return slopeWedgePiece;
            case "slope-corner":
                SlopeCornerPiece slopeCornerPiece = new SlopeCornerPiece(this);

                if (piece != null) {
                    slopeCornerPiece.setIndentation((byte) piece.optInt("indentation", 0));
                }

                return slopeCornerPiece;
            case "slope-taper":
                return new SlopeTaperPiece(this);
            case "slope-side":
                SlopeSidePiece slopeSidePiece = new SlopeSidePiece(this);

                if (piece != null) {
                    slopeSidePiece.setIndentation((byte) piece.optInt("indentation", 0));
                }

                return slopeSidePiece;
            case "slope-double":
                return new SlopeDoublePiece(this);
            case "slope-double-inverted":
                return new SlopeDoubleInvertedPiece(this);
            case "slope-corner-inside":
                SlopeCornerInsidePiece slopeCornerInsidePiece = new SlopeCornerInsidePiece(this);

                if (piece != null) {
                    slopeCornerInsidePiece.setIndentation((byte) piece.optInt("indentation", 0));
                }

                return slopeCornerInsidePiece;
            case "slope-corner-truncated":
                return new SlopeCornerTruncatedPiece(this);
            case "slope-pointed":
                return new SlopePointedPiece(this);
            case "texture-brick":
                TextureBrickPiece textureBrickPiece = new TextureBrickPiece(this);

                if (piece != null) {
                    // A missing tileIndex gives tile 0, and transparency defaults to false.
                    textureBrickPiece.setTileIndex(piece.optInt("tileIndex"));
                    textureBrickPiece.setTransparent(piece.optBoolean("transparent", false));
                }

                return textureBrickPiece;
            case "wing":
                WingPiece wingPiece = new WingPiece(this);

                if (piece != null) {
                    // A missing shapeIndex defaults to 1, not 0.
                    wingPiece.setShapeIndex((byte) piece.optInt("shapeIndex", 1));
                }

                return wingPiece;
            case "character":
                CharacterPiece characterPiece = new CharacterPiece(this);

                if (piece != null) {

                    if (piece.has("moveSpeed")) {
                        characterPiece.setMoveSpeed(piece.getInt("moveSpeed"));
                    }

                    if (piece.has("jumpSpeed")) {
                        characterPiece.setJumpSpeed(piece.getInt("jumpSpeed"));
                    }

                    if (piece.has("canInteract")) {
                        characterPiece.setCanInteract(piece.getBoolean("canInteract"));
                    }

                    if (piece.has("equipments")) {
                        characterPiece.setEquipmentIds(JSONUtils.jsonArrayToStringArray(piece.getJSONArray("equipments")));
                    }
                }

                return characterPiece;
            // All three sticker types share one class; the distinct type string set later in
            // parsePiece is what tells them apart.
            case "sticker-brick":
            case "sticker-slope":
            case "sticker-flag":
                return new StickerPiece(this);
            default:
                return new Piece(this);
        }
    }

    /**
     * Adds one top-capped stud cylinder per 32-unit cell, centred on the grid. For a 64 by 32 by
     * 32 piece with no offsets: xStart = (64 - 32) / 2 = 16, studs sit at x = -16 and 16, z = 0,
     * and height = 32 / 2 + 4 = 20. A new cylinder is built for each cell.
     */
    protected void mergeStudGeometry(Geometry geometry, short gridWidth, short gridHeight, short gridDepth, int offsetX, int offsetZ) {
        if (!enableStud) return;

        final int xStart = (gridWidth - SCALE) / 2 + offsetX;
        final int zStart = (gridDepth - SCALE) / 2 + offsetZ;
        final int height = gridHeight / 2 + 4;

        for (int x = 0; x < gridWidth; x += SCALE) {
            for (int z = 0; z < gridDepth; z += SCALE) {
                CylinderGeometry studGeometry = new CylinderGeometry(
                        STUD_RADIUS,
                        STUD_HEIGHT,
                        curveSegments,
                        CapFill.TOP
                );

                studGeometry.translate(x - xStart, height, z - zStart);
                geometry.merge(studGeometry);
            }
        }
    }

    /**
     * Overloads that default the missing offsets to zero.
     */
    protected void mergeStudGeometry(Geometry geometry, short gridWidth, short gridHeight, short gridDepth, int offsetX) {
        mergeStudGeometry(geometry, gridWidth, gridHeight, gridDepth, offsetX, 0);
    }

    protected void mergeStudGeometry(Geometry geometry, short gridWidth, short gridHeight, short gridDepth) {
        mergeStudGeometry(geometry, gridWidth, gridHeight, gridDepth, 0);
    }

    /**
     * Returns null instead of an empty geometry when studs are disabled; callers such as
     * loadModelGeometry must check for it.
     */
    public Geometry createStudGeometry(short gridWidth, short gridHeight, short gridDepth) {
        if (!enableStud) return null;

        Geometry geometry = new Geometry();
        mergeStudGeometry(geometry, gridWidth, gridHeight, gridDepth);
        geometry.uvs.clear();
        return geometry;
    }

    /**
     * Merges studs into a model geometry, first giving each stud the group of the surface under
     * it. Each stud's tag must be its centre as a Vector3, as set in loadModelGeometry. The ray
     * starts one unit above that centre, points down and reaches two units, so only a face within
     * one unit of the stud centre's height is hit. Without groups the raycast is skipped.
     */
    public static void mergeStudGeometries(Geometry geometry, List<Geometry> studGeometries) {
        if (studGeometries.isEmpty()) return;

        // The raycaster tests objects, so the bare geometry is wrapped in a temporary Object3D
        // that is never added to a scene.
        Object3D fakeObject = new Object3D();
        fakeObject.setGeometry(geometry);

        RaycastHit raycastHit = new RaycastHit();
        Raycaster raycaster = new Raycaster();
        raycaster.setFar(2f);
        raycaster.direction.set(0, -1, 0);

        for (Geometry studGeometry : studGeometries) {
            if (!geometry.groups.isEmpty()) {
                raycastHit.reset();
                // copy writes into the ray origin, so raising y here leaves the stud's tag vector
                // unchanged.
                raycaster.origin.copy((Vector3) studGeometry.getTag()).y += 1;
                raycaster.intersectObject(fakeObject, raycastHit);

                // The stud takes the group of the face below it, or -1 if none was hit.
                studGeometry.setGroups(raycastHit.hasHit ? geometry.groups.get(raycastHit.faceIndex / 3) : -1f);
            }

            geometry.merge(studGeometry);
        }
    }

    public ArrayList<Piece> getPieces() {
        return pieces;
    }

    /**
     * Linear scan that returns the first piece with an equal name, or null when none matches.
     */
    public Piece getPieceByName(String name) {
        for (Piece piece : pieces) {
            if (piece.getName().equals(name)) {
                return piece;
            }
        }

        return null;
    }

    /**
     * Looks for an exact id first. Failing that, an id above 10000 is treated as a mirrored id: id
     * 10042 finds unmirrored base 42, clones it with type "...-mirrored" and id 10042, and appends
     * it so the next lookup succeeds in the first loop. Returns null when neither search matches.
     */
    public Piece getPieceById(int id) {
        for (Piece piece : pieces) {
            if (piece.id == id) {
                return piece;
            }
        }

        if (id > MAX_PIECE_ID) {
            for (Piece piece : pieces) {
                if (!piece.isMirrored() && piece.id == (id - MAX_PIECE_ID)) {
                    Piece clone = piece.clone();
                    clone.type = clone.type + "-mirrored";
                    clone.id = (short) id;
                    pieces.add(clone);
                    return clone;
                }
            }
        }

        return null;
    }

    /**
     * The six faces are loaded only once; later calls return the same texture.
     */
    public CubeTexture getCubeReflectionTexture() {

        if (cubeReflectionTexture != null) {
            return cubeReflectionTexture;
        }

        cubeReflectionTexture = new CompressedCubeTexture();
        cubeReflectionTexture.setImagePositiveX(context, "textures/cube_reflection/px.pkm");
        cubeReflectionTexture.setImageNegativeX(context, "textures/cube_reflection/nx.pkm");
        cubeReflectionTexture.setImagePositiveY(context, "textures/cube_reflection/py.pkm");
        cubeReflectionTexture.setImageNegativeY(context, "textures/cube_reflection/ny.pkm");
        cubeReflectionTexture.setImagePositiveZ(context, "textures/cube_reflection/pz.pkm");
        cubeReflectionTexture.setImageNegativeZ(context, "textures/cube_reflection/nz.pkm");

        return cubeReflectionTexture;
    }

    /**
     * RawGeometryPiece views get a new shape from their own mesh on every call, bypassing the
     * cache. Other views share a cached shape by key: for example a MODEL collider of piece 42
     * sized 64, 32, 96 with no config hash gives "MODEL-42-64-32-96".
     */
    protected ColliderShape getColliderShape(PieceView view) {
        if (view.piece instanceof RawGeometryPiece) {
            return new ColliderShape(view.viewMesh.getGeometry());
        }

        String configHash = null;
        Piece.ColliderType colliderType = view.piece.getColliderType();

        if (colliderType == Piece.ColliderType.SPHERE) {
            // Spheres are keyed only by half of their largest extent, so any two sphere pieces of
            // the same size share one shape whatever their other settings.
            configHash = String.valueOf(Mathf.max(view.width, view.height, view.depth) / 2);
        } else if (view.piece instanceof ConfigurablePiece) {
            ConfigurablePiece configurablePiece = (ConfigurablePiece) view.piece;
            // The piece object is shared by every view of it, so this view's config is loaded
            // temporarily to compute the hash and the previous state is restored right after.
            configurablePiece
                    .saveState()
                    .load((ContentValues) view.getAttribute("config"));
            configHash = configurablePiece.hashValue();
            configurablePiece.restoreState();
        }

        // Fallback key part for non-sphere, non-configurable pieces or a null hash: the view's
        // three extents joined by dashes.
        if (configHash == null) {
            configHash = view.width + "-" + view.height + "-" + view.depth;
        }

        // Cache key: collider type, plus the piece ID for models or the base name for polyhedrons.
        String name = view.piece.getName();
        String dimension = "-" + view.piece.getDimensionAsString();
        String extra = "";

        // Removes the "-" plus dimension suffix from the name, so sizes of one polyhedron shape
        // share a prefix and differ only in configHash.
        name = name.replace(dimension, "");

        if (colliderType == Piece.ColliderType.MODEL) {
            extra = view.piece.id + "-";
        } else if (colliderType == Piece.ColliderType.POLYHEDRON) {
            extra = name + "-";
        }

        String key = colliderType + "-" + extra + configHash;

        // The cache is handed the current view just before the lookup, so get can work from the
        // same view the key was built from.
        colliderShapeCache.setPieceView(view);

        return colliderShapeCache.get(key);
    }

    /**
     * These accessors return null whenever the context is not an instance of the required activity
     * class.
     */
    public MainActivity getActivity() {
        return this.context instanceof MainActivity ? (MainActivity) this.context : null;
    }

    public GLRenderer getRenderer() {
        return this.context instanceof BaseActivity ? ((BaseActivity) this.context).getRenderer() : null;
    }

    public GLView getGLView() {
        return this.context instanceof BaseActivity ? ((BaseActivity) this.context).getGLView() : null;
    }

    /**
     * Resolves per-slot color specs against native colors, which must hold at least one entry. An
     * Integer is an index into nativeColors, falling back to the first on overflow; "light",
     * "dark" and "invert" derive from the native color at the same slot or the first. With natives
     * {white} and specs {"#ff0000", "#00ff00"}, slot 0 keeps white and slot 1 parses to green.
     * Unknown strings and other types give the first native color.
     */
    public static int[] parseColors(Object[] colors, int[] nativeColors) {
        if (colors == null) {
            // With no specs, a single-entry array holding the first native color is returned.
            return new int[]{nativeColors[0]};
        }

        int[] parsedColors = new int[colors.length];

        for (int i = 0; i < colors.length; i++) {
            int color = nativeColors[0];

            if (colors[i] instanceof Integer) {
                int index = (Integer) colors[i];

                if (index < nativeColors.length) {
                    color = nativeColors[index];
                }
            } else if (colors[i] instanceof String) {
                String hexColor = colors[i].toString().trim();

                if (hexColor.equals("light")) {
                    color = ColorUtils.setBrightness(i < nativeColors.length ? nativeColors[i] : nativeColors[0], 0.15f);
                } else if (hexColor.equals("dark")) {
                    color = ColorUtils.setBrightness(i < nativeColors.length ? nativeColors[i] : nativeColors[0], -0.15f);
                } else if (hexColor.equals("invert")) {
                    color = ColorUtils.invert(i < nativeColors.length ? nativeColors[i] : nativeColors[0]);
                } else if (hexColor.startsWith("#")) {
                    // A hex string is parsed only when no native color exists at this slot;
                    // otherwise the native color wins.
                    color = i < nativeColors.length ? nativeColors[i] : Color.parseColor(hexColor);
                }
            }

            parsedColors[i] = color;
        }

        return parsedColors;
    }

    public static boolean isPiece(Object3D object) {
        return object.getTag() != null && object.getTag() instanceof PieceView;
    }

    /**
     * A piece view counts as generated by the mere presence of the "generated" attribute, whatever
     * its value.
     */
    public static boolean isGeneratedPiece(Object3D object) {
        return isPiece(object) && ((PieceView) object.getTag()).hasAttribute("generated");
    }

    /**
     * Derives a per-axis grid size from box bounds, defaulting to 32. For each axis it tries 8,
     * 16, 24, 32 against the rounded absolute min and max modulo 32 and takes the first match,
     * with 24 reduced to 8. A max of 40 gives 40 % 32 = 8, so size 8; 48 gives 16; 64 gives 0,
     * matches nothing and keeps 32.
     */
    public static Vector3 getGridSize(Box3 box) {
        Vector3 dimension = new Vector3(SCALE);
        Vector3 min = box.min.clone().abs().round();
        Vector3 max = box.max.clone().abs().round();

        for (byte a = 0; a < 3; a++) {
            for (byte i = 8; i <= SCALE; i += 8) {
                if (!Mathf.isAlmostEquals(min.getValueAt(a) % SCALE, i) && !Mathf.isAlmostEquals(max.getValueAt(a) % SCALE, i)) {
                    continue;
                }

                dimension.setValueAt(a, i % HALF_SCALE > 0 ? i % HALF_SCALE : i);
                break;
            }
        }

        return dimension;
    }

    /**
     * Moves a piece so one of its "Snapping" markers meets the nearest "Snapping" marker of
     * another piece of exactly the same class. Candidates must lie within their radii plus 128
     * units, and marker centres within the sum of the marker radii. The move is undone if it
     * causes a collision, and the view mesh is then synced to the collider.
     */
    public static void snapToClosestObject(MainActivity activity, PieceView piece) {
        if (piece == null) {
            return;
        }

        ArrayList<Marker> markersA = piece.piece.getMarkers();

        if (markersA == null) {
            return;
        }

        boolean canSnap = false;

        for (Marker marker : markersA) {
            if (marker.name.equals("Snapping")) {
                canSnap = true;
                break;
            }
        }

        if (!canSnap) {
            return;
        }

        Vector3 centerA = new Vector3();
        Vector3 centerB = new Vector3();
        PieceView adjacentPiece = null;
        Marker markerA = null;
        Marker markerB = null;
        float minDistance = Float.MAX_VALUE;

        for (Object3D child : activity.objects) {
            if (!isPiece(child)) continue;

            PieceView pieceB = (PieceView) child.getTag();
            ArrayList<Marker> markersB = pieceB.piece.getMarkers();

            // Exact class equality is required, so a subclass never snaps to its parent class or
            // the reverse.
            if (piece == pieceB || markersB == null || pieceB.piece.getClass() != piece.piece.getClass()) {
                continue;
            }

            float distance = piece.colliderMesh.position.distanceTo(pieceB.colliderMesh.position);

            if (distance > piece.getRadius() + pieceB.getRadius() + SCALE * 4) {
                continue;
            }

            for (Marker markA : markersA) {
                if (!markA.name.equals("Snapping")) continue;

                for (Marker markB : markersB) {
                    if (!markB.name.equals("Snapping")) continue;

                    // Marker centres are local to each piece, so they are moved into world space
                    // with the collider position and rotation before measuring.
                    markA.getCenter(centerA).transform(piece.colliderMesh.position, piece.colliderMesh.quaternion);
                    markB.getCenter(centerB).transform(pieceB.colliderMesh.position, pieceB.colliderMesh.quaternion);

                    distance = centerA.distanceTo(centerB);

                    if (distance < minDistance && distance <= markA.getRadius() + markB.getRadius()) {
                        minDistance = distance;
                        markerA = markA;
                        markerB = markB;
                        adjacentPiece = pieceB;
                    }
                }
            }
        }

        // Also covers the case where markers exist but no pair is close enough.
        if (adjacentPiece == null) {
            return;
        }

        Vector3 initialPosition = piece.colliderMesh.position.clone();
        Quaternion initialQuaternion = piece.colliderMesh.quaternion.clone();

        markerA.getCenter(centerA).transform(piece.colliderMesh.position, piece.colliderMesh.quaternion);
        markerB.getCenter(centerB).transform(adjacentPiece.colliderMesh.position, adjacentPiece.colliderMesh.quaternion);

        Vector3 upA = new Vector3(0, 1, 0).applyQuaternion(piece.colliderMesh.quaternion);
        Vector3 upB = new Vector3(0, 1, 0).applyQuaternion(adjacentPiece.colliderMesh.quaternion);

        Vector3 directionA = markerA.getDirection().applyQuaternion(piece.colliderMesh.quaternion);
        Vector3 directionB = markerB.getDirection().applyQuaternion(adjacentPiece.colliderMesh.quaternion);

        // quaternionA undoes the world orientation of marker A's direction and quaternionB applies
        // the opposite of marker B's direction, so their product turns A's marker to face B's.
        Quaternion quaternionA = new Quaternion().lookAt(directionA, upA).inverse();
        Quaternion quaternionB = new Quaternion().lookAt(directionB.clone().negate(), upB);

        Object3D pivot = new Object3D();
        pivot.position.copy(centerA);
        Transform.worldPointToLocal(pivot.position, pivot.quaternion, piece.colliderMesh.position);
        pivot.quaternion.copy(quaternionA).premultiply(quaternionB);
        pivot.position.copy(centerB);

        Object3D previousParent = piece.colliderMesh.getParent();

        // The piece is parented to the pivot only long enough to read its world position and
        // rotation back into its own fields; the previous parent is then restored.
        piece.colliderMesh.setParent(pivot);
        pivot.updateMatrix();
        piece.colliderMesh.getWorldPosition(piece.colliderMesh.position);
        piece.colliderMesh.getWorldQuaternion(piece.colliderMesh.quaternion);
        piece.colliderMesh.setParent(previousParent);

        // The pre-snap pose was saved above so a collision can put the piece back exactly where it
        // was.
        if (activity.simpleCollisionDetector.detectCollision(piece.colliderMesh, true)) {
            piece.colliderMesh.position.copy(initialPosition);
            piece.colliderMesh.quaternion.copy(initialQuaternion);
        }

        piece.updateViewMeshTransform();
    }

    public static void getTileOffset(Texture tilemap, int index, Vector2 dst) {
        getTileOffset(tilemap, index, true, dst);
    }

    /**
     * Tiles are 16 pixels wide and wrap row by row. On a 256 by 256 map, index 20 gives x = 320,
     * dst.x = 320 % 256 / 256 = 0.25 and dst.y = floor(320 / 256) * 16 / 256 = 0.0625. With
     * normalize false the same offsets stay in pixels: 64 and 16.
     */
    public static void getTileOffset(Texture tilemap, int index, boolean normalize, Vector2 dst) {
        float x = index * 16f;
        float mapWidth = tilemap.getWidth();
        float mapHeight = tilemap.getHeight();

        dst.x = x % mapWidth / (normalize ? mapWidth : 1f);
        dst.y = Mathf.floor(x / mapWidth) * 16f / (normalize ? mapHeight : 1f);
    }

    /**
     * Builds and caches a piece's geometry from its OBJ file, once per piece. Objects are sorted
     * by name prefix: Stud boxes become generated studs, Marker objects become markers, and Model
     * objects are appended into one geometry. Studs are merged after loading, and markers with
     * groups become bones that drive the skin indices. The result is cached even when the file
     * yields no geometry.
     */
    protected static void loadModelGeometry(Piece piece) {
        if (piece.cachedGeometry != null || piece.filename == null || piece instanceof ContinuousTrackPiece) {
            return;
        }

        final ArrayList<Geometry> studGeometries = new ArrayList<>(0);
        final Geometry modelGeometry = new Geometry();
        final ArrayList<Marker> markers = new ArrayList<>(0);

        OBJLoader.load(piece.helper.context, "models/model/" + piece.filename, new OBJLoader.OnObjectCreationListener() {

            @Override
            public Object3D onFinalizeObject(OBJParserState state, RawObject rawObject) {
                if (rawObject.name.startsWith("Stud")) {
                    Box3 box = new Box3().setFromArray(rawObject.vertices.toArray());
                    Vector3 size = box.getSize();
                    Vector3 center = box.getCenter();

                    // The stud grid comes from the Stud box's x and z extent and the piece's
                    // height; studs disabled gives null and the object is skipped.
                    Geometry geometry = piece.helper.createStudGeometry((short) size.x, piece.height, (short) size.z);

                    if (geometry == null) return null;

                    // The box centre is kept as the tag so mergeStudGeometries can raycast beneath
                    // it; only x and z are translated here because the stud height comes from
                    // createStudGeometry.
                    geometry.setTag(center);
                    geometry.translate(center.x, 0, center.z);
                    studGeometries.add(geometry);
                } else if (rawObject.name.startsWith("Marker")) {
                    markers.add(new Marker(rawObject.name, rawObject.vertices));
                } else if (rawObject.name.startsWith("Model")) {
                    rawObject.createGeometry(modelGeometry);

                    // Set for each Model object, so when a file has several, the last one decides
                    // the reflection material.
                    if (piece instanceof BaseModelPiece) {
                        ((BaseModelPiece) piece).setUseReflectionMaterial(rawObject.name.endsWith("Reflect"));
                    }
                }

                return null;
            }
        });

        mergeStudGeometries(modelGeometry, studGeometries);

        if (piece instanceof BaseModelPiece && !markers.isEmpty()) {
            Collections.sort(markers);

            ((BaseModelPiece) piece).setMarkers(markers);

            // Only markers with groups get a bone; after sorting they are numbered 0, 1, 2 and so
            // on in sorted order, and that number is both the bone index and the skin index.
            byte numSubmesh = 0;

            for (Marker marker : markers) {
                if (marker.groups != null) {
                    marker.boneIndex = numSubmesh++;
                }
            }

            if (numSubmesh > 0) {
                Bone[] bones = new Bone[numSubmesh];
                float[] skinIndices = new float[modelGeometry.groups.length()];
                // Group entries not claimed by any marker keep -1, meaning no bone.
                Arrays.fill(skinIndices, -1f);

                // One skin index per group entry; -1 means no bone.
                modelGeometry.skinIndices.setItemSize(1);
                modelGeometry.skinIndices.put(skinIndices);

                for (Marker marker : markers) {
                    if (marker.groups == null) continue;

                    for (int i = 0, l = modelGeometry.groups.length(); i < l; i++) {
                        if (ArrayUtils.contains(marker.groups, (byte) modelGeometry.groups.get(i))) {
                            modelGeometry.skinIndices.put(i, marker.boneIndex);

                            // For a merge marker, every vertex at the same position as a matched
                            // one takes over its group too.
                            if (marker.tag.equals("MERGE_GROUP")) {
                                mergeGroup(modelGeometry, i);
                            }
                        }
                    }

                    bones[marker.boneIndex] = new Bone();

                    // A marker without vertices places its bone at the marker centre; bones of
                    // other markers keep their default position.
                    if (marker.vertices == null) {
                        marker.getCenter(bones[marker.boneIndex].position);
                    }
                }

                modelGeometry.setBones(bones);
                modelGeometry.skinIndices.setNeedsUpdate(true);
            }
        }

        piece.cachedGeometry = modelGeometry;
    }

    /**
     * Returns the counterpart with the same base name and opposite mirrored flag among mirrorable
     * pieces. Failing that, returns the piece itself when it is already mirrored, cannot mirror,
     * or has an id of 10000 or more. Otherwise clones it with id + 10000, for example 42 to 10042,
     * and appends the clone so later calls find it.
     */
    public Piece getMirrorPieceFor(Piece piece) {
        String pieceName = piece.getName().replace("-mirrored", "");

        for (Piece otherPiece : pieces) {
            if (!otherPiece.canMirror() || !pieceName.equals(otherPiece.getName().replace("-mirrored", ""))) {
                continue;
            }

            if (piece.isMirrored() != otherPiece.isMirrored()) {
                return otherPiece;
            }
        }

        if (piece.isMirrored() || !piece.canMirror() || piece.id >= MAX_PIECE_ID) {
            return piece;
        }

        Piece mirrorPiece = piece.clone();
        mirrorPiece.type = mirrorPiece.type + "-mirrored";
        mirrorPiece.id = (short) (piece.id + MAX_PIECE_ID);
        pieces.add(mirrorPiece);

        return mirrorPiece;
    }

    /**
     * Reflects a view across the plane x = mirrorX: a collider at x = 130 with mirrorX 100 moves
     * to (130 - 100) * -1 + 100 = 70. Non-instanced decals are mirrored in world space and later
     * put back into the collider's new local space; instanced decals are mirrored in their own
     * space and then given the piece's new pose.
     */
    public static PieceView mirrorPiece(PieceView pieceView, float mirrorX) {
        Vector3 vector = new Vector3();

        if (pieceView.hasAttribute("decals")) {
            ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");

            for (Object3D decal : decals) {
                Geometry geometry = decal.getGeometry();

                for (int i = 0; i < geometry.vertices.count(); i++) {
                    vector.fromArrayBuffer(geometry.vertices, i);

                    if (!pieceView.useInstancedMesh) {
                        vector.transform(pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion);
                        vector.x = (vector.x - mirrorX) * -1 + mirrorX;
                    } else {
                        vector.x *= -1;
                    }

                    geometry.vertices.set(i, vector.x, vector.y, vector.z);
                }

                // Reflection reverses triangle winding, so the buffers are flipped and normals
                // recomputed after the vertices move.
                geometry.flipArrayBuffers();
                geometry.computeVertexNormals();
            }
        }

        pieceView.colliderMesh.position.x = (pieceView.colliderMesh.position.x - mirrorX) * -1 + mirrorX;
        // Copies are passed so onMirror can change the axes for this piece without touching the
        // shared Vector3 constants.
        Vector3 upAxis = Vector3.up.clone();
        Vector3 forwardAxis = Vector3.forward.clone();
        Vector3 rightAxis = Vector3.right.clone();

        pieceView.piece.onMirror(pieceView, upAxis, forwardAxis, rightAxis);

        Transform.mirrorQuaternion(pieceView.colliderMesh.quaternion, upAxis, forwardAxis, rightAxis);

        if (pieceView.hasAttribute("decals")) {
            ArrayList<Object3D> decals = (ArrayList<Object3D>) pieceView.getAttribute("decals");

            for (Object3D decal : decals) {
                if (!pieceView.useInstancedMesh) {
                    Transform.geometryToLocalSpace(pieceView.colliderMesh, decal.getGeometry());
                } else {
                    decal.position.copy(pieceView.colliderMesh.position);
                    decal.quaternion.copy(pieceView.colliderMesh.quaternion);
                }
            }
        }

        return pieceView;
    }

    public boolean isUseInstancedMesh() {
        // Instancing is reported only when enabled and the device supports GLES3.
        return useInstancedMesh && GLCapabilities.supportsGLES3;
    }

    public void setUseInstancedMesh(boolean useInstancedMesh) {
        this.useInstancedMesh = useInstancedMesh;
    }

    /**
     * One instanced mesh per type key built in addToScene; all views with the same key share its
     * geometry and material.
     */
    private final ArrayAssoc<InstancedMesh> instancedMeshes = new ArrayAssoc<>();
    /**
     * Sub meshes queued by deferred addToScene calls, per type key, until addPendingMeshesToScene.
     */
    private final ArrayAssoc<ArrayList<SubMesh>> pendingSubMeshes = new ArrayAssoc<>();
    private Object3D scene;
    private boolean useInstancedMesh = true;

    /**
     * Builds the shared mesh for a type key from the first view that needs it. The key already
     * separates texture bricks by transparency, models by file and transformables by textured or
     * plain, so the material set up from this view suits every view later keyed the same way.
     */
    private void createInstancedMesh(String type, PieceView pv) {
        InstancedMeshMaterial material = new InstancedMeshMaterial();
        material.setShading(Material.Shading.GOURAUD);
        material.setSpecularColor(0x606060);
        material.setShininess(30);

        if (pv.piece instanceof TextureBrickPiece) {
            material.setSpecularColor(0x303030);
            material.setTransparent(((TextureBrickPiece) pv.piece).isTransparent());
            material.setTexture(bricksTexture);
        } else if (pv.piece instanceof ModelPiece) {
            ModelPiece modelPiece = (ModelPiece) pv.piece;

            if (modelPiece.colors != null) {
                material.setColors(parseColors(modelPiece.colors, new int[]{0xffffff}));
            }

            if (!modelPiece.isBackfaceCulling()) {
                material.setFaceCulling(Material.FaceCulling.NONE);
            }
        } else if (pv.piece instanceof TransformablePiece) {
            ContentValues config = (ContentValues) pv.getAttribute("config");

            // A positive tex_id means a tilemap texture; otherwise the mesh stays untextured and
            // sub meshes carry a color.
            if (config.getInt("tex_id") > 0) {
                material.setTexture(tilemapTexture);
                material.setTileRepeat(true);
                material.setPrecision(Material.Precision.HIGHP);
            }
        }

        InstancedGeometry geometry = new InstancedGeometry(pv.piece.getGeometry());
        InstancedMesh instancedMesh = new InstancedMesh(geometry, material);
        instancedMesh.setCullDistanceIndex(1);
        instancedMeshes.put(type, instancedMesh);
        scene.addChild(instancedMesh);
    }

    /**
     * Adds a view either as its own mesh or as a sub mesh of the shared instanced mesh for its
     * key. A transformable box with tex_id 3 gets key "transformable-box-texture". With useDefer,
     * the sub mesh is queued and pv.subMeshId stays unset until addPendingMeshesToScene. Decals
     * are attached before either path.
     */
    public void addToScene(PieceView pv, boolean useDefer) {
        DecalUtils.addTo(pv);

        Piece piece = pv.piece;

        if (pv.useInstancedMesh) {
            Object3D colliderMesh = pv.colliderMesh;
            Vector2 offset = new Vector2();
            Vector3 scale;
            String type = piece.type;

            if (pv.hasAttribute("scale")) {
                scale = (Vector3) pv.getAttribute("scale");
            } else {
                scale = new Vector3(1, 1, 1);
            }

            if (piece instanceof TextureBrickPiece) {
                TextureBrickPiece textureBrickPiece = (TextureBrickPiece) piece;
                getTileOffset(bricksTexture, textureBrickPiece.getTileIndex(), offset);
                type += textureBrickPiece.isTransparent() ? "-transparent" : "";
            } else if (piece instanceof ModelPiece) {
                type += "-" + piece.filename;
            } else if (piece instanceof TransformablePiece) {
                ContentValues config = (ContentValues) pv.getAttribute("config");
                // getScale writes the config's scale into the vector passed in, which replaces the
                // default or attribute scale used for the sub mesh.
                type += "-" + (config.getInt("tex_id") > 0 ? "texture" : "color");
                ((TransformablePiece) piece).getScale(config, scale);

                // We need to update offset per sub mesh according to texture index.
                getTileOffset(tilemapTexture, config.getInt("tex_id"), offset);
            }

            if (!instancedMeshes.containsKey(type)) {
                createInstancedMesh(type, pv);
            }

            InstancedMesh instancedMesh = instancedMeshes.get(type);

            // Textured meshes take each sub mesh's tile offset; untextured ones take the view's
            // first color.
            boolean isTextureMaterial = ((MeshMaterial) instancedMesh.getMaterial()).getTexture() != null;

            if (!useDefer) {
                if (isTextureMaterial) {
                    pv.subMeshId = instancedMesh.addSubMesh(offset, colliderMesh.position, colliderMesh.quaternion, scale);
                } else {
                    pv.subMeshId = instancedMesh.addSubMesh(pv.colors[0], colliderMesh.position, colliderMesh.quaternion, scale);
                }
                DecalUtils.updateTransform(pv);
            } else {
                if (!pendingSubMeshes.containsKey(type)) {
                    pendingSubMeshes.put(type, new ArrayList<>());
                }

                SubMesh subMesh;

                if (isTextureMaterial) {
                    subMesh = new SubMesh(offset, colliderMesh.position, colliderMesh.quaternion, scale);
                } else {
                    subMesh = new SubMesh(pv.colors[0], colliderMesh.position, colliderMesh.quaternion, scale);
                }

                // The tag lets addPendingMeshesToScene hand the final sub mesh id back to this
                // view.
                subMesh.setTag(pv);

                pendingSubMeshes.get(type).add(subMesh);
            }

            pv.instancedMesh = instancedMesh;

            // Dropping the view mesh is what removeFromScene later checks to take the instanced
            // path.
            if (pv.viewMesh != null) {
                pv.viewMesh.remove();
                pv.viewMesh = null;
            }
        } else {
            scene.addChild(pv.viewMesh);
        }
    }

    public void addToScene(PieceView pv) {
        addToScene(pv, false);
    }

    /**
     * Takes the view out of its instanced mesh when it has no view mesh, otherwise removes the
     * view mesh. Clearing the collider tag makes isPiece false for it afterwards.
     */
    public void removeFromScene(PieceView pv) {
        DecalUtils.removeFrom(pv);

        if (pv.viewMesh == null && pv.instancedMesh != null) {
            pv.instancedMesh.removeSubMesh(pv.subMeshId);
        } else if (pv.viewMesh != null) {
            pv.viewMesh.remove();
        }

        pv.colliderMesh.setTag(null);
    }

    /**
     * Adds each key's queued sub meshes in one call, then copies every assigned id back to its
     * view and updates its decals. Every queued key has a mesh, because addToScene creates it
     * before queuing and clearing the meshes also clears the queue.
     */
    public void addPendingMeshesToScene() {
        for (String type : pendingSubMeshes) {
            ArrayList<SubMesh> subMeshes = pendingSubMeshes.get(type);
            InstancedMesh instancedMesh = instancedMeshes.get(type);
            instancedMesh.addSubMeshes(subMeshes);

            for (SubMesh subMesh : subMeshes) {
                PieceView piece = (PieceView) subMesh.getTag();
                piece.subMeshId = subMesh.getId();
                DecalUtils.updateTransform(piece);

                subMesh.setTag(null);
            }
        }

        pendingSubMeshes.clear();
    }

    /**
     * Empties every instanced mesh and drops queued sub meshes; with removeAll the meshes are also
     * forgotten, so the next addToScene builds new ones.
     */
    public void clearInstancedMeshes(boolean removeAll) {
        pendingSubMeshes.clear();

        for (int i = 0, l = instancedMeshes.size(); i < l; i++) {
            instancedMeshes.valueAt(i).clear();
        }

        if (removeAll) {
            instancedMeshes.clear();
        }
    }

    public void clearInstancedMeshes() {
        clearInstancedMeshes(false);
    }

    public Object3D getScene() {
        return scene;
    }

    public void setScene(Object3D scene) {
        this.scene = scene;
    }

    /**
     * Matches the type string exactly, so mirrored variants ending in "-mirrored" are not affected
     * unless that type is passed.
     */
    public static void setPiecesVisibleByType(MainActivity activity, String type, boolean visible) {
        for (Object3D object : activity.objects) {
            if (!isPiece(object)) continue;

            PieceView pv = (PieceView) object.getTag();

            if (pv.piece.getType().equals(type)) {
                pv.setVisible(visible);
            }
        }
    }

    /**
     * Returns null for an empty list; on equal distances the earlier view wins.
     */
    public static PieceView findClosestPiece(Vector3 position, ArrayList<PieceView> pieces) {
        PieceView closestPiece = null;
        float minDistance = Float.MAX_VALUE;

        for (PieceView pv : pieces) {
            float distance = position.distanceTo(pv.colliderMesh.position);

            if (distance < minDistance) {
                minDistance = distance;
                closestPiece = pv;
            }
        }

        return closestPiece;
    }

    /**
     * Counts the pieces reachable through "connectedPieces" links, not counting the start piece.
     * With A linked to B and B linked to A and C, A counts B plus B's count of 1 for C, giving 2.
     */
    public static int countConnectedPieces(PieceView pv) {
        return countConnectedPieces(pv, new ArrayIntSet());
    }

    private static int countConnectedPieces(PieceView pv, ArrayIntSet visitedNodes) {
        // Marked on entry, so cycles and pieces reachable by two paths are each counted only once.
        visitedNodes.put(pv.colliderMesh.id);

        if (!pv.hasAttribute("connectedPieces")) {
            return 0;
        }

        ArrayList<PieceView> connectedPieces = (ArrayList<PieceView>) pv.getAttribute("connectedPieces");
        int totalCount = 0;

        for (PieceView connectedPiece : connectedPieces) {
            if (visitedNodes.contains(connectedPiece.colliderMesh.id) || connectedPiece == pv) continue;

            totalCount += countConnectedPieces(connectedPiece, visitedNodes) + 1;
        }

        return totalCount;
    }

    /**
     * Uses index both for the group entry and for the vertex, so groups are stored per vertex.
     * Every other vertex at nearly the same position takes the group of vertex index; each call
     * scans all vertices.
     */
    private static void mergeGroup(Geometry modelGeometry, int index) {
        float x = modelGeometry.vertices.getX(index);
        float y = modelGeometry.vertices.getY(index);
        float z = modelGeometry.vertices.getZ(index);
        float group = modelGeometry.groups.get(index);

        for (int i = 0, l = modelGeometry.groups.count(); i < l; i++) {
            if (i == index) {
                continue;
            }

            float x0 = modelGeometry.vertices.getX(i);
            float y0 = modelGeometry.vertices.getY(i);
            float z0 = modelGeometry.vertices.getZ(i);

            if (!Mathf.isAlmostEquals(x, x0) || !Mathf.isAlmostEquals(y, y0) || !Mathf.isAlmostEquals(z, z0)) {
                continue;
            }

            modelGeometry.groups.put(i, group);
        }
    }

    /**
     * Pieces at least one cell wide and deep get an 8-unit bevel, anything thinner 4; 32 by 16
     * gives 4.
     */
    protected static short getBevelSize(short width, short depth) {
        return width >= SCALE && depth >= SCALE ? STUD_HEIGHT : 4;
    }
}
