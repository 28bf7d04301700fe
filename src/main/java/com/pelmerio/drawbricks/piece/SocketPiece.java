package com.pelmerio.drawbricks.piece;

import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.ArrowHelper;

public class SocketPiece extends ModelPiece implements BaseConfigurablePiece, ConnectorPiece {
    private ContentValues values;
    private boolean receptacle = false;

    public SocketPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public void setFilename(String value) {
        super.setFilename(value);
        // Receptacle status depends only on the filename prefix.
        this.receptacle = value.startsWith("socket_receptacle");
    }

    public boolean isReceptacle() {
        return receptacle;
    }

    @Override
    public boolean isEnabled() {
        // Sockets are active only in vehicle creator mode.
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        // The arrow is created, updated and destroyed under the same condition as the settings
        // tool.
        if (isUseSettingsTool()) {
            ArrowHelper.destroy(pieceView);
        }
    }

    @Override
    public void onCreate(PieceView pieceView) {
        if (isUseSettingsTool()) {
            ArrowHelper.create(pieceView);
        }
    }

    @Override
    public void onTransform(PieceView pieceView) {
        if (isUseSettingsTool()) {
            ArrowHelper.update(pieceView);
        }
    }

    @Override
    public boolean isUseSettingsTool() {
        MainActivity activity = helper.getActivity();
        Marker marker = getMarkerByName("Connector");
        // The short-circuit means the "Connector" marker and its tag are read only for receptacles
        // in creator mode. Those models must have that marker.
        return activity != null && activity.isVehicleCreatorMode() && receptacle && marker.tag.equals("Hinge");
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirmListener) {
        // This reuses the rotator dialog layout. load() takes RotatorPiece defaults, so the keys
        // read here must match those defaults.
        ContentDialog dialog = new ContentDialog(activity, R.layout.rotator_piece_dialog);
        SeekBar minAngle = dialog.findViewById(R.id.SBMinAngle);
        SeekBar maxAngle = dialog.findViewById(R.id.SBMaxAngle);
        SeekBar speed = dialog.findViewById(R.id.SBSpeed);
        NumberPicker group = dialog.findViewById(R.id.NPGroup);
        CheckBox invert = dialog.findViewById(R.id.CBInvert);
        // Both angle limits are capped at 90.
        minAngle.setMaxValue(90);
        maxAngle.setMaxValue(90);
        minAngle.setValue(values.getInt("min_angle"));
        maxAngle.setValue(values.getInt("max_angle"));
        speed.setValue(values.getInt("speed"));
        group.setValue(values.getInt("group"));
        invert.setChecked(values.getBoolean("invert"));
        dialog.setOnConfirmListener(v -> {
            values.put("min_angle", minAngle.getValue());
            values.put("max_angle", maxAngle.getValue());
            values.put("speed", speed.getValue());
            values.put("group", group.getValue());
            values.put("invert", invert.isChecked());
            if (onConfirmListener != null) {
                onConfirmListener.run();
            }
            return true;
        });
        return dialog;
    }

    @Override
    public void load(ContentValues values) {
        // A null argument falls back to RotatorPiece's defaults.
        this.values = values != null ? values.clone() : RotatorPiece.getDefaultValues();
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", values.clone());
        // The arrow is updated after the new config is set on the view, and before values is
        // dropped.
        ArrowHelper.update(pieceView);
        values = null;
    }

    @Override
    public void setUseBackMarker(boolean value) {
        // NO-OP
    }

    @Override
    public boolean isUseFrontPiece() {
        return false;
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // The model must have a "Back" marker, because its centre is read without a null check.
        Marker marker = getMarkerByName("Back");
        Vector3 position = marker.getCenter();
        PolyhedronShape.Builder builder = BoxShape.getBuilder(4, 4, 4);
        float[] vertices = builder.getVertices();
        Transform.translate(vertices, position.x, position.y, position.z);
        return new PolyhedronShape[]{
                new PolyhedronShape(builder)
        };
    }
}
