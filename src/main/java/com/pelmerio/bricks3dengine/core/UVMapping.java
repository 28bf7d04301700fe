/*
 * Writes texture coordinates into a geometry's uvs buffer. transform rescales existing UVs,
 * project builds new ones from each vertex's position on a plane, and mapToPaletteTexture points
 * every UV at one palette cell. The first two can limit the work to vertices whose normal matches
 * a direction, tested by faces, and both first grow the UV buffer to the vertex count so every
 * vertex has a slot. Each one marks the buffer as needing an update after writing.
 */
package com.pelmerio.bricks3dengine.core;

import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * UV generation and remapping for geometries. Generated and remapped UVs end as
 * uv * options.scale + options.offset, for the vertices from options.vertexStart on.
 */
public abstract class UVMapping {

    /**
     * Settings of a mapping.
     */
    public static class Options {
        public final Vector2 offset = new Vector2(0, 0);
        public final Vector2 scale = new Vector2(1, 1);
        public int vertexStart = 0;

        public Options reset() {
            offset.set(0, 0);
            scale.set(1, 1);
            vertexStart = 0;
            return this;
        }
    }

    /**
     * A null direction selects every vertex, and a geometry without normals selects none.
     * Otherwise the test compares the dot with 0.999 times the length of direction, which treats
     * the normal as unit length: the normal must point within about 2.6 degrees of direction.
     */
    private static boolean faces(Geometry geometry, int i, Vector3 direction) {
        if (direction == null) return true;
        if (geometry.normals.isEmpty()) return false;
        float dot = geometry.normals.getX(i) * direction.x + geometry.normals.getY(i) * direction.y
                + geometry.normals.getZ(i) * direction.z;
        return dot > 0.999f * (float) Math.sqrt(direction.x * direction.x + direction.y * direction.y + direction.z * direction.z);
    }

    private static void ensureUVs(Geometry geometry) {
        // The buffer only grows. One already as long as the vertices is kept; otherwise the
        // existing pairs are copied to the front of a zeroed array and the remaining vertices
        // start at (0, 0).
        if (geometry.uvs.count() < geometry.vertices.count()) {
            float[] uvs = new float[geometry.vertices.count() * 2];
            if (!geometry.uvs.isEmpty()) {
                System.arraycopy(geometry.uvs.array(), 0, uvs, 0, geometry.uvs.count() * 2);
            }
            geometry.setUVs(uvs);
        }
    }

    public static Geometry transform(Geometry geometry, Options options) {
        return transform(geometry, null, options);
    }

    /**
     * Remaps the existing UVs of the vertices whose normal points in direction.
     */
    public static Geometry transform(Geometry geometry, Vector3 direction, Options options) {
        ensureUVs(geometry);
        for (int i = options.vertexStart, l = geometry.vertices.count(); i < l; i++) {
            if (!faces(geometry, i, direction)) continue;
            geometry.uvs.set(i, geometry.uvs.getX(i) * options.scale.x + options.offset.x,
                    geometry.uvs.getY(i) * options.scale.y + options.offset.y);
        }
        geometry.uvs.setNeedsUpdate(true);
        return geometry;
    }

    /**
     * Maps the vertices whose normal is the given one by projecting them on its plane, fitting
     * their bounds to [0, 1].
     */
    public static Geometry planeProjection(Geometry geometry, Vector3 normal, Options options) {
        return project(geometry, normal, normal, options);
    }

    /**
     * Maps every vertex as seen from the view direction (e.g. Vector3.up for a top view), fitting
     * the bounds to [0, 1].
     */
    public static Geometry projectFromView(Geometry geometry, Vector3 viewDirection, Options options) {
        return project(geometry, viewDirection, null, options);
    }

    private static Geometry project(Geometry geometry, Vector3 axis, Vector3 direction, Options options) {
        ensureUVs(geometry);
        // Dividing by the length lets an axis of any non-zero length be passed.
        float length = (float) Math.sqrt(axis.x * axis.x + axis.y * axis.y + axis.z * axis.z);
        float nx = axis.x / length, ny = axis.y / length, nz = axis.z / length;
        // u runs along up x normal, or along X when the normal is vertical; v = normal x u.
        float ux = nz, uy = 0, uz = -nx;
        float uLength = (float) Math.sqrt(ux * ux + uz * uz);
        // The length of up x normal is the horizontal part of the normal. When it is near zero (a
        // normal close to straight up or down), u falls back to the X axis. Normal (0, 0, 1) gives
        // u = (1, 0, 0) and v = normal x u = (0, 1, 0).
        if (uLength < 1e-4f) {
            ux = 1;
            uz = 0;
        } else {
            ux /= uLength;
            uz /= uLength;
        }
        float vx = ny * uz - nz * uy, vy = nz * ux - nx * uz, vz = nx * uy - ny * ux;
        int count = geometry.vertices.count();
        // The first pass finds the range of u and v over the selected vertices, and the second
        // pass maps each vertex into [0, 1] of that range.
        float minU = Float.MAX_VALUE, minV = Float.MAX_VALUE, maxU = -Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
        for (int i = options.vertexStart; i < count; i++) {
            if (!faces(geometry, i, direction)) continue;
            float x = geometry.vertices.getX(i), y = geometry.vertices.getY(i), z = geometry.vertices.getZ(i);
            float u = x * ux + y * uy + z * uz, v = x * vx + y * vy + z * vz;
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }
        // A zero span, such as a single selected vertex, uses 1 so nothing is divided by zero.
        // When no vertex is selected, the second loop also skips every vertex, so the infinite
        // bounds are never used.
        float width = maxU - minU > 0 ? maxU - minU : 1, height = maxV - minV > 0 ? maxV - minV : 1;
        for (int i = options.vertexStart; i < count; i++) {
            if (!faces(geometry, i, direction)) continue;
            float x = geometry.vertices.getX(i), y = geometry.vertices.getY(i), z = geometry.vertices.getZ(i);
            float u = (x * ux + y * uy + z * uz - minU) / width, v = (x * vx + y * vy + z * vz - minV) / height;
            geometry.uvs.set(i, u * options.scale.x + options.offset.x, v * options.scale.y + options.offset.y);
        }
        geometry.uvs.setNeedsUpdate(true);
        return geometry;
    }

    /**
     * Points every UV at the centre of cell index of a palette texture paletteSize cells wide.
     */
    public static Geometry mapToPaletteTexture(Geometry geometry, int paletteSize, int index) {
        float[] uvs = new float[geometry.vertices.count() * 2];
        for (int i = 0; i < uvs.length; i += 2) {
            // This is the centre of the cell. With paletteSize 4, index 1 gives u = 1.5 / 4 =
            // 0.375, and v = 0.5 is the vertical middle. Options are not used, and every old UV is
            // replaced.
            uvs[i] = (index + 0.5f) / paletteSize;
            uvs[i + 1] = 0.5f;
        }
        geometry.setUVs(uvs);
        return geometry;
    }
}
