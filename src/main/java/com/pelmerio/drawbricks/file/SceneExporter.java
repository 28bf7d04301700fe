package com.pelmerio.drawbricks.file;

import com.pelmerio.drawbricks.MainActivity;

import java.io.File;

/**
 * Writes the scene's geometry to a file in OBJ or JSON format.
 */
public class SceneExporter {
    private final MainActivity activity;

    public SceneExporter(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns whether the file was written.
     */
    public boolean export(String format, File file) {
        throw new UnsupportedOperationException("not written yet");
    }
}
