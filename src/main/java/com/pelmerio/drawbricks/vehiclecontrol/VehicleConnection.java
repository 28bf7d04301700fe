/*
 * Describes one joint between two piece groups of a vehicle and finds where that joint sits in
 * space. The pivot and axis come from the connector piece's "Connector" marker. The collider
 * mesh's position and rotation carry them into the vehicle's local space, and the parent vehicle
 * mesh, when there is one, carries the pivot on into world space. Socket connections pair up by
 * comparing the world pivots of sockets whose receptacle flags differ, so both sides of a joint
 * can share one constraint.
 */
package com.pelmerio.drawbricks.vehiclecontrol;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dphysics.constraints.Constraint;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.piece.SocketPiece;

/**
 * A connector piece joining the piece behind it (in its group) to the piece in front of it (in
 * another group). type is the tag of the connector's "Connector" marker: "PointToPoint",
 * "Hinge", "Slider", ... A socket has no front piece: it joins the group whose socket of the
 * other kind (receptacle or not) sits at the same place.
 */
public class VehicleConnection {
    /**
     * How far apart two socket pivots may be and still plug together.
     */
    private static final float SOCKET_MATCH_DISTANCE = 8;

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
        // Only sockets pair up this way. Other connectors join through frontPiece.
        if (!(connectorPiece.piece instanceof SocketPiece)) return null;
        boolean receptacle = ((SocketPiece) connectorPiece.piece).isReceptacle();
        Vector3 pivot = getWorldPivot();
        for (VehicleConnection connection : group.vehicleConnections) {
            // A match needs a different connection, a socket of the opposite kind, and a pivot no
            // more than SOCKET_MATCH_DISTANCE away. The first match in list order wins.
            if (connection != this && connection.connectorPiece.piece instanceof SocketPiece
                    && ((SocketPiece) connection.connectorPiece.piece).isReceptacle() != receptacle
                    && connection.getWorldPivot().distanceTo(pivot) <= SOCKET_MATCH_DISTANCE) {
                return connection;
            }
        }
        return null;
    }

    public boolean isConnectedWith(VehiclePieceGroup group) {
        // A socket connection has a null frontPiece, so this is always false for it.
        return frontPiece != null && group.containsPiece(frontPiece);
    }

    /**
     * A new vector: the pivot in the local space of the connection's own vehicle.
     */
    public Vector3 getLocalPivot() {
        return connectorPiece.piece.getMarkerByName("Connector").getCenter()
                .transform(connectorPiece.colliderMesh.position, connectorPiece.colliderMesh.quaternion);
    }

    /**
     * A new vector: the constraint axis in the local space of the connection's own vehicle.
     */
    public Vector3 getAxis() {
        return connectorPiece.piece.getMarkerByName("Connector").getDirection()
                .applyQuaternion(connectorPiece.colliderMesh.quaternion);
    }

    private Vector3 getWorldPivot() {
        Vector3 pivot = getLocalPivot();
        // Without a parent mesh, the local pivot is returned unchanged as the world pivot.
        Object3D vehicleMesh = connectorPiece.colliderMesh.getParent();
        return vehicleMesh != null ? pivot.transform(vehicleMesh.position, vehicleMesh.quaternion) : pivot;
    }
}
