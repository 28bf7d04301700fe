/*
 * Builds a square line grid in the y=0 plane spanning -size to size on both x and z, styled
 * through chainable setters, and also offers static snapping helpers. create sorts lines into a
 * regular set and a centre set, so the centre lines can carry their own colour and width. It
 * returns a root named "GridHelper" and attaches it to parent when one is given.
 */
package com.pelmerio.bricks3dengine.helpers;

import com.pelmerio.bricks3dengine.material.LineMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Quaternion;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Line;
import com.pelmerio.bricks3dengine.objects.Object3D;

import java.util.ArrayList;

public class GridHelper {

    private int lineColor = 0x898989;
    private int centerLineColor = 0x404040;
    private float lineWidth = 1;
    private float centerLineWidth = 1;

    private final int size;
    private final int divisions;

    public GridHelper(int size, int divisions) {
        this.size = size;
        this.divisions = divisions;
    }

    public int getLineColor() {
        return lineColor;
    }

    public GridHelper setLineColor(int lineColor) {
        this.lineColor = lineColor;
        return this;
    }

    public int getCenterLineColor() {
        return centerLineColor;
    }

    public GridHelper setCenterLineColor(int centerLineColor) {
        this.centerLineColor = centerLineColor;
        return this;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public GridHelper setLineWidth(float lineWidth) {
        this.lineWidth = lineWidth;
        return this;
    }

    public float getCenterLineWidth() {
        return centerLineWidth;
    }

    public GridHelper setCenterLineWidth(float centerLineWidth) {
        this.centerLineWidth = centerLineWidth;
        return this;
    }

    public Object3D create() {
        return create(null);
    }

    public Object3D create(Object3D parent) {
        final ArrayList<Vector3> lineVertex = new ArrayList<>();
        final ArrayList<Vector3> centerLineVertex = new ArrayList<>();
        // The centre index is divisions/2 and is always counted from -size. For odd counts it is
        // off the origin: size 10 and divisions 5 put the centre lines at -2.
        final int center = divisions / 2;
        // With size 10 and divisions 4, step is 5, giving lines at -10, -5, 0, 5 and 10; i=2 is
        // the centre line, at 0.
        final float step = size * 2.0f / divisions;
        float k = -size;
        // Each index adds two segments: one parallel to x at z=k and one parallel to z at x=k.
        for (int i = 0; i <= divisions; i++, k += step) {
            final ArrayList<Vector3> line;
            if (i == center) {
                line = centerLineVertex;
            } else {
                line = lineVertex;
            }
            line.add(new Vector3(-size, 0, k));
            line.add(new Vector3(size, 0, k));
            line.add(new Vector3(k, 0, -size));
            line.add(new Vector3(k, 0, size));
        }
        final Object3D root = new Object3D();
        root.setName("GridHelper");
        root.addChild(new Line(lineVertex, new LineMaterial(lineColor, lineWidth)));
        root.addChild(new Line(centerLineVertex, new LineMaterial(centerLineColor, centerLineWidth)));
        if (parent != null) {
            parent.addChild(root);
        }
        return root;
    }

    public static void snapToGrid(Vector3 v, Vector3 step) {
        snapToGrid(v, step, Vector3.zero);
    }

    public static void snapToGrid(Vector3 v, Vector3 step, Vector3 offset) {
        v.x = snapToGrid(v.x, step.x, offset.x);
        v.y = snapToGrid(v.y, step.y, offset.y);
        v.z = snapToGrid(v.z, step.z, offset.z);
    }

    public static void snapToGrid(Vector3 v, float step, Vector3 offset) {
        v.x = snapToGrid(v.x, step, offset.x);
        v.y = snapToGrid(v.y, step, offset.y);
        v.z = snapToGrid(v.z, step, offset.z);
    }

    public static float snapToGrid(float value, float step) {
        return snapToGrid(value, step, 0);
    }

    /**
     * Floors to the cell, then adds half a step, which returns the cell centre; value 3.2 with
     * step 1 gives 3.5. A positive offset that divides evenly by 2*step moves the result back by
     * half a step onto a grid line: offset 2 gives 3.0, while offset 1 keeps 3.5. An offset of
     * zero or less is ignored.
     */
    public static float snapToGrid(float value, float step, float offset) {
        final float result = (float) (Math.floor(value / step) * step + step / 2.0f);
        return offset > 0 ? result - (offset % (step * 2) != 0.0f ? 0.0f : step / 2) : result;
    }

    /**
     * Rotates v into the frame from Quaternion.lookAt(direction), passes local x and y through
     * Mathf.roundTo with step, leaves local z untouched, then rotates back. The result overwrites
     * v in place.
     */
    public static void snapToGrid(Vector3 v, Vector3 direction, float step) {
        final Quaternion q = new Quaternion().lookAt(direction);
        final Quaternion invQ = q.clone().inverse();
        final Vector3 rotV = v.clone();
        rotV.applyQuaternion(invQ);
        rotV.x = Mathf.roundTo(rotV.x, step);
        rotV.y = Mathf.roundTo(rotV.y, step);
        rotV.applyQuaternion(q);
        v.copy(rotV);
    }

}
