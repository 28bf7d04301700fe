/*
 * Shows a help dialog for one identifier, choosing its layout, description text and image from
 * that identifier, and can remember that the user closed it. The static show methods read a
 * boolean preference built from the identifier, defaulting to true, before building the dialog.
 * create fills the views and wires the close button, which stores false under that same key when
 * preferences are in use. After that, later show calls with preferences return false without
 * displaying anything. Both places format the key from PREFERENCE_KEY the same way, so the two
 * must stay in step.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.R;

import java.util.Locale;

public class AppHelpDialog extends ContentDialog {

    /**
     * Pattern for the per-identifier preference key; for example, "building" gives
     * "show_building_help".
     */
    private final static String PREFERENCE_KEY = "show_%s_help";

    private final String identifier;
    private final SharedPreferences preferences;
    private final boolean usePreferences;

    public AppHelpDialog(AppCompatActivity activity, String identifier, boolean usePreferences) {
        // The layout is chosen by a static helper because it has to be known before the superclass
        // constructor runs, when no instance fields exist yet.
        super(activity, getLayoutResId(identifier));
        this.identifier = identifier;

        preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.usePreferences = usePreferences;
    }

    /**
     * Only "tool_button" has its own layout; every other identifier, including unknown ones, gets
     * the generic layout.
     */
    private static int getLayoutResId(String identifier) {
        if (identifier.equals("tool_button")) {
            return R.layout.tool_button_app_help_dialog;
        } else {
            return R.layout.app_help_dialog;
        }
    }

    @Override
    public void create() {
        // Zero means "no resource". Identifiers missing from the switch, such as "tool_button",
        // leave both at zero, so the layout's own text and image are left untouched.
        int descriptionId = 0;
        int imageId = 0;

        switch (identifier) {
            case "building":
                descriptionId = R.string.app_help_building;
                imageId = R.drawable.app_help_building;
                break;
            case "character_control":
                descriptionId = R.string.app_help_character_control;
                imageId = R.drawable.app_help_character_control;
                break;
            case "settings_tool":
                descriptionId = R.string.settings_tool_description;
                imageId = R.drawable.app_help_settings_tool;
                break;
            case "terrain_sculpt_tool":
                descriptionId = R.string.terrain_sculpt_tool_description;
                imageId = R.drawable.app_help_terrain_sculpt_tool;
                break;
        }

        if (descriptionId > 0) {
            TextView description = findViewById(R.id.TextView);
            description.setText(descriptionId);
        }
        if (imageId > 0) {
            ImageView image = findViewById(R.id.ImageView);
            image.setImageResource(imageId);
        }

        // Built the same way as in show, so the value written here is the one that show reads
        // back.
        String preferenceKey = String.format(Locale.ENGLISH, PREFERENCE_KEY, identifier);

        View btClose = findViewById(R.id.BTClose);
        btClose.setOnClickListener(view -> {
            // With usePreferences false, closing stores nothing, and the help keeps appearing on
            // every request.
            if (usePreferences) {
                preferences.edit().putBoolean(preferenceKey, false).apply();
            }
            dismiss();
        });
    }

    /**
     * Returns false without creating a dialog when preferences are used and the stored flag is
     * false; otherwise shows the dialog and returns true, even when it has been hidden before and
     * usePreferences is false.
     */
    public static boolean show(AppCompatActivity activity, String identifier, boolean usePreferences) {
        String preferenceKey = String.format(Locale.ENGLISH, PREFERENCE_KEY, identifier);
        if (usePreferences && !PreferenceManager.getDefaultSharedPreferences(activity)
                .getBoolean(preferenceKey, true)) {
            return false;
        }

        new AppHelpDialog(activity, identifier, usePreferences).show();
        return true;
    }

    /**
     * Same as the three-argument form with usePreferences set to true.
     */
    public static boolean show(AppCompatActivity activity, String identifier) {
        return show(activity, identifier, true);
    }
}
