package com.pelmerio.drawbricks;

import android.os.Bundle;

/**
 * Generates a terrain and returns it to MainActivity: int arrays "heightMap" and "colors", ints
 * "elementSize" and "maxHeight", boolean "showWater" and, optionally, the scattered meshes as a
 * JSON array string "scatterMeshes".
 */
public class TerrainGeneratorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        throw new UnsupportedOperationException("not written yet");
    }
}
