/*
 * Checks how VehicleControlList splits a vehicle's pieces into groups and links them through
 * connector pieces. The test builds a ControllableVehicle by hand from catalogue pieces loaded
 * through a launched app, calls preLoad and inspects the resulting controls, groups and
 * connections. It then adds a connection and a LandVehicle by hand to check ConstraintManager's
 * search for the closest connected vehicle.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.objects.LandVehicle;
import com.pelmerio.drawbricks.AppDriver;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleControlListTest {

    private static PieceView add(ControllableVehicle vehicle, PieceHelper helper, String name, float x, float y, float z) {
        // Each piece gets a single colour of -1 and no further view data; only its definition and
        // position matter for grouping.
        PieceView pieceView = new PieceView(helper.getPieceByName(name), new int[]{-1}, new Vector3(x, y, z), null, null, null);
        vehicle.addPiece(pieceView);
        return pieceView;
    }

    @Test
    public void groupsPiecesThatShareAFaceAndSplitsThemAtConnectors() {
        PieceHelper helper = AppDriver.launch().activity.getPieceHelper();
        ControllableVehicle vehicle = new ControllableVehicle("vehicle-1");
        // A hinge (its connector points to +z) between a brick and the brick ahead of it.
        PieceView back = add(vehicle, helper, "brick-2x2x2", 0, 32, 0);
        PieceView hinge = add(vehicle, helper, "model-hinge", 0, 32, 48);
        PieceView front = add(vehicle, helper, "brick-2x2x2", 0, 32, 96);
        // A wheel beside the front brick, and a brick that meets the back brick along an edge only.
        PieceView wheel = add(vehicle, helper, "model-vehicle_wheel", 48, 32, 96);
        // The back brick spans x -32..32 and y 0..64; this one spans x 32..96 and y 64..128, so
        // they touch only along the line x 32, y 64.
        PieceView loose = add(vehicle, helper, "brick-2x2x2", 64, 96, 0);

        VehicleControlList list = new VehicleControlList(null, vehicle);
        // preLoad builds the groups and controls; the arrays read below are empty until it runs.
        list.preLoad();
        // Three groups: the front brick with the wheel, the back brick with the hinge, and the
        // loose brick on its own.
        assertEquals(3, list.vehicleControls.length);
        // The group with the wheel comes first: it becomes the vehicle.
        VehiclePieceGroup main = list.vehicleControls[0].group;
        assertTrue(main.containsPiece(front) && main.containsPiece(wheel) && main.pieces.size() == 2);
        VehiclePieceGroup rear = list.vehicleControls[1].group;
        assertTrue(rear.containsPiece(back) && rear.containsPiece(hinge));
        assertFalse(rear.containsPiece(loose));
        assertEquals(1, rear.vehicleConnections.size());
        VehicleConnection connection = rear.vehicleConnections.get(0);
        assertEquals("Hinge", connection.type);
        assertSame(hinge, connection.connectorPiece);
        assertSame(back, connection.backPiece);
        assertSame(front, connection.frontPiece);
        // The connection leads from the rear group to the main group, not back to itself.
        assertTrue(connection.isConnectedWith(main) && !connection.isConnectedWith(rear));
        assertTrue(main.vehicleConnections.isEmpty());
        // The hinge is the one connector piece found in the vehicle.
        assertEquals(1, list.connectorPieces.size());
        // The pivot and axis follow the connector's marker in the piece's pose.
        assertEquals(0, connection.getLocalPivot().distanceTo(new Vector3(0, 32, 52)), 0.01);
        assertEquals(0, connection.getAxis().distanceTo(Vector3.forward), 0.01);

        // The search for a connected vehicle passes a neighbour without one that leads nowhere.
        VehicleConnection toLoose = new VehicleConnection();
        toLoose.frontPiece = loose;
        // The added connection leads from the rear group to the loose brick's group.
        rear.vehicleConnections.add(toLoose);
        // Only the loose brick's control gets a vehicle, so it is the one the search must reach.
        list.vehicleControls[2].vehicle = new LandVehicle();
        assertSame(list.vehicleControls[2], ConstraintManager.findClosestConnectedVehicle(list, list.vehicleControls[1]));
    }
}
