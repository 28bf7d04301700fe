/*
 * Builds a plain-text summary of the scene's counts once, in create.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.TextView;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

/**
 * Developer dialog with figures about the current scene.
 */
public class SceneInfoDialog extends ContentDialog {
    private final MainActivity mainActivity;

    public SceneInfoDialog(MainActivity activity) {
        super(activity, R.layout.scene_info_dialog);
        this.mainActivity = activity;
    }

    @Override
    public void create() {
        // The figures are read when create runs, so reopening the dialog shows the same numbers
        // unless it is created again.
        String text = "Pieces: " + mainActivity.getPieceCount()
                + "\nObjects: " + mainActivity.objects.size()
                + "\nVehicles: " + mainActivity.controllableVehicles.size()
                + "\nTerrain: " + (mainActivity.hasTerrain() ? "yes" : "no")
                + "\nGrid size: " + mainActivity.getVisualGrid().getSize();
        TextView textView = findViewById(R.id.TextView);
        textView.setText(text);
        created = true;
    }
}
