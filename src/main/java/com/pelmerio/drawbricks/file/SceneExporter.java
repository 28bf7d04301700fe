/*
 * Collects every piece in the activity's scene as a world-space, non-indexed geometry with one
 * colour index, then hands the lists to the OBJ or JSON writer. export walks activity.objects
 * while holding its lock. For each configurable piece it pushes the shared piece's state, loads
 * the view's config, copies the geometry and pops the state again. The three lists stay parallel:
 * entry i of colorIndices points into colors, which holds each distinct colour once.
 */
package com.pelmerio.drawbricks.file;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.exporters.JSONExporter;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.TransformablePiece;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Writes the scene's geometry to a file in OBJ or JSON format. Each piece's geometry is placed
 * by its transform. JSON is one geometry whose groups index a colour table kept in its tag (as
 * the character exporter writes it); OBJ has one object per piece with a material per colour, in
 * a .mtl file beside it.
 */
public class SceneExporter {
    private final MainActivity activity;

    public SceneExporter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns whether the file was written. An empty scene writes nothing.
     */
    public boolean export(String format, File file) {
        ArrayList<Geometry> geometries = new ArrayList<>();
        ArrayList<Integer> colorIndices = new ArrayList<>();
        ArrayList<Integer> colors = new ArrayList<>();
        float[] matrix = Matrix4.getInstance();

        synchronized (activity.objects) {
            for (Object3D object : activity.objects) {
                if (!PieceHelper.isPiece(object)) continue;
                PieceView pieceView = (PieceView) object.getTag();
                ContentValues config = (ContentValues) pieceView.getAttribute("config");
                boolean configurable = pieceView.piece instanceof ConfigurablePiece && config != null;
                // The piece is shared between views, so its values are pushed before this view's
                // config is loaded. They are popped right after the geometry is copied, which
                // leaves the piece as it was.
                if (configurable) ((ConfigurablePiece) pieceView.piece).saveState().load(config);

                // A view with its own mesh supplies that mesh's geometry; any other view uses the
                // piece's geometry.
                Geometry source = pieceView.viewMesh != null ? pieceView.viewMesh.getGeometry() : pieceView.piece.getGeometry();
                // The non-indexed form has three vertices per triangle, and both writers rely on
                // this: the OBJ faces are taken as consecutive vertex triples.
                Geometry geometry = source.toNonIndexed();
                // A geometry that is already non-indexed comes back as it is, and it is shared.
                if (geometry == source) geometry = source.clone();
                if (configurable) ((ConfigurablePiece) pieceView.piece).restoreState();

                // Scale starts from a clone of the view's "scale" attribute, so the attribute
                // itself is never changed, or from 1,1,1. A TransformablePiece may then adjust it
                // using the config.
                Vector3 scale = pieceView.hasAttribute("scale") ? ((Vector3) pieceView.getAttribute("scale")).clone() : new Vector3(1, 1, 1);
                if (pieceView.piece instanceof TransformablePiece) {
                    ((TransformablePiece) pieceView.piece).getScale(config, scale);
                }
                // The collider mesh's position and rotation place the geometry in world space. The
                // one matrix array is reused for every piece.
                Matrix4.compose(matrix, pieceView.colliderMesh.position, pieceView.colliderMesh.quaternion, scale);
                // Normals are recomputed after the transform so that they follow the moved and
                // scaled triangles.
                geometry.applyMatrix4(matrix).computeVertexNormals();

                // Only the view's first colour is exported. Each distinct colour is stored once,
                // in order of first appearance: pieces red, blue, red give colors [red, blue] and
                // colorIndices [0, 1, 0].
                int color = pieceView.colors[0];
                if (!colors.contains(color)) colors.add(color);
                geometries.add(geometry);
                colorIndices.add(colors.indexOf(color));
            }
        }

        // An empty scene returns before any file is touched.
        if (geometries.isEmpty()) return false;
        // Any format other than "OBJ" (case ignored) is written as JSON.
        return format.equalsIgnoreCase("OBJ") ? writeOBJ(file, geometries, colorIndices, colors)
                : writeJSON(file, geometries, colorIndices, colors);
    }

    /**
     * Merges all pieces into one geometry and records one group value per vertex, equal to that
     * piece's colour index. A piece of 36 vertices therefore adds 36 copies of its index. The
     * colour table goes into the tag as a JSON array of ints.
     */
    private static boolean writeJSON(File file, ArrayList<Geometry> geometries, ArrayList<Integer> colorIndices, ArrayList<Integer> colors) {
        Geometry result = new Geometry();
        ArrayList<Float> groups = new ArrayList<>();
        for (int i = 0; i < geometries.size(); i++) {
            Geometry geometry = geometries.get(i);
            result.merge(geometry);
            for (int j = geometry.vertices.count(); j > 0; j--) groups.add((float) colorIndices.get(i));
        }
        float[] groupArray = new float[groups.size()];
        for (int i = 0; i < groupArray.length; i++) groupArray[i] = groups.get(i);
        result.setGroups(groupArray);
        result.setTag(new JSONArray(colors));
        return JSONExporter.export(result, file);
    }

    /**
     * Writes a .mtl with a material color_i for each colour, and an OBJ that refers to it through
     * mtllib and holds one object per piece.
     */
    private static boolean writeOBJ(File file, ArrayList<Geometry> geometries, ArrayList<Integer> colorIndices, ArrayList<Integer> colors) {
        String basename = FileUtils.getBasename(file.getName());
        StringBuilder mtl = new StringBuilder();
        for (int i = 0; i < colors.size(); i++) {
            int color = colors.get(i);
            // The diffuse colour comes from the int's red, green and blue bytes, scaled to 0..1.
            // For example, 0xFF8000 gives Kd 1.0000 0.5020 0.0000. Locale.ENGLISH keeps a dot as
            // the decimal sign.
            mtl.append(String.format(Locale.ENGLISH, "newmtl color_%d\nKd %.4f %.4f %.4f\n", i,
                    ((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f, (color & 0xFF) / 255f));
        }

        StringBuilder obj = new StringBuilder("mtllib ").append(basename).append(".mtl\n");
        // OBJ indices start at 1 and run across the whole file. offset holds the index of the
        // current piece's first vertex.
        int offset = 1;
        for (int i = 0; i < geometries.size(); i++) {
            Geometry geometry = geometries.get(i);
            int count = geometry.vertices.count();
            obj.append("o piece_").append(i + 1).append("\nusemtl color_").append(colorIndices.get(i)).append('\n');
            for (int j = 0; j < count; j++) {
                obj.append("v ").append(geometry.vertices.getX(j)).append(' ').append(geometry.vertices.getY(j))
                        .append(' ').append(geometry.vertices.getZ(j)).append('\n');
            }
            for (int j = 0; j < count; j++) {
                obj.append("vn ").append(geometry.normals.getX(j)).append(' ').append(geometry.normals.getY(j))
                        .append(' ').append(geometry.normals.getZ(j)).append('\n');
            }
            // Vertex j and normal j share their index, counted from 1 across the whole file.
            for (int j = 0; j + 2 < count; j += 3) {
                // Each triple of consecutive vertices forms one face, and the loop bound skips a
                // trailing one or two vertices. With offset 37, the first face is f 37//37 38//38
                // 39//39.
                int a = offset + j, b = a + 1, c = a + 2;
                obj.append("f ").append(a).append("//").append(a).append(' ').append(b).append("//").append(b)
                        .append(' ').append(c).append("//").append(c).append('\n');
            }
            // The next piece's indices continue after this piece's: a first piece of 36 vertices
            // moves offset from 1 to 37.
            offset += count;
        }
        // The .mtl goes beside the OBJ with the same basename. Because of &&, the OBJ is written
        // only if the .mtl write succeeded.
        return FileUtils.writeTextFile(new File(file.getParentFile(), basename + ".mtl"), mtl.toString())
                && FileUtils.writeTextFile(file, obj.toString());
    }
}
