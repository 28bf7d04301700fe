/*
 * Maps a vehicle class name (LandVehicle, SeaVehicle or AerialVehicle) to its label string, its
 * icon and button drawables, and the physics vehicle type that newInstance creates. Any other name
 * gives 0 for resource ids and null for the vehicle.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dphysics.objects.AerialVehicle;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.bricks3dphysics.objects.SeaVehicle;
import com.pelmerio.bricks3dphysics.objects.Vehicle;
import com.pelmerio.drawbricks.R;

/**
 * A thin wrapper around a class name; every lookup is a string switch on it.
 */
public class VehicleClass {
    public final String className;

    public VehicleClass(String className) {
        this.className = className;
    }

    public int getText() {
        return VehicleClass.getText(this.className);
    }

    public int getIcon() {
        return VehicleClass.getIcon(this.className);
    }

    /**
     * Button drawable for this class, or 0 when the name is not one of the three.
     */
    public int getButton() {
        switch (className) {
            case "LandVehicle":
                return R.drawable.land_vehicle_button;
            case "SeaVehicle":
                return R.drawable.sea_vehicle_button;
            case "AerialVehicle":
                return R.drawable.aerial_vehicle_button;
            default: return 0;
        }
    }

    /**
     * The static lookups serve callers that hold only a name; the instance methods delegate to
     * them with className.
     */
    public static int getText(String className) {
        switch (className) {
            case "LandVehicle":
                return R.string.vehicle_class_land_vehicle;
            case "SeaVehicle":
                return R.string.vehicle_class_sea_vehicle;
            case "AerialVehicle":
                return R.string.vehicle_class_aerial_vehicle;
            default: return 0;
        }
    }

    public static int getIcon(String className) {
        switch (className) {
            case "LandVehicle":
                return R.drawable.vehicle_class_land_vehicle;
            case "SeaVehicle":
                return R.drawable.vehicle_class_sea_vehicle;
            case "AerialVehicle":
                return R.drawable.vehicle_class_aerial_vehicle;
            default: return 0;
        }
    }

    /**
     * Returns a raw Class; newInstance casts the created object to Vehicle.
     */
    private static Class getRefClass(String className) {
        switch (className) {
            case "LandVehicle":
                return LandVehicle.class;
            case "SeaVehicle":
                return SeaVehicle.class;
            case "AerialVehicle":
                return AerialVehicle.class;
            default: return null;
        }
    }

    /**
     * Creates the vehicle by reflection, which needs an accessible no-argument constructor. It
     * returns null for an unknown name or if instantiation throws.
     */
    public Vehicle newInstance() {
        try {
            Class refClass = getRefClass(className);
            if (refClass == null) return null;
            return (Vehicle) refClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The three checks are exact, case-sensitive comparisons against the same names the switches
     * use.
     */
    public boolean isLandVehicle() {
        return this.className.equals("LandVehicle");
    }

    public boolean isAerialVehicle() {
        return this.className.equals("AerialVehicle");
    }

    public boolean isSeaVehicle() {
        return this.className.equals("SeaVehicle");
    }

    /**
     * The string form is the bare class name.
     */
    @Override
    public String toString() {
        return className;
    }
}
