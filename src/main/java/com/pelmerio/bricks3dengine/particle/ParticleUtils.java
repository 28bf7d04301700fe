/*
 * Static helpers for emitter setup: resampling value or ARGB colour keyframes to a fixed count by
 * linear interpolation, and picking random points on a ring. They hold no state, and their
 * randomness comes from Math.random.
 */
package com.pelmerio.bricks3dengine.particle;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Vector3;

/**
 * Helpers for particle emitters: value-over-lifetime arrays and random positions.
 */
public final class ParticleUtils {

    private ParticleUtils() {
    }

    /**
     * Resamples src linearly over the whole length of output, e.g. {32, 0} into four entries gives
     * {32, 21.3, 10.7, 0}. A single value fills output.
     */
    public static float[] interpolateFloatArray(float[] src, float[] output) {
        int last = src.length - 1;
        for (int i = 0; i < output.length; i++) {
            // t maps output index i to a fractional source index, so the last output always lands
            // on the last source value; a one-element output reads src[0].
            float t = output.length > 1 ? (float) i / (output.length - 1) * last : 0;
            int index = Math.min((int) t, last);
            // Clamping next keeps the final sample, and a single-element src, in bounds: src {5}
            // gives 5 everywhere.
            int next = Math.min(index + 1, last);
            output[i] = Mathf.lerp(src[index], src[next], t - index);
        }
        return output;
    }

    /**
     * Like interpolateFloatArray, channel by channel (alpha, red, green, blue).
     */
    public static int[] interpolateColorArray(int[] src, int[] output) {
        int last = src.length - 1;
        for (int i = 0; i < output.length; i++) {
            float t = output.length > 1 ? (float) i / (output.length - 1) * last : 0;
            int index = Math.min((int) t, last);
            int next = Math.min(index + 1, last);
            float f = t - index;
            int color = 0;
            // All four bytes are interpolated separately and rounded: halfway between 0xFF000000
            // and 0x00000000, alpha is round(127.5) = 128.
            for (int shift = 0; shift < 32; shift += 8) {
                int a = (src[index] >>> shift) & 0xFF, b = (src[next] >>> shift) & 0xFF;
                color |= (Math.round(a + (b - a) * f) & 0xFF) << shift;
            }
            output[i] = color;
        }
        return output;
    }

    /**
     * A random point on the ring around base that faces normal, with a radius of radius plus a
     * random part of radiusSpread (centred). base and output may be the same vector.
     */
    public static Vector3 randomVector3OnDisc(Vector3 base, Vector3 normal, float radius, float radiusSpread, Vector3 output) {
        Vector3 n = new Vector3().copy(normal).normalize();
        // Any vector not parallel to the normal gives the first in-plane axis.
        Vector3 u = new Vector3().crossVectors(n, Math.abs(n.y) < 0.99f ? Vector3.up : Vector3.right).normalize();
        // n × u is already unit length, because n and u are perpendicular unit vectors.
        Vector3 v = new Vector3().crossVectors(n, u);
        float angle = (float) (Math.random() * Math.PI * 2);
        // abs folds a negative result back, so a spread more than twice the radius still gives a
        // positive ring distance.
        float r = Math.abs(radius + radiusSpread * ((float) Math.random() - 0.5f));
        float cos = (float) Math.cos(angle) * r, sin = (float) Math.sin(angle) * r;
        return output.set(base.x + u.x * cos + v.x * sin, base.y + u.y * cos + v.y * sin, base.z + u.z * cos + v.z * sin);
    }
}
