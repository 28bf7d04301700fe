package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.drawbricks.piece.PieceView;

/**
 * A connector piece joining the piece behind it (in its group) to the piece in front of it (in
 * another group). type is the tag of the connector's "Connector" marker: "PointToPoint",
 * "Hinge", "Slider", ...
 */
public class VehicleConnection {
    public PieceView connectorPiece;
    public PieceView backPiece;
    public PieceView frontPiece;
    public String type;
    /**
     * The constraint built for this connection, shared with the matching connection of a socket.
     */
    public Constraint constraint;

    /**
     * The connection of group that plugs into this one (a socket and its receptacle), or null.
     */
    public VehicleConnection findVehicleConnectionMatch(VehiclePieceGroup group) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean isConnectedWith(VehiclePieceGroup group) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * A new vector: the pivot in the local space of the connection's own vehicle.
     */
    public Vector3 getLocalPivot() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * A new vector: the constraint axis in the local space of the connection's own vehicle.
     */
    public Vector3 getAxis() {
        throw new UnsupportedOperationException("not written yet");
    }
}
