/*
 * show picks the items each time it opens, because the mode and the character state may have
 * changed, and it pauses character control before the dialog appears. Every way out resumes it:
 * the dismiss listener covers Resume, the back key and outside touches, and Exit Mode resumes
 * first so that onExitButtonClick acts on the state from before the pause.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.view.View;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;

/**
 * The menu of the back key and of the pause button in character and vehicle control. In play
 * mode it pauses the game while shown and offers to leave the vehicle, the minigame or play mode;
 * otherwise it offers to leave the app.
 */
public class PauseMenu extends ContentDialog {
    private final MainActivity mainActivity;

    public PauseMenu(MainActivity activity) {
        super(activity, R.layout.pause_menu);
        this.mainActivity = activity;
    }

    @Override
    public void create() {
        findViewById(R.id.MIResume).setOnClickListener(view -> dismiss());
        findViewById(R.id.MIExitMode).setOnClickListener(view -> {
            CharacterControl characterControl = mainActivity.getCharacterControl();
            if (characterControl != null) {
                // The state saved by pause() decides what onExitButtonClick leaves.
                characterControl.resume(true);
                characterControl.onExitButtonClick();
            }
            dismiss();
        });
        findViewById(R.id.MIExitApp).setOnClickListener(view -> {
            dismiss();
            mainActivity.finish();
        });
        // Back, an outside touch and Resume all end the pause.
        setOnDismissListener(dialog -> {
            CharacterControl characterControl = mainActivity.getCharacterControl();
            if (characterControl != null) characterControl.resume(true);
        });
        created = true;
    }

    @Override
    public void show() {
        // Created here so that the items exist before their visibility is set.
        if (!created) create();
        CharacterControl characterControl = mainActivity.getCharacterControl();
        // Play mode needs both the mode flag and a character control; otherwise only Exit App is
        // shown.
        boolean playing = mainActivity.isCharacterControlMode() && characterControl != null;

        TextView exitMode = findViewById(R.id.MIExitMode);
        exitMode.setVisibility(playing ? View.VISIBLE : View.GONE);
        findViewById(R.id.MIExitApp).setVisibility(playing ? View.GONE : View.VISIBLE);
        if (playing) {
            CharacterControl.State state = characterControl.getState();
            // The label follows the state: vehicle, minigame, or any other state, which means
            // leaving play mode.
            exitMode.setText(state == CharacterControl.State.USING_VEHICLE ? R.string.exit_vehicle
                    : state == CharacterControl.State.USING_MINIGAME ? R.string.exit_minigame
                    : R.string.exit_play_mode);
            // Paused after the state is read, so the label names what was running.
            characterControl.pause();
        }
        super.show();
    }
}
