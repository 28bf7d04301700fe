/*
 * Groups the vehicle list's gun pieces by category, creating one GunManager the first time a
 * category appears and registering its shoot sound (looping for the minigun). Pieces of the same
 * category share a single manager, and with it the ammo and timers. next cycles the selection,
 * clears every trigger, and refreshes the ammo bar, the button image and the "n/m" label. update,
 * init and onDestroy are forwarded to every manager.
 */
package com.pelmerio.drawbricks.vehiclecontrol.gun;

import android.widget.TextView;

import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.VehicleGunPiece;
import com.pelmerio.drawbricks.vehiclecontrol.VehicleControlList;
import com.pelmerio.drawbricks.vehiclecontrol.ViewHolder;

import java.util.ArrayList;

public class GunManagers implements EventListeners.OnDestroyListener {
    private final VehicleControlList vehicleControlList;
    /**
     * Managers are kept in creation order; selectedIndex and the "n/m" label refer to that order.
     */
    private final ArrayList<GunManager> data = new ArrayList<>(0);
    /**
     * -1 means nothing is selected yet; getSelected then falls back to the first manager.
     */
    private int selectedIndex = -1;

    public GunManagers(VehicleControlList vehicleControlList) {
        this.vehicleControlList = vehicleControlList;
    }

    public boolean isEnabled() {
        return !data.isEmpty();
    }

    public void add(PieceView pieceView) {
        final VehicleGunPiece gunModel = (VehicleGunPiece) pieceView.piece;
        GunManager gunManager = get(gunModel.category);

        if (gunManager == null) {
            switch (gunModel.category) {
                case LIGHT_CANNON:
                    gunManager = new LightCannonManager(vehicleControlList, gunModel);
                    break;
                case MINIGUN:
                    gunManager = new MinigunManager(vehicleControlList, gunModel);
                    break;
                case ROCKET_POD:
                    gunManager = new RocketPodManager(vehicleControlList, gunModel);
                    break;
                case MACHINE_GUN:
                    gunManager = new MachineGunManager(vehicleControlList, gunModel);
                    break;
                case LASER_GUN:
                    gunManager = new LaserGunManager(vehicleControlList, gunModel);
                    break;
                case MISSILE:
                    gunManager = new MissileManager(vehicleControlList, gunModel);
                    break;
                case BOMB:
                    gunManager = new BombManager(vehicleControlList, gunModel);
                    break;
            }

            // The sound is registered once per category, when that category's manager is created.
            final String shootSoundId = gunModel.getShootSoundId();

            if (shootSoundId != null) {
                final boolean isLoop = gunModel.category == VehicleGunPiece.Category.MINIGUN;
                vehicleControlList.manager.soundHandler.addSound(shootSoundId, "sounds/" + shootSoundId + ".ogg", isLoop);
            }

            data.add(gunManager);
        }

        gunManager.addGunPiece(pieceView);
    }

    /**
     * Expects a manager to exist for the piece's category; get returns null for a category that
     * was never added.
     */
    public void remove(PieceView pieceView) {
        final VehicleGunPiece gunModel = (VehicleGunPiece) pieceView.piece;
        final GunManager gunManager = get(gunModel.category);
        gunManager.removeGunPiece(pieceView);
    }

    /**
     * Resetting to -1 makes next select index 0.
     */
    public synchronized void rewind() {
        selectedIndex = -1;
        next();
    }

    public synchronized void next() {
        final ViewHolder viewHolder = vehicleControlList.manager.getViewHolder();
        // Wraps around the list, so with three managers index 2 advances to 0. At least one
        // manager is required, since an empty list would divide by zero here.
        selectedIndex = (selectedIndex + 1) % data.size();

        // Clears every trigger, so switching guns stops a gun that was being held.
        for (GunManager gunManager : data) {
            gunManager.selected = false;
            gunManager.shooting = false;
        }

        final GunManager gunManager = getSelected();
        gunManager.selected = true;
        gunManager.updateAmmoView();

        gunManager.updatePieceImage();

        final TextView textView = viewHolder.gunButton.findViewById(R.id.TextView);
        // Shows the 1-based position, for example "2/3".
        textView.setText((selectedIndex + 1) + "/" + data.size());
    }

    public synchronized void update(float deltaTime) {
        for (int i = 0; i < data.size(); i++) {
            data.get(i).update(deltaTime);
        }
    }

    public GunManager getSelected() {
        return data.get(selectedIndex >= 0 ? selectedIndex : 0);
    }

    public void init() {
        for (GunManager gunManager : data) {
            gunManager.init();
        }
    }

    @Override
    public void onDestroy() {
        for (GunManager gunManager : data) {
            gunManager.onDestroy();
        }

        data.clear();
    }

    /**
     * Linear search that returns the first manager with a matching category, or null.
     */
    public GunManager get(VehicleGunPiece.Category category) {
        GunManager result = null;

        for (GunManager gunManager : data) {
            if (gunManager.piece.category == category) {
                result = gunManager;
                break;
            }
        }

        return result;
    }
}
