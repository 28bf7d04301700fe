/*
 * Turns the pieces placed in the scene into one skinned, animated character model, writes it as
 * JSON to the app's temp folder, then opens a dialog that loads the file back and previews it.
 * export walks the scene's piece views and bakes each piece and its stickers into one vertex list
 * using their poses. It gives every vertex the bone index named by the piece's "bone" attribute,
 * and builds either a color table or a texture atlas. It then scales the model to the height of
 * the matching character piece. parseAnimations places bone pivots, sets parents and builds
 * keyframe animations from a bundled JSON resource chosen by the building's "animation" key. Any
 * exception in export makes it return false, with an alert when the exception carries a message.
 */
package com.pelmerio.drawbricks.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.exporters.JSONExporter;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.SphereGeometry;
import com.pelmerio.bricks3dengine.helpers.GridHelper;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.SkinnedMesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.building.Building;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the file manager and the building description read once at construction; each export
 * call rebuilds everything else from the live scene.
 */
@SuppressWarnings("ConstantConditions")
public class CharacterExporter {

    /**
     * Source of the activity, the current file and the temp directory used throughout.
     */
    private final FileManager fileManager;
    /**
     * Building metadata for the open file: its "name" picks the character piece and the output
     * filename, and its "animation" picks the animation list in the bundled resource.
     */
    private final JSONObject buildingJSONObject;

    /**
     * Reads the building metadata at once, so the file manager's current file must be set before
     * an exporter is created.
     */
    public CharacterExporter(FileManager fileManager) {
        this.fileManager = fileManager;
        this.buildingJSONObject = Building.getBuildingJSONObject(fileManager.activity,
                fileManager.currentFile.getName());
    }

    /**
     * Re-expresses bone transforms relative to their parent, one level at a time. For each bone
     * whose parent index equals parentIndex, every bone naming it as parent has its position and
     * quaternion converted against that bone's current position and quaternion. The method then
     * recurses with that bone as the new parent. The first call passes -1, so it starts from bones
     * whose parent index is -1. Recursion happens only when at least one child was converted, so
     * leaf bones end the descent.
     */
    private static void updateBonesTransform(int parentIndex, Bone[] bones) {
        for (int boneIndex = 0; boneIndex < bones.length; boneIndex++) {
            Bone bone = bones[boneIndex];
            if (bone.getParentIndex() == parentIndex) {
                boolean updated = false;
                for (Bone childBone : bones) {
                    if (childBone.getParentIndex() == boneIndex) {
                        Transform.worldPointToLocal(bone.position, bone.quaternion, childBone.position);
                        Transform.worldQuaternionToLocal(bone.quaternion, childBone.quaternion);
                        updated = true;
                    }
                }
                if (updated) {
                    updateBonesTransform(boneIndex, bones);
                }
            }
        }
    }

    /**
     * Places every bone at a pivot derived from the vertices skinned to it, wires the fixed parent
     * hierarchy, converts transforms to local space and builds looping animations. Each bone's tag
     * is set to the size of its part, so animation offsets can be scaled to it. The geometry must
     * already carry its bones and one skin index per vertex. hasBody tells whether a real Body
     * part exists, which changes where the Head pivot goes.
     */
    private void parseAnimations(Geometry geometry, boolean hasBody) throws JSONException {
        ArrayList<Animation> animations = new ArrayList<>();
        int verticesCount = geometry.vertices.count();
        Bone[] bones = geometry.getBones();
        Vector3 position = new Vector3();
        // Maps the names of bones that can act as parents to their index; filled in the first loop
        // and read when parents are assigned.
        ArrayAssoc<Short> bonesIndices = new ArrayAssoc<>();

        for (short boneIndex = 0; boneIndex < bones.length; boneIndex++) {
            Bone bone = bones[boneIndex];
            String boneName = bone.getName();

            // Save upper level bone indices.
            if (StringUtils.equalsAny(boneName, "Body", "UpperLegR1", "UpperLegL1", "UpperLegR2", "UpperLegL2",
                    "UpperArmL", "UpperArmR")) {
                bonesIndices.put(boneName, boneIndex);
            }

            // The Body pivot uses the bounding box of the whole geometry, not only its own
            // vertices, so a Body bone with no vertices still gets a position and size.
            if (boneName.equals("Body")) {
                // The boundingBox center does not have the body on the floor, to solve this
                // case, the bone is repositioned on the offset center in the keyframes.
                Box3 boundingBox = geometry.getBoundingBox();
                boundingBox.getCenter(bone.position);
                bone.setTag(boundingBox.getSize());
            } else {
                // Box around only the vertices whose skin index equals this bone; position is a
                // scratch vector refilled for each vertex.
                Box3 boundingBox = new Box3();
                for (int i = 0; i < verticesCount; i++) {
                    // noinspection ObjectEquality
                    if (geometry.skinIndices.get(i) == boneIndex) {
                        boundingBox.expand(position.fromArrayBuffer(geometry.vertices, i));
                    }
                }

                // Repositions the bone to the center of the bounding box.
                boundingBox.getCenter(bone.position);
                bone.setTag(boundingBox.getSize());

                // Corrects the bone position according to the size of each part
                // of the body to fit the anime keyframes correctly.
                if (StringUtils.equalsAny(boneName, "UpperLegR1", "UpperLegL1", "UpperLegR2", "UpperLegL2",
                        "LegR1", "LegL1", "LegR2", "LegL2", "ArmL", "ArmR")) {
                    // Limbs pivot at the top of their part: the box is rebuilt from vertices
                    // within 0.00001 of the highest y, and its center becomes the pivot. The
                    // margin keeps top-face vertices despite float rounding; for a leg spanning y
                    // 0 to 10, only vertices with y >= 9.99999 are kept.
                    float yMax = boundingBox.max.y - 0.00001f;
                    boundingBox.makeEmpty();
                    for (int i = 0; i < verticesCount; i++) {
                        // noinspection ObjectEquality
                        if (geometry.skinIndices.get(i) == boneIndex && geometry.vertices.getY(i) >= yMax) {
                            boundingBox.expand(position.fromArrayBuffer(geometry.vertices, i));
                        }
                    }
                    boundingBox.getCenter(bone.position);
                } else if (boneName.equals("UpperArmR")) {
                    // The right upper arm pivots on its face with the largest x: a first pass
                    // finds the maximum x of its vertices, a second keeps those at that x (within
                    // 0.00001) and centers the pivot on them.
                    float xMax = -Float.MAX_VALUE;
                    for (int i = 0; i < verticesCount; i++) {
                        // noinspection ObjectEquality
                        if (geometry.skinIndices.get(i) == boneIndex && geometry.vertices.getX(i) > xMax) {
                            xMax = geometry.vertices.getX(i);
                        }
                    }
                    xMax -= 0.00001f;
                    boundingBox.makeEmpty();
                    for (int i = 0; i < verticesCount; i++) {
                        // noinspection ObjectEquality
                        if (geometry.skinIndices.get(i) == boneIndex && geometry.vertices.getX(i) >= xMax) {
                            boundingBox.expand(position.fromArrayBuffer(geometry.vertices, i));
                        }
                    }
                    boundingBox.getCenter(bone.position);
                } else if (boneName.equals("UpperArmL")) {
                    // Mirror of the right arm: the pivot is centered on the vertices at the
                    // smallest x.
                    float xMin = Float.MAX_VALUE;
                    for (int i = 0; i < verticesCount; i++) {
                        // noinspection ObjectEquality
                        if (geometry.skinIndices.get(i) == boneIndex && geometry.vertices.getX(i) < xMin) {
                            xMin = geometry.vertices.getX(i);
                        }
                    }
                    xMin += 0.00001f;
                    boundingBox.makeEmpty();
                    for (int i = 0; i < verticesCount; i++) {
                        // noinspection ObjectEquality
                        if (geometry.skinIndices.get(i) == boneIndex && geometry.vertices.getX(i) <= xMin) {
                            boundingBox.expand(position.fromArrayBuffer(geometry.vertices, i));
                        }
                    }
                    boundingBox.getCenter(bone.position);
                } else if (boneName.equals("Head") && hasBody) {
                    // With a real body the head pivots at the bottom of its box, keeping x and z
                    // from the center; without one it stays at the center.
                    bone.position.y = boundingBox.min.y;
                } else if (boneName.equals("Tail")) {
                    // The tail pivots at the bottom y and the largest z of its box.
                    bone.position.y = boundingBox.min.y;
                    bone.position.z = boundingBox.max.z;
                }
            }
        }

        // Set bone's parent index, bones without parent will keep the world position.
        for (Bone bone : bones) {
            String boneName = bone.getName();
            if (!boneName.equals("Body")) {
                bone.setParentIndex(bonesIndices.get("Body"));
                if (boneName.equals("ArmL") && bonesIndices.containsKey("UpperArmL")) {
                    bone.setParentIndex(bonesIndices.get("UpperArmL"));
                } else if (boneName.equals("ArmR") && bonesIndices.containsKey("UpperArmR")) {
                    bone.setParentIndex(bonesIndices.get("UpperArmR"));
                } else if (boneName.equals("LegL1") && bonesIndices.containsKey("UpperLegL1")) {
                    bone.setParentIndex(bonesIndices.get("UpperLegL1"));
                } else if (boneName.equals("LegL2") && bonesIndices.containsKey("UpperLegL2")) {
                    bone.setParentIndex(bonesIndices.get("UpperLegL2"));
                } else if (boneName.equals("LegR1") && bonesIndices.containsKey("UpperLegR1")) {
                    bone.setParentIndex(bonesIndices.get("UpperLegR1"));
                } else if (boneName.equals("LegR2") && bonesIndices.containsKey("UpperLegR2")) {
                    bone.setParentIndex(bonesIndices.get("UpperLegR2"));
                }
            }
        }

        // Update bones "position" and "quaternion" setting the local transform.
        updateBonesTransform(-1, bones);

        // Create anime according to animation data.
        JSONObject animeJSONObject = FileUtils.readJSONObjectFile(fileManager.activity, R.raw.character_animations);
        // The building's "animation" value names the array of animations to use; a missing key
        // throws JSONException, which export turns into a false result.
        JSONArray animationsJSONArray = animeJSONObject.getJSONArray(buildingJSONObject.getString("animation"));
        for (int i = 0; i < animationsJSONArray.length(); i++) {
            JSONObject animationJSONObject = animationsJSONArray.getJSONObject(i);
            Animation animation = new Animation();

            animation.setName(animationJSONObject.getString("name"));
            animation.setLoop(true);
            animation.setDuration((float) animationJSONObject.getDouble("duration"));

            JSONObject bonesJSONObject = animationJSONObject.getJSONObject("bones");
            ArrayList<AnimationObject> animationObjects = new ArrayList<>();
            // Only bones listed under "bones" for this animation get an animation object, indexed
            // by the bone's position in the geometry's bone array; other bones get no keyframes.
            for (int boneIndex = 0; boneIndex < bones.length; boneIndex++) {
                Bone bone = bones[boneIndex];
                String boneName = bone.getName();
                if (bonesJSONObject.has(boneName)) {
                    AnimationObject animationObject = new AnimationObject();
                    animationObject.setIndex(boneIndex);

                    ArrayList<AnimationKeyframe> keyframesArray = new ArrayList<>();
                    JSONArray keyframesJSONArray = bonesJSONObject.getJSONArray(boneName);
                    for (int j = 0; j < keyframesJSONArray.length(); j++) {
                        JSONObject keyframeJSONObject = keyframesJSONArray.getJSONObject(j);
                        AnimationKeyframe keyframe = new AnimationKeyframe();

                        // Each keyframe starts from the bone's local rest transform, so a keyframe
                        // without rotation or offset holds that pose.
                        keyframe.position.copy(bone.position);
                        keyframe.quaternion.copy(bone.quaternion);
                        keyframe.scale.copy(bone.scale);
                        keyframe.setTime((float) keyframeJSONObject.getDouble("time"));

                        if (keyframeJSONObject.has("rotation")) {
                            JSONArray rotationJSONArray = keyframeJSONObject.getJSONArray("rotation");
                            // Rotation comes as three integer angles in degrees, converted to
                            // radians; it replaces the rest quaternion instead of being combined
                            // with it.
                            float pitch = Mathf.toRadians(rotationJSONArray.getInt(0));
                            float yaw = Mathf.toRadians(rotationJSONArray.getInt(1));
                            float roll = Mathf.toRadians(rotationJSONArray.getInt(2));
                            keyframe.quaternion.setFromEulerAngles(pitch, yaw, roll);
                        }

                        if (keyframeJSONObject.has("offset")) {
                            // The offset is relative to the part size stored as the bone tag: each
                            // component is multiplied by the matching size component and added to
                            // the rest position. Offset (0, 0.5, 0) on a part 4 units tall moves
                            // the bone up by 2.
                            Vector3 size = (Vector3) bone.getTag();
                            Vector3 offset = new Vector3().fromJSONArray(keyframeJSONObject.getJSONArray("offset"));
                            keyframe.position.add(offset.multiply(size));
                        }

                        keyframe.setUseQuaternion(true);
                        keyframe.setUsePosition(true);
                        keyframesArray.add(keyframe);
                    }

                    animationObject.setKeyframes(keyframesArray.toArray(new AnimationKeyframe[0]));
                    animationObjects.add(animationObject);
                }
            }

            animation.setAnimationObjects(animationObjects.toArray(new AnimationObject[0]));
            animations.add(animation);
        }

        geometry.setAnimations(animations.toArray(new Animation[0]));
    }

    /**
     * Looks for the character piece whose filename, without ".json", equals the building name. A
     * JSON error is only printed. If no piece matches, or the match reports height 0, the method
     * throws, and export shows that message in an alert.
     */
    private int getCharacterHeight() {
        int height = 0;

        try {
            String characterName = buildingJSONObject.getString("name");
            for (Piece piece : fileManager.activity.getPieceHelper().getPieces()) {
                if (piece instanceof CharacterPiece) {
                    String name = piece.getFilename().replace(".json", "");
                    if (name.equals(characterName)) {
                        height = piece.getHeight();
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (height == 0) {
            throw new RuntimeException("Error on get character height! You must to add the character specs " +
                    "in pieces.json.");
        }

        return height;
    }

    /**
     * Runs the whole export. It returns true after the file is written and the preview is posted
     * to the UI thread, and false after any exception. Instanced meshes are switched off while
     * pieces are read, and the finally block restores the old setting whatever the outcome.
     */
    public boolean export() {
        MainActivity activity = fileManager.activity;
        PieceHelper pieceHelper = activity.getPieceHelper();
        boolean useInstancedMesh = pieceHelper.isUseInstancedMesh();

        try {
            Scene scene = activity.getScene();
            // Scene matrices are updated before any decal world pose is read below.
            scene.updateMatrix();
            pieceHelper.setUseInstancedMesh(false);

            // Each piece vertex adds one entry to all four lists. Sticker vertices add no color
            // index, so groupIndicesArray falls behind the others once a sticker is added.
            final ArrayList<Vector3> verticesArray = new ArrayList<>();
            final ArrayList<Vector2> uvsArray = new ArrayList<>();
            final FloatList groupIndicesArray = new FloatList();
            final FloatList skinIndicesArray = new FloatList();
            // One scratch matrix, recomposed for each piece and each decal just before their
            // vertices are transformed.
            final float[] matrix = Matrix4.getInstance();

            // The color table will be generated.
            LinkedHashSet<Integer> colorArray = new LinkedHashSet<>();
            ArrayAssoc<Integer> imagesIndices = new ArrayAssoc<>();
            boolean containsSticker = false;
            final float texWidth = 512;
            // 512 / 16 * 4 + 24 = 152: a 24-pixel strip of 24x24 color swatches on top, then a row
            // of 128x128 sticker cells from y 24, four of them across the 512-pixel width.
            final float texHeight = (texWidth / 16 * 4) + 24;
            Bitmap textureImage = Bitmap.createBitmap((int) texWidth, (int) texHeight, Bitmap.Config.ARGB_8888);
            Canvas textureCanvas = new Canvas(textureImage);
            // Same density as the sticker bitmaps decoded below (inDensity 240), so drawBitmap
            // draws them at pixel size.
            textureCanvas.setDensity(240);
            boolean containsBody = false;

            // We need to get the potential used bones for the animation. The bone information of
            // each piece will be obtained from the attribute in PieceView ("bone").
            ArrayList<Bone> bones = new ArrayList<>();

            // Get pieces information in the scene.
            for (Object3D object : activity.objects) {
                if (PieceHelper.isPiece(object)) {
                    PieceView pieceView = ((PieceView) object.getTag());
                    // Only a piece's first color is used.
                    colorArray.add(pieceView.colors[0]);

                    // Pieces without a "bone" attribute all share one bone under the same name.
                    String boneName = "";
                    if (pieceView.hasAttribute("bone")) {
                        boneName = pieceView.getAttribute("bone").toString();
                    }

                    if (boneName.equals("Body")) {
                        containsBody = true;
                    }

                    int boneIndex = -1;
                    // Linear search by name; a name not found yet gets a new bone appended below.
                    for (int i = 0, length = bones.size(); i < length; i++) {
                        if (bones.get(i).getName().equals(boneName)) {
                            boneIndex = i;
                            break;
                        }
                    }

                    if (boneIndex == -1) {
                        Bone bone = new Bone();
                        bone.setName(boneName);
                        boneIndex = bones.size();
                        bones.add(bone);
                    }

                    // We must first configure the piece with "config" that the user has saved,
                    // geometry creation is based on the current state of the piece.
                    if (pieceView.piece instanceof ConfigurablePiece) {
                        ((ConfigurablePiece) pieceView.piece).saveState()
                                .load((ContentValues) pieceView.getAttribute("config"));
                    }

                    // Copies the geometry of the piece.
                    Geometry geometry = (pieceView.viewMesh != null ? pieceView.viewMesh.getGeometry() :
                            pieceView.piece.getGeometry()).toNonIndexed();

                    // The piece's vertices are translated according to their transform,
                    // they will no longer use it.
                    Matrix4.compose(matrix, pieceView.colliderMesh.position,
                            pieceView.colliderMesh.quaternion, Vector3.one);

                    // The piece color position is required.
                    int colorIndex = 0;
                    // Walks the ordered set to find this color's index; it always finds one,
                    // because the color was added above.
                    for (int intColor : colorArray) {
                        if (intColor == pieceView.colors[0]) {
                            break;
                        }
                        colorIndex++;
                    }

                    int verticesCount = geometry.vertices.count();
                    for (int i = 0; i < verticesCount; i++) {
                        // Each vertex is moved into the collider mesh's pose with unit scale, so
                        // the output needs no per-piece transform.
                        verticesArray.add(new Vector3().fromArrayBuffer(geometry.vertices, i).applyMatrix4(matrix));
                        // Points at the center of the color's swatch: u = (colorIndex * 24 + 12) /
                        // 512, so color 2 gives 60 / 512 ≈ 0.117. v = 0.92105263 equals 1 -
                        // 12/152. These uvs are written to the geometry only when stickers are
                        // present.
                        uvsArray.add(new Vector2(((colorIndex * 24) + 12) / texWidth, 0.92105263f));
                        groupIndicesArray.add(colorIndex);
                        skinIndicesArray.add(boneIndex);
                    }

                    // Restores the piece state saved above.
                    if (pieceView.piece instanceof ConfigurablePiece) {
                        ((ConfigurablePiece) pieceView.piece).restoreState();
                    }

                    // The geometry of the stickers is added to the character file.
                    // The image of the sticker is added to the textureImage.
                    if (pieceView.hasAttribute("decals")) {
                        // Any sticker switches the output from color groups to a texture atlas.
                        containsSticker = true;

                        @SuppressWarnings("unchecked")
                        ArrayList<Object3D> decalsArray = (ArrayList<Object3D>) pieceView.getAttribute("decals");
                        for (Object3D decal : decalsArray) {
                            Vector3 position = new Vector3();
                            Quaternion quaternion = new Quaternion();
                            decal.getWorldPosition(position);
                            decal.getWorldQuaternion(quaternion);
                            // The decal's world pose, with unit scale, becomes the matrix for its
                            // vertices.
                            Matrix4.compose(matrix, position, quaternion, Vector3.one);

                            // Gets the sticker image, adds it to the atlas and generates a
                            // corresponding uv.
                            String filename = decal.getTag().toString();
                            // On a sticker image's first use, its slot number is the count of
                            // images stored so far, and the image is drawn at x = slot * 128, y =
                            // 24. The third distinct sticker gets slot 2 and lands at x 256.
                            if (!imagesIndices.containsKey("image-" + filename)) {
                                // Sum of images.
                                int imageCount = 0;
                                for (int i = 0; i < imagesIndices.size(); i++) {
                                    String key = imagesIndices.keyAt(i);
                                    if (key.startsWith("image-")) {
                                        imageCount++;
                                    }
                                }
                                imagesIndices.put("image-" + filename, imageCount);
                                // Add image into bitmap.
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                options.inDensity = 240;
                                Bitmap image = ImageUtils.getBitmapFromAsset(activity,
                                        "textures/sticker/" + filename + ".png", options);
                                textureCanvas.drawBitmap(image, imageCount * 128, 24, null);
                            }

                            // Works on a clone so the decal's own geometry is left as is; it is
                            // shifted 1 unit along its local Z before the world matrix is applied.
                            Geometry decalGeometry = decal.getGeometry().clone();
                            decalGeometry.translateZ(1f);
                            UVMapping.Options uvOptions = new UVMapping.Options();
                            // Scale 0.25 = 128/512 and 0.84210527 ≈ 128/152 shrink the decal uvs
                            // to one sticker cell. The u offset of slot * 128 / 512 moves them
                            // into this sticker's cell; slot 1 gives 0.25.
                            uvOptions.scale.set(0.25f, 0.84210527f);
                            int imageIndex = imagesIndices.get("image-" + filename);
                            uvOptions.offset.set((imageIndex * 128) / texWidth, 0f);
                            UVMapping.transform(decalGeometry, uvOptions);

                            int decalVerticesCount = decalGeometry.vertices.count();
                            for (int i = 0; i < decalVerticesCount; i++) {
                                verticesArray.add(new Vector3().fromArrayBuffer(decalGeometry.vertices, i)
                                        .applyMatrix4(matrix));
                                // Decal vertices keep their own uvs and take the piece's bone
                                // index, but add no color index.
                                uvsArray.add(new Vector2().fromArrayBuffer(decalGeometry.uvs, i));
                                skinIndicesArray.add(boneIndex);
                            }
                        }
                    }
                }
            }

            // Creates a new geometry with all information collected.
            Geometry geometry = new Geometry();
            geometry.vertices.fromList(verticesArray);

            // Groups won't be used if stickers are used.
            if (!containsSticker) {
                // Without stickers each vertex's color index becomes its group, matching the color
                // table stored as the tag further down.
                geometry.setGroups(groupIndicesArray.toArray());
            } else {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Creates texture image with color table.
                for (int i = 0; i < groupIndicesArray.size(); i++) {
                    int colorIndex = (int) groupIndicesArray.get(i);
                    if (!imagesIndices.containsKey("color-" + colorIndex)) {
                        int count = 0;
                        // Walks the ordered set to reach the color at this index.
                        for (int intColor : colorArray) {
                            if (count == colorIndex) {
                                paint.setColor(intColor);
                                break;
                            }
                            count++;
                        }
                        int x = colorIndex * 24;
                        textureCanvas.drawRect(x, 0, x + 24, 24, paint);
                        imagesIndices.put("color-" + colorIndex, x);
                    }
                }

                geometry.uvs.fromList(uvsArray);
                // The atlas is stored in the geometry tag as base64 WEBP at quality 100; the
                // preview reads it back as a texture.
                geometry.setTag(ImageUtils.base64Encode(textureImage, Bitmap.CompressFormat.WEBP, 100));
            }

            // Add the bones indexes.
            geometry.skinIndices.setItemSize(1);
            // One bone index per vertex, matching the vertex order built above.
            geometry.setSkinIndices(skinIndicesArray.toArray());

            // Centers the geometry and scales it to fit the character height.
            geometry.center();
            Box3 boundingBox = geometry.computeBoundingBox();
            // Uniform scale that makes the model's height equal the piece height; a model 20 units
            // tall for a height of 40 gets scale 2.
            float scale = getCharacterHeight() / boundingBox.getSize().y;
            geometry.applyMatrix4(Matrix4.makeScale(matrix, scale, scale, scale));
            geometry.center();
            // Normals are computed after the final transform, so they match the scaled vertices.
            geometry.computeVertexNormals();

            // Creates the fake character "Body" bone if the configured character does not
            // have it.
            if (!containsBody) {
                // Appended after all real bones so existing skin indices stay valid; it owns no
                // vertices and takes its pivot from the whole model in parseAnimations.
                Bone bone = new Bone();
                bone.setName("Body");
                bones.add(bone);
            }

            // Sets the bones array to the geometry and apply animations.
            geometry.setBones(bones.toArray(new Bone[0]));
            // Needs the bones and skin indices set above.
            parseAnimations(geometry, containsBody);

            // Without stickers, the color table is saved as the geometry tag.
            if (!containsSticker) {
                // The color table is written in the same first-seen order that produced the group
                // indices.
                JSONArray colorJSONArray = new JSONArray();
                for (int intColor : colorArray) {
                    colorJSONArray.put(intColor);
                }
                geometry.setTag(colorJSONArray);
            }

            // Named after the building and placed in the temp dir.
            File outputFile = new File(FileManager.getTempDir(activity), buildingJSONObject
                    .getString("name") + ".json");
            JSONExporter.export(geometry, outputFile);

            // The preview is built on the UI thread.
            activity.runOnUiThread(() -> showFilePreviewDialog(outputFile));
        } catch (Exception exception) {
            // Any failure lands here, including the missing-height RuntimeException and JSON
            // errors. An alert appears only when the message is non-empty; otherwise the method
            // just returns false.
            String message = exception.getMessage();
            if (message != null && !message.isEmpty()) {
                ContentDialog.showOnUiThread(activity, ContentDialog.Type.ALERT, message);
            }
            return false;
        } finally {
            // Runs on success and on failure, restoring the setting saved at the start.
            pieceHelper.setUseInstancedMesh(useInstancedMesh);
        }

        return true;
    }

    /**
     * Builds a preview dialog that loads the exported file from disk and renders it playing
     * "walk", with a translucent red sphere at each bone, a floor grid and orbit camera controls.
     * Rendering is driven by the renderer callbacks registered here, and the view is initialised
     * only after they are set.
     */
    private void showFilePreviewDialog(File file) {
        ContentDialog contentDialog = new ContentDialog(fileManager.activity, R.layout.character_exporter_dialog);
        GLTextureView textureView = (GLTextureView) contentDialog.findViewById(R.id.GLTextureView);
        textureView.setAntialias(true);
        textureView.setAntialiasSamples(2);

        GLRenderer glRenderer = textureView.getRenderer();
        glRenderer.setClearColor(0xFF535353);

        Scene scene = glRenderer.getScene();
        Geometry geometry = ((Geometry) JSONLoader.load(file));
        GridHelper gridHelper = new GridHelper(256, 16);
        Object3D gridMesh = gridHelper.create(scene);
        // The grid is placed at the bottom of the loaded model.
        gridMesh.position.y = geometry.computeBoundingBox().min.y;

        MeshLambertMaterial material = new MeshLambertMaterial();
        Object objectTag = geometry.getTag();
        // The tag type tells the two export modes apart. A JSONArray is the per-group color table.
        // A String is the base64 atlas, which is also shown as an image in the dialog and used as
        // a nearest-filtered, transparent texture.
        if (objectTag instanceof JSONArray) {
            int[] colors = JSONUtils.jsonArrayToIntArray((JSONArray) geometry.getTag());
            material.setColors(colors);
        } else if (objectTag instanceof String) {
            Bitmap image = ImageUtils.base64Decode(objectTag.toString());
            ImageView imageView = (ImageView) contentDialog.findViewById(R.id.ImageView);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(image);

            Texture texture = new Texture(image);
            texture.setFilter(Filter.NEAREST);
            material.setTexture(texture);

            material.setTransparent(true);
        }

        SkinnedMesh mesh = new SkinnedMesh(geometry, material);
        // Expects the chosen animation set to hold an animation named "walk".
        mesh.animationSet.get("walk").play();
        scene.addChild(mesh);

        Bone[] bones = mesh.getBones();
        SphereGeometry sphereGeometry = new SphereGeometry(1f);
        MeshLambertMaterial sphereMaterial = new MeshLambertMaterial(0xFF0000);
        // With depth test and depth write off, the spheres stay visible through the body.
        sphereMaterial.setDepthTest(false);
        sphereMaterial.setDepthWrite(false);
        sphereMaterial.setOpacity(0.6f);

        // The mesh matrix is updated before bone world positions are read.
        mesh.updateMatrix();
        for (Bone bone : bones) {
            Mesh boneSphere = new Mesh(sphereGeometry, sphereMaterial);
            bone.getWorldPosition(boneSphere.position);
            // The bone's world position is turned into the mesh's local space, since the spheres
            // are added as children of the mesh; they are placed once, at the rest pose.
            Transform.worldPointToLocal(mesh.position, mesh.quaternion, boneSphere.position);
            mesh.addChild(boneSphere);
        }

        SceneUtils.createLights(scene);

        // The aspect is replaced by the surface's aspect whenever the surface changes, and only
        // there is the camera handed to the renderer.
        PerspectiveCamera camera = new PerspectiveCamera(45f, 1, 1f, 10000f);
        camera.fitToObject(mesh);
        OrbitControls controls = new OrbitControls(camera);
        textureView.setOnTouchListener((v, event) -> {
            controls.onTouchEvent(event);
            return true;
        });

        glRenderer.setOnSurfaceChangedListener(w -> {
            camera.setAspect(w.aspect());
            camera.updateProjectionMatrix();
            glRenderer.setCamera(camera);
        });

        // Each frame advances the animation by the elapsed time and applies orbit control input.
        glRenderer.setOnDrawFrameListener(clock -> {
            mesh.animationSet.update(clock.getDeltaTime());
            controls.update();
        });

        // Initialised after every listener is registered, then the dialog is shown.
        textureView.init();
        contentDialog.show();
    }
}
