/*
 * Defines a configurable floor piece whose mesh is a rectangle, octagon or circle, either laid
 * flat as a plane or built as a solid slab, and stretched by an integer scale triple stored under
 * "scl" in the piece's values. getGeometry turns the shape and scale into a cache key and lets the
 * geometry cache build the mesh through createGeometry, while materials take a repeating floor
 * texture, looked up by "id", from a second cache. The settings dialog edits a copy of the values
 * and rebuilds a preview mesh after each change; the copy is written back only on confirm. load,
 * reset and onScaleChange keep "scl" as a three-int array: X factor, a flat-or-solid switch (0
 * flat, above 0 solid), and Z factor.
 */
package com.pelmerio.drawbricks.piece;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ArrayUtils;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.JSONUtils;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CircleGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.PlaneGeometry;
import com.pelmerio.bricks3dengine.material.CubeMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.texture.WrapMode;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.widget.ImageAdapter;

public class FloorPiece extends ConfigurablePiece {
    public static final String IMAGE_DIR = "textures/floor/";
    /**
     * The key is never parsed: create reads the piece's current values, which getGeometry has just
     * turned into that same key, so a miss builds the mesh for the present shape and scale.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(PieceHelper.MAX_CACHE_SIZE) {
        @Override
        protected Geometry create(String key) {
            return createGeometry(values.getInt("shape", 1), values.getIntArray("scl"));
        }
    };
    /**
     * Keys are texture ids; a miss loads IMAGE_DIR + id + ".png" with nearest filtering and repeat
     * wrapping, so the tiled UVs from createGeometry repeat the image instead of clamping it.
     */
    private final LruCache<String, Texture> textureCache = new LruCache<String, Texture>(PieceHelper.MAX_CACHE_SIZE) {
        @Override
        protected Texture create(String key) {
            Texture texture = new Texture(helper.context, IMAGE_DIR + key + ".png");
            texture.setFilter(Filter.NEAREST);
            texture.setWrapMode(WrapMode.REPEAT);
            return texture;
        }
    };

    public FloorPiece(PieceHelper helper) {
        super(helper);

        colliderType = ColliderType.POLYHEDRON;
        useSettingsTool = true;
        canBeUsedInVehicle = false;
        scaleMode = ScaleMode.NON_UNIFORM;
        minScale = new Vector3(16, 0, 16);
        maxScale = new Vector3(384, 1, 384);
    }

    @Override
    public ContentDialog createContentDialog(@NonNull MainActivity activity, Runnable onConfirmListener) {
        // The names offered in the texture grid come from a raw JSON array resource.
        String[] texturesNames = JSONUtils.jsonArrayToStringArray(FileUtils.readJSONArrayFile(activity, R.raw.floor_textures));

        ContentDialog dialog = new ContentDialog(activity, R.layout.floor_piece_dialog);
        final GLTextureView view = dialog.findViewById(R.id.GLTextureView);

        final Scene scene = view.getRenderer().getScene();
        // The preview material matches createMaterial but has a fixed gray base and a polygon
        // offset of -8, which pulls the textured top toward the camera so it does not flicker
        // against coplanar faces.
        final CubeMaterial material = new CubeMaterial(Side.UP);
        material.setFaceCulling(Material.FaceCulling.NONE);
        material.setBaseColor(0x575757);
        material.setPolygonOffset(true);
        material.setPolygonOffsetUnits(-1);
        material.setPolygonOffsetFactor(-8f);
        // Starts from a unit rectangle; the first update call swaps in the geometry for the edited
        // values.
        final Mesh mesh = new Mesh(createGeometry(1, new int[] {1, 1, 1}), material);
        mesh.position.y = 16;
        scene.addChild(mesh);

        // All edits go to this copy, so cancelling the dialog leaves the piece's values untouched.
        final ContentValues editValues = new ContentValues(values);
        final ConfigurablePieceDisplay display = new ConfigurablePieceDisplay(view, 2048) {
            @Override
            public void update() {
                int shape = editValues.getInt("shape");
                // Only the rectangle has independent X and Z: for the octagon and the circle, Z is
                // forced to equal X, the Z picker is hidden and the X label reads size instead of
                // width.
                boolean editZ = shape == 1;

                int[] scl = editValues.getIntArray("scl");
                if (!editZ) scl[2] = scl[0];
                mesh.setGeometry(createGeometry(shape, scl));

                CubeMaterial material = (CubeMaterial) mesh.getMaterial();
                material.setColor(0x979797);
                Texture texture = new Texture(helper.context, IMAGE_DIR + editValues.getString("id") + ".png");
                texture.setFilter(Filter.NEAREST);
                texture.setWrapMode(WrapMode.REPEAT);
                material.setTexture(texture);

                ((TextView) dialog.findViewById(R.id.TVScaleX)).setText(editZ ? R.string.width : R.string.size);
                dialog.findViewById(R.id.TVScaleZ).setVisibility(editZ ? View.VISIBLE : View.GONE);
                dialog.findViewById(R.id.NPScaleZ).setVisibility(editZ ? View.VISIBLE : View.GONE);

                camera.fitToObject(mesh, 0.68f, 30);
                view.requestRender();
            }
        };
        ImageAdapter adapter = new ImageAdapter(helper.context, texturesNames, IMAGE_DIR);
        adapter.setBackgroundColor(0xFF979797);
        GridView gridView = dialog.findViewById(R.id.GridView);
        // Picking a tile stores its texture name as the edited "id" and refreshes the preview.
        gridView.setOnItemClickListener((parent, item, position, id) -> {
            adapter.setSelectedPosition(position);
            editValues.put("id", adapter.getItem(position));
            display.update();
        });
        // Highlights the piece's current texture before the adapter is attached.
        adapter.setSelectedPosition(adapter.getItemPosition(values.getString("id")));
        gridView.setAdapter(adapter);

        // Confirm merges every edited key into the live values and then runs the caller's
        // callback, if any.
        dialog.setOnConfirmListener(data -> {
            values.putAll(editValues);

            if (onConfirmListener != null) {
                onConfirmListener.run();
            }
            return true;
        });

        // The pickers map to scl by index: X factor, flat-or-solid switch, Z factor.
        final int[] NP_SCALE_IDS = {R.id.NPScaleX, R.id.NPScaleY, R.id.NPScaleZ};
        for (int i = 0; i < 3; i++) {
            // index is copied into a final local so that each listener writes its own slot of scl.
            final int index = i;
            final NumberPicker np = dialog.findViewById(NP_SCALE_IDS[i]);
            np.setOnValueChangeListener((picker, value) -> {
                int[] scl = editValues.getIntArray("scl");
                scl[index] = (int) value;
                editValues.put("scl", scl);
                display.update();
            });
            np.setValue(editValues.getIntArray("scl")[i]);
        }

        SelectableButtonGroup shapeGroup = dialog.findViewById(R.id.SBGShape);
        shapeGroup.selectViewWithTag(editValues.getString("shape"));
        shapeGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the shape resets all three factors and pickers to 1 before it stores
                // the shape number parsed from the button's tag, so a stretched rectangle does not
                // carry unequal X and Z into a round shape.
                int[] scl = editValues.getIntArray("scl");
                for (int i = 0; i < NP_SCALE_IDS.length; i++) {
                    NumberPicker np = dialog.findViewById(NP_SCALE_IDS[i]);
                    scl[i] = 1;
                    np.setValue(1);
                }
                editValues.put("shape", Integer.parseInt(view.getTag().toString()));
                display.update();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The first update sets the labels and renders the preview for the loaded values.
        display.update();
        return dialog;
    }

    @Override
    public Material createMaterial(@ColorInt int... colors) {
        CubeMaterial material = createMaterial(values.getString("id"), colors);

        // A flat floor (scl[1] == 0) gets a negative polygon offset, so its plane wins the depth
        // test against the surface it lies on.
        if (values.getIntArray("scl")[1] == 0) {
            material.setPolygonOffset(true);
            material.setPolygonOffsetUnits(-1);
            material.setPolygonOffsetFactor(-4f);
        }

        return material;
    }

    /**
     * The material of a floor with the texture id, which a merged floor (RawGeometryPiece) keeps.
     */
    CubeMaterial createMaterial(String id, @ColorInt int... colors) {
        // Needs at least one color: colors[0] tints the texture, and colors[1], when given, sets
        // the base color; without it a fixed dark gray is used.
        CubeMaterial material = new CubeMaterial(Side.UP);
        material.setFaceCulling(Material.FaceCulling.NONE);
        material.setTexture(textureCache.get(id));
        material.setBaseColor(colors.length > 1 ? colors[1] : 0x535353);
        material.setColor(colors[0]);
        return material;
    }

    private Geometry createGeometry(int shape, int[] scl) {
        // The mesh is built on a square footprint, the larger of width and depth, and is stretched
        // by scl only after the UVs are projected.
        int size = Math.max(width, depth);
        float innerRadius = size / 2;
        Geometry geometry = null;

        switch (shape) {
            case 1: // rectangle
                // An scl[1] above 0 gives a solid box; 0 gives a plane turned -90° about X so that
                // it faces up.
                if (scl[1] > 0) {
                    geometry = new BoxGeometry(size, height, size);
                } else {
                    geometry = new PlaneGeometry(size, size).rotateX((float) -(Math.PI / 2.0f));
                }
                break;
            case 2: // octagon
                if (scl[1] > 0) {
                    geometry = new CylinderGeometry(innerRadius, innerRadius, height, 8);
                } else {
                    geometry = new CircleGeometry(innerRadius, 8).rotateX((float) -(Math.PI / 2.0f));
                }
                // Normals are dropped and the mesh is made non-indexed, so computeVertexNormals
                // below gives each side its own flat normals after the turn and rescale.
                geometry.normals.clear();
                geometry = geometry.toNonIndexed();
                float[] vertexArray = geometry.vertices.array();
                Box3 geometryBox = new Box3();
                Vector3 geometrySize = geometryBox.setFromArray(vertexArray).getSize();
                // Turning by 22.5° puts flat edges on the axes, which changes the bounding box.
                // The next two lines rescale back to the pre-rotation size. For example, if
                // vertices first lie on the axes, a width of 2r shrinks to about 1.85r, so the
                // scale is about 1.08. The turn keeps the height, which a flat floor has none of,
                // so Y keeps scale 1.
                geometry.rotateY(Mathf.toRadians(22.5f));
                Vector3 sizeResult = geometrySize.divide(geometryBox.setFromArray(vertexArray).getSize());
                geometry.scale(sizeResult.x, 1, sizeResult.z).computeVertexNormals();
                break;
            case 3: // circle
                if (scl[1] > 0) {
                    // Twenty-four segments approximate the circle, against eight for the octagon.
                    geometry = new CylinderGeometry(innerRadius, innerRadius, height, 24);
                } else {
                    geometry = new CircleGeometry(innerRadius, 24).rotateX((float) -(Math.PI / 2.0f));
                }
                break;
        }

        // Scales the UVs along the longer axis so the texture repeats in proportion to the
        // stretch. For example, scl {2,1,4} gives scale.y = 4 / 2 = 2, matching Z being stretched
        // twice as far as X. Equal factors leave the default scale.
        UVMapping.Options uvOptions = new UVMapping.Options();
        if (scl[2] > scl[0]) {
            uvOptions.scale.y = (float) scl[2] / scl[0];
        } else if (scl[0] > scl[2]) {
            uvOptions.scale.x = (float) scl[0] / scl[2];
        }
        UVMapping.projectFromView(geometry, Vector3.up, uvOptions);
        // Y stays at 1, because scl[1] only chooses between a plane and a slab.
        geometry.scale(scl[0], 1, scl[2]);
        // Moves a flat plane from the piece's center down to 0.1 above its bottom at -height/2;
        // for example, a height of 10 puts it at y = -4.9.
        if (scl[1] == 0) geometry.translateY(-height / 2 + 0.1f);
        return geometry;
    }

    @Override
    public Geometry getGeometry() {
        // The shape defaults to 1 (rectangle) when it is absent, and the key has the same format
        // as hashValue.
        int shape = values.getInt("shape", 1);
        int[] scl = values.getIntArray("scl");
        String key = shape + "-" + scl[0] + "-" + scl[1] + "-" + scl[2];

        return geometryCache.get(key);
    }

    @Override
    public void load(ContentValues values) {
        // Null input leaves the current values as they are.
        if (values == null) return;

        Object scl = values.get("scl");
        // A single number under "scl" is expanded to {scale, 1, scale}, so 3 becomes {3, 1, 3}, a
        // solid floor with equal X and Z. The passed values are changed before super.load sees
        // them.
        if (!ArrayUtils.isArray(scl)) {
            int scale = values.getInt("scl");
            values.put("scl", new int[]{scale, 1, scale});
        }
        super.load(values);
    }

    @Override
    public void reset() {
        super.reset();
        // The default is texture road-1 on a unit solid rectangle.
        values.put("id", "road-1");
        values.put("scl", new int[]{1, 1, 1});
        values.put("shape", 1);
    }

    @Override
    public void onDestroy(PieceView pieceView) {

    }

    @Override
    public short getWidth() {
        // The footprint along X is the base width times the X factor, cast to short; for example,
        // width 16 with scl[0] = 4 gives 64.
        return (short) (width * values.getIntArray("scl")[0]);
    }

    @Override
    public short getDepth() {
        return (short) (depth * values.getIntArray("scl")[2]);
    }

    @Override
    public String hashValue() {
        int[] scl = values.getIntArray("scl");
        // Uses the same format as the geometry cache key, so pieces with equal shape and scale
        // share a hash whatever their texture.
        return values.getInt("shape") + "-" + scl[0] + "-" + scl[1] + "-" + scl[2];
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        ((PencilTool) helper.getActivity().tools.get("pencil")).replace(pieceView, values, null);
    }

    @Override
    public ContentValues onScaleChange(ContentValues scaleValues, Vector3 scale) {
        // Only X and Z are scaled, and the int cast truncates: scl[0] = 3 with scale.x = 1.5 gives
        // 4, and with 0.5 gives 1. The flat-or-solid switch is kept.
        int[] scl = scaleValues.getIntArray("scl");
        scl[0] = (int) (scl[0] * scale.x);
        scl[2] = (int) (scl[2] * scale.z);
        scaleValues.put("scl", scl);
        return scaleValues;
    }

    @Override
    public float getScaleStep() {
        return 16;
    }
}
