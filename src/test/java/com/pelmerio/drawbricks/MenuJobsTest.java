package com.pelmerio.drawbricks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.contentdialog.PauseMenu;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    @Test
    public void storeAboutHelpAndPauseMenu() {
        AppDriver app = AppDriver.launch();

        // The billing stand-in answers unpaid: the store is unavailable and opens no dialog.
        app.menu(R.id.MIStore);
        assertEquals(app.activity.getString(R.string.store_unavailable), ShadowToast.getTextOfLatestToast());
        assertFalse(app.activity.preloaderDialog.isShowing());

        app.menu(R.id.MIAbout);
        TextView version = ShadowDialog.getLatestDialog().findViewById(R.id.TVVersion);
        assertEquals(BuildConfig.VERSION_NAME, version.getText().toString());

        // Help from the menu always shows and closing it does not hide it for later.
        app.menu(R.id.MIHelp);
        Dialog help = ShadowDialog.getLatestDialog();
        assertTrue(help instanceof AppHelpDialog);
        assertTrue(help.findViewById(R.id.BTClose).performClick());
        app.idle();
        assertFalse(help.isShowing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app.activity).contains("show_tool_button_help"));

        // A tool's help shows when the tool is chosen, until it is closed once.
        app.tool("terrain_sculpt");
        Dialog sculptHelp = ShadowDialog.getLatestDialog();
        assertTrue(sculptHelp instanceof AppHelpDialog);
        assertEquals(app.activity.getString(R.string.terrain_sculpt_tool_description),
                ((TextView) sculptHelp.findViewById(R.id.TextView)).getText().toString());
        assertTrue(sculptHelp.findViewById(R.id.BTClose).performClick());
        app.tool("pencil").tool("terrain_sculpt");
        assertEquals(sculptHelp, ShadowDialog.getLatestDialog());
        assertFalse(sculptHelp.isShowing());

        // Outside play mode the back key's menu offers to resume or to leave the app.
        app.activity.onBackPressed();
        app.idle();
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause instanceof PauseMenu);
        assertEquals(View.GONE, pause.findViewById(R.id.MIExitMode).getVisibility());
        assertTrue(pause.findViewById(R.id.MIResume).performClick());
        app.idle();
        assertFalse(pause.isShowing());
        assertFalse(app.activity.isFinishing());
        app.activity.onBackPressed();
        app.idle();
        assertTrue(pause.findViewById(R.id.MIExitApp).performClick());
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void thePauseButtonPausesPlayAndItsMenuLeavesPlayMode() {
        AppDriver app = AppDriver.launch();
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
        assertEquals(View.GONE, pause.findViewById(R.id.MIExitApp).getVisibility());
        assertEquals(app.activity.getString(R.string.exit_play_mode), ((TextView) pause.findViewById(R.id.MIExitMode)).getText().toString());
        assertTrue(pause.findViewById(R.id.MIResume).performClick());
        app.idle();
        assertEquals(CharacterControl.State.PLAYING, control.getState());

        assertTrue(app.view(R.id.IVPauseButton).performClick());
        app.idle();
        assertTrue(pause.findViewById(R.id.MIExitMode).performClick());
        app.waitUntil(() -> !app.activity.isCharacterControlMode(), 20000);
        assertFalse(app.activity.isFinishing());
    }
}
