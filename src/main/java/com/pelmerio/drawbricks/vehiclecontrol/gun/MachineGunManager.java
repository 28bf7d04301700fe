/*
 * Sets the machine gun's firing numbers in the GunManager fields and gives every bullet a sprite
 * 16 units square. The sprite is invisible when created and has render order 1. All of this gun's
 * bullets share one texture and material, loaded the first time a bullet is made.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.material.SpriteMaterial;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

/**
 * Machine gun: 60 rounds, 8 volleys per second, 2 s reload; small sprite bullets.
 */
public class MachineGunManager extends GunManager {
    private SpriteMaterial material;

    public MachineGunManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
        super(vehicleControlList, gunPiece);
        reloadTime = 2;
        bulletSpeed = 12000;
        maxBulletTravelDistance = 15000;
        bulletsPerSecond = 8;
        // Called after the firing fields are set. Subclasses call it again with their own total.
        setTotalAmmo(60);
    }

    @Override
    protected void onCreateBullet(Bullet bullet, PieceView pieceView, Vector3 position, Quaternion quaternion) {
        // All bullets of this gun share one material, created on the first bullet.
        if (material == null) {
            Texture texture = new Texture(vehicleControlList.manager.activity, R.drawable.bullet_sprite_1);
            // NEAREST filtering keeps the small texture's pixels sharp when it is scaled.
            texture.setFilter(Filter.NEAREST);
            material = new SpriteMaterial(texture);
            // Depth writes are turned off, so a bullet sprite does not hide what is drawn behind
            // it later.
            material.setDepthWrite(false);
        }
        Sprite object = new Sprite(material);
        object.setWidth(16);
        object.setHeight(16);
        object.setRenderOrder(1);
        object.setVisible(false);
        bullet.object = object;
    }
}
