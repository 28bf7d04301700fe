package com.pelmerio.drawbricks.contentdialog;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

/**
 * The menu of the back key and of the pause button in character and vehicle control.
 */
public class PauseMenu extends ContentDialog {
    private final MainActivity mainActivity;

    public PauseMenu(MainActivity activity) {
        super(activity, R.layout.pause_menu);
        this.mainActivity = activity;
    }

    @Override
    public void create() {
        throw new UnsupportedOperationException("not written yet");
    }
}
