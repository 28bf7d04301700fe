package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;

import java.util.ArrayList;

/**
 * A piece whose geometry is stored in its view's config ("geo", packed "groups"), as made by the
 * merge tool.
 */
public class RawGeometryPiece extends ConfigurablePiece {

    public RawGeometryPiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * Packs the geometries (each tagged with its material key) into a config, and writes their
     * overall size into size.
     */
    public static ContentValues fromGeometries(ArrayList<Geometry> geometries, Vector3 size) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Geometry unpackGeometry(String packedGeometry) {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirm) {
        throw new UnsupportedOperationException("not written yet");
    }
}
