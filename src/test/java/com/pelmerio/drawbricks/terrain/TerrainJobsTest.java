/*
 * Runs terrain features end to end in the app under Robolectric. The tests generate a terrain from
 * the main menu, replace it, clear it, place and play a character on it, sculpt it by dragging
 * with undo, and load one from a file. generate fills in the generator screen, presses Create and
 * waits until the mesh's y scale is 1 before any check. Heights in the map are steps from 0 to
 * 255, turned into world units by multiplying by getMaxHeight() / 255.
 */
package com.pelmerio.drawbricks.terrain;

import static com.pelmerio.drawbricks.AppDriver.touch;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.shapes.HeightfieldShape;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.TerrainGeneratorActivity;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ViewHolder;
import com.pelmerio.drawbricks.piece.PieceView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TerrainJobsTest {

    private static AppDriver generate() {
        // The height bar defaults to 10.
        return generate(10);
    }

    private static AppDriver generate(int heightBar) {
        AppDriver app = AppDriver.launch();
        app.menu(R.id.MITerrainGenerator).result(TerrainGeneratorActivity.class, generator -> {
            ((SeekBar) generator.findViewById(R.id.SBHeight)).setProgress(heightBar);
            // Create must accept the click for a terrain to be made.
            assertTrue(generator.findViewById(R.id.BTCreate).performClick());
        });
        TerrainManager terrain = app.activity.getTerrainManager();
        assertNotNull(terrain);
        // Allows up to 10 s for the terrain mesh to reach full height.
        app.waitUntil(() -> terrain.getMesh().scale.y == 1, 10000);
        return app.idle();
    }

    private static int centreHeight(TerrainManager terrain) {
        JSONArray heights = terrain.getHeightMapAsJSONArray();
        // The middle entry of the flattened square map. With 129 × 129 = 16641 entries it is index
        // 8320, which is row 64, column 64. A 5 × 5 map gives index 12.
        return heights.optInt(heights.length() / 2);
    }

    @Test
    public void generatesATerrainFromTheMainMenu() throws Exception {
        AppDriver app = generate();
        TerrainManager terrain = app.activity.getTerrainManager();
        assertTrue(app.activity.hasTerrain());
        assertTrue(app.activity.getScene().getChildren().contains(terrain.getMesh()));
        assertNotNull(terrain.getWaterMesh());
        // The generator scatters trees and rocks, as children of the terrain mesh.
        assertEquals(2, terrain.getMesh().getChildCount());
        // One history entry, titled after the generator.
        assertArrayEquals(new int[]{R.string.terrain_generator}, app.activity.historyManager.getTitleResIds());
        JSONObject saved = app.activity.fileManager.generateJSONObject(false).getJSONObject("terrain");
        // 129 × 129 = 16641 heights are saved.
        assertEquals(129 * 129, saved.getJSONArray("height_map").length());
        assertEquals(12000, saved.getInt("max_height"));
        // The world grows to hold the terrain.
        assertEquals(116608, app.activity.getVisualGrid().getSize());

        // Without water, a new terrain replaces the old one and starts a new history.
        app.menu(R.id.MITerrainGenerator).result(TerrainGeneratorActivity.class, generator -> {
            ((CheckBox) generator.findViewById(R.id.CBWater)).setChecked(false);
            generator.findViewById(R.id.BTCreate).performClick();
        });
        // The old manager is destroyed and its mesh has left the scene.
        assertTrue(terrain.isDestroyed());
        assertTrue(!app.activity.getScene().getChildren().contains(terrain.getMesh()));
        assertNull(app.activity.getTerrainManager().getWaterMesh());
        assertEquals(1, app.activity.historyManager.getTitleResIds().length);

        // Clearing the scene takes the terrain away and the world back to its size without one.
        app.menu(R.id.MIClear);
        // Clearing goes through a confirmation dialog.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.BTConfirm).performClick());
        assertTrue(!app.activity.hasTerrain());
        assertEquals(512, app.activity.getVisualGrid().getSize());
    }

    @Test
    public void aCharacterPlacedOnTheTerrainStandsAndWalksOnIt() {
        AppDriver app = generate();
        TerrainManager terrain = app.activity.getTerrainManager();
        // The centre height in world units: a step of 128 with a maximum of 12000 gives 128 ×
        // 12000 / 255 ≈ 6023.5.
        float ground = centreHeight(terrain) * terrain.getMaxHeight() / 255f;

        // The pencil places on the ground seen, and the other tools reach the piece there.
        app.pickPiece("character-character").tap(new Vector3(16, ground, 16));
        PieceView player = app.pieces().get(0);
        // The character's feet must sit within 1 unit of the ground.
        assertEquals(ground, player.computeBoundingBox().min.y, 1);
        // Ground raised a step under its feet (up three, back two) holds it up as well.
        float[] feet = app.toScreen(new Vector3(16, ground, 16));
        View glView = app.tool("terrain_sculpt").view(R.id.GLView);
        // Pressing at the feet, dragging up 12 px and ending 4 px above the start raises the
        // centre by one step. 12000 / 255 ≈ 47.06, which the check after the release expects as
        // +47 within 1.
        touch(glView, MotionEvent.ACTION_DOWN, feet[0], feet[1]);
        touch(glView, MotionEvent.ACTION_MOVE, feet[0], feet[1] - 12);
        touch(glView, MotionEvent.ACTION_MOVE, feet[0], feet[1] - 4);
        touch(glView, MotionEvent.ACTION_UP, feet[0], feet[1] - 4);
        assertEquals(ground + 47, centreHeight(terrain) * terrain.getMaxHeight() / 255f, 1);
        // Seen from higher up, its head shows above the ground.
        app.tool("character_control");
        ShadowDialog.getLatestDialog().dismiss();
        // Dragging 40 px with the character control tool must lift the camera above y 1000.
        app.drag(glView.getWidth() / 2f, glView.getHeight() / 2f, 0, 40);
        app.waitUntil(() -> app.activity.getCamera().position.y > 1000, 5000);
        // Tapping 80 units above the ground picks the character by its head and starts play.
        app.tap(new Vector3(16, ground + 80, 16));
        app.waitUntil(() -> app.activity.getCharacterControl() != null
                && app.activity.getCharacterControl().getState() == CharacterControl.State.PLAYING, 10000);

        // It rises onto the raised ground and stands; the pad walks it forward, then turns it.
        app.waitUntil(() -> player.colliderMesh.position.y - player.height / 2f > ground + 40
                && Math.abs(player.body.linearVelocity.y) < 1, 5000);
        ViewHolder hud = app.activity.getCharacterControl().getViewHolder();
        Vector3 start = player.colliderMesh.position.clone();
        // Pressing the top centre of the pad must carry the character more than 250 units.
        // Pressing the middle left must turn it until its local +z points toward world −z.
        touch(hud.dPadControls, MotionEvent.ACTION_DOWN, hud.dPadControls.getWidth() / 2f, 0);
        app.waitUntil(() -> player.colliderMesh.position.distanceTo(start) > 250, 5000);
        touch(hud.dPadControls, MotionEvent.ACTION_DOWN, 0, hud.dPadControls.getHeight() / 2f);
        app.waitUntil(() -> new Vector3(0, 0, 1).applyQuaternion(player.colliderMesh.quaternion).z < 0, 5000);
        touch(hud.dPadControls, MotionEvent.ACTION_UP, 0, 0);
        float standing = player.colliderMesh.position.y;
        // The jump button must accept the click and lift the character 10 units above where it
        // stood.
        assertTrue(hud.jumpButton.performClick());
        app.waitUntil(() -> player.colliderMesh.position.y > standing + 10, 5000);
    }

    @Test
    public void aCharacterStandsOnTheGroundOfALowTerrain() {
        // A height bar of 2 gives a low terrain.
        AppDriver app = generate(2);
        TerrainManager terrain = app.activity.getTerrainManager();
        float ground = centreHeight(terrain) * terrain.getMaxHeight() / 255f;
        app.pickPiece("character-character").tap(new Vector3(16, ground, 16));
        PieceView player = app.pieces().get(0);
        app.tool("character_control");
        ShadowDialog.getLatestDialog().dismiss();
        app.tap(new Vector3(16, ground + 80, 16));
        app.waitUntil(() -> app.activity.getCharacterControl() != null
                && app.activity.getCharacterControl().getState() == CharacterControl.State.PLAYING, 10000);

        // Play neither flings it up nor stands it on a floor above the ground seen.
        long start = System.currentTimeMillis();
        // Waits at least one second and until vertical speed is under 1. The feet must then be
        // within 5 units of the ground.
        app.waitUntil(() -> System.currentTimeMillis() > start + 1000 && Math.abs(player.body.linearVelocity.y) < 1, 10000);
        assertEquals(ground, player.colliderMesh.position.y - player.height / 2f, 5);
    }

    @Test
    public void sculptsTheTerrainByDragging() {
        AppDriver app = generate();
        TerrainManager terrain = app.activity.getTerrainManager();
        int before = centreHeight(terrain);
        // The centre of the terrain, projected to screen pixels for the drags.
        float[] screen = app.toScreen(new Vector3(0, before * terrain.getMaxHeight() / 255f, 0));

        // Dragging up raises the spot pressed, dragging down lowers it; each drag is undoable.
        app.tool("terrain_sculpt").drag(screen[0], screen[1], 0, -40);
        assertEquals(before + 10, centreHeight(terrain));
        // Entry 0 is the generator and entry 1 the first sculpt.
        assertEquals(R.string.terrain_sculpt_tool_title, app.activity.historyManager.getTitleResIds()[1]);
        app.drag(screen[0], screen[1], 0, 80);
        assertTrue(centreHeight(terrain) < before + 10);
        // Generator plus the two drags makes three entries.
        assertEquals(3, app.activity.historyManager.getTitleResIds().length);

        // Each undo takes back one drag: first to +10, then to the starting height.
        app.activity.historyManager.undo();
        assertEquals(before + 10, centreHeight(app.activity.getTerrainManager()));
        app.activity.historyManager.undo();
        assertEquals(before, centreHeight(app.activity.getTerrainManager()));
    }

    @Test
    public void aFileTerrainMatchesItsPhysicsAndWater() throws Exception {
        AppDriver app = AppDriver.launch();
        JSONArray heights = new JSONArray();
        // Heights 0, 10, …, 240 make a 5 × 5 map.
        for (int i = 0; i < 25; i++) heights.put(i * 10);
        // With max_height 255, a height step equals one world unit, and samples are 100 units
        // apart.
        app.activity.fileManager.open(new JSONObject().put("pieces", new JSONArray()).put("terrain", new JSONObject().put("height_map", heights)
                .put("colors", new JSONArray().put(0x00FF00).put(0xFFFFFF)).put("element_size", 100).put("max_height", 255)));
        TerrainManager terrain = app.activity.getTerrainManager();
        app.waitUntil(() -> terrain.getMesh().scale.y == 1, 10000);
        app.idle();
        // The world grows to the same size as for a generated terrain.
        assertEquals(116608, app.activity.getVisualGrid().getSize());

        // The character's heightfield lies exactly on the drawn surface.
        HeightfieldShape shape = new HeightfieldShape(terrain.getHeightMapAsFloatArray(), terrain.getElementSize());
        Raycaster raycaster = new Raycaster();
        for (float[] xz : new float[][]{{-150, -170}, {30, 60}, {190, -20}}) {
            // A ray cast straight down from y 1000 at each point must hit the mesh within 0.01 of
            // the heightfield's interpolated height.
            raycaster.origin.set(xz[0], 1000, xz[1]);
            raycaster.direction.set(0, -1, 0);
            RaycastHit<Object3D> hit = raycaster.intersectObject(terrain.getMesh());
            assertTrue(hit.hasHit);
            assertEquals(shape.helper.getInterpolatedHeightAt(xz[0], xz[1]), hit.point.y, 0.01f);
        }
        // Row 0 runs along x at the far side (-z), as the physics reads it.
        assertEquals(40, shape.helper.getInterpolatedHeightAt(200, -200), 0.01f);

        // The water stands at WATER_LEVEL; a box is slowed by how much of it is under water.
        assertEquals(TerrainManager.WATER_LEVEL, terrain.getWaterMesh().position.y, 0.01f);
        assertEquals(1, terrain.getSubmergedFactor(new Box3(new Vector3(0, 20, 0), new Vector3(1, 30, 1))), 0);
        assertEquals(0.25f, terrain.getSubmergedFactor(new Box3(new Vector3(0, 6, 0), new Vector3(1, 14, 1))), 1e-5f);
        assertEquals(0, terrain.getSubmergedFactor(new Box3(new Vector3(0, 0, 0), new Vector3(1, 10, 1))), 0);
    }
}
