/*
 * Checks the tools that act on existing pieces: move, rotate, scale, clone, the 3D cursor,
 * stickers, piece settings and merge. Each test places pieces with the pencil, switches tools
 * through AppDriver and taps points on piece faces in world coordinates, with 32 units to a grid
 * cell. The transform tools select a piece on the first tap and show one button per side; the
 * press helper taps the button for a given side. Several tests go through undo or redo, which
 * rebuild PieceView objects from the saved scene, to check that stickers, merged pieces and sizes
 * come back the same.
 */
package com.pelmerio.drawbricks.tool;

import static com.pelmerio.drawbricks.AppDriver.assertAt;
import static com.pelmerio.drawbricks.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.Side;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.BuildingsActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.contentdialog.ScalablePieceDialog;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransformToolsTest {

    /**
     * Clicks the grid item of the latest dialog that shows the given id (stickers).
     */
    private static void pickInDialog(AppDriver app, String id) {
        // The dialog was opened by the preceding tool or tap, so the latest dialog is the one with
        // the sticker grid.
        GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.GridView);
        int position = 0;
        while (!grid.getAdapter().getItem(position).equals(id)) position++;
        // The position doubles as the item id; no child view is needed to trigger the click
        // listener.
        grid.performItemClick(null, position, position);
        app.idle();
    }

    /**
     * Taps the button on the given side of the selection.
     */
    private static void press(AppDriver app, TransformControlsTool tool, Side side) {
        // The first button whose side matches is used; if none matches, nothing is tapped.
        for (TransformControlsTool.Button button : tool.buttons) {
            if (button.side == side) {
                // A hidden button cannot be tapped, so it must be showing for the selection.
                assertTrue(button.mesh.isVisible());
                app.tap(button.mesh.position);
                return;
            }
        }
    }

    @Test
    public void moveToolMovesWithTheButtonsAndByDragging() {
        AppDriver app = AppDriver.launch();
        // Two 2x2x2 bricks: one at x 0..64 and one at x 96..160, one cell apart.
        app.tap(new Vector3(40, 0, 40)).tap(new Vector3(136, 0, 40));
        PieceView brick = app.pieces().get(0);
        assertAt(brick, 32, 32, 32);
        MoveTool move = (MoveTool) app.activity.tools.get("move");
        // (32, 64, 32) is the middle of the first brick's top face, which selects it for moving.
        app.tool("move").tap(new Vector3(32, 64, 32));
        assertTrue(move.isActiveObject(brick.colliderMesh));

        press(app, move, Side.RIGHT);
        // Each button moves the brick by one 32-unit cell along its side.
        assertAt(brick, 64, 32, 32);
        press(app, move, Side.UP);
        assertAt(brick, 64, 64, 32);
        press(app, move, Side.DOWN);
        press(app, move, Side.FORWARD);
        // Up and then down cancel out, so only the forward step shows, moving z from 32 to 64.
        assertAt(brick, 64, 32, 64);
        // The other brick stands at x 96..160: one more step right would overlap it.
        press(app, move, Side.RIGHT);
        // The step would give x 64..128, overlapping the other brick at 96..160, so the move is
        // refused and the brick stays put.
        assertAt(brick, 64, 32, 64);

        // Dragged by its top to the left, it slides on the floor, on the grid.
        float[] top = app.toScreen(new Vector3(64, 64, 64));
        // Drags 150 screen pixels to the left from the projection of the top face's middle.
        app.drag(top[0], top[1], -150, 0);
        Vector3 position = brick.colliderMesh.position;
        assertTrue(position.x < 0);
        // The x centre lands on a multiple of 32 and the y stays 32 (the brick on the floor).
        assertEquals(0, position.x % 32, 0);
        assertEquals(32, position.y, 0);
        // The selection and its buttons survive the drag, and no piece was added or removed.
        assertTrue(move.buttons[0].mesh.isVisible());
        assertEquals(2, app.pieces().size());
    }

    @Test
    public void rotateToolTurnsAQuarterUnlessAPieceIsInTheWay() {
        AppDriver app = AppDriver.launch();
        app.pickPiece("brick-4x2x1");
        // Tapping x 72 places the 4x2x1 brick centred at x 64, spanning x 0..128 and z 0..64.
        app.tap(new Vector3(72, 0, 40));
        PieceView brick = app.pieces().get(0);
        assertAt(brick, 64, 16, 32);
        // y 32 is the top of this 32-tall brick; the tap turns it in place.
        app.tool("rotate").tap(new Vector3(64, 32, 32));
        Vector3 size = brick.computeBoundingBox().getSize().round();
        assertEquals(64, size.x, 0);
        // After a quarter turn the 128 x 64 footprint becomes 64 x 128 around the same centre.
        assertEquals(128, size.z, 0);
        assertAt(brick, 64, 16, 32);

        // A brick beside it at x 96..160 is in the way of the next quarter turn.
        app.pickPiece("brick-2x2x2");
        // This brick spans x 96..160; turning the first brick back would make it span x 0..128 and
        // overlap it.
        app.tool("pencil").tap(new Vector3(136, 0, 40));
        app.tool("rotate").tap(new Vector3(64, 32, 32));
        // The turn is refused, so the footprint stays 64 wide in x.
        assertEquals(64, brick.computeBoundingBox().getSize().round().x, 0);
    }

    @Test
    public void scaleDialogAndScaleButtonsResizeASlope() {
        AppDriver app = AppDriver.launch();
        app.pickPiece("slope-2x2x2-0-1-1");
        app.tap(new Vector3(40, 0, 40));
        PieceView slope = app.pieces().get(0);

        // The settings tool sizes a piece without settings in the scale dialog.
        app.tool("settings").tap(new Vector3(32, 4, 64));
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ScalablePieceDialog);
        ((NumberPicker) dialog.findViewById(R.id.NPScaleX)).setValue(4);
        dialog.findViewById(R.id.BTConfirm).performClick();
        app.idle();
        assertEquals(128, slope.width);
        // Changing the width keeps the piece's centre where it was.
        assertAt(slope, 32, 32, 32);
        // Its collider grows with it, so a tap on the new part hits it.
        assertEquals(128, new Box3().setFromArray(slope.colliderShape.geometry.vertices.array()).getSize().x, 0.01f);

        // The up button grows it by a step, its bottom staying on the floor.
        ScaleTool scale = (ScaleTool) app.activity.tools.get("scale");
        app.tool("scale").tap(new Vector3(32, 4, 64));
        assertTrue(scale.isActiveObject(slope.colliderMesh));
        press(app, scale, Side.UP);
        // One step up adds 32 to the height, from 64 to 96; the width set in the dialog is kept.
        assertEquals(96, slope.height);
        assertEquals(128, slope.width);
        // Height 96 with its bottom at 0 puts the centre at y 48.
        assertAt(slope, 32, 48, 32);
    }

    @Test
    public void scaleButtonsResizeATurnedHorizontallyUniformPieceOnBothAxes() {
        AppDriver app = AppDriver.launch();
        // As a catalogue entry with "scaleMode": "HORIZONTAL_UNIFORM" sets it.
        app.activity.getPieceHelper().getPieceByName("brick-4x2x1").setScaleMode(Piece.ScaleMode.HORIZONTAL_UNIFORM);
        app.pickPiece("brick-4x2x1");
        app.tap(new Vector3(72, 0, 40));
        PieceView brick = app.pieces().get(0);
        // The turn swaps the brick's axes in the world before the scale tool selects it.
        app.tool("rotate").tap(new Vector3(64, 32, 32));
        app.tool("scale").tap(new Vector3(64, 32, 32));
        // The right button faces the brick's local z once it is turned.
        press(app, (ScaleTool) app.activity.tools.get("scale"), Side.RIGHT);
        // The width changes by one 32-unit step from 128, in either direction.
        assertEquals(brick.width + "x" + brick.depth, 32, Math.abs(brick.width - 128));
        // The depth changes by exactly the same amount as the width, so both horizontal axes
        // follow the button.
        assertEquals(brick.width - 128, brick.depth - 64);
    }

    @Test
    public void cloneToolCopiesBesideTheTappedFaceUnlessItWouldOverlap() {
        AppDriver app = AppDriver.launch();
        // A brick, and one on its top reaching over its right half (x 32..96).
        app.tap(new Vector3(40, 0, 40)).tap(new Vector3(56, 64, 40));
        assertAt(app.pieces().get(1), 64, 96, 32);
        // A clone onto the free left part of the top would overlap the upper brick.
        app.tool("clone").tap(new Vector3(16, 64, 32));
        assertEquals(2, app.pieces().size());
        // A tap on the first brick's front face (z 64) puts the clone in front of it, at z
        // 64..128.
        app.tap(new Vector3(32, 32, 64));
        // A tap on the upper brick's top (y 128) puts its clone on top of it, centred at y 160.
        app.tap(new Vector3(64, 128, 32));
        assertEquals(4, app.pieces().size());
        PieceView front = app.pieces().get(2);
        assertAt(front, 32, 32, 96);
        assertAt(app.pieces().get(3), 64, 160, 32);
        assertEquals(app.pieces().get(0).piece, front.piece);
        // A clone keeps the source's piece definition and first colour.
        assertEquals(app.pieces().get(0).colors[0], front.colors[0]);
    }

    @Test
    public void cursorToolPlacesTheNextBuildingAtTheCursor() {
        AppDriver app = AppDriver.launch();
        Cursor3DTool cursor = (Cursor3DTool) app.activity.tools.get("cursor_3d");
        // The tap is snapped to the nearest multiple of 32: 330 and 310 both become 320.
        app.tool("cursor_3d").tap(new Vector3(330, 0, 310));
        Vector3 position = cursor.getPosition();
        assertEquals("320 0 320", Math.round(position.x) + " " + Math.round(position.y) + " " + Math.round(position.z));
        // The cursor tool only marks a spot; it places no piece.
        assertTrue(app.pieces().isEmpty());

        assertTrue(withText(app.activity.getWindow().getDecorView(), "Buildings").performClick());
        // result runs the block in the BuildingsActivity started by the click, and returns its
        // result to the main activity.
        app.result(BuildingsActivity.class, screen -> {
            ((GridView) screen.findViewById(R.id.GridView)).performItemClick(null, 0, 0);
            View build = screen.findViewById(R.id.BTBuild);
            app.waitUntil(() -> build.getVisibility() == View.VISIBLE, 10000);
            assertTrue(build.performClick());
        });
        // The building step view appears once the main activity starts the building steps.
        app.waitUntil(() -> app.view(R.id.TVBuildingStep) != null, 10000);
        app.tapScreen(200, 200);
        app.waitUntil(() -> app.pieces().size() == 1, 5000);
        Vector3 first = app.pieces().get(0).colliderMesh.position;
        // The first piece lands within two cells (64 units) of the cursor in x and z.
        assertTrue(Math.abs(first.x - 320) <= 64 && Math.abs(first.z - 320) <= 64);

        // Another tool drops the cursor.
        app.tool("pencil");
        assertNull(cursor.getPosition());
    }

    @Test
    public void stickerToolSticksThePickedStickerAndTheFileKeepsIt() {
        AppDriver app = AppDriver.launch();
        app.tap(new Vector3(40, 0, 40));
        app.tool("sticker");
        // The sticker tool opens a dialog of stickers, and "arrow" is picked from it.
        pickInDialog(app, "arrow");
        // (32, 64, 32) is the middle of the brick's top face, where the sticker goes.
        app.tap(new Vector3(32, 64, 32));
        PieceView brick = app.pieces().get(0);
        assertEquals("arrow", decals(brick).get(0).getTag());

        // Undo and redo reopen the saved scene: the sticker comes back from the file's JSON.
        app.activity.historyManager.undo();
        app.idle();
        // Undo brings back the scene from before the sticker, where the brick has no decals
        // attribute.
        assertFalse(app.pieces().get(0).hasAttribute("decals"));
        app.activity.historyManager.redo();
        app.idle();
        PieceView reopened = app.pieces().get(0);
        // Redo builds a new PieceView from the saved JSON instead of reusing the first one.
        assertNotEquals(brick, reopened);
        List<Object3D> decals = decals(reopened);
        assertEquals(1, decals.size());
        assertEquals("arrow", decals.get(0).getTag());
        // The rebuilt decal is attached to a parent, not just kept in the attribute list.
        assertNotNull(decals.get(0).getParent());
        // Its square lies on the top face, in the brick's own space.
        assertEquals(32.5f, decals.get(0).getGeometry().computeBoundingBox().max.y, 0.1f);
    }

    @SuppressWarnings("unchecked")
    private static List<Object3D> decals(PieceView pieceView) {
        // Casts the stored attribute to the decal list; the unchecked warning is suppressed on the
        // method.
        return (List<Object3D>) pieceView.getAttribute("decals");
    }

    @Test
    public void settingsToolChangesAStickerBrick() {
        AppDriver app = AppDriver.launch();
        app.pickPiece("sticker-brick-2x1x2");
        app.tap(new Vector3(40, 0, 24));
        PieceView sticker = app.pieces().get(0);
        // Offsets the centre by half the depth in z, landing on the piece's front face.
        app.tool("settings").tap(sticker.colliderMesh.position.clone().add(new Vector3(0, 0, sticker.depth / 2f)));
        pickInDialog(app, "arrow");
        // The chosen sticker id is kept under "id" in the piece's "config" values.
        assertEquals("arrow", ((ContentValues) sticker.getAttribute("config")).getString("id"));
    }

    @Test
    public void mergeToolMakesOnePieceOfTheSelectedBoxes() {
        AppDriver app = AppDriver.launch();
        app.pickPiece("transformable-box-2x2x2");
        // Three boxes: x 0..64 z 0..64, x 64..128 z 0..64 and x 0..64 z 64..128.
        app.tap(new Vector3(40, 0, 40)).tap(new Vector3(104, 0, 40)).tap(new Vector3(40, 0, 104));
        assertEquals(3, app.pieces().size());
        // Tapping a box again drops it, and a single box is not merged.
        app.tool("merge").tap(new Vector3(32, 64, 32)).tap(new Vector3(32, 64, 32)).tap(new Vector3(96, 64, 32));
        View makePiece = app.view(R.id.FLToolOptions).findViewById(R.id.BTMakePiece);
        makePiece.performClick();
        app.idle();
        // With one box selected, the make piece button changes nothing.
        assertEquals(3, app.pieces().size());

        // Selects the third box, so two boxes are now selected.
        app.tap(new Vector3(32, 64, 96));
        makePiece.performClick();
        app.idle();
        // Two boxes become one piece, so three pieces drop to two.
        assertEquals(2, app.pieces().size());
        PieceView merged = app.pieces().get(1);
        assertTrue(merged.piece instanceof RawGeometryPiece);
        assertEquals(128, merged.width);
        // The two boxes together span x 0..128 and z 0..128, giving a 128 x 128 merged piece.
        assertEquals(128, merged.depth);
        // It stands where its parts stood, so a box placed at the origin stays on the floor.
        assertAt(merged, 64, 32, 64);
        app.tool("pencil").tapGrid(-2, -2);
        // Cells (-2, -2) give a box at x -64..0 and z -64..0 that stands on the floor, not on the
        // merged piece.
        assertAt(app.pieces().get(2), -32, 32, -32);
        // Reopened, as undo does (and opening the saved file), it keeps its place and size.
        app.activity.historyManager.undo();
        app.idle();
        PieceView reopened = app.pieces().get(1);
        assertNotEquals(merged, reopened);
        assertAt(reopened, 64, 32, 64);
        assertEquals(128, reopened.width);
    }
}
