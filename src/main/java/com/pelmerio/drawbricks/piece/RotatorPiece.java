/*
 * Configures a motorised joint per view. load puts a clone of a view's config, or the defaults,
 * into values; the dialog edits values and writes them back on confirm. onConfigChanged stores the
 * result on the view and clears values. While the vehicle creator is open, onCreate, onTransform
 * and onDestroy keep an arrow helper in step with the view.
 */
package com.pelmerio.drawbricks.piece;

import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.ArrowHelper;

/**
 * A motorised rotator (hinge) between two vehicle parts. In the vehicle creator its settings
 * (angles, speed, direction and activation group) are edited with the settings tool, and an arrow
 * shows the way it turns.
 */
public class RotatorPiece extends ModelPiece implements BaseConfigurablePiece {
    /**
     * Set by load and cleared by onConfigChanged; createContentDialog reads it, so load must run
     * before the dialog is built.
     */
    protected ContentValues values;

    public RotatorPiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * The config a view of this piece uses until the user saves one.
     */
    public static ContentValues getDefaultValues() {
        ContentValues values = new ContentValues();
        values.put("min_angle", 90);
        values.put("max_angle", 90);
        values.put("speed", 50);
        values.put("group", 1);
        values.put("invert", false);
        return values;
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        super.onDestroy(pieceView);
        // The arrow is created, updated and destroyed under the same condition as the settings
        // tool.
        if (isUseSettingsTool()) {
            ArrowHelper.destroy(pieceView);
        }
    }

    @Override
    public void onCreate(PieceView pieceView) {
        super.onCreate(pieceView);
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
        // A null activity counts as not being in vehicle-creator mode.
        MainActivity activity = helper.getActivity();
        return activity != null && activity.isVehicleCreatorMode();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirmListener) {
        // load() takes this piece's defaults, so the keys read here must match those defaults.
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
            // Values are written only on confirm, and the listener runs after they are stored.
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
        // A null argument falls back to the defaults.
        this.values = values != null ? values.clone() : getDefaultValues();
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        // The view's "config" attribute is replaced by a clone of the edited values, which is what
        // later rebuilds of the view read.
        pieceView.setAttribute("config", values.clone());
        // The arrow is updated after the new config is set on the view, and before values is
        // dropped.
        ArrowHelper.update(pieceView);
        // values stays null until load runs again.
        values = null;
    }
}
