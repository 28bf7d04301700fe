/*
 * A projectile that moves in one of two modes. Without a physics body it travels along a fixed
 * velocity and finds hits by ray casts over the path covered since the last test. With a body
 * assigned, the physics engine moves it and hits come from contact callbacks. Either way
 * reportImpact hides the object, deactivates the bullet and notifies the listener given to
 * activate.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Mesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Sprite;
import com.pelmerio.bricks3dphysics.World;
import com.pelmerio.bricks3dphysics.constraints.ContactConstraint;
import com.pelmerio.bricks3dphysics.core.ContactDetails;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;

public class Bullet implements EventListeners.OnContactListener {

	public Body body;
	public Object3D object;
	/**
	 * Created lazily in activate and reused each time the bullet is fired again.
	 */
	protected Vector3 velocity;
	protected boolean created = false;

	private short speed = 0;
	private int maxTravelDistance = 0;
	private Vector3 previousPosition, startPosition;
	private boolean active = false;
	private float rayTestTime; // time since the last ray test

	private OnImpactListener onImpactListener;

	public void setSpeed(short speed) {
		this.speed = speed;
	}

	public void setMaxTravelDistance(int maxTravelDistance) {
		this.maxTravelDistance = maxTravelDistance;
	}

	public void activate(Vector3 worldPosition, Vector3 lookDirection, OnImpactListener onImpactListener) {
		// Bullets driven by a physics body skip the kinematic setup.
		if (body == null) {
			if (velocity == null) velocity = new Vector3();
			if (startPosition == null) startPosition = new Vector3();
			if (previousPosition == null) previousPosition = new Vector3();
			// For example, a direction of (0,0,1) and a speed of 200 give a velocity of (0,0,200).
			velocity.copy(lookDirection).multiply(speed);
			startPosition.copy(worldPosition);
			previousPosition.copy(worldPosition);
		}

		this.onImpactListener = onImpactListener;
		object.position.copy(worldPosition);
		object.setVisible(true);
		rayTestTime = 0;
		this.active = true;
	}

	/**
	 * Moves the bullet along its velocity and orients it in the direction of travel.
	 */
	public void update(float deltaTime) {
		// Inactive bullets and physics-driven bullets are not moved here.
		if (!active || body != null) return;

		object.position.multiplyAdd(deltaTime, velocity);

		if (object instanceof Sprite && ((Sprite) object).getDirection() != null)
			((Sprite) object).getDirection().copy(velocity).normalize();
		else if (object instanceof Mesh)
			object.quaternion.lookAt(velocity);

		// Distance is measured from the firing point, so a maxTravelDistance of 0 ends the bullet
		// on its first update; null means no object was hit.
		if (object.position.distanceTo(startPosition) >= maxTravelDistance) {
			reportImpact(null); // Exceeding distance
			return;
		}

		// The accumulated time throttles performRayTest to one cast per 0.1 seconds.
		rayTestTime += deltaTime;
	}

	/**
	 * Detects impacts with a ray cast along the path travelled since the last test.
	 */
	protected void performRayTest(World world, RaycastHit<Body> raycastHit) {
		if (body != null || rayTestTime < 0.1f) return;
		// The segment runs from the last missed test to the current position, covering all
		// movement since then, so fast bullets do not skip past thin objects.
		world.raycast(previousPosition, object.position, raycastHit);

		if (raycastHit.hasHit) {
			// Snaps the bullet to the hit point before reporting the impact.
			object.position.copy(raycastHit.point);
			reportImpact(raycastHit.object);
		} else {
			previousPosition.copy(object.position);
			rayTestTime = 0;
		}
	}

	private void reportImpact(Body impactObject) {
		object.setVisible(false);
		this.active = false;
		// activate must have run first, because it sets the listener.
		this.onImpactListener.onImpact(this, impactObject);
	}

	@Override
	public void onBeginContact(ContactDetails details) {
		// Contacts that involve any vehicle body are ignored.
		if (details.bodyA.getTag() instanceof VehicleControl) return;
		if (details.bodyB.getTag() instanceof VehicleControl) return;

		// Exactly one side of the contact must be this bullet's body.
		if ((details.bodyA == body && details.bodyB != body) || (details.bodyA != body && details.bodyB == body)) {
			// Only contacts while moving faster than 1500 units count as an impact; slower touches
			// are ignored.
			if (body.linearVelocity.length() > 1500.f) {
				reportImpact(details.bodyA == body ? details.bodyB : details.bodyA);
			}
		}
	}

	@Override
	public void onEndContact(ContactDetails details) {

	}

	@Override
	public void onPostSolve(ContactDetails details, ContactConstraint contact, float impulse) {

	}

	public interface OnImpactListener {
		void onImpact(Bullet bullet, Body impactObject);
	}
}
