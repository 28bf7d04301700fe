/*
 * Static helpers, never instantiated, that turn a squared distance into a clamped playback volume.
 */
package com.pelmerio.bricks3dengine.sound;

/**
 * Volume helpers for positional sounds.
 */
public final class SoundUtils {

    private SoundUtils() {
    }

    /**
     * Volume falling linearly from 1 at the listener to 0 at maxDistance. distanceSq is the
     * squared distance, e.g. 9000000 with maxDistance 6000 gives 0.5.
     */
    public static float calculateVolume(float distanceSq, float maxDistance) {
        return calculateVolume(distanceSq, maxDistance, 0);
    }

    /**
     * As above, but never below minVolume.
     */
    public static float calculateVolume(float distanceSq, float maxDistance, float minVolume) {
        // sqrt recovers the distance. For example, distanceSq 49000000 with maxDistance 6000 gives
        // 1 - 7000/6000, about -0.17, so minVolume is returned.
        float volume = 1 - (float) Math.sqrt(distanceSq) / maxDistance;
        return Math.max(minVolume, Math.min(1, volume));
    }
}
