/*
 * Base for vehicle parts, adding one vehicle-class string that stays null until
 * setAllowedVehicleClass sets it.
 */
package com.pelmerio.drawbricks.piece;

public class VehiclePiece extends ModelPiece {

  private String allowedVehicleClass;

  public VehiclePiece(PieceHelper helper) {
    super(helper);
  }

  public String getAllowedVehicleClass() {
    return allowedVehicleClass;
  }

  public void setAllowedVehicleClass(String value) {
    this.allowedVehicleClass = value;
  }

}
