/*
 * Loads OBJ and SVG text through a Robolectric context and checks the meshes OBJLoader builds and
 * the named shapes SVGShapeLoader returns. assets writes the text into a temporary zip under an
 * assets/ folder and adds the zip to a fresh AssetManager through a reflective call. A
 * ContextWrapper then hands out that manager, so the loaders read the text as a packaged asset.
 */
package com.pelmerio.bricks3dengine.loaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    // A context whose assets hold only the given file, packed in an apk-like zip.
    private static Context assets(String path, String text) throws Exception {
        File zip = File.createTempFile("assets", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry is placed under assets/ so that the path given to the loaders resolves
            // inside the zip.
            out.putNextEntry(new ZipEntry("assets/" + path));
            out.write(text.getBytes());
        }
        AssetManager assets = AssetManager.class.newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, zip.getPath());
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /**
     * Four corners of a 2 × 2 square with UVs and one +z normal. The quad group uses all four in
     * red. The tri group has a negative-index triangle in blue, then a positive-index triangle in
     * red.
     */
    private static final String OBJ = "v 0 0 0\nv 2 0 0\nv 2 2 0\nv 0 2 0\nvt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 0 1\n"
            + "o quad\nusemtl red\nf 1/1/1 2/2/1 3/3/1 4/4/1\n"
            + "g tri\nusemtl blue\nf -4/1/1 -2/3/1 -1/4/1\nusemtl red\nf 1/1/1 2/2/1 3/3/1\n";

    @Test
    public void objTextLoadsIntoGroupedMeshes() throws Exception {
        Context context = assets("m.obj", OBJ);
        Object3D parent = OBJLoader.load(context, "m.obj");
        assertEquals(2, parent.getChildren().size());
        // The quad is a fan of two triangles; each corner keeps its UV, normal and material.
        Geometry quad = parent.getChildren().get(0).getGeometry();
        // The quad fans out as corners 1-2-3 and 1-3-4, giving (0,0), (2,0), (2,2) then (0,0),
        // (2,2), (0,2), unindexed at 3 floats per corner.
        assertArrayEquals(new float[]{0, 0, 0, 2, 0, 0, 2, 2, 0, 0, 0, 0, 2, 2, 0, 0, 2, 0}, quad.vertices.array(), 0);
        // UVs follow the same fan order, at 2 floats per corner.
        assertArrayEquals(new float[]{0, 0, 1, 0, 1, 1, 0, 0, 1, 1, 0, 1}, quad.uvs.array(), 0);
        assertEquals(1, quad.normals.getZ(5), 0);
        // Negative indices count back; materials keep the index of their first use.
        Geometry tri = parent.getChildren().get(1).getGeometry();
        // -4, -2 and -1 count back from the four vertices to 1, 3 and 4, giving (0,0), (2,2),
        // (0,2); the red triangle then adds 1, 2, 3.
        assertArrayEquals(new float[]{0, 0, 0, 2, 2, 0, 0, 2, 0, 0, 0, 0, 2, 0, 0, 2, 2, 0}, tri.vertices.array(), 0);
        // Red was used first, so it is material 0 and blue is 1; the blue triangle's three corners
        // get 1 and the red one's get 0.
        assertArrayEquals(new float[]{1, 1, 1, 0, 0, 0}, tri.groups.array(), 0);

        // The listener builds the objects by name and leaves out those it returns null for.
        Object3D only = OBJLoader.load(context, "m.obj", (state, raw) ->
                raw.name.equals("tri") ? new Mesh(raw.createGeometry(new Geometry()), new MeshMaterial()) : null);
        // The result's own geometry holds the 6 vertices of tri's two triangles, so the quad was
        // left out.
        assertEquals(6, only.getGeometry().vertices.count());
    }

    @Test
    public void svgElementsLoadAsShapesByTheirIds() throws Exception {
        Context context = assets("s.svg", "<?xml version=\"1.0\"?>\n<svg xmlns=\"http://www.w3.org/2000/svg\">"
                + "<rect id=\"Background\" x=\"1\" y=\"2\" width=\"3\" height=\"4\"/>"
                + "<g><polygon id=\"B1-2\" points=\"0,0 4,0 4,3\"/></g><circle cx=\"5\" cy=\"5\" r=\"2\"/></svg>");
        ArrayAssoc<Shape> shapes = SVGShapeLoader.load(context, "s.svg");
        assertEquals(3, shapes.size());
        // The circle has no id, so it is keyed circle2, its tag followed by its index 2.
        assertEquals("circle2", shapes.keyAt(2));
        // The rect at (1, 2) of size 3 × 4 runs round its corners and closes back at its start,
        // giving five points.
        assertPoints(shapes.get("Background").getPoints(), 1, 2, 4, 2, 4, 6, 1, 6, 1, 2);
        // The polygon nested in a g element is found too, and it is closed with its first point.
        assertPoints(shapes.get("B1-2").getPoints(), 0, 0, 4, 0, 4, 3, 0, 0);
        // The circle's first point lies at cx + r = 5 + 2 = 7.
        assertEquals(7, shapes.valueAt(2).getPoints().get(0).x, 1e-5f);
    }

    /**
     * Requires one point per x, y pair, then compares each pair within 1e-5.
     */
    private static void assertPoints(List<Vector2> points, float... expected) {
        assertEquals(expected.length / 2, points.size());
        for (int i = 0; i < points.size(); i++) {
            assertEquals(expected[i * 2], points.get(i).x, 1e-5f);
            assertEquals(expected[i * 2 + 1], points.get(i).y, 1e-5f);
        }
    }
}
