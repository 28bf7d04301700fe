/*
 * Creates, shows, moves and saves the stickers of a piece view, kept in its "decals" list. stick
 * and fromJSONArray build a transparent textured mesh tagged with the sticker id, whose geometry
 * lies in the collider's local space. attach then parents it to the view mesh or, for an instanced
 * view, puts it straight in the scene with the collider's position and rotation; updateTransform
 * must repeat that whenever the collider moves. toJSONArray and fromJSONArray round-trip vertices
 * and UVs by id. getStickers lists the ids found in the assets.
 */
package com.pelmerio.drawbricks.app;

import android.content.Context;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.piece.PieceView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Stickers stuck on pieces. A piece's decals are kept in its "decals" attribute as a list of
 * Object3D, each tagged with its sticker id.
 */
public final class DecalUtils {
    private static final String STICKER_DIR = "textures/sticker";
    private static final float SIZE = 32;
    /**
     * How far a decal stands off its face, so that it is drawn over it.
     */
    private static final float LIFT = 0.5f;

    private DecalUtils() {
    }

    /**
     * Shows the view's decals: under its view mesh, or in the scene at the collider's place when
     * the view is drawn by an instanced mesh.
     */
    public static void addTo(PieceView pieceView) {
        // Views without the attribute are skipped, since getDecals would return null for them.
        if (!pieceView.hasAttribute("decals")) return;
        for (Object3D decal : getDecals(pieceView)) attach(pieceView, decal);
    }

    public static void removeFrom(PieceView pieceView) {
        if (!pieceView.hasAttribute("decals")) return;
        for (Object3D decal : getDecals(pieceView)) decal.remove();
    }

    /**
     * Moves the decals of an instanced view to its collider; others follow their view mesh.
     */
    public static void updateTransform(PieceView pieceView) {
        if (!pieceView.hasAttribute("decals") || !pieceView.useInstancedMesh) return;
        for (Object3D decal : getDecals(pieceView)) {
            // Only position and rotation are copied, which matches the collider-local geometry.
            decal.position.copy(pieceView.colliderMesh.position);
            decal.quaternion.copy(pieceView.colliderMesh.quaternion);
        }
    }

    /**
     * Each decal as {"id": sticker id, "v": its vertices in the piece's space, "uv": its UVs}.
     */
    public static JSONArray toJSONArray(PieceView pieceView) {
        JSONArray json = new JSONArray();
        // If a put fails, the array keeps the decals written before it.
        try {
            for (Object3D decal : getDecals(pieceView)) {
                Geometry geometry = decal.getGeometry();
                json.put(new JSONObject().put("id", decal.getTag())
                        .put("v", geometry.vertices.toJSONArray())
                        .put("uv", geometry.uvs.toJSONArray()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Gives the view the decals of json, shown once the view is added to the scene.
     */
    public static void fromJSONArray(PieceView pieceView, JSONArray decals) {
        // If an entry fails to parse, the decals read before it are still stored.
        ArrayList<Object3D> list = new ArrayList<>(decals.length());
        try {
            for (int i = 0; i < decals.length(); i++) {
                JSONObject json = decals.getJSONObject(i);
                Geometry geometry = new Geometry();
                geometry.vertices.fromJSONArray(json.getJSONArray("v"));
                geometry.uvs.fromJSONArray(json.getJSONArray("uv"));
                // Normals are not saved, so they are rebuilt from the vertices.
                geometry.computeVertexNormals();
                list.add(createDecal(pieceView, json.getString("id"), geometry));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Decals are not attached here; addTo shows them once the view is in the scene.
        pieceView.setAttribute("decals", list);
    }

    /**
     * Sticks a SIZE square of the sticker on the placed view, centred on the world point and
     * facing normal, the image upright on walls and its top away from +z on floors.
     */
    public static void stick(PieceView pieceView, String stickerId, Vector3 point, Vector3 normal) {
        Object3D frame = new Object3D();
        // Lifts the centre off the face along normal. With point (0,10,0) and unit normal (0,1,0)
        // the centre lands at (0,10.5,0).
        frame.position.copy(normal).multiply(LIFT).add(point);
        // A normal near ±y is almost parallel to up, which would leave the turn undefined, so back
        // serves as the up hint on floors and ceilings.
        frame.quaternion.lookAt(normal, Math.abs(normal.y) > 0.9f ? Vector3.back : Vector3.up);
        frame.updateMatrix();
        // The plane is built around the origin, then moved into world space at the frame.
        Geometry geometry = new PlaneGeometry(SIZE, SIZE).toNonIndexed().applyMatrix4(frame.matrix);
        // Turns the world-space geometry into the collider's local space, using the collider's
        // transform as it stands now. The view mesh and updateTransform both rely on that space.
        Transform.geometryToLocalSpace(pieceView.colliderMesh, geometry);

        Object3D decal = createDecal(pieceView, stickerId, geometry);
        // The list is created on the first sticker.
        if (!pieceView.hasAttribute("decals")) pieceView.setAttribute("decals", new ArrayList<Object3D>());
        getDecals(pieceView).add(decal);
        attach(pieceView, decal);
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<Object3D> getDecals(PieceView pieceView) {
        return (ArrayList<Object3D>) pieceView.getAttribute("decals");
    }

    private static Object3D createDecal(PieceView pieceView, String stickerId, Geometry geometry) {
        Context context = pieceView.piece.helper.context;
        // The texture path is the folder plus the id plus ".png": "star" reads
        // textures/sticker/star.png.
        MeshMaterial material = new MeshMaterial(new Texture(context, STICKER_DIR + "/" + stickerId + ".png"));
        // Transparent, so the PNG's clear pixels let the face show through.
        material.setTransparent(true);
        Mesh decal = new Mesh(geometry, material);
        decal.setTag(stickerId);
        return decal;
    }

    private static void attach(PieceView pieceView, Object3D decal) {
        if (pieceView.useInstancedMesh) {
            // An instanced view has its decal placed in the scene and given the collider's
            // transform by hand.
            pieceView.piece.helper.getScene().addChild(decal);
            decal.position.copy(pieceView.colliderMesh.position);
            decal.quaternion.copy(pieceView.colliderMesh.quaternion);
        } else {
            pieceView.viewMesh.addChild(decal);
        }
    }

    /**
     * The sticker ids: the PNG names in the sticker asset folder, without extension.
     */
    public static String[] getStickers(Context context) {
        try {
            String[] files = context.getAssets().list(STICKER_DIR);
            // A null listing gives no stickers.
            if (files == null) return new String[0];
            String[] ids = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                // "car.png" gives "car". replace removes ".png" wherever it occurs, and names
                // without it stay whole.
                ids[i] = files[i].replace(".png", "");
            }
            return ids;
        } catch (IOException e) {
            e.printStackTrace();
            return new String[0];
        }
    }
}
