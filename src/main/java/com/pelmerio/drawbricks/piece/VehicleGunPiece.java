/*
 * Vehicle weapon piece whose Category picks its shoot sound. Rocket pods alone use the palette
 * texture and get a clone of the geometry on each getGeometry call. onDestroy queues the view mesh
 * geometry's onDestroy through the GLView.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.geometries.Geometry;

public class VehicleGunPiece extends VehiclePiece {

  public final Category category;

  public VehicleGunPiece(PieceHelper helper, Category category) {
    super(helper);
    this.category = category;
    usePaletteTexture = category == Category.ROCKET_POD;
  }

  @Override
  public Geometry getGeometry() {
    Geometry geometry = super.getGeometry();
    // Every call clones for rocket pods, so each view's geometry can be destroyed on its own.
    return category == Category.ROCKET_POD ? geometry.clone() : geometry;
  }

  @Override
  public void onDestroy(PieceView pieceView) {
    if (category == Category.ROCKET_POD) {
      GLView glView = helper.getGLView();
      if (glView == null) return;
      glView.queueEvent(pieceView.viewMesh.getGeometry()::onDestroy);
    }
  }

  public String getShootSoundId() {
    // Rocket pods and missiles share the launch sound.
    switch (category) {
      case LIGHT_CANNON:
        return "gun_shoot_1";
      case MACHINE_GUN:
        return "gun_shoot_2";
      case MINIGUN:
        return "gun_shoot_3";
      case LASER_GUN:
        return "gun_shoot_4";
      case ROCKET_POD:
      case MISSILE:
        return "missile_launch";
      case BOMB:
        return "bomb_detach";
    }
    return null;
  }

  public enum Category {
    LIGHT_CANNON,
    MINIGUN,
    ROCKET_POD,
    MACHINE_GUN,
    LASER_GUN,
    MISSILE,
    BOMB
  }

}
