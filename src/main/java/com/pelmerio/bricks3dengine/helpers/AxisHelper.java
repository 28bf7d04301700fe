/*
 * Builds debug axis gizmos: coloured line segments from the origin along given directions, each
 * tipped with an arrow sprite. The multi-axis create packs up to three segments into one Geometry,
 * with two colour entries and matching group indices per axis, then adds one sprite per non-null
 * axis. Every arrow sprite uses a DataTexture built from one static triangle image, which is
 * rasterised lazily on first use and then reused.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.IntList;
import com.pelmerio.bricks3dengine.extras.shape.Path;
import com.pelmerio.bricks3dengine.extras.shape.PolygonFill;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.texture.Format;
import com.pelmerio.bricks3dengine.texture.Texture;

public class AxisHelper {

    /**
     * Master arrow image, filled once by createArrowTexture under the class lock; callers only
     * ever receive new DataTexture objects built from it.
     */
    private static DataTexture arrowTexture;

    /**
     * Default gizmo: Vector3.right, up and forward, each scaled to size, with depth testing left
     * on.
     */
    public Object3D create(float size) {
        return create(size, Vector3.right, Vector3.up, Vector3.forward, true);
    }

    /**
     * Single-axis form. The line is the root and the arrow is its child, so the arrow follows the
     * line's transform. dir is cloned before scaling, so the caller's vector is unchanged; for
     * example, dir (0,1,0) and size 5 give a line ending at (0,5,0).
     */
    public Object3D create(float size, Vector3 dir, int color) {
        final Vector3 v = dir.clone().multiply(size);
        final LineMaterial material = new LineMaterial(color);
        material.setLineWidth(2);
        Line line = new Line(0, 0, 0, v.x, v.y, v.z, material);
        Sprite arrow = createArrowSprite(size, createArrowTexture(), dir, color);
        line.addChild(arrow);
        return line;
    }

    public Object3D create(float size, Vector3 xAxisDirection, Vector3 yAxisDirection,
                           Vector3 zAxisDirection, boolean depthTest) {
        final Geometry geometry = new Geometry();
        final FloatList vertices = new FloatList();
        final IntList colors = new IntList();
        // Each non-null axis adds 6 floats (origin, then tip) and 2 colour entries. A null axis
        // adds nothing at all, so the segment count, colour count and group count all shrink
        // together.
        if (xAxisDirection != null) {
            vertices.addAll(0.0f, 0.0f, 0.0f, xAxisDirection.x * size, xAxisDirection.y * size,
                    xAxisDirection.z * size);
            colors.add(0xFF0000, 0xFF8800);
        }
        if (yAxisDirection != null) {
            vertices.addAll(0.0f, 0.0f, 0.0f, yAxisDirection.x * size, yAxisDirection.y * size,
                    yAxisDirection.z * size);
            colors.add(0x00FF00, 0x88FF00);
        }
        if (zAxisDirection != null) {
            vertices.addAll(0.0f, 0.0f, 0.0f, zAxisDirection.x * size, zAxisDirection.y * size,
                    zAxisDirection.z * size);
            colors.add(0x0000FF, 0x0088FF);
        }
        geometry.setVertices(vertices.toArray());
        FloatList groups = new FloatList();
        // One group value per colour entry, counting up from 0; all three axes give 6 colours and
        // groups 0 to 5.
        for (int i = 0; i < colors.size(); i++) {
            groups.add(i);
        }
        geometry.setGroups(groups.toArray());
        final LineMaterial material = new LineMaterial();
        material.setColors(colors.toArray());
        material.setLineWidth(2);
        // With depth testing off, the axes draw over whatever is in front of them; the material is
        // also marked transparent.
        if (!depthTest) {
            material.setDepthTest(false);
            material.setTransparent(true);
        }
        final Object3D helper = new Object3D();
        helper.addChild(new Line(geometry, material));
        // One texture object is fetched here and shared by all sprites of this gizmo.
        final Texture arrowTexture = createArrowTexture();
        if (xAxisDirection != null) {
            helper.addChild(createArrowSprite(size, arrowTexture, xAxisDirection, 0xFF0000));
        }
        if (yAxisDirection != null) {
            helper.addChild(createArrowSprite(size, arrowTexture, yAxisDirection, 0x00FF00));
        }
        if (zAxisDirection != null) {
            helper.addChild(createArrowSprite(size, arrowTexture, zAxisDirection, 0x0000FF));
        }
        return helper;
    }

    /**
     * The arrow sits at dir*size, which is the line's tip, and keeps a fixed 34 by 34 size. It is
     * tinted with the axis colour and ignores depth.
     */
    private static Sprite createArrowSprite(float size, Texture texture, Vector3 dir, int color) {
        final SpriteMaterial material = new SpriteMaterial(texture);
        material.setColor(color);
        material.setDepthTest(false);
        Sprite sprite = new Sprite(material);
        sprite.setDirection(dir);
        sprite.setFixedSize(true);
        sprite.setWidth(34);
        sprite.setHeight(34);
        // Copies dir before scaling, so the caller's direction vector is not modified.
        sprite.position.copy(dir).multiply(size);
        return sprite;
    }

    /**
     * Synchronized so that concurrent first calls rasterise the image only once. The path runs
     * (0,0) to (128,64) to (0,128) and back, giving a triangle whose point is at the middle of the
     * right edge, filled opaque white.
     */
    private static synchronized Texture createArrowTexture() {
        if (arrowTexture == null) {
            arrowTexture = new DataTexture(128, 128, Format.RGBA8);
            final Path path = new Path();
            path.moveTo(0.0f, 0.0f);
            path.lineTo(128.0f, 64.0f);
            path.lineTo(0.0f, 128.0f);
            path.lineTo(0.0f, 0.0f);
            PolygonFill.fill(arrowTexture, path.getPoints(), 0xFFFFFFFF, true);
            return new DataTexture(arrowTexture);
        } else {
            return new DataTexture(arrowTexture);
        }
    }

}
