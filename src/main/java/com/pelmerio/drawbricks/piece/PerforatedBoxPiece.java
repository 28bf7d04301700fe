/*
 * Produces a configurable slab with a grid of shaped holes cut through it, extruded to its depth.
 * The settings live in values under the keys scl, holes_x, holes_y and type. hashValue turns them
 * into a key for an LRU cache of geometries, and getGeometry reads through that cache. The dialog
 * edits a copy of the values, rebuilds a preview mesh after each change and writes back only on
 * confirm. createShapes serves both the 3D geometry and the 64-pixel type icons.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.ContextThemeWrapper;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.collection.LruCache;

import com.pelmerio.bricks3dengine.GLTextureView;
import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.extras.shape.ShapeUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SelectableButtonGroup;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.tool.PencilTool;

import java.util.ArrayList;
import java.util.Collections;

public class PerforatedBoxPiece extends ConfigurablePiece {

    /**
     * The cache builds from the piece's current values, not from the key, so a key must be looked
     * up only while values still match it.
     */
    private final LruCache<String, Geometry> geometryCache = new LruCache<String, Geometry>(PieceHelper.MAX_CACHE_SIZE) {
        @Override
        protected Geometry create(String key) {
            return createGeometry(values);
        }
    };

    public PerforatedBoxPiece(PieceHelper helper) {
        super(helper);
        useSettingsTool = true;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable completionCallback) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.perforated_box_piece_dialog);

        // Preview
        final GLTextureView textureView = dialog.findViewById(R.id.GLTextureView);
        final GLRenderer renderer = textureView.getRenderer();

        // Types
        SelectableButtonGroup typeSBG = dialog.findViewById(R.id.SBGType);
        for (Type type : Type.values()) {
            ImageView imageView = new AppCompatImageView(new ContextThemeWrapper(activity, R.style.SelectableButton));
            imageView.setImageBitmap(createBitmapByType(type));
            typeSBG.addView(imageView);
        }

        // Values
        ContentValues values = new ContentValues(this.values);

        // Object
        final Geometry geometry = new Geometry();
        Material material = super.createMaterial(0xB7B7B7);
        final Mesh mesh = new Mesh(geometry, material);
        renderer.getScene().addChild(mesh);

        ConfigurablePieceDisplay display = new ConfigurablePieceDisplay(textureView) {
            @Override
            public void update() {
                fitCameraToObject(mesh);
            }
        };

        // Fields
        int[] viewIds = new int[2];
        viewIds[0] = R.id.LLConfigurableFields;
        viewIds[1] = R.id.SBGType;

        // Copies into the geometry already attached to the preview mesh instead of swapping
        // meshes, then refits the camera.
        setupConfigurableFields(dialog, viewIds, values, () -> {
            geometry.copy(createGeometry(values));
            display.update();
        });

        dialog.setOnConfirmListener(dialogView -> {
            // Confirm commits the edited copy into the piece's own values.
            this.values.putAll(values);
            if (completionCallback != null) {
                completionCallback.run();
            }
            return true;
        });

        display.update();

        return dialog;
    }

    @Override
    public ColliderType getColliderType() {
        // Compares the area of one hole cell after an 8-unit border is taken off. For 256 by 256
        // with 1x1 holes, 248*248 = 61504 is at least 16384, giving TRIMESH. With 4x4 holes, 62*62
        // = 3844 gives BOX.
        int holesX = values.getInt("holes_x", 1);
        int holesY = values.getInt("holes_y", 1);
        int width = getWidth() - 8;
        int height = getHeight() - 8;
        float holeArea = (float) width / holesX * ((float) height / holesY);
        return holeArea >= 16384 ? ColliderType.TRIMESH : ColliderType.BOX;
    }

    /**
     * Index 0 is the outer rectangle, which carries every hole. The grille types add extra solid
     * stroke shapes that form bars across the holes.
     */
    private static ArrayList<Shape> createShapes(Type type, int width, int height, int holesX, int holesY, float spacing) {
        ArrayList<Shape> shapes = new ArrayList<>();

        Shape rect = new Shape();
        rect.rect(0, 0, width, height);
        shapes.add(rect);

        ArrayList<Shape> holes = new ArrayList<>();

        if (type == Type.STAR) {
            // Star holes use half the spacing, and the star's centre is shifted by spacing/2
            // further down.
            spacing /= 2;
        }

        float rectWidth = width - spacing;
        float rectHeight = height - spacing;

        float holeHeight;
        float holeWidth = rectWidth / holesX;

        // Max holes X
        float minHoleSize = 18;
        // Drops columns until each cell is at least 18 wide. For width 64 with spacing 8.5,
        // rectWidth is 55.5, so 4 columns give 13.875 and are cut to 3 columns at 18.5 each. A
        // positive rectWidth below 18 ends at 0 columns, where holeWidth becomes Infinity and no
        // holes are cut.
        while (holeWidth < minHoleSize) {
            holesX -= 1;
            holeWidth = rectWidth / holesX;
        }

        // Max holes Y
        holeHeight = rectHeight / holesY;
        while (holeHeight < minHoleSize) {
            holesY -= 1;
            holeHeight = rectHeight / holesY;
        }

        for (int h = 0; h < holesX; h++) {
            for (int v = 0; v < holesY; v++) {
                // Each hole is inset by spacing on its left and top and spans the cell minus
                // spacing. For one 64-wide hole with spacing 8.5, x runs from 8.5 to 55.5, leaving
                // 8.5 on each side.
                float minX = h * holeWidth + spacing;
                float minY = v * holeHeight + spacing;
                float maxX = minX + holeWidth - spacing;
                float maxY = minY + holeHeight - spacing;

                Shape hole = new Shape();

                switch (type) {
                    case RECT:
                        hole.rect(minX, minY, maxX, maxY);
                        break;

                    case ROUND_RECT:
                        // Uses integer division of the raw size, so the corner radius is one
                        // eighth of the smaller whole-unit cell size.
                        float radius = Math.min(width / holesX, height / holesY) * 0.125f;
                        hole.roundRect(minX, minY, maxX, maxY, radius);
                        break;

                    case ELLIPSE:
                        float radiusX = (holeWidth - spacing) / 2;
                        float radiusY = (holeHeight - spacing) / 2;
                        hole.ellipse(minX + (holeWidth - spacing) / 2, minY + (holeHeight - spacing) / 2, radiusX, radiusY);
                        break;

                    case STAR:
                        float outerRadius = (Math.min(holeWidth, holeHeight) - spacing) / 2;
                        float innerRadius = outerRadius / 2;
                        // A five-pointed star whose inner radius is half its outer radius, centred
                        // in the hole cell.
                        hole.star(minX + (holeWidth - spacing) / 2, minY + (holeHeight - spacing) / 2 + spacing / 2, 5, outerRadius, innerRadius);
                        break;

                    case GRILLE_1:
                        hole.rect(minX, minY, maxX, maxY);
                        // The two diagonal strokes of thickness spacing are separate solid shapes
                        // that cross the hole. GRILLE_2 adds a third, vertical bar through the
                        // middle.
                        shapes.add((Shape) new Shape().stroke(minX, minY, maxX, maxY, spacing));
                        shapes.add((Shape) new Shape().stroke(maxX, minY, minX, maxY, spacing));
                        break;

                    case GRILLE_2:
                        hole.rect(minX, minY, maxX, maxY);
                        float midX = minX + (holeWidth - spacing) / 2;
                        shapes.add((Shape) new Shape().stroke(minX, minY, maxX, maxY, spacing));
                        shapes.add((Shape) new Shape().stroke(maxX, minY, minX, maxY, spacing));
                        shapes.add((Shape) new Shape().stroke(midX, minY, midX, maxY, spacing));
                        break;
                }

                holes.add(hole);
            }
        }

        shapes.get(0).setHoles(holes);
        return shapes;
    }

    private static Bitmap createBitmapByType(Type type) {
        // A 64-pixel icon with a single hole and spacing 6, independent of the piece's current
        // settings.
        int size = 64;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        ArrayList<Shape> shapes = createShapes(type, size, size, 1, 1, 6);

        Canvas canvas = new Canvas(bitmap);
        canvas.setDensity(240);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawColor(0xFFD7D7D7);

        Bitmap stripesBitmap = ImageUtils.createBitmap(DataTexture.createStripeTexture(12, size, 0xFF777777, 0xFF838383));

        for (Shape shape : shapes) {
            // Shapes with holes draw each hole as a clip of the stripe bitmap. Shapes without
            // holes, which are the grille bars, are painted in the background color over the
            // stripes, because the outer rectangle comes first in the list.
            ArrayList<ArrayList<Vector2>> holesPoints = shape.getHolesPoints(16);
            if (!holesPoints.isEmpty()) {
                for (ArrayList<Vector2> holePoints : holesPoints) {
                    // Hole outlines are put into counter-clockwise order before the path is built.
                    if (ShapeUtils.isClockwise(holePoints)) {
                        Collections.reverse(holePoints);
                    }
                    Path path = new Path();
                    path.moveTo(holePoints.get(0).x, holePoints.get(0).y);
                    for (int i = 1; i < holePoints.size(); i++) {
                        path.lineTo(holePoints.get(i).x, holePoints.get(i).y);
                    }
                    Bitmap holeBitmap = ImageUtils.clip(stripesBitmap, path);
                    canvas.drawBitmap(holeBitmap, 0, 0, null);
                }
            } else {
                ArrayList<Vector2> points = shape.getPoints(16);
                Path path = new Path();
                path.moveTo(points.get(0).x, points.get(0).y);
                for (int i = 1; i < points.size(); i++) {
                    path.lineTo(points.get(i).x, points.get(i).y);
                }
                paint.setColor(0xFFD7D7D7);
                canvas.drawPath(path, paint);
            }
        }
        return bitmap;
    }

    private Geometry createGeometry(ContentValues values) {
        // The stored ordinal indexes Type.values(), so a value outside the enum range throws.
        Type type = Type.values()[values.getInt("type", Type.RECT.ordinal())];

        float[] scl = values.getFloatArray("scl");
        short width = (short) (scl[0] * PieceHelper.SCALE);
        short height = (short) (scl[1] * PieceHelper.SCALE);
        short depth = (short) (scl[2] * PieceHelper.SCALE);

        int holesX = values.getInt("holes_x", 1);
        int holesY = values.getInt("holes_y", 1);

        // Ellipses get the full curve segment count, and the other types get half.
        int curveSegments = type == Type.ELLIPSE ? helper.curveSegments : helper.curveSegments / 2;

        // The spacing is 8.5 when the smaller side exceeds 32, otherwise 4.5.
        ArrayList<Shape> shapes = createShapes(type, width, height, holesX, holesY, (Math.min(width, height) > 32 ? 8 : 4) + 0.5f);

        Geometry geometry = new ShapeGeometry(shapes, depth, curveSegments);
        geometry.uvs.clear();
        // The geometry is centred and then turned half a turn about the X axis.
        return geometry.center().rotateX((float) Math.PI);
    }

    @Override
    public Geometry createGeometry() {
        return createGeometry(values);
    }

    @Override
    public void reset() {
        super.reset();
        // Defaults to a scale of 2 on each axis, one hole, and the STAR type.
        values.put("scl", new float[]{2f, 2f, 2f});
        values.put("holes_x", 1);
        values.put("holes_y", 1);
        values.put("type", Type.STAR.ordinal());
    }

    @Override
    public short getWidth() {
        return (short) (values.getFloatArray("scl")[0] * PieceHelper.SCALE);
    }

    @Override
    public short getHeight() {
        return (short) (values.getFloatArray("scl")[1] * PieceHelper.SCALE);
    }

    @Override
    public short getDepth() {
        return (short) (values.getFloatArray("scl")[2] * PieceHelper.SCALE);
    }

    @Override
    public Geometry getGeometry() {
        // Geometry is rebuilt only when the settings key changes, and otherwise comes from the LRU
        // cache.
        return geometryCache.get(hashValue());
    }

    @Override
    public void onDestroy(PieceView view) {
    }

    @Override
    public String hashValue() {
        float[] scl = values.getFloatArray("scl");
        // Covers every value that createGeometry reads. After reset the key is
        // "3-1-1-2.0-2.0-2.0", where 3 is the ordinal of STAR.
        return values.getInt("type", Type.RECT.ordinal()) + "-" + values.getInt("holes_x") + "-" + values.getInt("holes_y") + "-" + scl[0] + "-" + scl[1] + "-" + scl[2];
    }

    /**
     * Hands the view and its new values to the pencil tool's replace so the piece is rebuilt with
     * the changed settings.
     */
    @Override
    public void onConfigChanged(PieceView view) {
        ((PencilTool) helper.getActivity().tools.get("pencil")).replace(view, values, null);
    }

    /**
     * Declaration order fixes the ordinals stored under "type", so reordering changes what stored
     * values mean.
     */
    public enum Type {
        RECT, ROUND_RECT, ELLIPSE, STAR, GRILLE_1, GRILLE_2
    }
}
