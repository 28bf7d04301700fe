/*
 * Builds a track's skinned geometry. It places elementCount link boxes along the loop and adds two
 * wheel cylinders, each part skinned to a bone of its own, and it registers one marker per wheel.
 * getGeometry returns cachedGeometry once that is set, so elementCount and the size must be set
 * before the first call. moveLinks reuses placeLink to slide a PieceView's animated link objects
 * along the same loop by the distance the wheel rim has turned.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.geometries.BoxGeometry;
import com.pelmerio.bricks3dengine.geometries.CylinderGeometry;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Bone;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;

/**
 * A continuous track made of repeated elements. The model loader leaves it out: its geometry is
 * built here, elementCount links around a loop as tall as the piece, with a wheel at each end of
 * the loop. Each link and each wheel moves with a bone of its own: the links' come first, then
 * the wheels', whose "Wheel" markers are groups 0 and 1.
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
        // radius is half the height, so each end of the loop is a half circle round a wheel
        // centre, and straight is each flat run between the two centres. With height 64 and depth
        // 256, radius is 32 and straight is 192.
        float radius = height / 2f, straight = depth - height;
        // Each link box is 4 units thick and 80% of the link pitch long, so neighbouring links
        // leave gaps.
        Geometry link = new BoxGeometry(width, 4, getLinkLength() * 0.8f).toNonIndexed();
        Geometry geometry = new Geometry();
        // Bone slots 0 to elementCount - 1 belong to the links and the last two to the wheels; the
        // skin index set on each merged part points into this array.
        Bone[] bones = new Bone[elementCount + 2];
        for (int i = 0; i < elementCount; i++) {
            bones[i] = new Bone();
            // Link i is centred (i + 0.5) pitches along the loop, so the first one sits half a
            // pitch behind the front end of the top run.
            placeLink((i + 0.5f) * getLinkLength(), bones[i]);
            // The bone's matrix is rebuilt from the position and rotation set by placeLink before
            // that matrix places the cloned box.
            bones[i].updateMatrix();
            geometry.merge(link.clone().applyMatrix4(bones[i].matrix).setSkinIndices(i));
        }
        ArrayList<Marker> markers = new ArrayList<>();
        for (int w = 0; w < 2; w++) {
            // Wheel 0 sits at the back (-z) and wheel 1 at the front (+z), at the centres of the
            // loop's two half circles.
            float z = w == 0 ? -straight / 2 : straight / 2;
            // The cylinder's radius is 4 less than the loop's, and its width is 80% of the piece.
            // Turning it about Z lays its axis along x, across the track.
            geometry.merge(new CylinderGeometry(radius - 4, radius - 4, width * 0.8f, 12).toNonIndexed()
                    .rotateZ((float) Math.PI / 2).translate(0, 0, z).setSkinIndices(elementCount + w));
            bones[elementCount + w] = new Bone();
            bones[elementCount + w].position.set(0, 0, z);
            FloatList line = new FloatList();
            // The marker line runs upright through the wheel centre, from the bottom of the loop
            // to its top.
            line.addAll(0, -radius, z, 0, radius, z);
            markers.add(new Marker("Marker[" + w + "]-Wheel", line));
        }
        setMarkers(markers);
        cachedGeometry = geometry.setBones(bones);
        return geometry;
    }

    private float getLinkLength() {
        // The pitch is the loop's length divided by elementCount: two straights of depth - height
        // plus one circle of diameter height. With height 64, depth 256 and 32 links, that is (384
        // + 201.06) / 32 ≈ 18.28. With elementCount 0, the loops that call this never run.
        return (2 * (depth - height) + (float) Math.PI * height) / elementCount;
    }

    /**
     * Puts a link at distance s along the loop, which runs from the front of the top backwards,
     * round the back wheel, along the bottom and round the front, turned the way the loop runs.
     */
    private void placeLink(float s, Object3D link) {
        float radius = height / 2f, straight = depth - height, halfCircle = (float) Math.PI * radius;
        float loop = 2 * straight + 2 * halfCircle, angle, y, z;
        // Wraps s into [0, loop), including a negative s from moveLinks; Java's % keeps the
        // dividend's sign, so loop is added before taking % again. With loop 585 and s -10, this
        // gives 575.
        s = (s % loop + loop) % loop;
        // On the top run, y equals radius and z falls from +straight/2 to -straight/2.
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
        link.position.set(0, y, z);
        // The link turns about the x axis by the arc it has covered so far, so it lies flat on the
        // top run and upside down on the bottom run.
        link.quaternion.setFromAxisAngle(Vector3.right, -angle);
    }

    /**
     * Moves the links of a track view round the loop as far as the rim of its wheel has turned.
     * The wheel's rotation falls as the track rolls forward, which carries the top links forward.
     */
    public void moveLinks(PieceView pieceView, float wheelRotation) {
        // The distance the rim has travelled is the rotation times the wheel radius (height / 2).
        // A rotation of -0.5 with height 64 gives -16, which moves the top links 16 units toward
        // +z.
        float travel = wheelRotation * height / 2f;
        for (int i = 0; i < elementCount; i++) {
            // Animation objects are looked up by link index; a missing one leaves that link where
            // it was.
            Object3D link = pieceView.getAnimationObjectAt(i);
            if (link != null) placeLink((i + 0.5f) * getLinkLength() + travel, link);
        }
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
