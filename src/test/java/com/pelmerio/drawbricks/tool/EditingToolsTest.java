package com.pelmerio.drawbricks.tool;

import static com.pelmerio.drawbricks.AppDriver.assertAt;
import static com.pelmerio.drawbricks.AppDriver.find;
import static com.pelmerio.drawbricks.AppDriver.touch;
import static com.pelmerio.drawbricks.AppDriver.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorBar;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorMap;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EditingToolsTest {

    @Test
    public void pencilPlacesOnTheGridAndOnTopThenUndoRedoAndEraser() {
        AppDriver app = AppDriver.launch();
        // A 2x2x2 brick (64 units) tapped in cell (0, 0) covers cells 0..1 and stands on the grid.
        app.tapGrid(0, 0);
        assertEquals(1, app.pieces().size());
        PieceView first = app.pieces().get(0);
        assertEquals("brick-2x2x2", first.piece.getName());
        assertAt(first, 32, 32, 32);
        // Tapping its top puts the next brick on it.
        app.tap(new Vector3(40, 64, 40));
        List<PieceView> pieces = app.pieces();
        assertEquals(2, pieces.size());
        assertAt(pieces.get(1), 32, 96, 32);
        // A brick tapped on the grid next to the stack, but overlapping it, is lifted onto it.
        app.tap(new Vector3(70, 0, 16));
        assertAt(app.pieces().get(2), 64, 160, 32);

        app.menu(R.id.BTUndo);
        assertEquals(2, app.pieces().size());
        app.menu(R.id.BTRedo);
        assertEquals(3, app.pieces().size());
        assertAt(app.pieces().get(2), 64, 160, 32);

        app.tool("eraser").tapGrid(-3, -3);
        assertEquals(3, app.pieces().size());
        PieceView top = app.pieces().get(2);
        app.tap(new Vector3(64, 192, 32));
        assertEquals(2, app.pieces().size());
        assertTrue(top.isDestroyed());
        assertFalse(app.pieces().contains(top));
    }

    @Test
    public void paintBucketPaintsWithThePickedColourAndEyedropperCopiesIt() {
        AppDriver app = AppDriver.launch();
        app.tapGrid(0, 0).tapGrid(4, 0);
        int grey = app.pieces().get(0).colors[0];

        // Picks cyan: half way down the hue bar, the map's top right corner.
        app.view(R.id.ColorButton).performClick();
        app.idle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ColorBar bar = find(picker.getWindow().getDecorView(), ColorBar.class);
        ColorMap map = find(picker.getWindow().getDecorView(), ColorMap.class);
        touch(bar, MotionEvent.ACTION_DOWN, 1, bar.getHeight() / 2f);
        touch(map, MotionEvent.ACTION_DOWN, map.getWidth(), 0);
        picker.findViewById(R.id.BTConfirm).performClick();
        app.idle();
        assertEquals(0xFF00FFFF, app.activity.getColors()[0]);

        app.tool("paint_bucket").tapGrid(-3, -3).tap(new Vector3(160, 64, 40));
        assertEquals(grey, app.pieces().get(0).colors[0]);
        assertEquals(0xFF00FFFF, app.pieces().get(1).colors[0]);

        // The grey of the first piece is copied into the picker, then confirmed.
        app.view(R.id.ColorButton).performClick();
        app.idle();
        withText(picker.getWindow().getDecorView(), "Copy color").performClick();
        app.idle();
        assertTrue(app.activity.getActiveTool() instanceof EyedropperTool);
        app.tap(new Vector3(40, 64, 40));
        assertTrue(app.activity.getActiveTool() instanceof PaintBucketTool);
        assertTrue(picker.isShowing());
        picker.findViewById(R.id.BTConfirm).performClick();
        assertEquals(grey, app.activity.getColors()[0]);
    }

    @Test
    public void choosesOtherPiecesInThePieceMenuAndPlacesThem() {
        AppDriver app = AppDriver.launch();
        // In the bricks' group, behind its cover.
        app.pickPiece("brick-4x2x1");
        app.tapGrid(2, 2);
        assertEquals("brick-4x2x1", app.pieces().get(0).piece.getName());
        assertAt(app.pieces().get(0), 96, 16, 96);
        // At the top level, reached through the group's back row.
        app.pickPiece("model-tree3").tapGrid(-4, 2);
        assertEquals("model-tree3", app.pieces().get(1).piece.getName());
        assertAt(app.pieces().get(1), -96, 64, 96);
    }
}
