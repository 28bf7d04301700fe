/*
 * Horn or siren piece for vehicles. A settings dialog, offered only in vehicle creator mode, picks
 * one of four sounds and an activation group, with a live preview. The chosen settings stay in
 * values until onConfigChanged moves a copy into the piece view's "config" attribute. At drive
 * time, getActivationGroup registers that sound with the control manager and returns the group,
 * and onButtonPress plays it at a volume based on distance: a horn sounds while the button is
 * held, and a siren starts and stops with the button's direction.
 */
package com.pelmerio.drawbricks.piece;

import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.NumberPicker;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;

public class HornPiece extends ModelPiece implements BaseConfigurablePiece, ActivationButtonListener {

    /**
     * Holds the working config between load and onConfigChanged; it is null after the copy has
     * been handed to the piece view.
     */
    private ContentValues values;

    public HornPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public boolean isUseSettingsTool() {
        MainActivity activity = helper.getActivity();
        return activity != null && activity.isVehicleCreatorMode();
    }

    @Override
    public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirmListener) {
        ContentDialog dialog = new ContentDialog(activity, R.layout.horn_piece_dialog);

        // A dialog-local handler used only for the preview; both confirm and cancel destroy it.
        final SoundHandler soundHandler = new SoundHandler(activity);
        soundHandler.init();

        final ComboBox soundMode = dialog.findViewById(R.id.CBSound);
        final NumberPicker npGroup = dialog.findViewById(R.id.NPGroup);
        final ImageView btPlay = dialog.findViewById(R.id.BTPlay);
        npGroup.setValue(values.getInt("group"));

        // Resets the play icon once playback stops, posting the change to the UI thread.
        soundHandler.setOnStopListener(sound -> activity.runOnUiThread(() ->
                btPlay.setImageResource(soundHandler.isAnyPlaying() ? R.drawable.icon_pause : R.drawable.icon_play)));

        btPlay.setOnClickListener(view -> {
            boolean wasPlaying = soundHandler.isAnyPlaying();

            // Play acts as a toggle: any running preview is stopped first, and a new one starts
            // only if nothing was playing. Horn files fade out over 500 and sirens over 4000.
            soundHandler.stopAll();
            if (!wasPlaying) {
                String file = soundMode.getSelectedItem().value;
                int fadeOutTime = file.startsWith("horn") ? 500 : 4000;
                soundHandler.addSound(file, "sounds/" + file + ".ogg", true);
                soundHandler.play(file, 1, 1, fadeOutTime);
            }
            btPlay.setImageResource(wasPlaying ? R.drawable.icon_play : R.drawable.icon_pause);
        });

        // Choosing another sound stops the preview and restores the play icon.
        soundMode.setOnItemSelectedListener(item -> {
            btPlay.setTag(false);
            btPlay.setImageResource(R.drawable.icon_play);
            soundHandler.stopAll();
        });
        String hornString = activity.getString(R.string.horn);
        String sirenString = activity.getString(R.string.siren);
        // Each item's value is also its file name under sounds/ with the .ogg extension.
        soundMode.setItems(new ComboBox.DropdownItem[]{
                new ComboBox.DropdownItem(hornString + " #1", "horn_1"),
                new ComboBox.DropdownItem(hornString + " #2", "horn_2"),
                new ComboBox.DropdownItem(sirenString + " #1", "siren_1"),
                new ComboBox.DropdownItem(sirenString + " #2", "siren_2"),
        });
        soundMode.setSelectedItem(values.getString("sound"));

        // Only confirm writes the sound and group back to values.
        dialog.setOnConfirmListener(data -> {
            values.put("sound", soundMode.getSelectedItem().value);
            values.put("group", npGroup.getValue());

            soundHandler.onDestroy();

            if (onConfirmListener != null) {
                onConfirmListener.run();
            }
            return true;
        });
        dialog.setOnCancelListener(soundHandler::onDestroy);
        return dialog;
    }

    @Override
    public void load(ContentValues values) {
        // Without saved values, the defaults are horn_1 in group 1; otherwise a clone of the given
        // values is kept.
        if (values == null) {
            this.values = new ContentValues();
            this.values.put("sound", "horn_1");
            this.values.put("group", 1);
        } else {
            this.values = values.clone();
        }
    }

    @Override
    public void onConfigChanged(PieceView pieceView) {
        pieceView.setAttribute("config", this.values.clone());
        this.values = null;
    }

    @Override
    public int getActivationGroup(VehicleControlManager manager, PieceView pieceView) {
        // Registering the sound here loads it before any button press; a piece with no config
        // reports group 0.
        if (pieceView.hasAttribute("config")) {
            ContentValues values = (ContentValues) pieceView.getAttribute("config");
            String file = values.getString("sound");
            manager.soundHandler.addSound(file, "sounds/" + file + ".ogg", true);
            return values.getInt("group");
        }
        return 0;
    }

    @Override
    public void onButtonPress(VehicleControlManager manager, VehicleControlList list, PieceView pieceView) {
        // Expects the "config" attribute that onConfigChanged sets.
        ContentValues values = (ContentValues) pieceView.getAttribute("config");
        String file = values.getString("sound");
        // Any sound whose name does not start with "horn" counts as a siren.
        boolean isSiren = !file.startsWith("horn");

        ViewHolder viewHolder = manager.getViewHolder();
        if (viewHolder.activationButton.isActive()) {
            pieceView.viewMesh.getWorldPosition(manager.tmpVector);
            // The volume falls off with the squared distance from the piece to the camera.
            float volume = SoundUtils.calculateVolume(manager.tmpVector.distanceToSq(manager.cameraWorldPosition), 20000f, 0.1f);

            long duration = viewHolder.activationButton.getTotalTime();

            if (isSiren) {
                // Direction 1 starts the siren, -1 stops it, and any other value leaves it as it
                // is.
                int direction = viewHolder.activationButton.getDirection();
                if (direction == 1) {
                    manager.soundHandler.play(file, volume);
                } else if (direction == -1) {
                    manager.soundHandler.stop(file);
                }
            } else {
                // A tap shorter than 250 gets a 300 fade-out so it stays briefly audible; longer
                // presses get no fade-out.
                manager.soundHandler.play(file, volume, 1, duration < 250 ? 300 : 0);
            }
        } else if (!isSiren) {
            manager.soundHandler.stop(file);
        }
    }
}
