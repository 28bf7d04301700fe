package com.pelmerio.drawbricks.app;

import com.pelmerio.drawbricks.MainActivity;

/**
 * Developer tools run from the development menu.
 */
public final class DevelopmentUtils {
    private DevelopmentUtils() {
    }

    /**
     * Builds a maze of pieces in the scene. Runs on a worker thread.
     */
    public static void generateMaze(MainActivity activity) {
        throw new UnsupportedOperationException("not written yet");
    }
}
