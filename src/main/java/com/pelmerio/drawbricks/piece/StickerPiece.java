/*
 * Configurable sticker piece whose geometry depends on type and whose texture is drawn at runtime.
 * The chosen image from IMAGE_DIR is painted over the piece color in a 132 by 128 bitmap.
 * getGeometry maps UVs so the sticker faces sample the wide band of that texture, while the other
 * faces sample a narrow strip at its right edge. The selected sticker id lives in values: the
 * dialog changes it, reset sets it to "default", and onConfigChanged rebuilds the material from it
 * before passing the change to ConfigurablePiece.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.widget.ImageAdapter;

public class StickerPiece extends ConfigurablePiece {
    public static final String IMAGE_DIR = "textures/sticker/";

    public StickerPiece(PieceHelper helper) {
        super(helper);
        this.useSettingsTool = true;
    }

    @Override
    public Geometry getGeometry() {
        // Brick and slope geometries are built once and cached. A type matching no case returns
        // whatever is already cached.
        switch (type) {
            case "sticker-brick":
                if (cachedGeometry == null) {
                    BoxGeometry geometry = new BoxGeometry(width, height, depth);
                    UVMapping.Options options = new UVMapping.Options();
                    // The left and right faces get the wide texture band from 0.015 to 0.985 in u;
                    // the other four faces get the strip from 0.985 upward.
                    Vector3[] directions = new Vector3[]{Vector3.right, Vector3.left, Vector3.up, Vector3.down, Vector3.forward, Vector3.back};
                    for (Vector3 direction : directions) {
                        options.offset.x = direction == Vector3.right || direction == Vector3.left ? 0.015151516f : 0.9848485f;
                        options.scale.x = direction == Vector3.right || direction == Vector3.left ? 0.969697f : 0.015151516f;
                        UVMapping.transform(geometry, direction, options);
                    }
                    options.reset();
                    // Starting the UV pass at the current vertex count limits it to the stud
                    // vertices merged next.
                    options.vertexStart = geometry.vertices.count();
                    options.offset.x = 0.9848485f;
                    helper.mergeStudGeometry(geometry, width, height, depth);
                    UVMapping.transform(geometry, options);
                    cachedGeometry = geometry;
                }
                break;
            case "sticker-flag":
                PieceHelper.loadModelGeometry(this);
                break;
            case "sticker-slope":
                if (cachedGeometry == null) {
                    Shape shape = new Shape();
                    shape.moveTo(0, 0);
                    shape.lineTo(PieceHelper.SCALE, 0);
                    // This is the same profile as an indented SlopePiece with one SCALE of flat
                    // run, but with a fixed bevel of 8.
                    shape.lineTo(width, height - 8);
                    shape.lineTo(width, height);
                    shape.lineTo(0, height);
                    shape.lineTo(0, 0);
                    Geometry geometry = new ShapeGeometry(shape, depth, helper.curveSegments);
                    geometry.center().rotateX((float) Math.PI);
                    helper.mergeStudGeometry(geometry, PieceHelper.SCALE, height, depth, -(PieceHelper.SCALE - width) / 2);

                    // Find the normal of the sloped face to project the sticker onto
                    Vector3 normal = new Vector3();
                    // The loop stops at the first normal that lies 34 to 38 degrees from up, and
                    // normal keeps that value for the projection below.
                    for (int i = 0, l = geometry.normals.count(); i < l; i++) {
                        normal.fromArrayBuffer(geometry.normals, i);
                        float angle = Mathf.toDegrees(normal.angleTo(Vector3.up));
                        if (angle >= 34 && angle <= 38) {
                            break;
                        }
                    }
                    UVMapping.Options options = new UVMapping.Options();
                    options.offset.x = 0.015151516f;
                    options.scale.x = 0.969697f;
                    // Projects the texture's wide band onto the geometry along the slope normal.
                    UVMapping.planeProjection(geometry, normal, options);
                    // Every vertex whose normal is off the slope gets u = 0.9848485, inside the
                    // right-edge strip.
                    for (int i = 0, l = geometry.normals.count(); i < l; i++) {
                        normal.fromArrayBuffer(geometry.normals, i);
                        float angle = Mathf.toDegrees(normal.angleTo(Vector3.up));
                        if (angle < 34 || angle > 38) {
                            geometry.uvs.setX(i, 0.9848485f);
                        }
                    }
                    cachedGeometry = geometry;
                }
                break;
        }
        return cachedGeometry;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirmListener) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.sticker_piece_dialog);
        ImageAdapter adapter = new ImageAdapter(helper.context, DecalUtils.getStickers(activity), IMAGE_DIR);
        GridView gridView = dialog.findViewById(R.id.GridView);
        // Picking an image stores its id, closes the dialog and runs the listener immediately;
        // there is no separate confirm step.
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            adapter.setSelectedPosition(position);
            values.put("id", adapter.getItem(position));
            dialog.dismiss();
            if (onConfirmListener != null) {
                onConfirmListener.run();
            }
        });
        // Highlights the currently stored sticker before the grid is filled.
        adapter.setSelectedPosition(adapter.getItemPosition(values.getString("id")));
        gridView.setAdapter(adapter);
        return dialog;
    }

    @Override
    public Material createMaterial(int... colors) {
        // Only colors[0] is read, so at least one color must be passed.
        MeshMaterial material = (MeshMaterial) super.createMaterial();
        material.setPremultipliedAlpha(true);
        material.setTexture(getTexture(colors[0], values));
        return material;
    }

    public Texture getTexture(int color, ContentValues values) {
        // The canvas is 132 by 128 and flagged as having no alpha. It is filled with the piece
        // color, and the sticker is drawn centered horizontally at the top.
        Bitmap bitmap = Bitmap.createBitmap(132, 128, Bitmap.Config.ARGB_8888);
        bitmap.setHasAlpha(false);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        // The image path is IMAGE_DIR + id + ".png"; after reset, for example, this is
        // textures/sticker/default.png.
        Bitmap stickerBitmap = ImageUtils.getBitmapFromAsset(helper.context, IMAGE_DIR + values.getString("id") + ".png");
        canvas.drawBitmap(stickerBitmap, (132 - stickerBitmap.getWidth()) / 2f, 0, null);
        // The source bitmap is recycled once it has been drawn; only the composed bitmap goes into
        // the texture.
        stickerBitmap.recycle();
        Texture texture = new Texture(bitmap);
        texture.setFormat(Format.RGB8);
        // Nearest filtering keeps texel edges sharp instead of blending neighbouring texels.
        texture.setFilter(Filter.NEAREST);
        return texture;
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // The material is rebuilt from the current values before the base class handles the
        // change.
        pieceView.viewMesh.setMaterial(createMaterial(pieceView.colors));
        super.onConfigChanged(pieceView);
    }

    @Override
    public void reset() {
        super.reset();
        values.put("id", "default");
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        GLView glView = helper.getGLView();
        if (glView != null) {
            // Destroying the material is queued on the GL view, not run here; when there is no GL
            // view, nothing is destroyed.
            glView.queueEvent(pieceView.viewMesh.getMaterial()::onDestroy);
        }
    }
}
