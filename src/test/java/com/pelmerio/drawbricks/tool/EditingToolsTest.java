/*
 * Drives the whole app through AppDriver to check the editing tools from a user's point of view.
 * It covers placing bricks with the pencil, undo and redo, the eraser, the two-finger camera drag
 * with pan on and off, colour picking with the paint bucket and eyedropper, and the piece menu.
 * Each test launches a fresh activity, acts through taps in world coordinates or grid cells, and
 * reads the resulting scene back from app.pieces(). Positions follow 32-unit cells: a brick tapped
 * in a cell is centred so that its bottom rests on the surface below it.
 */
package com.pelmerio.drawbricks.tool;

import static com.pelmerio.drawbricks.AppDriver.assertAt;
import static com.pelmerio.drawbricks.AppDriver.find;
import static com.pelmerio.drawbricks.AppDriver.touch;
import static com.pelmerio.drawbricks.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorBar;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorMap;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditingToolsTest {

    @Test
    public void pencilPlacesOnTheGridAndOnTopThenUndoRedoAndEraser() {
        AppDriver app = AppDriver.launch();
        // A 2x2x2 brick (64 units) tapped in cell (0, 0) covers cells 0..1 and stands on the grid.
        app.tapGrid(0, 0);
        // One tap on the empty grid adds exactly one piece; the next assertions rely on it being
        // the first in the list.
        assertEquals(1, app.pieces().size());
        // The first action is undone back to the empty scene, and redone.
        app.menu(R.id.BTUndo);
        assertTrue(app.pieces().isEmpty());
        app.menu(R.id.BTRedo);
        assertEquals(1, app.pieces().size());
        PieceView first = app.pieces().get(0);
        assertEquals("brick-2x2x2", first.piece.getName());
        // The centre is half of the 64-unit size on each axis, because the brick spans 0..64.
        assertAt(first, 32, 32, 32);
        // Tapping its top puts the next brick on it.
        app.tap(new Vector3(40, 64, 40));
        List<PieceView> pieces = app.pieces();
        assertEquals(2, pieces.size());
        // The first brick's top is at y 64, so a 64-tall brick placed on it is centred at 64 + 32
        // = 96.
        assertAt(pieces.get(1), 32, 96, 32);
        // A brick tapped on the grid next to the stack, but overlapping it, is lifted onto it.
        app.tap(new Vector3(70, 0, 16));
        // This brick spans x 32..96 and reaches over the stack, so it is raised onto the second
        // brick's top at y 128, which puts its centre at 128 + 32 = 160.
        assertAt(app.pieces().get(2), 64, 160, 32);

        app.menu(R.id.BTUndo);
        assertEquals(2, app.pieces().size());
        app.menu(R.id.BTRedo);
        assertEquals(3, app.pieces().size());
        // The redone brick comes back at the same place, not dropped back to the floor.
        assertAt(app.pieces().get(2), 64, 160, 32);

        // The eraser taps an empty cell first, which must leave all three pieces in place.
        app.tool("eraser").tapGrid(-3, -3);
        assertEquals(3, app.pieces().size());
        PieceView top = app.pieces().get(2);
        // y 192 is the top face of the third brick (centre 160 + 32), so only that brick is
        // removed.
        app.tap(new Vector3(64, 192, 32));
        assertEquals(2, app.pieces().size());
        // The erased view is destroyed as well as removed from the list, so a stale reference to
        // it stays detectable.
        assertTrue(top.isDestroyed());
        assertFalse(app.pieces().contains(top));
    }

    @Test
    public void undoAfterOpeningAFileFromAnotherAppReturnsToTheFile() {
        AppDriver app = AppDriver.launch();
        // tapGrid returns the driver, so a placement and the save can be chained.
        app.tapGrid(0, 0).menu(R.id.MISave);
        // The save runs asynchronously; the toast text is the only signal the test waits on, up to
        // the given time limit.
        app.waitUntil(() -> app.activity.getString(R.string.successfully_saved_file).equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A fresh launch starts with an empty gallery, so the first listed file is the one just
        // saved.
        File saved = FileManager.getGalleryDir(app.activity).listFiles()[0];

        // A file manager opens the file with the app: the splash screen hands it to MainActivity.
        AppDriver opened = AppDriver.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(saved)));
        // The user waits until the loading dialog has closed.
        opened.waitUntil(() -> opened.pieces().size() == 1 && !opened.activity.preloaderDialog.isShowing(), 5000);
        opened.tapGrid(4, 0);
        assertEquals(2, opened.pieces().size());
        opened.menu(R.id.BTUndo);
        // Undo stops at the opened file's state with its one brick instead of emptying the scene.
        assertEquals(1, opened.pieces().size());
        assertAt(opened.pieces().get(0), 32, 32, 32);
        opened.menu(R.id.BTRedo);
        assertEquals(2, opened.pieces().size());
    }

    /**
     * Drags two fingers, side by side, across the GL view by dx pixels.
     */
    private static void twoFingerDrag(AppDriver app, float dx) {
        View glView = app.view(R.id.GLView);
        // The second pointer's down and up carry pointer index 1 in the action's index bits, as
        // Android requires for multi-touch events.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                MotionEvent.ACTION_UP};
        // Offset added to both fingers' x at each step: with dx 200 they move 0, 0, 100, 200, 200,
        // 200 pixels.
        float[] moved = {0, 0, dx / 2, dx, dx, dx};
        // Pointer count per event: one finger for the first down and the last up, two for
        // everything in between.
        int[] fingers = {1, 2, 2, 2, 2, 1};
        for (int step = 0; step < actions.length; step++) {
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers[step]];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers[step]];
            for (int i = 0; i < fingers[step]; i++) {
                properties[i] = new MotionEvent.PointerProperties();
                properties[i].id = i;
                coords[i] = new MotionEvent.PointerCoords();
                // The fingers start 150 pixels apart (x 100 and 250) and keep that gap, so the
                // gesture is a parallel drag, not a pinch.
                coords[i].x = 100 + i * 150 + moved[step];
                coords[i].y = 200;
            }
            // Event times advance by 20 ms per step from a down time of 0; the remaining arguments
            // are zero meta state, buttons, device, edge flags, source and flags, with precision
            // 1.
            glView.dispatchTouchEvent(MotionEvent.obtain(0, step * 20, actions[step], fingers[step], properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // Lets queued work on the main thread finish before the caller reads the camera target.
        app.idle();
    }

    @Test
    public void twoFingerDragDoesTheSameBeforeAndAfterPanIsToggled() {
        AppDriver app = AppDriver.launch();
        OrbitControls controls = app.activity.getOrbitControls();
        View pan = app.view(R.id.BTEnablePan);
        // The pan button's selected state mirrors the controls' pan flag from the start.
        assertEquals(pan.isSelected(), controls.isEnablePan());
        Vector3 start = controls.target.clone();
        twoFingerDrag(app, 200);
        // Camera target offset produced by the drag with pan in its initial state.
        Vector3 first = controls.target.clone().sub(start);

        // Pan on (one finger pans), then off again.
        pan.performClick();
        assertTrue(pan.isSelected() && controls.isEnablePan());
        pan.performClick();
        assertFalse(pan.isSelected());
        Vector3 before = controls.target.clone();
        twoFingerDrag(app, 200);
        // The message prints both offsets so a mismatch shows how far apart they were.
        assertTrue(first + " then " + controls.target.clone().sub(before), controls.target.clone().sub(before).isAlmostEquals(first));
        // The drags only move the camera; none of them places a piece.
        assertTrue(app.pieces().isEmpty());
    }

    @Test
    public void paintBucketPaintsWithThePickedColourAndEyedropperCopiesIt() {
        AppDriver app = AppDriver.launch();
        // Cells 0 and 4 give two bricks at x 0..64 and 128..192, with a gap between them.
        app.tapGrid(0, 0).tapGrid(4, 0);
        // Colour of the first brick as placed, kept to check it survives painting and the
        // eyedropper.
        int grey = app.pieces().get(0).colors[0];

        // Picks cyan: half way down the hue bar, the map's top right corner.
        app.view(R.id.ColorButton).performClick();
        app.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ColorBar bar = find(picker.getWindow().getDecorView(), ColorBar.class);
        ColorMap map = find(picker.getWindow().getDecorView(), ColorMap.class);
        // The bar is touched at x 1 and half its height; the map at its right edge and top.
        touch(bar, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f);
        touch(map, MotionEvent.ACTION_DOWN, map.getWidth(), 0);
        picker.findViewById(R.id.BTConfirm).performClick();
        app.idle();
        // 0xFF00FFFF is opaque cyan in ARGB, now the first active colour.
        assertEquals(0xFF00FFFF, app.activity.getColors()[0]);

        // The tap on an empty cell paints nothing; (160, 64, 40) is on the top face of the second
        // brick, centred at x 160.
        app.tool("paint_bucket").tapGrid(-3, -3).tap(new Vector3(160, 64, 40));
        assertEquals(grey, app.pieces().get(0).colors[0]);
        assertEquals(0xFF00FFFF, app.pieces().get(1).colors[0]);

        // The grey of the first piece is copied into the picker, then confirmed.
        app.view(R.id.ColorButton).performClick();
        app.idle();
        // The same picker dialog is reused, so its "Copy color" button is found in the window kept
        // from the first opening.
        withText(picker.getWindow().getDecorView(), "Copy color").performClick();
        app.idle();
        assertTrue(app.activity.getActiveTool() instanceof EyedropperTool);
        // Taps the first brick's top; the eyedropper then hands control back to the paint bucket
        // with the picker still open.
        app.tap(new Vector3(40, 64, 40));
        assertTrue(app.activity.getActiveTool() instanceof PaintBucketTool);
        assertTrue(picker.isShowing());
        picker.findViewById(R.id.BTConfirm).performClick();
        // Confirming the picker makes the copied colour the active one.
        assertEquals(grey, app.activity.getColors()[0]);
    }

    @Test
    public void choosesOtherPiecesInThePieceMenuAndPlacesThem() {
        AppDriver app = AppDriver.launch();
        // In the bricks' group, behind its cover.
        app.pickPiece("brick-4x2x1");
        app.tapGrid(2, 2);
        assertEquals("brick-4x2x1", app.pieces().get(0).piece.getName());
        // The centre y of 16 puts this brick's bottom on the grid, half of its 32-unit height
        // below the centre.
        assertAt(app.pieces().get(0), 96, 16, 96);
        // At the top level, reached through the group's back row.
        app.pickPiece("model-tree3").tapGrid(-4, 2);
        assertEquals("model-tree3", app.pieces().get(1).piece.getName());
        // A centre y of 64 puts the model's bottom on the grid, half of its 128-unit height below
        // the centre.
        assertAt(app.pieces().get(1), -96, 64, 96);
    }
}
