package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;

import java.util.ArrayList;

/**
 * A continuous track made of repeated elements. The model loader leaves it out: its geometry is
 * built here, elementCount links around a loop as tall as the piece, with a wheel at each end of
 * the loop. The wheels' "Wheel" markers are groups 0 and 1, the links coming first in the
 * track's animation objects.
 */
public class ContinuousTrackPiece extends VehicleWheelPiece {
    private byte elementCount;

    public ContinuousTrackPiece(PieceHelper helper) {
        super(helper);
    }

    public byte getElementCount() {
        return elementCount;
    }

    public void setElementCount(byte elementCount) {
        this.elementCount = elementCount;
    }

    @Override
    public Geometry getGeometry() {
        if (cachedGeometry != null) return cachedGeometry;
        float radius = height / 2f, straight = depth - height, halfCircle = (float) Math.PI * radius;
        float linkLength = (2 * straight + 2 * halfCircle) / elementCount;
        Geometry link = new BoxGeometry(width, 4, linkLength * 0.8f).toNonIndexed();
        Geometry geometry = new Geometry();
        for (int i = 0; i < elementCount; i++) {
            // Along the top backwards, round the back wheel, along the bottom, round the front.
            float s = (i + 0.5f) * linkLength, angle, y, z;
            if (s < straight) {
                angle = 0;
                y = radius;
                z = straight / 2 - s;
            } else if (s < straight + halfCircle) {
                angle = (s - straight) / radius;
                y = radius * (float) Math.cos(angle);
                z = -straight / 2 - radius * (float) Math.sin(angle);
            } else if (s < 2 * straight + halfCircle) {
                angle = (float) Math.PI;
                y = -radius;
                z = s - straight - halfCircle - straight / 2;
            } else {
                angle = (float) Math.PI + (s - 2 * straight - halfCircle) / radius;
                y = radius * (float) Math.cos(angle);
                z = straight / 2 - radius * (float) Math.sin(angle);
            }
            geometry.merge(link.clone().rotateX(-angle).translate(0, y, z));
        }
        ArrayList<Marker> markers = new ArrayList<>();
        for (int w = 0; w < 2; w++) {
            float z = w == 0 ? -straight / 2 : straight / 2;
            geometry.merge(new CylinderGeometry(radius - 4, radius - 4, width * 0.8f, 12).toNonIndexed()
                    .rotateZ((float) Math.PI / 2).translate(0, 0, z));
            FloatList line = new FloatList();
            line.addAll(0, -radius, z, 0, radius, z);
            markers.add(new Marker("Marker[" + w + "]-Wheel", line));
        }
        setMarkers(markers);
        cachedGeometry = geometry;
        return geometry;
    }

    @Override
    public Piece copy(Piece source) {
        super.copy(source);
        ContinuousTrackPiece piece = (ContinuousTrackPiece) source;
        elementCount = piece.elementCount;
        setPower(piece.getPower());
        return this;
    }
}
