/*
 * Defines a beacon-light piece whose model has a body (group 0) and a translucent bulb (group 1).
 * Its blink mode and an optional activation group are set in a dialog. getGeometry also records,
 * once, the vertical center of the bulb vertices, exposed through getLightOffsetY. Each vehicle
 * control holds a single BeaconLightPieceListAnimation that collects beacon pieces. Pieces with an
 * activation group start disabled, and onButtonPress enables or disables them.
 */
package com.pelmerio.drawbricks.piece;

import android.view.View;
import android.widget.CheckBox;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.animation.BeaconLightPieceAnimation;
import com.pelmerio.drawbricks.animation.BeaconLightPieceListAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;

public class BeaconLightPiece extends ConfigurablePiece implements ActivationButtonListener, PieceAnimationListener {
    /**
     * NaN marks "not yet measured"; it stays NaN until getGeometry has run once.
     */
    private float lightOffsetY = Float.NaN;

    public BeaconLightPiece(PieceHelper helper) {
        super(helper);
        showContentDialogOnPieceSelection = false;
        useSettingsTool = true;
    }

    @Override
    public Geometry getGeometry() {
        // Loads into cachedGeometry, which the loop below and createMaterial both read.
        PieceHelper.loadModelGeometry(this);
        if (Float.isNaN(lightOffsetY)) {
            Box3 boundingBox = new Box3();
            Vector3 vertex = new Vector3();
            for (int i = 0, ln = cachedGeometry.vertices.count(); i < ln; i++) {
                // Groups are stored per vertex; only group-1 vertices, the part given the bulb
                // material, are measured.
                if (cachedGeometry.groups.get(i) == 1) {
                    boundingBox.expand(vertex.fromArrayBuffer(cachedGeometry.vertices, i));
                }
            }
            lightOffsetY = boundingBox.getCenter().y;
        }
        return cachedGeometry;
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirm) {
        final ContentDialog contentDialog = new ContentDialog(activity, R.layout.beacon_light_piece_dialog);

        // Item ids are the BlinkMode values 1 to 3, and the stored "blink_mode" selects the
        // initial item.
        ComboBox comboBlinkMode = contentDialog.findViewById(R.id.CBBlinkMode);
        comboBlinkMode.setItems(new ComboBox.DropdownItem[] {
                new ComboBox.DropdownItem(activity.getString(R.string.steady), BlinkMode.STEADY.value()),
                new ComboBox.DropdownItem(activity.getString(R.string.slow_blink), BlinkMode.SLOW_BLINK.value()),
                new ComboBox.DropdownItem(activity.getString(R.string.fast_blink), BlinkMode.FAST_BLINK.value())
        });
        comboBlinkMode.setSelectedItem(values.getInt("blink_mode"));

        CheckBox checkBox = contentDialog.findViewById(R.id.CBUseActivationButton);
        NumberPicker numberPicker = contentDialog.findViewById(R.id.NPGroup);
        // The presence of the "group" key is what marks the activation button as used.
        if (values.containsKey("group")) {
            numberPicker.setValue(values.getInt("group", 0));
            contentDialog.findViewById(R.id.LLActivationGroup).setVisibility(View.VISIBLE);
            checkBox.setChecked(true);
        }
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // Ticking the box starts the picker at 1.
                numberPicker.setValue(1);
                contentDialog.findViewById(R.id.LLActivationGroup).setVisibility(View.VISIBLE);
            } else {
                contentDialog.findViewById(R.id.LLActivationGroup).setVisibility(View.GONE);
            }
        });
        // Writes straight into the piece's values, and only on confirm. Unticking removes "group",
        // so getActivationGroup then returns 0.
        contentDialog.setOnConfirmListener(dlg -> {
            values.put("blink_mode", comboBlinkMode.getSelectedItem().id);
            if (checkBox.isChecked()) {
                values.put("group", numberPicker.getValue());
            } else {
                values.remove("group");
            }
            if (onConfirm != null) onConfirm.run();
            return true;
        });
        return contentDialog;
    }

    @Override
    public Material createMaterial(int... colors) {
        // Ensures cachedGeometry is loaded before MultiMaterial reads its groups.
        getGeometry();
        // Index 0 colors the body and index 1 the bulb, with defaults for any missing entry.
        colors = PieceHelper.parseColors(new Object[]{ 0, "#fdc334"}, colors);

        MeshGouraudMaterial bulbMaterial = (MeshGouraudMaterial) super.createMaterial(colors[1]);
        bulbMaterial.setEnvironmentTexture(helper.getCubeReflectionTexture());
        bulbMaterial.setOpacity(0.9f);
        bulbMaterial.setReflectivity(0.1f);
        // Material order matches the geometry groups: body first, bulb second.
        Material[] materials = new Material[]{ super.createMaterial(colors[0]), bulbMaterial };
        return MultiMaterial.createFromGeometry(cachedGeometry, materials);
    }

    @Override
    public boolean isEnabled() {
        // The piece is available only in vehicle creator mode.
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public void reset() {
        super.reset();
        values.put("blink_mode", BlinkMode.SLOW_BLINK.value());
    }

    public float getLightOffsetY() {
        return lightOffsetY;
    }

    @Override
    public int getActivationGroup(VehicleControlManager manager, PieceView pieceView) {
        // Reads the placed piece's own "config" attribute rather than this piece's values, so each
        // placed beacon keeps its own group; 0 means none.
        ContentValues config = (ContentValues) pieceView.getAttribute("config");
        return config.containsKey("group") ? config.getInt("group") : 0;
    }

    @Override
    public void onButtonPress(VehicleControlManager manager, VehicleControlList list, PieceView pieceView) {
        ViewHolder viewHolder = manager.getViewHolder();
        if (viewHolder.activationButton.isActive()) {
            for (VehicleControl vehicleControl : list.getVehicleControls()) {
                for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
                    if (pieceAnimation instanceof BeaconLightPieceListAnimation) {
                        BeaconLightPieceAnimation beaconLightPieceAnimation = ((BeaconLightPieceListAnimation) pieceAnimation).
                                getPieceAnimationFor(pieceView);
                        if (beaconLightPieceAnimation != null) {
                            beaconLightPieceAnimation.setEnabled(viewHolder.activationButton.getDirection() == 1);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onCreateAnimation(VehicleControlManager manager, VehicleControl vehicleControl, PieceView pieceView) {
        // Reuses the first list animation on the control, or creates and registers one, so all
        // beacons of a control share a single list.
        BeaconLightPieceListAnimation listAnimation = null;

        for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
            if (pieceAnimation instanceof BeaconLightPieceListAnimation) {
                listAnimation = (BeaconLightPieceListAnimation) pieceAnimation;
                break;
            }
        }
        if (listAnimation == null) {
            listAnimation = new BeaconLightPieceListAnimation();
            listAnimation.setActivity(helper.getActivity());
            vehicleControl.pieceAnimations.add(listAnimation.init());
        }

        BeaconLightPieceAnimation pieceAnimation = listAnimation.add(pieceView);
        // Beacons tied to an activation group start off until the button turns them on.
        if (((ActivationButtonListener) pieceView.piece).getActivationGroup(manager, pieceView) > 0) {
            pieceAnimation.setEnabled(false);
        }
    }

    @Override
    public void onRemoveAnimation(VehicleControlManager manager, VehicleControl vehicleControl, PieceView pieceView) {
        // Removes the piece from every beacon list animation on the control.
        for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
            if (pieceAnimation instanceof BeaconLightPieceListAnimation) {
                ((BeaconLightPieceListAnimation) pieceAnimation).remove(pieceView);
            }
        }
    }

    /**
     * The ints stored under "blink_mode" are 1, 2 and 3; the final return of 0 is never reached by
     * these three constants.
     */
    public enum BlinkMode {
        STEADY,
        SLOW_BLINK,
        FAST_BLINK;

        public int value() {
            switch (this) {
                case STEADY:
                    return 1;
                case SLOW_BLINK:
                    return 2;
                case FAST_BLINK:
                    return 3;
            }
            return 0;
        }

        /**
         * Looks up a mode by its stored int; it returns null for any value outside 1 to 3, such as
         * 0.
         */
        public static BlinkMode valueOf(int value) {
            for (BlinkMode blinkMode : values()) {
                if (blinkMode.value() == value) return blinkMode;
            }
            return null;
        }
    }
}
