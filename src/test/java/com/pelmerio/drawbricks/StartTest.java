/*
 * Checks the main screen as it first starts and after a few tool changes, checks that every
 * catalogue piece builds a drawable view, and checks that a screenshot taken with native graphics
 * really draws the toolbar's buttons. The screenshot test renders the decor view into a bitmap and
 * saves it as a PNG. It then takes the bottom-centre pixel as the blank colour and hands it to a
 * recursive check that walks the toolbar's view tree. For each visible button, that check counts
 * distinct colours inside the button's rectangle to decide whether anything was drawn there.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.RawGeometryPiece;
import com.pelmerio.drawbricks.tool.PencilTool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startsWithThePencilAndTheDefaultBrick() {
        AppDriver app = AppDriver.launch();
        assertTrue(app.activity.getActiveTool() instanceof PencilTool);
        // The pencil button is found by its "tool_pencil" tag and must be selected.
        assertTrue(app.view(R.id.LLToolbar).findViewWithTag("tool_pencil").isSelected());
        assertEquals("brick-2x2x2", app.activity.getCurrentPiece().getName());
        ImageView image = (ImageView) app.view(R.id.IVPiece);
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertTrue(app.pieces().isEmpty());
        // Only the tools with options show the options panel.
        assertEquals(View.GONE, app.view(R.id.FLToolOptions).getVisibility());
        app.tool("move");
        // The move tool shows the options panel, which includes the NPStep picker.
        assertEquals(View.VISIBLE, app.view(R.id.FLToolOptions).getVisibility());
        assertNotNull(app.view(R.id.NPStep));
        app.tool("eraser");
        assertEquals(View.GONE, app.view(R.id.FLToolOptions).getVisibility());
    }

    @Test
    public void everyCataloguePieceCanBePlaced() {
        AppDriver app = AppDriver.launch();
        ArrayList<String> failed = new ArrayList<>();
        for (Piece piece : app.activity.getPieceHelper().getPieces()) {
            // RawGeometryPiece entries are skipped; every other piece is built straight into a
            // PieceView at the origin with one colour and no rotation.
            if (piece instanceof RawGeometryPiece) continue;
            try {
                PieceView view = new PieceView(piece, new int[]{0xFFFF0000}, new Vector3(), null, null, null);
                // A piece fails if its mesh has no vertices, its width is not positive or it has
                // no image. Exceptions are recorded too, so one run reports every broken piece.
                if (view.viewMesh.getGeometry().vertices.count() == 0 || view.width <= 0 || piece.getImage() == null) failed.add(piece.getName());
            } catch (RuntimeException e) {
                failed.add(piece.getName() + ": " + e);
            }
        }
        // Comparing against "[]" puts the names of the failing pieces in the assertion message.
        assertEquals("[]", failed.toString());
    }

    /**
     * Draws the main screen into target/screenshots/main_activity.png and checks that the
     * toolbar's buttons are drawn.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotShowsTheToolbar() throws IOException {
        AppDriver app = AppDriver.launch();
        View decor = app.activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/main_activity.png");
        // Creates target/screenshots if it is missing; the mkdirs result is not checked.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The bottom-centre pixel of the screen is taken as the colour of empty screen.
        assertButtonsDrawn(app.view(R.id.LLToolbar), bitmap, bitmap.getPixel(decor.getWidth() / 2, decor.getHeight() - 1));
    }

    /**
     * Each text button shows more than one colour (its text on its background); each image
     * differs somewhere from the empty screen.
     */
    private static void assertButtonsDrawn(View view, Bitmap bitmap, int blank) {
        if (view instanceof ViewGroup) {
            // A group is never checked itself; only its leaf views are.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) assertButtonsDrawn(((ViewGroup) view).getChildAt(i), bitmap, blank);
            return;
        }
        // Skips hidden views and leaves that are neither text nor image views.
        if (!view.isShown() || !(view instanceof TextView || view instanceof ImageView)) return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Buttons scrolled out of the screen are not drawn.
        if (at[1] + view.getHeight() / 2 >= bitmap.getHeight()) return;
        HashSet<Integer> colors = new HashSet<>();
        // The button's rectangle is clamped to the bitmap before its pixels are read.
        for (int y = Math.max(at[1], 0); y < Math.min(at[1] + view.getHeight(), bitmap.getHeight()); y++) {
            for (int x = Math.max(at[0], 0); x < Math.min(at[0] + view.getWidth(), bitmap.getWidth()); x++) {
                colors.add(bitmap.getPixel(x, y));
            }
        }
        colors.add(blank);
        // Because the blank colour is always in the set, a text button needs two colours other
        // than blank (for example blank plus white text gives 2 and fails, while blank, white and
        // a background colour gives 3); an image needs one.
        assertTrue(view + " is drawn", colors.size() > (view instanceof TextView ? 2 : 1));
    }
}
