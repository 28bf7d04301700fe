/*
 * Runs the firing cycle for one gun category and every gun piece of that category. Each frame,
 * update either advances the reload or fires a volley, at most one per 1/bulletsPerSecond seconds.
 * A volley spends one round and spawns one pooled bullet at each piece's "Front" marker. Update
 * then moves and ray-tests every active bullet while the vehicle bodies carry the ignored layer.
 * Impacts and onDestroy hand bullets back to the pool and detach their physics bodies. Subclasses
 * set their stats in the constructor, build the bullet visual in onCreateBullet and add effects in
 * onImpact.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.Pool;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.particle.ParticleUtils;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.sound.SoundUtils;
import com.pelmerio.bricks3dphysics.objects.Body;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.Marker;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControl;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;
import com.pelmerio.drawbricks.widget.AmmoView;

import java.util.ArrayList;

public class GunManager implements EventListeners.OnDestroyListener, Bullet.OnImpactListener {
    protected final ArrayList<PieceView> gunPieces = new ArrayList<>();
    protected final ArrayList<Bullet> activeBullets = new ArrayList<>();
    protected final VehicleControlList vehicleControlList;
    protected final VehicleGunPiece piece;
    /**
     * While firing this is the time since the last volley; while reloading it is the reload
     * progress. It is reset to 0 each time the gun enters or leaves reloading.
     */
    protected float elapsedTime = 0;
    protected boolean shooting = false;
    protected boolean reloading = false;
    protected Pool<Bullet> bulletPool = new Pool<>(Bullet.class);
    protected final RaycastHit<Body> raycastHit = new RaycastHit<>();
    protected final Vector3 worldPosition = new Vector3();
    protected final Vector3 worldDirection = new Vector3();
    protected final Quaternion worldQuaternion = new Quaternion();
    protected final Vector3 localPosition = new Vector3();
    protected final Vector3 impulse = new Vector3();
    protected float reloadTime = 0;
    protected short bulletSpeed = 0;
    /**
     * The shot interval is 1/bulletsPerSecond, so the default 4 gives 0.25 s.
     */
    protected byte bulletsPerSecond = 4;
    protected int maxBulletTravelDistance = 0;
    protected boolean randomizeBullet = false;
    protected Bitmap bitmap;
    protected boolean selected = false;
    /**
     * Rounds left in the magazine; totalAmmo is the capacity that setTotalAmmo restores when a
     * reload finishes.
     */
    protected int ammo = 0;
    private int totalAmmo = 0;
    /**
     * Latched by setShooting so that a short tap still fires even if shooting is released before
     * the next update; it is cleared after a volley or when a reload starts.
     */
    private boolean requestShoot = false;

    public GunManager(VehicleControlList vehicleControlList, VehicleGunPiece piece) {
        this.vehicleControlList = vehicleControlList;
        this.piece = piece;
    }

    public void init() {
    }

    public void addGunPiece(PieceView pieceView) {
        gunPieces.add(pieceView);
    }

    public void removeGunPiece(PieceView pieceView) {
        gunPieces.remove(pieceView);
    }

    public void setShooting(boolean shooting) {
        this.shooting = shooting;

        if (shooting && !reloading) {
            requestShoot = true;
        }
    }

    @Override
    public void onDestroy() {
        final Scene scene = vehicleControlList.manager.activity.getScene();

        // Goes backwards because each bullet is removed from the list inside the loop.
        for (int i = activeBullets.size() - 1; i >= 0; i--) {
            final Bullet bullet = activeBullets.get(i);
            bullet.object.setVisible(false);
            scene.removeChild(bullet.object);
            activeBullets.remove(bullet);

            // Only bullets that have a physics body were added to the world and registered as
            // listeners in spawnBullet, so only those are undone here.
            if (bullet.body != null) {
                bullet.body.remove();
                vehicleControlList.manager.physicsManager.world.removeEventListener(bullet);
            }
        }

        if (bulletPool != null) {
            bulletPool.clear();
        }

        activeBullets.clear();
        gunPieces.clear();
    }

    @Override
    public synchronized void onImpact(Bullet bullet, Body otherBody) {
        if (bullet != null) {
            bullet.object.remove();
            activeBullets.remove(bullet);

            if (bulletPool != null) {
                bulletPool.free(bullet);
            }

            if (bullet.body != null) {
                bullet.body.remove();
                vehicleControlList.manager.physicsManager.world.removeEventListener(bullet);
            }
        }
    }

    protected boolean isCanShoot() {
        return !gunPieces.isEmpty() && !reloading && ammo > 0 && (shooting || requestShoot);
    }

    private void shoot() {
        // The test elapsedTime == 0 lets the first volley after a reset fire at once. Later
        // volleys wait until the accumulated time reaches the interval.
        final float interval = 1f / bulletsPerSecond;
        float cameraDistanceSq = Float.MAX_VALUE;

        if (elapsedTime == 0 || elapsedTime >= interval) {
            // One round is spent per volley, however many pieces fire. With two pieces and 30
            // rounds, the gun fires 30 volleys and 60 bullets.
            ammo--;

            for (PieceView pieceView : gunPieces) {
                pieceView.viewMesh.getWorldPosition(worldPosition);
                pieceView.viewMesh.getWorldQuaternion(worldQuaternion);
                pieceView.viewMesh.getWorldDirection(worldDirection);

                final Marker markerFront = pieceView.piece.getMarkerByName("Front");

                if (markerFront != null) {
                    // The marker's center, rotated into world orientation, is the muzzle offset
                    // that is added to the piece's world position.
                    markerFront.getCenter(localPosition).applyQuaternion(worldQuaternion);
                }

                worldPosition.add(localPosition);

                if (randomizeBullet && markerFront != null) {
                    // Moves the spawn point to a random spot on a disc of the marker's radius,
                    // oriented by the firing direction.
                    ParticleUtils.randomVector3OnDisc(worldPosition, worldDirection, markerFront.getRadius(), 0, worldPosition);
                }

                spawnBullet(pieceView, worldPosition, worldDirection, worldQuaternion);

                // Calculates the camera distance to play the sound.
                final float distanceSq = worldPosition.distanceToSq(vehicleControlList.manager.cameraWorldPosition);

                // Keeps the smallest distance, so the volume follows the muzzle nearest the
                // camera.
                if (distanceSq < cameraDistanceSq) {
                    cameraDistanceSq = distanceSq;
                }

                // If spawning removed this piece from gunPieces, the loop stops instead of
                // iterating on over a changed list.
                if (!gunPieces.contains(pieceView)) {
                    break;
                }
            }

            elapsedTime = 0;
            requestShoot = false;
        }

        // Play the sound.
        if (cameraDistanceSq < Float.MAX_VALUE) {
            final float volume = SoundUtils.calculateVolume(cameraDistanceSq, 6000);
            vehicleControlList.manager.soundHandler.play(piece.getShootSoundId(), volume);
        }
    }

    protected synchronized void update(float deltaTime) {
        // The ammo bar shows reload progress only while the vehicle list is in use. For example, a
        // 1.8 s reload at 60 fps ends after about 108 frames and refills the magazine.
        if (reloading) {
            if (vehicleControlList.isInUse()) {
                updateAmmoView();
            }

            elapsedTime += deltaTime;

            if (elapsedTime >= reloadTime) {
                setTotalAmmo(totalAmmo);
                elapsedTime = 0;
                reloading = false;
            }
        } else if (isCanShoot()) {
            shoot();
            // Time is added after the shot. At 4 shots per second and 0.1 s frames, elapsedTime
            // goes 0 (fire), 0.1, 0.2, 0.3 (fire), so shots land every 0.3 s.
            elapsedTime += deltaTime;
        }

        // The minigun sound is registered as a loop, so it has to be stopped explicitly whenever
        // the gun cannot fire.
        if (!isCanShoot() && piece.category == VehicleGunPiece.Category.MINIGUN) {
            vehicleControlList.manager.soundHandler.stop(piece.getShootSoundId());
        }

        if (!activeBullets.isEmpty()) {
            final VehicleControl[] vehicleControls = vehicleControlList.getVehicleControls();

            // The vehicle bodies get the ignored layer while the bullets perform their ray tests.
            for (VehicleControl vehicleControl : vehicleControls) {
                vehicleControl.getVehicleBody().layers.set(Raycaster.IGNORED_LAYER);
            }

            // A ray test can end in onImpact, which removes the bullet from activeBullets.
            // Iterating backwards keeps the remaining indices valid.
            for (int i = activeBullets.size() - 1; i >= 0; i--) {
                final Bullet bullet = activeBullets.get(i);
                bullet.update(deltaTime);
                bullet.performRayTest(vehicleControlList.manager.physicsManager.world, raycastHit);
            }

            // The ignored layer is removed from the vehicle bodies again.
            for (VehicleControl vehicleControl : vehicleControls) {
                vehicleControl.getVehicleBody().layers.unset(Raycaster.IGNORED_LAYER);
            }
        }
    }

    /**
     * Pooled bullets keep their created flag, so onCreateBullet builds each bullet's visual only
     * once and later spawns reuse it.
     */
    private void spawnBullet(PieceView pieceView, Vector3 position, Vector3 normal, Quaternion quaternion) {
        updateAmmoView();

        final Scene scene = vehicleControlList.manager.activity.getScene();
        final Bullet bullet = bulletPool == null ? new Bullet() : bulletPool.get();

        if (!bullet.created) {
            onCreateBullet(bullet, pieceView, position, quaternion);
            bullet.created = true;
        }

        bullet.setSpeed(bulletSpeed);
        bullet.setMaxTravelDistance(maxBulletTravelDistance);
        bullet.activate(position, normal, this);

        scene.addChild(bullet.object);

        if (bullet.body != null) {
            bullet.body.setTag(bullet);
            vehicleControlList.manager.physicsManager.world.addBody(bullet.body);
            vehicleControlList.manager.physicsManager.world.addEventListener(bullet);
        }

        activeBullets.add(bullet);

        // Reloading starts as soon as the last round is spent. With a reloadTime of 0 no reload
        // begins, and isCanShoot stays false once ammo reaches 0.
        if (ammo <= 0 && reloadTime > 0) {
            elapsedTime = 0;
            requestShoot = false;
            reloading = true;
        }
    }

    protected void onCreateBullet(Bullet bullet, PieceView pieceView, Vector3 position, Quaternion quaternion) {
    }

    /**
     * Queries the broadphase with a box grown by radius around the bullet. It destroys every piece
     * whose own radius is at most 4 × radius (256 for a radius of 64) and pushes dynamic ones
     * straight away from the blast with an impulse of 90000.
     */
    protected void destroyPiecesWithinExplosionRadius(Bullet bullet, int radius) {
        final Box3 boundingBox = new Box3();
        boundingBox.setFromPoints(bullet.object.position);
        boundingBox.expand(radius);

        final ArrayList<Body> bodies = new ArrayList<>();
        vehicleControlList.manager.physicsManager.world.broadphase.query(boundingBox, bodies);

        for (Body body : bodies) {
            if (body.getTag() instanceof PieceView) {
                final PieceView pieceView = (PieceView) body.getTag();

                if (pieceView.getRadius() <= radius * 4) {
                    vehicleControlList.manager.physicsManager.destroyPiece(pieceView, 0);

                    if (body.getType() == Body.Type.DYNAMIC) {
                        impulse.subVectors(pieceView.colliderMesh.position, bullet.object.position)
                                .normalize()
                                .multiply(90000);

                        body.applyImpulse(impulse);
                    }
                }
            }
        }
    }

    /**
     * Only the selected gun drives the shared ammo bar. The bar shows ammo/totalAmmo (12 of 30
     * gives 0.4) or, while reloading, elapsedTime/reloadTime (0.7 of 1.4 s gives 0.5).
     */
    protected void updateAmmoView() {
        if (!selected) {
            return;
        }

        final AmmoView ammoView = vehicleControlList.manager.getViewHolder().ammoView;

        if (reloading) {
            ammoView.setCurrentValue(elapsedTime / reloadTime);
            return;
        }

        ammoView.setCurrentValue((float) ammo / (float) totalAmmo);
    }

    protected void updatePieceImage() {
        final ViewHolder viewHolder = vehicleControlList.manager.getViewHolder();
        final ImageView imageView = (ImageView) viewHolder.gunButton.findViewById(R.id.ImageView);

        // The tinted image is built on the first call and cached for later ones.
        if (bitmap == null) {
            final Bitmap gunImage = piece.getImage();
            bitmap = ImageUtils.tint(gunImage, 0xFFB0B0B0, false);
        }

        imageView.setImageBitmap(bitmap);
    }

    /**
     * Also refills the magazine, which is why a finished reload calls this with the current
     * capacity.
     */
    protected void setTotalAmmo(int totalAmmo) {
        this.totalAmmo = totalAmmo;
        this.ammo = totalAmmo;
    }
}
