/*
 * Wheel piece for land vehicles that uses either its own power or a linked engine's force. It
 * follows the same load, dialog and onConfigChanged sequence as VehicleEnginePiece, keeping
 * pending values until they are stored as the "config" attribute. The dialog's select button opens
 * a PieceChooser that saves the chosen engine's uid as engine_uid. calculateEngineForce then looks
 * up that uid among the group's engine pieces.
 */
package com.pelmerio.drawbricks.piece;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelmerio.bricks3dengine.core.ContentValues;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.SeekBar;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.vehiclecontrol.VehiclePieceGroup;
import com.pelmerio.drawbricks.vehiclecreator.PieceChooser;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;

public class VehicleWheelPiece extends VehiclePiece implements BaseConfigurablePiece {

  private byte power = 1;
  /**
   * Force used when no engine is linked.
   */
  private short engineForce = 100;

  private ContentValues values;

  public VehicleWheelPiece(PieceHelper helper) {
    super(helper);
  }

  public byte getPower() {
    return power;
  }

  public void setPower(byte power) {
    this.power = (byte) Mathf.clamp(power, 0, 10);
  }

  public void setEngineForce(short engineForce) {
    this.engineForce = engineForce;
  }

  public boolean isTrainWheel() {
    String filename = getFilenameWithoutExtension();
    // Recognised by model file name only.
    return filename.equals("vehicle_wheel10") || filename.equals("vehicle_wheel13");
  }

  @Override
  public boolean isUseSettingsTool() {
    MainActivity activity = helper.getActivity();
    VehicleCreatorManager creatorManager = activity != null ? activity.getVehicleCreatorManager() : null;
    // Offered only while the vehicle creator's current class is a land vehicle.
    return creatorManager != null && creatorManager.getCurrentVehicleClass().isLandVehicle();
  }

  @Override
  public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirmCallback) {
    ContentDialog dialog = new ContentDialog(activity, R.layout.vehicle_wheel_piece_dialog);

    SeekBar sbPower = dialog.findViewById(R.id.SBPower);
    // Stored power is a tenth of the seek bar value, as in VehicleEnginePiece.
    sbPower.setValue(values.getFloat("power") * 10);

    // Kept in a variable because the confirm button and the engine chooser callback both run it.
    ContentDialog.OnConfirmListener onConfirmListener = view -> {
      values.put("power", sbPower.getValue() / 10f);
      if (onConfirmCallback != null) onConfirmCallback.run();
      return true;
    };

    // "-1" means no linked engine. The help icon also stays when no scene piece has that uid.
    String engineUID = values.getString("engine_uid", "-1");
    Drawable engineDrawable = ContextCompat.getDrawable(activity, R.drawable.icon_help);

    if (!engineUID.equals("-1")) {
      for (Object3D object : activity.objects) {
        if (PieceHelper.isPiece(object)) {
          PieceView pieceView = (PieceView) object.getTag();
          if (pieceView.piece instanceof VehicleEnginePiece &&
              pieceView.hasAttribute("uid") &&
              pieceView.getAttribute("uid").equals(engineUID)) {
            engineDrawable = new BitmapDrawable(activity.getResources(), pieceView.piece.getImage());
            break;
          }
        }
      }
    }

    TextView btSelectEngine = dialog.findViewById(R.id.BTSelectEngine);
    // 48 dp converted to pixels for the screen density.
    int engineIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, activity.getResources().getDisplayMetrics());
    // setCompoundDrawables needs bounds set beforehand; the icon sits above the text.
    engineDrawable.setBounds(0, 0, engineIconSize, engineIconSize);
    btSelectEngine.setCompoundDrawables(null, engineDrawable, null, null);
    btSelectEngine.setOnClickListener(view -> {
      VehicleCreatorManager creatorManager = activity.getVehicleCreatorManager();

      PieceChooser pieceChooser = new PieceChooser(activity);
      pieceChooser.setTextResId(R.string.select_engine);
      pieceChooser.setSelectedPieceUID(values.getString("engine_uid", "-1"));
      // Restrict the chooser to vehicle engine pieces
      pieceChooser.setPieceId(2986);
      // On a pick, the chooser is detached, the uid saved and the seek bar zeroed. The confirm
      // listener then runs with a null view, saving power 0 and calling onConfirmCallback.
      pieceChooser.init(pieceUID -> {
        creatorManager.setPieceChooser(null);
        values.put("engine_uid", pieceUID);
        sbPower.setValue(0);
        onConfirmListener.onConfirm(null);
        return true;
      });

      creatorManager.setPieceChooser(pieceChooser);

      // The dialog closes while the chooser is open, so the choice is saved by the callback above.
      dialog.dismiss();
    });

    dialog.setOnConfirmListener(onConfirmListener);

    return dialog;
  }

  @Override
  public void load(ContentValues values) {
    if (values == null) {
      this.values = new ContentValues();
      this.values.put("power", (float) power);
    } else {
      this.values = values.clone();
    }
  }

  @Override
  public void onConfigChanged(PieceView pieceView) {
    pieceView.setAttribute("config", values.clone());
    // load must run again before the next dialog, since values becomes null here.
    values = null;
  }

  /**
   * A wheel with no config and defaults power 1 and engineForce 100 gives ceil(1 / 10 * 100 *
   * 10000) = 100000.
   */
  public int calculateEngineForce(VehiclePieceGroup vehiclePieceGroup, PieceView pieceView) {
    // Check if the vehicle wheel has a configuration
    ContentValues values = pieceView.hasAttribute("config") ? (ContentValues) pieceView.getAttribute("config") : null;

    // Check if the vehicle wheel has a linked engine
    if (values != null && values.containsKey("engine_uid")) {
      // If no engine in this group has the uid, the wheel falls back to its own power.
      String engineUID = values.getString("engine_uid");

      for (PieceView engine : vehiclePieceGroup.enginePieces) {
        if (engine.hasAttribute("uid") && engine.getAttribute("uid").equals(engineUID)) {
          return ((VehicleEnginePiece) engine.piece).calculateEngineForce(engine);
        }
      }
    }

    // Otherwise use the wheel's own power setting
    return Mathf.ceil((values != null ? values.getFloat("power", power) : power) / 10f * engineForce * VehicleEnginePiece.ENGINE_FORCE_SCALE);
  }

}
