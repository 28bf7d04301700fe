/*
 * Static float and int helpers for clamping, interpolation, rounding, angle wrapping and
 * conversion, and random numbers from one shared Random.
 */
package com.pelmerio.bricks3dengine.math;

import java.util.Random;

/**
 * Float math helpers: clamping, interpolation, rounding to ints, angle conversion and random
 * numbers.
 */
public final class Mathf {
    /**
     * Tolerance of the isAlmost* tests.
     */
    public static final float EPSILON = 1e-4f;

    /**
     * One generator serves randomFloat and randomInt for the whole process.
     */
    private static final Random random = new Random();

    private Mathf() {
    }

    public static int floor(float value) {
        // Math.floor rounds down before the cast, so -1.5 gives -2 where a plain int cast would
        // give -1.
        return (int) Math.floor(value);
    }

    public static int ceil(float value) {
        return (int) Math.ceil(value);
    }

    public static int round(float value) {
        return Math.round(value);
    }

    /**
     * Rounds value to the nearest multiple of step.
     */
    public static float roundTo(float value, float step) {
        // roundTo(7.3, 2.5): 7.3 / 2.5 = 2.92, rounded to 3, times 2.5 gives 7.5.
        return Math.round(value / step) * step;
    }

    public static float sign(float value) {
        return Math.signum(value);
    }

    public static float clamp(float value, float min, float max) {
        // If min exceeds max the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    public static float clamp01(float value) {
        return clamp(value, 0f, 1f);
    }

    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    /**
     * The t for which lerp(a, b, t) gives value, not clamped; 0 when a equals b.
     */
    public static float inverseLerp(float a, float b, float value) {
        // inverseLerp(10, 20, 15) gives 0.5; values outside a..b give t outside 0..1.
        return a != b ? (value - a) / (b - a) : 0f;
    }

    public static int max(int a, int b, int c) {
        return Math.max(a, Math.max(b, c));
    }

    public static float min(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }

    public static boolean isAlmostEquals(float a, float b) {
        return Math.abs(a - b) <= EPSILON;
    }

    public static boolean isAlmostZero(float value) {
        return Math.abs(value) <= EPSILON;
    }

    /**
     * Smallest power of two not below value (1 for values below 1).
     */
    public static int nextPowerOfTwo(int value) {
        if (value <= 1) return 1;
        // Subtracting 1 keeps an exact power: 8 gives highestOneBit(7) << 1 = 8, while 9 gives 16.
        // Inputs above 2^30 shift into Integer.MIN_VALUE.
        return Integer.highestOneBit(value - 1) << 1;
    }

    /**
     * Wraps an angle in radians into [-PI, PI].
     */
    public static float normalizeAngle(float angle) {
        final float twoPi = (float) (Math.PI * 2);
        // The float remainder keeps the sign of angle, so one shift by 2 PI is enough: -4 stays -4
        // here, then becomes about 2.283.
        angle %= twoPi;
        if (angle > Math.PI) angle -= twoPi;
        else if (angle < -Math.PI) angle += twoPi;
        return angle;
    }

    public static float toRadians(float degrees) {
        return degrees * (float) (Math.PI / 180.0);
    }

    public static float toDegrees(float radians) {
        return radians * (float) (180.0 / Math.PI);
    }

    /**
     * Uniform in [min, max).
     */
    public static float randomFloat(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    /**
     * Uniform in [min, max], both ends included.
     */
    public static int randomInt(int min, int max) {
        // randomInt(1, 6) calls nextInt(6), giving 0..5, shifted to 1..6; max must not be below
        // min, or nextInt throws IllegalArgumentException.
        return min + random.nextInt(max - min + 1);
    }
}
