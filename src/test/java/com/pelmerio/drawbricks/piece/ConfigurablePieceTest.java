/*
 * Checks that the settings dialog, opened when a configurable piece is picked, writes its values
 * into the config of the next placed piece. It covers a number picker, a toggle, an array item and
 * a button group. Each placed view must keep its own config afterwards.
 */
package com.pelmerio.drawbricks.piece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConfigurablePieceTest {

    /**
     * Clicks "+" on the dialog's number picker tagged tag.
     */
    private static void increase(Dialog dialog, String tag) {
        ((ViewGroup) dialog.getWindow().getDecorView().findViewWithTag(tag)).getChildAt(2).performClick();
    }

    @Test
    public void settingsDialogsEditTheConfigOfTheNextPlacedPiece() {
        AppDriver app = AppDriver.launch();
        // The ball's dialog opens on choosing it: size 2 -> 3, no longer dynamic.
        app.pickPiece("ball-2x2x2");
        // The dialog is already showing once the piece is picked, before any tap.
        Dialog dialog = ShadowDialog.getLatestDialog();
        increase(dialog, "size");
        View dynamic = dialog.getWindow().getDecorView().findViewWithTag("dynamic");
        // Clicking the "dynamic" toggle switches off the ball's default dynamic setting.
        dynamic.performClick();
        dialog.findViewById(R.id.BTConfirm).performClick();
        app.tapGrid(0, 0);
        PieceView ball = app.pieces().get(0);
        // The width follows the new size rather than the ball's default.
        assertEquals(96, ball.width);
        assertEquals(3, ((ContentValues) ball.getAttribute("config")).getFloat("size"), 0);
        assertFalse(ball.isDynamic());

        // An array item ("scl:0") and a button group ("type").
        app.pickPiece("perforated-box-2x2x2");
        dialog = ShadowDialog.getLatestDialog();
        increase(dialog, "scl:0");
        ViewGroup types = dialog.getWindow().getDecorView().findViewWithTag("type");
        // The selected button's index within the group becomes the stored type, so the second
        // button gives 1.
        types.getChildAt(1).performClick();
        assertTrue(types.getChildAt(1).isSelected());
        dialog.findViewById(R.id.BTConfirm).performClick();
        app.tapGrid(4, 0);
        ContentValues config = (ContentValues) app.pieces().get(1).getAttribute("config");
        // Only scl[0] was increased, from 2 to 3; the other two components keep their default 2.
        assertArrayEquals(new float[]{3, 2, 2}, config.getFloatArray("scl"), 0);
        assertEquals(1, config.getInt("type"));
        // scl[0] = 3 gives the same width of 96 that size 3 gave the ball.
        assertEquals(96, app.pieces().get(1).width);
        // The first view keeps its own config.
        assertEquals(3, ((ContentValues) ball.getAttribute("config")).getFloat("size"), 0);
    }
}
