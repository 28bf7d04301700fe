/*
 * Reads a JSON model file and turns it into either a Geometry or an Object3D tree, chosen by the
 * string at metadata.type. Geometry parsing either expands a packed "faces" stream into flat
 * per-triangle arrays or copies flat arrays straight into the geometry's buffers, and then
 * attaches bones, animations and user data. Object parsing goes through ObjectParser, which walks
 * the "object" node recursively and resolves geometry and material ids against the root's
 * "geometries", "materials" and "images" sections. Each id is parsed once per load and cached, so
 * nodes that share an id share one instance. Textures are decoded from base64 strings held in the
 * images array.
 */
package com.pelmerio.bricks3dengine.loaders;

import android.content.Context;

import com.pelmerio.bricks3dengine.animation.Animation;
import com.pelmerio.bricks3dengine.animation.AnimationKeyframe;
import com.pelmerio.bricks3dengine.animation.AnimationObject;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.SparseArray;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.HeightfieldGeometry;
import com.pelmerio.bricks3dengine.geometries.IndexedGeometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshLambertMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MeshPhongMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loader for JSON models (geometries or object hierarchies).
 */
public abstract class JSONLoader {
    /**
     * Load the json model from the given path.
     */
    public static Object load(Context context, String path) {
        // The result stays null when metadata.type is neither "Geometry" nor "Object", or when a
        // JSONException is thrown before the assignment. Other runtime exceptions are not caught
        // and reach the caller, such as an unsupported material type, an unknown enum name or a
        // non-numeric id.
        Object result = null;
        try {
            final JSONObject root = FileUtils.readJSONObjectFile(context, path);
            String type = root.getJSONObject("metadata").getString("type");
            if (type.equals("Geometry")) {
                result = parseGeometry(root);
            } else if (type.equals("Object")) {
                // The parser keeps the whole root because object nodes only hold ids into the
                // root-level sections. A new parser per load means its caches never carry over
                // between files.
                ObjectParser parser = new ObjectParser(root);

                result = parser.parse(root.getJSONObject("object"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same dispatch as the Context overload, only reading from a File; the two bodies have to be
     * kept in step.
     */
    public static Object load(File file) {
        Object result = null;
        try {
            final JSONObject root = FileUtils.readJSONObjectFile(file);
            String type = root.getJSONObject("metadata").getString("type");
            if (type.equals("Geometry")) {
                result = parseGeometry(root);
            } else if (type.equals("Object")) {
                ObjectParser parser = new ObjectParser(root);

                result = parser.parse(root.getJSONObject("object"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Appends three items of itemSize floats, one for each given item index, and item k starts at
     * k * itemSize. With itemSize 3 and indices 2, 0, 5 it reads values 6..8, then 0..2, then
     * 15..17. With itemSize 1 the indices are read directly. A null or empty source adds nothing,
     * and so does an itemSize other than 1 to 3.
     */
    private static void getFaceValues(JSONArray values, FloatList outputList, int index0, int index1, int index2, int itemSize) throws JSONException {
        if (values == null || values.length() == 0) {
            return;
        }
        switch (itemSize) {
            case 1: {
                outputList.add(
                        (float) values.getDouble(index0),
                        (float) values.getDouble(index1),
                        (float) values.getDouble(index2));

                break;
            }
            case 2: {
                int offset = index0 * itemSize;
                outputList.add(
                        (float) values.getDouble(offset + 0),
                        (float) values.getDouble(offset + 1));

                offset = index1 * itemSize;
                outputList.add(
                        (float) values.getDouble(offset + 0),
                        (float) values.getDouble(offset + 1));

                offset = index2 * itemSize;
                outputList.add(
                        (float) values.getDouble(offset + 0),
                        (float) values.getDouble(offset + 1));

                break;
            }
            case 3: {
                int offset = index0 * itemSize;
                outputList.add(
                        (float) values.getDouble(offset + 0),
                        (float) values.getDouble(offset + 1),
                        (float) values.getDouble(offset + 2));

                offset = index1 * itemSize;
                outputList.add(
                        (float) values.getDouble(offset + 0),
                        (float) values.getDouble(offset + 1),
                        (float) values.getDouble(offset + 2));

                offset = index2 * itemSize;
                outputList.add(
                        (float) values.getDouble(offset + 0),
                        (float) values.getDouble(offset + 1),
                        (float) values.getDouble(offset + 2));
                break;
            }
        }
    }

    private static boolean isBitSet(int value, int position) {
        // Tests one bit of a face type code. For example, 9 is binary 1001, so bits 0 and 3 are
        // set and the face is a quad with face-vertex uvs.
        return (value & (1 << position)) != 0;
    }

    private static Geometry parseGeometry(JSONObject data) throws JSONException {
        // Get vertex data source.
        Geometry geometry;
        // The opt getters return null for absent keys. Every later use either checks for null or
        // goes through getFaceValues, which skips a null source.
        JSONArray vertices = data.optJSONArray("vertices");
        JSONArray normals = data.optJSONArray("normals");
        JSONArray uvs = data.optJSONArray("uvs");
        JSONArray skinIndices = data.optJSONArray("skinIndices");
        JSONArray skinWeights = data.optJSONArray("skinWeights");

        // The uvs may be given as an array of uv layers; only the first layer is used.
        if (uvs != null &&
                uvs.length() > 0 &&
                uvs.get(0) instanceof JSONArray) {
            uvs = uvs.getJSONArray(0);
        }

        // The value defaults to 1 and is capped at 2, so a file giving 4 is read as 2. The result
        // is both the item size of the two skin buffers and the stride used to read skin data for
        // each vertex.
        int influencesPerVertex = data.optInt("influencesPerVertex", 1);
        influencesPerVertex = Math.min(influencesPerVertex, 2);

        // Any type other than the two special names, including the default "Geometry", yields a
        // plain Geometry.
        String type = data.optString("type", "Geometry");
        if (type.equals("IndexedGeometry")) {
            IndexedGeometry indexedGeometry = new IndexedGeometry();
            JSONArray indices = data.optJSONArray("indices");
            if (indices != null) {
                // Indices are copied only for IndexedGeometry. If the data also has faces, the
                // code below still expands the vertices triangle by triangle.
                indexedGeometry.indices.fromJSONArray(indices);
            }
            geometry = indexedGeometry;
        } else if (type.equals("HeightfieldGeometry")) {
            // A heightfield needs all four keys. A missing one throws JSONException, which load
            // turns into a null result.
            JSONArray heightData = data.getJSONArray("data");
            int widthSegments = data.getInt("width");
            int depthSegments = data.getInt("depth");
            float elementSize = (float) data.getDouble("elementSize");
            geometry = new HeightfieldGeometry(heightData, widthSegments, depthSegments, elementSize);
        } else {
            geometry = new Geometry();
        }

        // The item sizes are set before the buffers are filled. The branch without weights later
        // resets the skin indices to size 1.
        geometry.skinIndices.setItemSize(influencesPerVertex);
        geometry.skinWeights.setItemSize(influencesPerVertex);

        // Parse vertex data.
        if (data.has("faces")) {
            JSONArray faces = data.getJSONArray("faces");
            int facesLength = faces.length();
            // offset is a cursor through the flat faces array. Each face uses a type code, then 3
            // or 4 vertex indices, then optional fields in a fixed order: material index, uv
            // indices, face normal index, vertex normal indices. The if blocks below must keep
            // that order or the cursor drifts into the next face.
            int offset = 0;

            int vertex1Index, vertex2Index, vertex3Index, vertex4Index;
            int faceType;
            boolean isQuad,
                    hasMaterial,
                    hasFaceVertexUv,
                    hasNormal,
                    hasVertexNormals;

            // We don't know what size these arrays need to be; they're
            // resized as needed as we parse the face array.
            FloatList vertexArray = new FloatList();
            FloatList skinIndicesList = new FloatList(), skinWeightsList = new FloatList();
            FloatList normalArray = new FloatList();
            FloatList uvArray = new FloatList();
            // A scratch vector reused for every face normal.
            Vector3 n = new Vector3();
            while (offset < facesLength) {
                // get the type of the current face
                faceType = faces.getInt(offset++);
                isQuad = isBitSet(faceType, 0);
                hasMaterial = isBitSet(faceType, 1);
                hasFaceVertexUv = isBitSet(faceType, 3);
                hasNormal = isBitSet(faceType, 4);
                hasVertexNormals = isBitSet(faceType, 5);

                if (isQuad) {
                    // A quad 1 2 3 4 is split into the triangles 1 2 4 and 2 3 4.
                    vertex1Index = faces.getInt(offset++);
                    vertex2Index = faces.getInt(offset++);
                    vertex3Index = faces.getInt(offset++);
                    vertex4Index = faces.getInt(offset++);

                    getFaceValues(vertices, vertexArray, vertex1Index, vertex2Index, vertex4Index, 3);
                    getFaceValues(vertices, vertexArray, vertex2Index, vertex3Index, vertex4Index, 3);
                    // Skin weights and indices use the same triangle order as the positions, so
                    // entry i of each list belongs to emitted vertex i.
                    getFaceValues(skinWeights, skinWeightsList, vertex1Index, vertex2Index, vertex4Index, influencesPerVertex);
                    getFaceValues(skinWeights, skinWeightsList, vertex2Index, vertex3Index, vertex4Index, influencesPerVertex);
                    getFaceValues(skinIndices, skinIndicesList, vertex1Index, vertex2Index, vertex4Index, influencesPerVertex);
                    getFaceValues(skinIndices, skinIndicesList, vertex2Index, vertex3Index, vertex4Index, influencesPerVertex);

                    // The material index is skipped.
                    if (hasMaterial) offset++;

                    // Face UVs
                    if (hasFaceVertexUv) {
                        // The four uv indices are split the same way as the quad's vertices (0, 1,
                        // 3 and 1, 2, 3), so uvs stay matched to positions.
                        int uvIndex0 = faces.getInt(offset++);
                        int uvIndex1 = faces.getInt(offset++);
                        int uvIndex2 = faces.getInt(offset++);
                        int uvIndex3 = faces.getInt(offset++);
                        getFaceValues(uvs, uvArray, uvIndex0, uvIndex1, uvIndex3, 2);
                        getFaceValues(uvs, uvArray, uvIndex1, uvIndex2, uvIndex3, 2);
                    }

                    // Face normals
                    if (hasNormal) {
                        // The index is multiplied by 3 to reach the first float of that normal.
                        // The six copies match the six vertices the quad emits. The index is
                        // consumed even when there are no normals, which keeps the cursor aligned.
                        int faceNormalIndex = faces.getInt(offset++) * 3;
                        if (normals != null && normals.length() > 0) {
                            n.set(
                                    (float) normals.getDouble(faceNormalIndex + 0),
                                    (float) normals.getDouble(faceNormalIndex + 1),
                                    (float) normals.getDouble(faceNormalIndex + 2));
                            for (byte d = 0; d < 6; d++) {
                                normalArray.add(n.x, n.y, n.z);
                            }
                        }
                    }

                    // Vertex normals
                    if (hasVertexNormals) {
                        // Vertex normal indices follow the same quad split as positions and uvs.
                        int normalIndex0 = faces.getInt(offset++);
                        int normalIndex1 = faces.getInt(offset++);
                        int normalIndex2 = faces.getInt(offset++);
                        int normalIndex3 = faces.getInt(offset++);
                        getFaceValues(normals, normalArray, normalIndex0, normalIndex1, normalIndex3, 3);
                        getFaceValues(normals, normalArray, normalIndex1, normalIndex2, normalIndex3, 3);
                    }
                } else {
                    // A triangle emits its three vertices in file order, with no split.
                    vertex1Index = faces.getInt(offset++);
                    vertex2Index = faces.getInt(offset++);
                    vertex3Index = faces.getInt(offset++);

                    getFaceValues(vertices, vertexArray, vertex1Index, vertex2Index, vertex3Index, 3);
                    getFaceValues(skinWeights, skinWeightsList, vertex1Index, vertex2Index, vertex3Index, influencesPerVertex);
                    getFaceValues(skinIndices, skinIndicesList, vertex1Index, vertex2Index, vertex3Index, influencesPerVertex);

                    // The material index is skipped.
                    if (hasMaterial) offset++;

                    // Face UVs
                    if (hasFaceVertexUv) {
                        int uvIndex0 = faces.getInt(offset++);
                        int uvIndex1 = faces.getInt(offset++);
                        int uvIndex2 = faces.getInt(offset++);
                        getFaceValues(uvs, uvArray, uvIndex0, uvIndex1, uvIndex2, 2);
                    }

                    // Face normals
                    if (hasNormal) {
                        // One face normal is repeated once for each of the triangle's three
                        // vertices.
                        int faceNormalIndex = faces.getInt(offset++) * 3;
                        if (normals != null && normals.length() > 0) {
                            n.set(
                                    (float) normals.getDouble(faceNormalIndex + 0),
                                    (float) normals.getDouble(faceNormalIndex + 1),
                                    (float) normals.getDouble(faceNormalIndex + 2));
                            normalArray.addAll(n.x, n.y, n.z, n.x, n.y, n.z, n.x, n.y, n.z);
                        }
                    }

                    // Vertex normals
                    if (hasVertexNormals) {
                        int normalIndex0 = faces.getInt(offset++);
                        int normalIndex1 = faces.getInt(offset++);
                        int normalIndex2 = faces.getInt(offset++);
                        getFaceValues(normals, normalArray, normalIndex0, normalIndex1, normalIndex2, 3);
                    }
                }
            }

            // The skin weights are only kept when some vertex is not fully
            // bound to its first bone (weights 1 and 0).
            boolean useWeights = false;
            // Weights are checked in pairs, one pair per vertex. For example, [1, 0, 1, 0] leaves
            // useWeights false, while [0.7, 0.3, ...] sets it. An empty list also leaves it false.
            for (int i = 0; i < skinWeightsList.size(); i += 2) {
                if (skinWeightsList.get(i) != 1.0f ||
                        skinWeightsList.get(i + 1) != 0.0f) {
                    useWeights = true;
                    break;
                }
            }

            // A list that was never filled is passed on as an empty array.
            geometry.setNormals(normalArray.toArray());
            geometry.setUVs(uvArray.toArray());
            geometry.setVertices(vertexArray.toArray());
            if (useWeights) {
                geometry.setSkinWeights(skinWeightsList.toArray());
                geometry.setSkinIndices(skinIndicesList.toArray());
            } else {
                // Take every second element and disregard other.
                geometry.skinIndices.setItemSize(1);
                // Without weights, each vertex keeps only the first index of its pair. For
                // example, the list [3, 0, 5, 0] becomes [3, 5]. A zeroed array of half the list's
                // length is put first, then filled slot by slot, and skinWeights is left unset.
                geometry.skinIndices.put(new float[skinIndicesList.size() / 2]);
                for (int i = 0, j = 0; i < skinIndicesList.size(); i += 2, j++) {
                    geometry.skinIndices.put(j, skinIndicesList.get(i));
                }
                geometry.skinIndices.setNeedsUpdate(true);
            }
        } else {
            // Without faces, each present array is copied as-is into its buffer, and groups are
            // read only on this path.
            if (vertices != null) {
                geometry.vertices.fromJSONArray(vertices);
            }

            if (normals != null) {
                geometry.normals.fromJSONArray(normals);
            }

            if (uvs != null) {
                geometry.uvs.fromJSONArray(uvs);
            }

            if (skinIndices != null) {
                geometry.skinIndices.fromJSONArray(skinIndices);
            }

            if (skinWeights != null) {
                geometry.skinWeights.fromJSONArray(skinWeights);
            }

            if (data.has("groups")) {
                JSONArray groups = data.getJSONArray("groups");
                geometry.groups.fromJSONArray(groups);
            }
        }

        // Parse geometry animated bones data.
        if (data.has("bones")) {
            // Bones, animations and user data are read on both the faces path and the flat path.
            geometry.setBones(parseBones(data));
        }

        // Parse geometry animations.
        if (data.has("animations")) {
            geometry.setAnimations(parseAnimations(data));
        }

        // Parse user data.
        if (data.has("userData")) {
            geometry.setTag(data.get("userData"));
        }

        return geometry;
    }

    private static Animation[] parseAnimations(JSONObject data) throws JSONException {
        // Each animation is set to loop, and its duration is taken from the "length" key.
        JSONArray animations = data.getJSONArray("animations");
        Animation[] result = new Animation[animations.length()];

        for (int i = 0; i < animations.length(); i++) {
            JSONObject animationData = animations.getJSONObject(i);
            Animation animation = new Animation();
            animation.setLoop(true);
            animation.setName(animationData.getString("name"));
            animation.setDuration((float) animationData.getDouble("length"));
            animation.setAnimationObjects(parseAnimationHierarchy(animationData));
            result[i] = animation;
        }

        return result;
    }

    private static AnimationObject[] parseAnimationHierarchy(JSONObject data) throws JSONException {
        JSONArray hierarchy = data.getJSONArray("hierarchy");
        AnimationObject[] result = new AnimationObject[hierarchy.length()];

        for (int i = 0; i < hierarchy.length(); i++) {
            JSONObject hierarchyItemData = hierarchy.getJSONObject(i);
            AnimationObject animationObject = new AnimationObject();
            // The index records the entry's position in the hierarchy array.
            animationObject.setIndex(i);
            animationObject.setKeyframes(parseAnimationHierarchyKeys(hierarchyItemData));
            result[i] = animationObject;
        }

        return result;
    }

    private static AnimationKeyframe[] parseAnimationHierarchyKeys(JSONObject data) throws JSONException {
        JSONArray keys = data.getJSONArray("keys");
        AnimationKeyframe[] result = new AnimationKeyframe[keys.length()];

        // Every key needs a time. Position, scale and rotation are optional, and the use flags
        // record which of them were present.
        for (int i = 0; i < keys.length(); i++) {
            JSONObject keyData = keys.getJSONObject(i);
            AnimationKeyframe animationKeyframe = new AnimationKeyframe();
            animationKeyframe.setTime((float) keyData.getDouble("time"));
            if (keyData.has("pos")) {
                animationKeyframe.position.fromJSONArray(keyData.getJSONArray("pos"));
                animationKeyframe.setUsePosition(true);
            }
            if (keyData.has("scl")) {
                animationKeyframe.scale.fromJSONArray(keyData.getJSONArray("scl"));
                animationKeyframe.setUseScale(true);
            }
            if (keyData.has("rot")) {
                animationKeyframe.quaternion.fromJSONArray(keyData.getJSONArray("rot"));
                animationKeyframe.setUseQuaternion(true);
            }
            result[i] = animationKeyframe;
        }

        return result;
    }

    private static Bone[] parseBones(JSONObject data) throws JSONException {
        JSONArray bonesData = data.getJSONArray("bones");
        Bone[] bones = new Bone[bonesData.length()];

        for (int i = 0; i < bonesData.length(); i++) {
            JSONObject boneData = bonesData.getJSONObject(i);
            Bone bone = new Bone();
            // The parent is narrowed to a short. Bones stay in file order, which is the order that
            // parent values index into.
            bone.setParentIndex((short) boneData.getInt("parent"));
            bone.setName(boneData.getString("name"));
            bone.position.fromJSONArray(boneData.getJSONArray("pos"));
            bone.scale.fromJSONArray(boneData.getJSONArray("scl"));
            bone.quaternion.fromJSONArray(boneData.getJSONArray("rotq"));
            bones[i] = bone;
        }

        return bones;
    }

    private static Material parseMaterial(JSONObject data, JSONArray images) throws JSONException {
        Material material;

        // Every material needs a type, color and opacity. An unknown type throws
        // UnsupportedOperationException, which load does not catch.
        final String type = data.getString("type");
        switch (type) {
            case "LineMaterial": {
                LineMaterial lineMaterial = new LineMaterial();
                // A line material needs all four of these keys.
                lineMaterial.setLineWidth((float) data.getDouble("lineWidth"));
                lineMaterial.setDashSize((float) data.getDouble("dashSize"));
                lineMaterial.setGapSize((float) data.getDouble("gapSize"));
                lineMaterial.setDashedLine(data.getBoolean("dashedLine"));
                material = lineMaterial;
                break;
            }
            case "MeshGouraudMaterial": {
                MeshGouraudMaterial meshGouraudMaterial = new MeshGouraudMaterial();
                meshGouraudMaterial.setShininess((float) data.getDouble("shininess"));
                // The specular color is read as an int, like the base color below.
                meshGouraudMaterial.setSpecularColor(data.getInt("specularColor"));
                material = meshGouraudMaterial;
                break;
            }
            case "MeshMaterial":
                material = new MeshMaterial();
                break;
            case "MeshPhongMaterial": {
                MeshPhongMaterial meshPhongMaterial = new MeshPhongMaterial();
                meshPhongMaterial.setShininess((float) data.getDouble("shininess"));
                meshPhongMaterial.setSpecularColor(data.getInt("specularColor"));
                if (data.has("normalTexture")) {
                    JSONObject normalTexData = data.getJSONObject("normalTexture");
                    // Only Phong materials read a normal texture.
                    meshPhongMaterial.setNormalTexture(parseTexture(normalTexData, images));
                }
                material = meshPhongMaterial;
                break;
            }
            case "MeshLambertMaterial":
                material = new MeshLambertMaterial();
                break;
            default:
                throw new UnsupportedOperationException("The material " + type + " is not yet supported");
        }

        material.setColor(data.getInt("color"));
        material.setOpacity((float) data.getDouble("opacity"));

        // Material attributes.
        if (data.has("colors")) {
            material.setColors(JSONUtils.jsonArrayToFloatArray(data.getJSONArray("colors")));
        }
        if (data.has("flatShading")) {
            material.setFlatShading(data.getBoolean("flatShading"));
        }
        if (data.has("faceCulling")) {
            // valueOf needs the exact enum constant name; any other string throws
            // IllegalArgumentException.
            material.setFaceCulling(Material.FaceCulling.valueOf(data.getString("faceCulling")));
        }
        if (data.has("fog")) {
            material.setFog(data.getBoolean("fog"));
        }
        if (data.has("polygonOffset")) {
            // When polygonOffset is present, the factor and units keys are required as well.
            material.setPolygonOffset(data.getBoolean("polygonOffset"));
            material.setPolygonOffsetFactor((float) data.getDouble("polygonOffsetFactor"));
            material.setPolygonOffsetUnits((float) data.getDouble("polygonOffsetUnits"));
        }

        // Mesh material attributes.
        if (material instanceof MeshMaterial) {
            // Applies to MeshMaterial and to any subclass of it.
            MeshMaterial meshMaterial = (MeshMaterial) material;
            if (data.has("texture")) {
                JSONObject textureData = data.getJSONObject("texture");
                meshMaterial.setTexture(parseTexture(textureData, images));
            }
            if (data.has("environmentTexture")) {
                // An environment texture also requires a reflectivity value.
                meshMaterial.setReflectivity((float) data.getDouble("reflectivity"));
                JSONObject environmentTextureData = data.getJSONObject("environmentTexture");
                meshMaterial.setEnvironmentTexture(parseTexture(environmentTextureData, images));
            }
            if (data.has("textureCombine")) {
                meshMaterial.setTextureCombine(Material.TextureCombine.valueOf(data.getString("textureCombine")));
            }
            if (data.has("tileRepeat")) {
                meshMaterial.setTileRepeat(data.getBoolean("tileRepeat"));
            }
            if (data.has("tileOffsetScale")) {
                meshMaterial.setTileOffsetScale(JSONUtils.jsonArrayToFloatArray(data.getJSONArray("tileOffsetScale")));
            }
        }

        return material;
    }

    private static Texture parseTexture(JSONObject data, JSONArray images) throws JSONException {
        // source is an index into the root images array of base64 strings. Textures are not
        // cached, so each reference decodes its image again.
        String base64Bitmap = images.getString(data.getInt("source"));
        Texture texture = new Texture(ImageUtils.base64Decode(base64Bitmap));

        // Texture attributes.
        texture.offset.fromJSONArray(data.getJSONArray("offset"));
        // Offset, scale and flipY are required. Format is matched by enum name, while wraps and
        // filters go through their valueOf(int).
        texture.scale.fromJSONArray(data.getJSONArray("scale"));
        texture.setFlipY(data.getBoolean("flipY"));

        // Texture binding attributes.
        if (data.has("format")) {
            texture.setFormat(Format.valueOf(data.getString("format")));
        }
        if (data.has("wrapS")) {
            texture.setWrapModeS(WrapMode.valueOf(data.getInt("wrapS")));
        }
        if (data.has("wrapT")) {
            texture.setWrapModeT(WrapMode.valueOf(data.getInt("wrapT")));
        }
        if (data.has("minFilter")) {
            texture.setMinFilter(Filter.valueOf(data.getInt("minFilter")));
        }
        if (data.has("magFilter")) {
            texture.setMagFilter(Filter.valueOf(data.getInt("magFilter")));
        }

        return texture;
    }

    private static class ObjectParser {
        private final JSONObject data;
        /**
         * The caches are keyed by integer id, so all nodes naming the same id get the same
         * instance for the whole tree.
         */
        private final SparseArray<Geometry> geometryCache = new SparseArray<>();
        private final SparseArray<Material> materialCache = new SparseArray<>();

        private ObjectParser(JSONObject data) {
            this.data = data;
        }

        private Object3D parse(JSONObject data) throws JSONException {
            String type = data.getString("type");
            int index;
            Geometry geometry = null;
            Material material = null;

            if (data.has("geometry")) {
                // The id is parsed to an int and turned back into a string for the lookup. For
                // example, "07" becomes 7 and is looked up as "7". A non-numeric id throws
                // NumberFormatException, which is not caught.
                index = Integer.parseInt(data.getString("geometry"));
                if (!geometryCache.containsKey(index)) {
                    JSONObject geometries = this.data.getJSONObject("geometries");
                    geometry = parseGeometry(geometries.getJSONObject(String.valueOf(index)));
                    geometryCache.put(index, geometry);
                } else {
                    geometry = geometryCache.get(index);
                }
            }

            if (data.has("material")) {
                index = Integer.parseInt(data.getString("material"));
                if (!materialCache.containsKey(index)) {
                    JSONObject materials = this.data.getJSONObject("materials");
                    // The images array is required whenever a material is parsed, even one that
                    // has no textures.
                    JSONArray images = this.data.getJSONArray("images");
                    material = parseMaterial(materials.getJSONObject(String.valueOf(index)), images);
                    materialCache.put(index, material);
                } else {
                    material = materialCache.get(index);
                }
            }

            Object3D object;
            switch (type) {
                case "Line":
                    // A Line cast fails for a non-LineMaterial, while a null material passes the
                    // cast. Any type other than Line or Mesh gives a bare Object3D; its geometry
                    // and material are still parsed and cached but not attached.
                    object = new Line(geometry, (LineMaterial) material);
                    break;
                case "Mesh":
                    object = new Mesh(geometry, material);
                    break;
                default:
                    object = new Object3D();
            }

            if (data.has("name")) {
                object.setName(data.getString("name"));
            }

            // Every node, children included, must carry pos, scl and rot.
            object.position.fromJSONArray(data.getJSONArray("pos"));
            object.scale.fromJSONArray(data.getJSONArray("scl"));
            object.quaternion.fromJSONArray(data.getJSONArray("rot"));

            if (data.has("children")) {
                JSONArray children = data.getJSONArray("children");
                for (int i = 0; i < children.length(); i++) {
                    // Children are parsed depth-first and added in array order, sharing this
                    // parser's caches.
                    Object3D child = parse(children.getJSONObject(i));
                    object.addChild(child);
                }
            }

            return object;
        }
    }
}
