/*
 * Configurable shock absorber model piece that keeps its stiffness and damping settings in a
 * ContentValues field and offers one connector collision box. load must run before
 * createContentDialog or onConfigChanged, because both read the values field. onConfigChanged
 * hands a clone of the settings to the PieceView under "config" and then clears the field, so load
 * has to run again before the dialog can be used. The dialog writes the slider positions back into
 * that same field only when the user confirms.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

public class ShockAbsorberPiece extends ModelPiece implements BaseConfigurablePiece, ConnectorPiece {
    /**
     * Null until load runs, and null again after onConfigChanged.
     */
    private ContentValues values;
    private boolean useBackMarker = false;

    public ShockAbsorberPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // Uses the "Back" marker after setUseBackMarker(true) and the "Connector" marker
        // otherwise; if the piece has no such marker, it has no connector shape at all.
        Marker marker = getMarkerByName(useBackMarker ? "Back" : "Connector");
        if (marker == null) {
            return null;
        }
        Vector3 position = marker.getCenter();
        // Builds a 4 by 4 by 4 box whose vertices are then shifted by the marker center.
        PolyhedronShape.Builder builder = BoxShape.getBuilder(4, 4, 4);
        float[] vertices = builder.getVertices();
        Transform.translate(vertices, position.x, position.y, position.z);
        return new PolyhedronShape[]{
                new PolyhedronShape(builder)
        };
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirmListener) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.shock_absorber_piece_dialog);
        SeekBar stiffness = dialog.findViewById(R.id.SBStiffness);
        SeekBar damping = dialog.findViewById(R.id.SBDamping);
        stiffness.setValue(values.getInt("stiffness"));
        damping.setValue(values.getInt("damping"));
        // Settings are stored only on confirm, and the outer listener runs after they are stored;
        // the lambda always returns true.
        dialog.setOnConfirmListener(v -> {
            values.put("stiffness", stiffness.getValue());
            values.put("damping", damping.getValue());
            if (onConfirmListener != null) {
                onConfirmListener.run();
            }
            return true;
        });
        return dialog;
    }

    public static ContentValues getDefaultValues() {
        ContentValues values = new ContentValues();
        // load uses these defaults when it is given null.
        values.put("stiffness", 100);
        values.put("damping", 60);
        return values;
    }

    @Override
    public void load(ContentValues values) {
        // A clone is stored rather than the caller's object.
        this.values = values != null ? values.clone() : getDefaultValues();
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", values.clone());
        values = null;
    }

    @Override
    public boolean isUseFrontPiece() {
        return false;
    }

    @Override
    public boolean isUseSettingsTool() {
        return true;
    }

    @Override
    public void setUseBackMarker(boolean value) {
        this.useBackMarker = value;
    }
}
