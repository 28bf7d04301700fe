package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.math.Transform;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dphysics.shapes.BoxShape;
import com.pelmerio.bricks3dphysics.shapes.PolyhedronShape;

/**
 * A socket or, when its model file starts with "socket_receptacle", a receptacle: on a vehicle it
 * joins the group of the matching other kind at the same place. A hinged receptacle is set up in
 * the vehicle creator as a rotator is.
 */
public class SocketPiece extends RotatorPiece implements ConnectorPiece {
    private boolean receptacle = false;

    public SocketPiece(PieceHelper helper) {
        super(helper);
    }

    @Override
    public void setFilename(String value) {
        super.setFilename(value);
        // Receptacle status depends only on the filename prefix.
        this.receptacle = value.startsWith("socket_receptacle");
    }

    public boolean isReceptacle() {
        return receptacle;
    }

    @Override
    public boolean isEnabled() {
        // Sockets are active only in vehicle creator mode.
        return helper.getActivity().isVehicleCreatorMode();
    }

    @Override
    public boolean isUseSettingsTool() {
        Marker marker = getMarkerByName("Connector");
        // The short-circuit means the "Connector" marker and its tag are read only for receptacles
        // in creator mode. Those models must have that marker.
        return super.isUseSettingsTool() && receptacle && marker.tag.equals("Hinge");
    }

    @Override
    public void setUseBackMarker(boolean value) {
        // NO-OP
    }

    @Override
    public boolean isUseFrontPiece() {
        return false;
    }

    @Override
    public PolyhedronShape[] getConnectorShapes() {
        // The model must have a "Back" marker, because its centre is read without a null check.
        Marker marker = getMarkerByName("Back");
        Vector3 position = marker.getCenter();
        PolyhedronShape.Builder builder = BoxShape.getBuilder(4, 4, 4);
        float[] vertices = builder.getVertices();
        Transform.translate(vertices, position.x, position.y, position.z);
        return new PolyhedronShape[]{
                new PolyhedronShape(builder)
        };
    }
}
