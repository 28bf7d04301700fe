/*
 * Engine piece for vehicles whose Category sets its forward axis, its sound, whether it gets a jet
 * animation and whether it offers settings. Configuration runs in order: load puts saved values or
 * defaults into the pending values, createContentDialog edits them, and onConfigChanged stores a
 * clone as the PieceView's "config" attribute and clears the pending values. calculateEngineForce
 * and getSoundName read "config" back. onCreate gives each view a uid that wheels link to.
 */
package com.pelmerio.drawbricks.piece;

import android.view.View;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.core.StringUtils;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.sound.SoundHandler;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.animation.JetEnginePieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimation;
import com.pelmerio.drawbricks.animation.PieceAnimationListener;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlManager;

public class VehicleEnginePiece extends VehiclePiece implements BaseConfigurablePiece, PieceAnimationListener {

  /**
   * Final multiplier: power 5 with engineForce 400 gives ceil(5 / 10 * 400 * 10000) = 2000000.
   */
  public static final short ENGINE_FORCE_SCALE = 10000;

  public final Category category;

  private byte power = 1;
  private short engineForce = 400;

  /**
   * Pending configuration between load and onConfigChanged, null otherwise; createContentDialog
   * needs load to have run.
   */
  private ContentValues values;

  public VehicleEnginePiece(PieceHelper helper, Category category) {
    super(helper);
    this.category = category;
  }

  public byte getPower() {
    return power;
  }

  public void setPower(byte power) {
    // Out-of-range values are clamped, so 15 becomes 10.
    this.power = (byte) Mathf.clamp(power, 0, 10);
  }

  public short getEngineForce() {
    return engineForce;
  }

  public void setEngineForce(short engineForce) {
    this.engineForce = engineForce;
  }

  public Vector3 getForwardAxis() {
    // Main rotors push along up; every other category pushes along forward.
    return category == Category.MAIN_ROTOR ? Vector3.up : Vector3.forward;
  }

  @Override
  public boolean isUseSettingsTool() {
    MainActivity activity = helper.getActivity();
    // Offered only in vehicle creator mode, never for tail rotors, and not when there is no
    // activity.
    return activity != null && activity.isVehicleCreatorMode() && category != Category.TAIL_ROTOR;
  }

  @Override
  public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirmCallback) {
    ContentDialog dialog = new ContentDialog(activity, R.layout.vehicle_engine_piece_dialog);

    // The handler is initialised and released only for car engines, the one category with a sound
    // choice.
    SoundHandler soundHandler = new SoundHandler(activity);

    SeekBar sbPower = dialog.findViewById(R.id.SBPower);
    // Stored power is a tenth of the seek bar value, so 1.0 shows as 10.
    sbPower.setValue(values.getFloat("power") * 10);

    ComboBox cbSound = dialog.findViewById(R.id.CBSound);

    if (category == Category.CAR_ENGINE) {
      // Sound

      soundHandler.init();

      ImageView btPlay = dialog.findViewById(R.id.BTPlay);
      // The tag holds whether a preview plays. Each click stops all sounds, then starts the
      // selected one only if nothing was playing, so the button toggles.
      btPlay.setTag(false);
      btPlay.setOnClickListener(view -> {
        boolean isPlaying = (Boolean) view.getTag();
        soundHandler.stopAll();

        if (!isPlaying) {
          String sound = cbSound.getSelectedItem().value;
          // Id "2" loads sounds/land_vehicle_engine_2.ogg, the same naming getSoundName uses.
          soundHandler.addSound(sound, "sounds/land_vehicle_engine_" + sound + ".ogg", true);
          soundHandler.play(sound, 1f, 0.8f);
        }

        isPlaying = !isPlaying;
        view.setTag(isPlaying);
        btPlay.setImageResource(isPlaying ? R.drawable.icon_pause : R.drawable.icon_play);
      });

      cbSound.setOnItemSelectedListener(item -> {
        // A new choice stops the preview and resets the button, so the next click plays the new
        // sound.
        btPlay.setTag(false);
        btPlay.setImageResource(R.drawable.icon_play);
        soundHandler.stopAll();
      });

      String textSound = activity.getString(R.string.sound);

      ComboBox.DropdownItem[] soundItems = new ComboBox.DropdownItem[4];
      soundItems[0] = new ComboBox.DropdownItem(textSound + " #1", "1");
      soundItems[1] = new ComboBox.DropdownItem(textSound + " #2", "2");
      soundItems[2] = new ComboBox.DropdownItem(textSound + " #3", "3");
      soundItems[3] = new ComboBox.DropdownItem(textSound + " #4", "4");

      cbSound.setItems(soundItems);
      cbSound.setSelectedItem(values.getString("sound_id", "1"));

      dialog.findViewById(R.id.LLSound).setVisibility(View.VISIBLE);
    }

    dialog.setOnConfirmListener(view -> {
      values.put("power", sbPower.getValue() / 10f);
      if (category == Category.CAR_ENGINE) {
        values.put("sound_id", cbSound.getSelectedItem().value);
        // For car engines the handler is released on confirm and on cancel alike.
        soundHandler.onDestroy();
      }

      if (onConfirmCallback != null) onConfirmCallback.run();
      return true;
    });

    dialog.setOnCancelListener(() -> {
      if (category == Category.CAR_ENGINE) {
        soundHandler.onDestroy();
      }
    });

    return dialog;
  }

  @Override
  public void load(ContentValues values) {
    if (values == null) {
      this.values = new ContentValues();
      // With no saved values only power is set; sound_id then reads as its default "1".
      this.values.put("power", (float) power);
    } else {
      this.values = values.clone();
    }
  }

  @Override
  public void onConfigChanged(PieceView pieceView) {
    // load must run again before the next dialog, since values becomes null here.
    pieceView.setAttribute("config", values.clone());
    values = null;
  }

  @Override
  public void onCreate(PieceView pieceView) {
    super.onCreate(pieceView);

    // An existing uid is kept, so wheels' engine_uid links stay valid.
    if (!pieceView.hasAttribute("uid")) {
      pieceView.setAttribute("uid", StringUtils.randomShortUUID());
    }
  }

  public static String getSoundName(PieceView pieceView) {
    VehicleEnginePiece piece = (VehicleEnginePiece) pieceView.piece;

    // The switch covers every Category. Only car engines read their sound from config, falling
    // back to "1".
    switch (piece.category) {
      case PROPELLER_ENGINE:
        return "aerial_vehicle_engine_1";
      case MAIN_ROTOR:
        return "aerial_vehicle_engine_2";
      case TAIL_ROTOR:
        return "aerial_vehicle_engine_4";
      case JET_ENGINE:
        return "aerial_vehicle_engine_3";
      case CAR_ENGINE:
        ContentValues values = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;
        return "land_vehicle_engine_" + (values != null ? values.getString("sound_id", "1") : "1");
      case BOAT_ENGINE:
        return "sea_vehicle_engine";
    }

    return null;
  }

  public int calculateEngineForce(PieceView pieceView) {
    ContentValues values = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;
    // Uses the configured power, else the field: power 10 with engineForce 400 gives ceil(10 / 10
    // * 400 * 10000) = 4000000.
    return Mathf.ceil((values != null ? values.getFloat("power", power) : power) / 10f * engineForce * ENGINE_FORCE_SCALE);
  }

  @Override
  public void onCreateAnimation(VehicleControlManager vehicleControlManager, VehicleControl vehicleControl, PieceView pieceView) {
    // All jet engines of one vehicle control share one JetEnginePieceAnimation. It is created and
    // registered for the first engine and reused afterwards.
    if (category == Category.JET_ENGINE) {
      JetEnginePieceAnimation animation = null;

      for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
        if (pieceAnimation instanceof JetEnginePieceAnimation) {
          animation = (JetEnginePieceAnimation) pieceAnimation;
          break;
        }
      }

      if (animation == null) {
        animation = new JetEnginePieceAnimation(vehicleControl);
        animation.setActivity(helper.getActivity());
        vehicleControl.pieceAnimations.add(animation.init());
      }

      animation.add(pieceView);
    }
  }

  @Override
  public void onRemoveAnimation(VehicleControlManager vehicleControlManager, VehicleControl vehicleControl, PieceView pieceView) {
    if (category == Category.JET_ENGINE) {
      for (PieceAnimation pieceAnimation : vehicleControl.pieceAnimations) {
        if (pieceAnimation instanceof JetEnginePieceAnimation) {
          ((JetEnginePieceAnimation) pieceAnimation).remove(pieceView);
        }
      }
    }
  }

  public enum Category {
    PROPELLER_ENGINE,
    MAIN_ROTOR,
    TAIL_ROTOR,
    JET_ENGINE,
    CAR_ENGINE,
    BOAT_ENGINE
  }

}
