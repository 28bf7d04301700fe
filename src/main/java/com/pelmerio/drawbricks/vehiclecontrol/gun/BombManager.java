package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.bricks3dphysics.shapes.Shape;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;

/**
 * Special gun that causes explosion after impact
 */
public class BombManager extends GunManager {

	/**
	 * Bombs are physics bodies, so the straight-line speed and range used for ray-tested bullets
	 * are set to zero.
	 */
	public BombManager(VehicleControlList vehicleControlList, VehicleGunPiece gunPiece) {
		super(vehicleControlList, gunPiece);
		bulletSpeed = 0;
		maxBulletTravelDistance = 0;
		bulletsPerSecond = 5;
		bulletPool = null;
	}

	@Override
	public void addGunPiece(PieceView gunPiece) {
		super.addGunPiece(gunPiece);
		// Ammo grows with each gun piece added, so a vehicle with 3 bomb pieces gets 3 extra
		// bombs.
		this.ammo++; // One bomb per gun piece
	}

	@Override
	public void init() {
		vehicleControlList.manager.particleSystems.createExplosionParticleEmitters();
	}

	@Override
	protected void onCreateBullet(Bullet bullet, PieceView gunPiece, Vector3 worldPosition, Quaternion worldRotation) {
		if (ammo < 0) return;
		// The vehicle body and geometry are read before the gun piece is destroyed. The bomb is
		// then rebuilt from that piece's geometry, material, mass and shapes.
		Body vehicleBody = ((VehicleControl) gunPiece.colliderMesh.getParent().getTag()).getVehicleBody();
		Geometry geometry = piece.getGeometry();

		vehicleControlList.destroyPiece(gunPiece, 0);
		// The bomb built below takes the piece's place, so the broken-off piece goes at once
		// rather than staying as a second copy that the bomb would hit.
		((EraserTool) vehicleControlList.manager.activity.tools.get("eraser")).erase(gunPiece);

		// the bomb is a physics body; collision handled by contacts
		bullet.object = new Mesh(geometry, gunPiece.viewMesh.getMaterial());
		bullet.object.position.copy(worldPosition);
		bullet.object.quaternion.copy(worldRotation);
		bullet.body = new Body();
		bullet.body.setMass(gunPiece.colliderShape.mass);
		for (Shape shape : gunPiece.colliderShape.shapes) {
			bullet.body.addShape(shape);
		}
		// start with the vehicle velocity at the world point
		vehicleBody.getVelocityAtWorldPoint(worldPosition, bullet.body.linearVelocity);
		// Because body is set, Bullet.update and performRayTest skip this bullet; impacts come
		// only from contacts.
		bullet.body.setVisualObject(bullet.object);
	}

	@Override
	public synchronized void onImpact(Bullet bullet, Body impactObject) {
		super.onImpact(bullet, impactObject);
		// Relies on body being set, which holds for every bomb.
		vehicleControlList.manager.particleSystems.triggerExplosionParticleEmitters(bullet.body.position);
	}
}
