/*
 * Fills the about dialog with the version name from BuildConfig when it is first created.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.widget.TextView;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.BuildConfig;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

/**
 * About the app: its version.
 */
public class AboutDialog extends ContentDialog {

    public AboutDialog(MainActivity activity) {
        super(activity, R.layout.about_dialog);
    }

    @Override
    public void create() {
        TextView version = findViewById(R.id.TVVersion);
        version.setText(BuildConfig.VERSION_NAME);
        // Set after the views are filled; the flag tells show whether create still has to run.
        created = true;
    }
}
