package com.pelmerio.bricks3dengine.material;

import com.pelmerio.bricks3dengine.geometries.Geometry;

import java.util.ArrayList;

/**
 * A material made of several material groups.
 */
public class MultiMaterial extends Material {
    /**
     * Kept in insertion order. get and set match on each group's index field, not on list
     * position.
     */
    private final ArrayList<Group> groups = new ArrayList<>();

    public MultiMaterial() {
    }

    /**
     * Add material group, allowing the rendering of only a part of the geometry faces.
     *
     * @param material  The material to be used.
     * @param index     The index number of this set of faces.
     * @param drawStart The vertex offset index.
     * @param drawCount The vertex count.
     */
    public void add(Material material, int index, int drawStart, int drawCount) {
        groups.add(new Group(material, index, drawStart, drawCount));
    }

    /**
     * Defines the material of the group matching the index.
     *
     * @param groupIndex The group index.
     * @param material   The material to be used.
     */
    public void set(int groupIndex, Material material) {
        // Updates every group carrying that index, since add allows duplicates.
        for (Group group : groups) {
            if (group.index == groupIndex) {
                group.material = material;
            }
        }
    }

    /**
     * Returns the group material matching the index.
     *
     * @param groupIndex The group index.
     * @return The group material.
     */
    public Material get(int groupIndex) {
        for (Group group : groups) {
            if (group.index == groupIndex) {
                return group.material;
            }
        }
        // Returns null when no group has the index.
        return null;
    }

    /**
     * Returns the group list.
     *
     * @return The group list.
     */
    public ArrayList<Group> getGroups() {
        // Returns the live list; changes to it affect this material.
        return groups;
    }

    /**
     * Creates a multi-material based on the groups of a {@link Geometry}.
     *
     * @param geometry  The geometry containing the groups.
     * @param materials List of materials to be used.
     * @return The created multi-material.
     */
    public static MultiMaterial createFromGeometry(Geometry geometry, Material... materials) {
        // Returns null, not an empty material, for a null geometry or one without groups.
        if (geometry == null || geometry.groups.isEmpty())
            return null;
        MultiMaterial multiMaterial = new MultiMaterial();
        // MIN_VALUE means no group is open yet. Only non-negative indexes ever become groups.
        int index = Integer.MIN_VALUE;
        int faceCount = geometry.groups.count();
        int start = 0, count;
        for (int i = 0; i <= faceCount; i++) {
            // One step past the last entry, MIN_VALUE closes the group still open.
            int faceIndex = i < faceCount ? (int) geometry.groups.get(i) : Integer.MIN_VALUE;
            // Close the current group when the index changes or the entries end.
            if (faceIndex != index) {
                if (index >= 0) {
                    count = Math.max(0, i - start);
                    // An index past the end of materials reuses the last material.
                    multiMaterial.add(materials[Math.min(index, materials.length - 1)], index, start, count);
                }
                start = i;
                index = faceIndex;
            }
        }
        return multiMaterial;
    }

    /**
     * Returns true if at least one materials of the list is transparent.
     *
     * @return Whether the material is transparent.
     */
    @Override
    public boolean isTransparent() {
        // The whole material counts as transparent if any group material is.
        for (Group item : groups)
            if (item.material.isTransparent())
                return true;
        return false;
    }

    /**
     * Returns {@link Transparency#Z_ORDER} if any group material is transparent, otherwise {@link Transparency#DISABLED}.
     *
     * @return The transparency.
     */
    @Override
    public Transparency getTransparency() {
        // Reports Z_ORDER even when a group uses WEIGHTED_BLENDED.
        return isTransparent() ? Transparency.Z_ORDER : Transparency.DISABLED;
    }

    /**
     * Defines the class to define the material group.
     */
    public static class Group {
        /**
         * Group index.
         */
        public int index;
        /**
         * Geometry vertex draw starting point.
         */
        public int drawStart;
        /**
         * Vertex count.
         */
        public int drawCount;
        /**
         * Group material.
         */
        public Material material;

        public Group(Material material, int index, int drawStart, int drawCount) {
            this.material = material;
            this.index = index;
            this.drawStart = drawStart;
            this.drawCount = drawCount;
        }
    }
}
