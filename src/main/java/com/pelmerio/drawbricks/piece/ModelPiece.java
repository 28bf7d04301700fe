/*
 * Builds materials and meshes for pieces whose shape comes from a loaded model, and picks a
 * specialised piece subclass from a JSON description's filename prefix. getGeometry calls
 * PieceHelper.loadModelGeometry and returns the cachedGeometry field, and createMaterial relies on
 * that call having run before it reads the colors array. The colors, usePaletteTexture,
 * useReflectionMaterial and backfaceCulling fields together decide which material createMaterial
 * builds. copy carries the colors and the two material flags over to another instance. onDestroy
 * releases the material on the GL thread only when a palette texture was used.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.texture.DataTexture;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ModelPiece extends Piece class and is designed to represent pieces that are based on 3D models.
 */
public class ModelPiece extends Piece implements BaseModelPiece {

    /**
     * When true and the model defines colors, the parsed colors go into a DataTexture instead of
     * setColors; onDestroy also reads this flag to release the material.
     */
    protected boolean usePaletteTexture = false;
    /**
     * Color definitions for the model, set through setColors; null means the piece is drawn with a
     * single requested color.
     */
    protected Object[] colors;
    private boolean useReflectionMaterial = false;
    private boolean backfaceCulling = true;

    public ModelPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public Geometry getGeometry() {
        // Returns the cachedGeometry field after this call, so the helper must leave the model
        // geometry there.
        PieceHelper.loadModelGeometry(this);
        return cachedGeometry;
    }

    @Override
    public Material createMaterial(int... colors) {
        getGeometry(); // Ensures that colors are defined.
        Material material;
        if (this.colors != null) {
            // Replaces the requested colors with the result of combining the model's own color
            // definitions with them.
            colors = PieceHelper.parseColors(this.colors, colors);
            if (useReflectionMaterial) {
                material = createReflectionMaterial(colors);
            } else {
                // Built without colors, because the palette texture or setColors below supplies
                // them.
                material = super.createMaterial();
                if (usePaletteTexture) {
                    ((MeshMaterial) material).setTexture(DataTexture.fromColors(16, colors));
                } else {
                    material.setColors(colors);
                }
            }
        } else {
            // Current color is a single color.
            if (useReflectionMaterial) {
                // Only the first requested color is used here, so at least one color must be
                // passed or colors[0] throws ArrayIndexOutOfBoundsException.
                material = createReflectionMaterial(colors[0]);
            } else {
                material = super.createMaterial(colors[0]);
            }
        }
        // Applied after every branch, so reflection and palette materials also lose culling when
        // backfaceCulling is false.
        if (!backfaceCulling) {
            material.setFaceCulling(Material.FaceCulling.NONE);
        }
        return material;
    }

    @Override
    public void setColors(Object[] colors) {
        this.colors = colors;
    }

    @Override
    public void setUseReflectionMaterial(boolean useReflectionMaterial) {
        this.useReflectionMaterial = useReflectionMaterial;
    }

    @Override
    public Mesh createMesh(Material material) {
        Geometry geometry = getGeometry();
        // Any skin index or skin weight turns the result into a SkinnedMesh, which gets cull
        // distance index 1 instead of the base mesh.
        if (!geometry.skinIndices.isEmpty() || !geometry.skinWeights.isEmpty()) {
            SkinnedMesh mesh = new SkinnedMesh(geometry, material);
            mesh.setCullDistanceIndex(1);
            return mesh;
        }
        return super.createMesh(material);
    }

    /**
     * Casts the base material to MeshGouraudMaterial, so the base class must return that type or a
     * ClassCastException follows. A single color is passed twice, so createReflectionMaterial(c)
     * ends in setColors(c, c).
     */
    public Material createReflectionMaterial(int... colors) {
        MeshGouraudMaterial material = (MeshGouraudMaterial) super.createMaterial(colors);
        material.setEnvironmentTexture(helper.getCubeReflectionTexture());
        material.setReflectivity(0.2f);
        if (colors.length > 1) {
            material.setColors(colors);
        } else {
            material.setColors(colors[0], colors[0]);
        }
        return material;
    }

    /**
     * The first matching filename prefix wins, so "vehicle_wheel_big" gives a VehicleWheelPiece. A
     * name with no listed prefix, or a JSONException from a missing required key, falls through to
     * a plain ModelPiece.
     */
    protected static ModelPiece getInstance(PieceHelper helper, JSONObject jsonObject) {
        try {
            String filename = jsonObject.getString("filename");
            if (filename.startsWith("continuous_track")) {
                ContinuousTrackPiece piece = new ContinuousTrackPiece(helper);
                if (jsonObject != null) {
                    // elementCount is required here: if it is missing, getInt throws and the JSON
                    // catch returns a plain ModelPiece. The byte cast wraps values outside
                    // -128..127.
                    piece.setElementCount((byte) jsonObject.getInt("elementCount"));
                    if (jsonObject.has("power")) {
                        piece.setPower((byte) jsonObject.getInt("power"));
                    }
                }
                return piece;
            } else if (filename.startsWith("vehicle_gun")) {
                String category = jsonObject == null ? null : jsonObject.getString("category");
                // An unknown category name makes valueOf throw IllegalArgumentException, which the
                // JSONException catch below does not handle.
                return new VehicleGunPiece(helper, VehicleGunPiece.Category.valueOf(category));
            } else if (filename.startsWith("vehicle_wheel")) {
                VehicleWheelPiece piece = new VehicleWheelPiece(helper);
                if (jsonObject != null) {
                    if (jsonObject.has("power")) {
                        piece.setPower((byte) jsonObject.getInt("power"));
                    }
                    if (jsonObject.has("engineForce")) {
                        piece.setEngineForce((short) jsonObject.getInt("engineForce"));
                        // When engineForce is given without power, power defaults to 10, so
                        // {"engineForce":500} gives power 10.
                        if (!jsonObject.has("power")) {
                            piece.setPower((byte) 10);
                        }
                    }
                }
                return piece;
            } else if (filename.startsWith("vehicle_engine")) {
                // Unlike the gun, the engine category is optional and defaults to
                // PROPELLER_ENGINE.
                String category = jsonObject == null ? null : jsonObject.optString("category", "PROPELLER_ENGINE");
                VehicleEnginePiece piece = new VehicleEnginePiece(helper, VehicleEnginePiece.Category.valueOf(category));
                if (jsonObject != null) {
                    if (jsonObject.has("power")) {
                        piece.setPower((byte) jsonObject.getInt("power"));
                    }
                    if (jsonObject.has("engineForce")) {
                        piece.setEngineForce((short) jsonObject.getInt("engineForce"));
                        if (!jsonObject.has("power")) {
                            piece.setPower((byte) 10);
                        }
                    }
                }
                return piece;
            } else if (filename.startsWith("motorcycle")) {
                return new VehiclePiece(helper);
            } else if (filename.startsWith("pinball_machine")) {
                return new PinballMachinePiece(helper);
            } else if (filename.startsWith("socket")) {
                return new SocketPiece(helper);
            } else if (filename.startsWith("chess_board")) {
                return new ChessBoardPiece(helper);
            } else if (filename.startsWith("horn")) {
                return new HornPiece(helper);
            } else if (filename.startsWith("foosball_table")) {
                return new FoosballTablePiece(helper);
            } else if (filename.startsWith("rotator")) {
                return new RotatorPiece(helper);
            } else if (filename.startsWith("hinge")) {
                return new HingePiece(helper);
            } else if (filename.startsWith("shock_absorber")) {
                return new ShockAbsorberPiece(helper);
            } else if (filename.startsWith("piston")) {
                return new PistonPiece(helper);
            } else if (filename.startsWith("semaphore")) {
                return new SemaphorePiece(helper);
            } else if (filename.startsWith("thruster")) {
                return new ThrusterPiece(helper);
            } else if (filename.startsWith("radio")) {
                return new RadioPiece(helper);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new ModelPiece(helper);
    }

    @Override
    public void setMarkers(ArrayList<Marker> markers) {
        this.markers = markers;
    }

    @Override
    public boolean isUseInstancedMesh() {
        // Needs an exact match on the filename without its extension, so "tree3" is instanced but
        // "tree2" or "rock3" is not, and the helper's own switch must also be on.
        String filenameWithoutExtension = getFilenameWithoutExtension();
        return helper.isUseInstancedMesh() && (filenameWithoutExtension.equals("tree3")
                || filenameWithoutExtension.equals("tree4") || filenameWithoutExtension.equals("tree5")
                || filenameWithoutExtension.equals("tree6") || filenameWithoutExtension.equals("cactus")
                || filenameWithoutExtension.equals("grass") || filenameWithoutExtension.equals("rock") ||
                filenameWithoutExtension.equals("rock2"));
    }

    @Override
    public boolean isCanConvertToDynamic() {
        String filenameWithoutExtension = getFilenameWithoutExtension();
        // Prefix match, broader than the instancing list: "tree2" or "rocky" can convert even
        // though they are not instanced.
        return filenameWithoutExtension.startsWith("tree") || filenameWithoutExtension.startsWith("cactus")
                || filenameWithoutExtension.startsWith("rock");
    }

    public void setBackfaceCulling(boolean backfaceCulling) {
        this.backfaceCulling = backfaceCulling;
    }

    public boolean isBackfaceCulling() {
        return backfaceCulling;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        // The source must be a ModelPiece or this cast throws.
        ModelPiece piece = (ModelPiece) source;

        // Clone gives the copy its own array, so replacing entries in one does not alter the
        // other, though the elements themselves are shared.
        colors = piece.colors != null ? piece.colors.clone() : null;
        backfaceCulling = piece.backfaceCulling;
        useReflectionMaterial = piece.useReflectionMaterial;

        return this;
    }

    @Override
    public void onDestroy(PieceView view) {
        // Only palette-texture materials are released here; other materials are left alone.
        if (usePaletteTexture) {
            GLView glView = helper.getGLView();
            // Without a GL view nothing is queued, so the material is not released.
            if (glView == null) return;
            // The material is released on the GL thread.
            glView.queueEvent(view.viewMesh.getMaterial()::onDestroy);
        }
    }
}
