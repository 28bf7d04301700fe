/*
 * Describes a marker taken from model data. The name string is parsed into group numbers, a name
 * and a tag. Exactly six coordinates become a line segment, and any other count is kept as a raw
 * vertex array. Direction, center and radius come from the line when there is one; otherwise they
 * come from the first triangle's normal and the vertices' bounding box. Markers sort by their
 * first group when both have groups, and otherwise by name.
 */
package com.pelmerio.drawbricks.piece;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.math.Box3;
import com.pelmerio.bricks3dengine.math.Line3;
import com.pelmerio.bricks3dengine.math.Triangle;
import com.pelmerio.bricks3dengine.math.Vector3;

public class Marker implements Comparable<Marker> {
    public final String name;
    public final String tag;
    public final float[] vertices;
    public final byte[] groups;
    /**
     * -1 marks an index that has not been assigned.
     */
    public byte boneIndex = -1;
    public byte shapeIndex = -1;
    private final Line3 line;

    public Marker(String name, FloatList vertices) {
        if (name != null) {
            // Groups are parsed only when both brackets are present.
            this.groups = name.contains("[") && name.contains("]") ? parseGroups(name) : null;

            // Removes the first "Marker" prefix, together with an optional bracketed list of
            // digits and a hyphen. For example, "Marker[3,5]-wheel-left" leaves "wheel-left",
            // which splits into name "wheel" and tag "left"; any parts after the second are
            // dropped.
            String formattedName = name.replaceFirst("Marker\\[?[0-9,]*\\]?\\-", "");
            if (formattedName.contains("-")) {
                String[] splitName = formattedName.split("\\-");

                this.name = splitName[0];
                this.tag = splitName[1];
            } else {
                this.name = formattedName;
                this.tag = "";
            }
        } else {
            this.groups = null;
            this.name = "";
            this.tag = "";
        }

        // Six floats are read as two endpoints; any other count is stored as it is.
        if (vertices.size() == 6) {
            this.line = new Line3();
            this.line.start.set(vertices.get(0), vertices.get(1), vertices.get(2));
            this.line.end.set(vertices.get(3), vertices.get(4), vertices.get(5));
            this.vertices = null;
        } else {
            this.line = null;
            this.vertices = vertices.toArray();
        }
    }

    public Vector3 getDirection(@NonNull Vector3 target) {
        if (line != null) {
            return line.getDirection(target);
        } else {
            // Uses only the first nine floats, and the normal follows the winding order v0, v1,
            // v2.
            Vector3 v0 = new Vector3().fromArray(vertices, 0);
            Vector3 v1 = new Vector3().fromArray(vertices, 3);
            Vector3 v2 = new Vector3().fromArray(vertices, 6);
            Triangle.computeNormal(v0, v1, v2, target);
            return target;
        }
    }

    public Vector3 getDirection() {
        return getDirection(new Vector3());
    }

    public Vector3 getCenter(@NonNull Vector3 target) {
        if (line != null) {
            return line.getCenter(target);
        } else {
            return new Box3().setFromArray(vertices).getCenter(target);
        }
    }

    public Vector3 getCenter() {
        return getCenter(new Vector3());
    }

    public float getRadius() {
        if (line != null) {
            return line.getRadius();
        } else {
            // The radius of the bounding box; getSize doubles it.
            return new Box3().setFromArray(vertices).getRadius();
        }
    }

    public float getSize() {
        return getRadius() * 2;
    }

    private static byte[] parseGroups(String name) {
        int start = name.indexOf("[");
        int end = name.indexOf("]");
        // The text between the first brackets is split on commas, and each entry must fit a signed
        // byte (-128 to 127), otherwise parseByte throws NumberFormatException; for example, "[]"
        // gives one empty entry and throws.
        String groupsString = name.substring(start + 1, end);
        String[] groupsData = groupsString.split(",");
        byte[] groups = new byte[groupsData.length];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = Byte.parseByte(groupsData[i]);
        }
        return groups;
    }

    @Override
    public int compareTo(@NonNull Marker marker) {
        // Only the first group is compared, so markers with equal first groups compare as equal.
        if (groups != null && marker.groups != null) {
            return Byte.compare(groups[0], marker.groups[0]);
        } else {
            return name.compareTo(marker.name);
        }
    }
}
