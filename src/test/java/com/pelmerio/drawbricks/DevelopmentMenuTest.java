/*
 * Robolectric tests that run the development menu items end to end and check the files and scene
 * they produce. These include scene export to JSON and OBJ, scene info, saving every gallery
 * building, maze generation, piece image generation and character export. developmentMenu opens
 * the menu dialog, clicks one item, lets the main looper settle and returns the newest dialog,
 * which is whatever that item opened. Exports go to FileManager's temp folder, and their
 * completion is detected by the saved-file toast. The toast is reset after each wait so that a
 * later export can't be mistaken for done.
 */
package com.pelmerio.drawbricks;

import static com.pelmerio.drawbricks.AppDriver.find;
import static com.pelmerio.drawbricks.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.JSONLoader;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.PieceView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DevelopmentMenuTest {

    /**
     * If the item opens no dialog of its own, the returned dialog is the menu itself.
     */
    private static Dialog developmentMenu(AppDriver app, int itemId) {
        app.menu(R.id.MIDevelopmentMenu);
        assertTrue(ShadowDialog.getLatestDialog().findViewById(itemId).performClick());
        app.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void waitForSavedToast(AppDriver app) {
        app.waitUntil(() -> app.activity.getString(R.string.successfully_saved_file).equals(ShadowToast.getTextOfLatestToast()), 20000);
        // exportScene runs twice in one test; without the reset, the second wait would pass at
        // once on the first export's toast.
        ShadowToast.reset();
    }

    private static void exportScene(AppDriver app, int itemId) {
        Dialog prompt = developmentMenu(app, itemId);
        // The prompt's only text field is located by type, and the export is named "scene", which
        // is also the folder it lands in.
        find(prompt.getWindow().getDecorView(), EditText.class).setText("scene");
        assertTrue(prompt.findViewById(R.id.BTConfirm).performClick());
        waitForSavedToast(app);
    }

    /**
     * Copies a catalogue building into the gallery under name, as a user file.
     */
    private static File copyToGallery(AppDriver app, String building, String name) {
        File file = new File(FileManager.getGalleryDir(app.activity), name);
        // Reads the asset "buildings/<building>.brk" through the context overload and writes it
        // unchanged to a gallery file, so it looks like a user's own file.
        FileUtils.writeJSONObjectFile(file, FileUtils.readJSONObjectFile(app.activity, "buildings/" + building + ".brk"));
        return file;
    }

    @Test
    public void exportsTheSceneAsJSONAndOBJAndShowsItsInfo() throws Exception {
        AppDriver app = AppDriver.launch();
        // Two pieces four grid cells apart along x, so the export spans more than one piece.
        app.tapGrid(0, 0).tapGrid(4, 0);
        List<PieceView> pieces = app.pieces();
        assertEquals(2, pieces.size());
        // The union of both pieces' boxes is the extent that the merged exported geometry must
        // match, within 0.01.
        Box3 bounds = pieces.get(0).computeBoundingBox().union(pieces.get(1).computeBoundingBox());

        // JSON: one geometry placed as the pieces are, with a colour table.
        exportScene(app, R.id.MIExportSceneJSON);
        File dir = new File(FileManager.getTempDir(app.activity), "scene");
        Geometry geometry = (Geometry) JSONLoader.load(new File(dir, "scene.json"));
        Box3 box = geometry.computeBoundingBox();
        assertEquals(bounds.min.x, box.min.x, 0.01);
        assertEquals(bounds.max.x, box.max.x, 0.01);
        assertEquals(bounds.min.z, box.min.z, 0.01);
        // The geometry's tag holds the colour table, whose first entry must be the first piece's
        // first colour.
        assertEquals(pieces.get(0).colors[0], ((JSONArray) geometry.getTag()).getInt(0));

        // OBJ: one object per piece with a material from the .mtl beside it; the JSON is gone.
        exportScene(app, R.id.MIExportSceneOBJ);
        // The OBJ export writes into the same scene folder and no longer leaves the earlier JSON
        // there.
        assertFalse(new File(dir, "scene.json").exists());
        assertTrue(FileUtils.readTextFile(new File(dir, "scene.mtl")).startsWith("newmtl color_0"));
        String obj = FileUtils.readTextFile(new File(dir, "scene.obj"));
        assertTrue(obj.startsWith("mtllib scene.mtl\no piece_1\nusemtl color_0\n"));
        assertTrue(obj.contains("\no piece_2\n"));
        // Splitting on "\nv " counts vertex lines, since n matches give n + 1 parts; normal lines
        // don't match because they start "vn". The first line is mtllib, so no vertex line is
        // missed.
        int vertices = obj.split("\nv ").length - 1;
        assertEquals(geometry.vertices.count(), vertices);
        assertEquals(vertices, obj.split("\nvn ").length - 1);
        // Three vertex lines per face line means no vertex is shared between faces, and the count
        // matches the JSON geometry's vertex count.
        assertEquals(vertices, 3 * (obj.split("\nf ").length - 1));
        // OBJ indices are 1-based, so the last face ends with the last vertex and normal, written
        // as "n//n".
        assertTrue(obj.trim().endsWith(" " + vertices + "//" + vertices));

        TextView info = developmentMenu(app, R.id.MISceneInfo).findViewById(R.id.TextView);
        assertTrue(info.getText().toString().startsWith("Pieces: 2\n"));
    }

    @Test
    public void savesAllGalleryBuildingsWithoutTheirBuildingIds() throws Exception {
        AppDriver app = AppDriver.launch();
        File building = copyToGallery(app, "building-1", "building-1.brk");
        JSONObject json = FileUtils.readJSONObjectFile(building);
        // A building ID is planted in the first piece to show that save-all strips it.
        json.getJSONArray("pieces").getJSONObject(0).put("buildingID", "building-1-3");
        FileUtils.writeJSONObjectFile(building, json);
        // Not a catalogue name: skipped.
        copyToGallery(app, "building-2", "my-house.brk");

        Dialog confirm = developmentMenu(app, R.id.MISaveAllBuildings);
        assertTrue(confirm.findViewById(R.id.BTConfirm).performClick());
        // The worker ends with an alert of the count, after the preloader.
        app.waitUntil(() -> !app.activity.fileManager.isSavingAllBuildings() && ShadowDialog.getLatestDialog() != confirm
                && ShadowDialog.getLatestDialog().findViewById(R.id.TextView) != null, 20000);
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.TextView);
        // Only building-1.brk counts, so the message ends with the processed-files label and 1.
        assertTrue(message.getText().toString().endsWith(app.activity.getString(R.string.processed_files) + ": 1"));

        File dir = new File(FileManager.getRootDir(app.activity), "buildings");
        // The output goes to a buildings folder under the root dir, holding one file with the same
        // name as the catalogue entry.
        assertEquals(1, dir.list().length);
        JSONArray saved = FileUtils.readJSONObjectFile(new File(dir, "building-1.brk")).getJSONArray("pieces");
        // All five pieces are kept, and the serialised array holds no buildingID key anywhere.
        assertEquals(5, saved.length());
        assertFalse(saved.toString().contains("buildingID"));
        // Saving all buildings doesn't load anything into the scene.
        assertTrue(app.pieces().isEmpty());
    }

    @Test
    public void generatesAConnectedMaze() {
        AppDriver app = AppDriver.launch();
        developmentMenu(app, R.id.MIGenerateMaze);
        // Generation is recorded as a single history step, so index 1 marks it as done.
        app.waitUntil(() -> app.activity.historyManager.getIndex() == 1, 20000);

        // 17 x 17 blocks: 64 cells, 63 passages, an entrance and an exit are open, the rest walls.
        List<PieceView> pieces = app.pieces();
        // 17 × 17 = 289 blocks, with 64 + 63 + 1 + 1 = 129 open, leaves 160 wall pieces.
        assertEquals(17 * 17 - 129, pieces.size());
        boolean[][] wall = new boolean[17][17];
        for (PieceView pieceView : pieces) {
            assertEquals("brick-2x2x2", pieceView.piece.getName());
            assertEquals(32, pieceView.colliderMesh.position.y, 0.001);
            // Positions are 64 units apart and centred on the origin, so dividing by 64 and adding
            // 8 maps -512..512 onto indices 0..16; for example, x = -512 gives -8 + 8 = 0.
            wall[Math.round(pieceView.colliderMesh.position.x / 64) + 8][Math.round(pieceView.colliderMesh.position.z / 64) + 8] = true;
        }
        // Every open block is reached from the entrance.
        boolean[][] seen = new boolean[17][17];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        // Breadth-first search from the entrance block at (1, 0), on the z = 0 edge.
        queue.add(new int[]{1, 0});
        seen[1][0] = true;
        int reached = 0;
        while (!queue.isEmpty()) {
            int[] block = queue.poll();
            reached++;
            for (int[] d : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = block[0] + d[0], z = block[1] + d[1];
                // A neighbour is queued only if it is inside the 17 × 17 grid, not a wall and not
                // yet seen, so each open block is counted once.
                if (x >= 0 && z >= 0 && x < 17 && z < 17 && !wall[x][z] && !seen[x][z]) {
                    seen[x][z] = true;
                    queue.add(new int[]{x, z});
                }
            }
        }
        // Reaching all 129 open blocks shows that none is cut off from the entrance.
        assertEquals(129, reached);
        // The exit at (15, 16) lies on the opposite edge from the entrance.
        assertTrue(seen[15][16]);
    }

    @Test
    public void generatesAnImageOfEveryPiece() {
        AppDriver app = AppDriver.launch();
        developmentMenu(app, R.id.MIPieceImageGenerator);
        // Robolectric records the started intent instead of launching it, so the generator
        // activity is built and set up from that intent by hand.
        Intent started = shadowOf(app.activity).getNextStartedActivity();
        PieceImageGeneratorActivity generator = Robolectric.buildActivity(PieceImageGeneratorActivity.class, started).setup().get();
        // A camera means the renderer is ready to draw, which generation needs.
        app.waitUntil(() -> generator.getGLView().getRenderer().getCamera() != null, 10000);

        assertTrue(withText(generator.getWindow().getDecorView(), "Generate").performClick());
        TextView log = generator.findViewById(R.id.TextView);
        app.waitUntil(() -> log.getText().toString().startsWith("Finished"), 120000);

        int count = 0;
        for (com.pelmerio.drawbricks.piece.Piece piece : app.activity.getPieceHelper().getPieces()) {
            // Only pieces with an ID below 10000 are expected to get an image, so only they are
            // counted.
            if (piece.getId() < 10000) count++;
        }
        assertEquals("Finished, " + count + " pieces processed", log.getText().toString());
        String[] images = FileManager.getPieceImageDir(generator).list();
        // The image folder must hold exactly one file per counted piece.
        assertEquals(count, images.length);
    }

    @Test
    public void exportsACatalogueCharacterWithBonesAndAnimations() {
        AppDriver app = AppDriver.launch();
        copyToGallery(app, "character-1", "character-1.brk");
        app.menu(R.id.MIOpen).result(UserGalleryActivity.class, gallery -> {
            // The gallery's list is the first child of the content view; row 0 is the copied
            // character file.
            android.widget.ListView list = (android.widget.ListView) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0);
            list.performItemClick(null, 0, 0);
        });
        // The character file loads as six pieces.
        app.waitUntil(() -> app.pieces().size() == 6, 10000);

        developmentMenu(app, R.id.MIExportCharacter);
        waitForSavedToast(app);
        Geometry geometry = (Geometry) JSONLoader.load(new File(FileManager.getTempDir(app.activity), "character.json"));
        ArrayList<String> bones = new ArrayList<>();
        for (Bone bone : geometry.getBones()) bones.add(bone.getName());
        // containsAll allows more bones than the six named ones.
        assertTrue(bones.containsAll(java.util.Arrays.asList("Body", "Head", "ArmL", "ArmR", "LegL1", "LegR1")));
        assertEquals(2, geometry.getAnimations().length);
        // Scaled to the character piece's height.
        assertEquals(app.activity.getPieceHelper().getPieceByName("character-character").getHeight(),
                geometry.computeBoundingBox().getSize().y, 0.01);
    }
}
