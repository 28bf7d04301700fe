package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;

/**
 * A box or cylinder whose size is free within its scale mode, colored or textured from the
 * tilemap ("tex_id" in the view's config).
 */
public class TransformablePiece extends ConfigurablePiece {

    public TransformablePiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * Builds the tilemap UVs of geometry from the projection and scale in config.
     */
    public static void generateUVs(Geometry geometry, ContentValues config) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Writes the scale stored in config into target and returns target.
     */
    public Vector3 getScale(ContentValues config, Vector3 target) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public Geometry createGeometry() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirm) {
        throw new UnsupportedOperationException("not written yet");
    }
}
