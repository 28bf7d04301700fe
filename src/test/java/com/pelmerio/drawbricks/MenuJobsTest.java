/*
 * Drives a launched app through AppDriver to check the menu jobs: the store, about and help
 * entries, per-tool help dialogs, the pause menu reached by the back key or the pause button, and
 * the locking of premium pack 1's pieces. Each test starts its own app, taps menus and views, and
 * then reads the result from Robolectric's shadow dialogs and toasts. Those checks read the latest
 * dialog or toast, so each one must come right after the tap or idle that produced it. Timed waits
 * cover work the app finishes later, such as opening a file or entering play mode. The two private
 * helpers open the piece menu or the Buildings screen from the main window.
 */
package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.contentdialog.PauseMenu;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceAdapter;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    @Test
    public void storeAboutHelpAndPauseMenu() {
        AppDriver app = AppDriver.launch();

        // The billing stand-in answers unpaid: the store is unavailable and opens no dialog.
        app.menu(R.id.MIStore);
        // The store entry only shows a toast, and the preloader dialog stays hidden, so no
        // purchase flow starts.
        assertEquals(app.activity.getString(R.string.store_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.preloaderDialog.isShowing());

        app.menu(R.id.MIAbout);
        // The about dialog is read as the latest dialog, so this lookup must come straight after
        // the menu tap.
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.TVVersion);
        assertEquals(BuildConfig.VERSION_NAME, version.getText().toString());

        // Help from the menu always shows and closing it does not hide it for later.
        app.menu(R.id.MIHelp);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof AppHelpDialog);
        assertTrue(help.findViewById(R.id.BTClose).performClick());
        app.idle();
        assertFalse(help.isShowing());
        // Closing help that was opened from the menu writes no "show_tool_button_help" preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app.activity).contains("show_tool_button_help"));

        // A tool's help shows when the tool is chosen, until it is closed once.
        app.tool("terrain_sculpt");
        // The first time terrain_sculpt is chosen, a help dialog opens with that tool's
        // description as its text.
        Dialog sculptHelp = ShadowDialog.getLatestDialog();
        assertTrue(sculptHelp instanceof AppHelpDialog);
        assertEquals(app.activity.getString(R.string.terrain_sculpt_tool_description),
                ((TextView) sculptHelp.findViewById(R.id.TextView)).getText().toString());
        assertTrue(sculptHelp.findViewById(R.id.BTClose).performClick());
        // After the help has been closed once, switching to pencil and back opens no new dialog:
        // the latest dialog is still the closed one.
        app.tool("pencil").tool("terrain_sculpt");
        assertEquals(sculptHelp, ShadowDialog.getLatestDialog());
        assertFalse(sculptHelp.isShowing());

        // Outside play mode the back key's menu offers to resume or to leave the app.
        app.activity.onBackPressed();
        app.idle();
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause instanceof PauseMenu);
        // Outside play mode the exit-mode entry is hidden.
        assertEquals(View.GONE, pause.findViewById(R.id.MIExitMode).getVisibility());
        assertTrue(pause.findViewById(R.id.MIResume).performClick());
        app.idle();
        assertFalse(pause.isShowing());
        // Resume only closes the menu, and the activity keeps running.
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        app.idle();
        // The second back press is answered through the earlier dialog reference, and exit-app
        // finishes the activity.
        assertTrue(pause.findViewById(R.id.MIExitApp).performClick());
        assertTrue(app.activity.isFinishing());
    }

    /**
     * Premium pack 1's pieces (a fence on top of the second catalogue building) stay locked until
     * the pack is purchased: out of the piece menu, out of an opened file, and the building has
     * no Build. A pending purchase leaves them locked.
     */
    @Test
    public void premiumPack1UnlocksItsPiecesOnlyOnceBought() {
        AppDriver app = AppDriver.launch();
        // The piece with id 31 is looked up, and building-2 is copied into the gallery as
        // house.brk, the file the picker's first item opens.
        Piece fence = app.activity.getPieceHelper().getPieceById(31);
        FileUtils.writeJSONObjectFile(new File(FileManager.getGalleryDir(app.activity), "house.brk"),
                FileUtils.readJSONObjectFile(app.activity, "buildings/building-2.brk"));
        // Before any purchase, the piece menu does not list the piece.
        assertFalse(pieceMenuLists(app, fence));
        app.menu(R.id.MIOpen).result(UserGalleryActivity.class, FileJobsTest::pickFirstFile);
        // The locked piece is left out of the opened file, so it loads only 3 pieces.
        app.waitUntil(() -> app.pieces().size() == 3, 5000);
        openBuildings(app).result(BuildingsActivity.class, screen -> {
            GridView grid = screen.findViewById(R.id.GridView);
            View build = screen.findViewById(R.id.BTBuild);
            // In the Buildings grid, item 0 shows Build, while selecting item 1 hides it while the
            // pack is locked.
            grid.performItemClick(null, 0, 0);
            app.waitUntil(() -> build.getVisibility() == View.VISIBLE, 10000);
            grid.performItemClick(null, 1, 1);
            app.waitUntil(() -> build.getVisibility() == View.GONE, 10000);
        });

        String thanks = app.activity.getString(R.string.thank_you_for_your_purchase);
        // A pending purchase (true) gives no thank-you toast and keeps the piece out of the menu.
        app.purchase("premium_pack_1", true);
        assertFalse(thanks.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(pieceMenuLists(app, fence));

        // A completed purchase (false) shows the thank-you toast and unlocks the piece in the
        // menu.
        app.purchase("premium_pack_1", false);
        assertEquals(thanks, ShadowToast.getTextOfLatestToast());
        assertTrue(pieceMenuLists(app, fence));
        app.menu(R.id.MIOpen).result(UserGalleryActivity.class, FileJobsTest::pickFirstFile);
        // Reopening the same file now loads 4 pieces, and the fourth is the very Piece object
        // looked up by id.
        app.waitUntil(() -> app.pieces().size() == 4 && app.pieces().get(3).piece == fence, 5000);
        openBuildings(app).result(BuildingsActivity.class, screen -> {
            ((GridView) screen.findViewById(R.id.GridView)).performItemClick(null, 1, 1);
            View build = screen.findViewById(R.id.BTBuild);
            app.waitUntil(() -> build.getVisibility() == View.VISIBLE, 10000);
            // Item 1 now offers Build, and clicking it starts guided building.
            assertTrue(build.performClick());
        });
        app.waitUntil(() -> app.view(R.id.TVBuildingStep) != null, 10000);
        // The step label starts at step 0 of 4.
        assertEquals(app.activity.getString(R.string.building_step_n_of_n, 0, 4),
                ((TextView) app.view(R.id.TVBuildingStep)).getText().toString());
    }

    /**
     * Whether the piece menu, opened from the toolbar, lists the piece at its top level.
     */
    private static boolean pieceMenuLists(AppDriver app, Piece piece) {
        // Opens the piece menu by tapping the toolbar's current-piece image.
        assertTrue(app.view(R.id.IVPiece).performClick());
        app.idle();
        PieceAdapter adapter = (PieceAdapter) ((GridView) app.activity.getPieceMenu().findViewById(R.id.GridView)).getAdapter();
        boolean listed = false;
        // Compares by identity, so the adapter must hold the helper's own Piece object; |= scans
        // every item with no early exit.
        for (int i = 0; i < adapter.getCount(); i++) listed |= adapter.getItem(i) == piece;
        // The menu is dismissed and the looper idled, so the main screen takes input again before
        // the caller goes on.
        app.activity.getPieceMenu().dismiss();
        app.idle();
        return listed;
    }

    private static AppDriver openBuildings(AppDriver app) {
        // Finds the Buildings entry by its visible text anywhere in the window; idle() returns the
        // driver so the caller can chain result().
        assertTrue(AppDriver.withText(app.activity.getWindow().getDecorView(), "Buildings").performClick());
        return app.idle();
    }

    @Test
    public void thePauseButtonPausesPlayAndItsMenuLeavesPlayMode() {
        AppDriver app = AppDriver.launch();
        // Places a character at the grid origin and taps it with character_control; play starts
        // asynchronously, hence the 20-second wait.
        app.activity.setCurrentPiece(app.activity.getPieceHelper().getPieceByName("character-character"));
        app.tapGrid(0, 0);
        PieceView character = app.pieces().get(0);
        app.tool("character_control").tap(character.colliderMesh.position);
        app.waitUntil(() -> app.activity.getCharacterControl() != null
                && app.activity.getCharacterControl().getState() == CharacterControl.State.PLAYING, 20000);
        CharacterControl control = app.activity.getCharacterControl();

        assertTrue(app.view(R.id.IVPauseButton).performClick());
        app.idle();
        Dialog pause = ShadowDialog.getLatestDialog();
        assertEquals(CharacterControl.State.PAUSED, control.getState());
        // While playing, the pause menu hides exit-app and labels exit-mode with exit_play_mode.
        assertEquals(View.GONE, pause.findViewById(R.id.MIExitApp).getVisibility());
        assertEquals(app.activity.getString(R.string.exit_play_mode), ((TextView) pause.findViewById(R.id.MIExitMode)).getText().toString());
        assertTrue(pause.findViewById(R.id.MIResume).performClick());
        app.idle();
        // Resume puts the same control object back into PLAYING.
        assertEquals(CharacterControl.State.PLAYING, control.getState());

        assertTrue(app.view(R.id.IVPauseButton).performClick());
        app.idle();
        assertTrue(pause.findViewById(R.id.MIExitMode).performClick());
        // Exit-mode leaves play mode without finishing the activity.
        app.waitUntil(() -> !app.activity.isCharacterControlMode(), 20000);
        assertFalse(app.activity.isFinishing());
    }
}
