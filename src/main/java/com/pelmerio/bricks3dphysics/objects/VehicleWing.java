/*
 * Holds a wing's body-space placement, size and on/off flag; the area is derived from the size on
 * every call rather than stored.
 */
package com.pelmerio.bricks3dphysics.objects;

import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * A lifting surface of an aerial vehicle, placed at localPosition in the vehicle body's space.
 */
public class VehicleWing {
    public final Vector3 localPosition = new Vector3();
    public boolean enabled = true;
    private float span;
    private float chord;
    private Object tag;

    /**
     * Span times chord, e.g. span 4 and chord 1.5 give 6; both start at 0, so an unset wing has no
     * area.
     */
    public float getArea() {
        return span * chord;
    }

    public void setSpan(float span) {
        this.span = span;
    }

    public void setChord(float chord) {
        this.chord = chord;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}
