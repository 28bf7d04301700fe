/*
 * Mutable 2D vector whose operations change the receiver and return it for chaining. It has
 * readers and writers for float arrays, FloatArrayBuffer items and JSON arrays. Its public
 * components are compared exactly by equals and hashCode.
 */
package com.pelmerio.bricks3dengine.math;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

import org.json.JSONArray;

/**
 * Two-component vector (2D point, uv or size). Operations change this vector and return it for
 * chaining.
 */
public class Vector2 implements Cloneable<Vector2> {
    public float x;
    public float y;

    public Vector2() {
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public Vector2 set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    /**
     * Both components take the same value.
     */
    public Vector2 set(float scalar) {
        return set(scalar, scalar);
    }

    @Override
    public Vector2 copy(Vector2 v) {
        return set(v.x, v.y);
    }

    @NonNull
    @Override
    public Vector2 clone() {
        return new Vector2(x, y);
    }

    public Vector2 add(Vector2 v) {
        x += v.x;
        y += v.y;
        return this;
    }

    public Vector2 multiply(float scalar) {
        x *= scalar;
        y *= scalar;
        return this;
    }

    /**
     * Adds v times scalar to this.
     */
    public Vector2 multiplyAdd(float scalar, Vector2 v) {
        x += v.x * scalar;
        y += v.y * scalar;
        return this;
    }

    public Vector2 lerp(Vector2 v, float t) {
        // t of 0 leaves this as it is, t of 1 gives v, and values outside 0..1 extrapolate along
        // the line.
        x += (v.x - x) * t;
        y += (v.y - y) * t;
        return this;
    }

    public float lengthSq() {
        return x * x + y * y;
    }

    /**
     * |x| + |y|.
     */
    public float lengthManhattan() {
        // e.g. (3, -4) gives 7, where the Euclidean length would be 5.
        return Math.abs(x) + Math.abs(y);
    }

    /**
     * Transforms this point by a column-major 3x3 matrix (translation in entries 6 and 7).
     */
    public Vector2 applyMatrix3(float[] e) {
        // The old x and y are kept in locals so that the new y is still computed from the original
        // x.
        float x = this.x, y = this.y;
        this.x = e[0] * x + e[3] * y + e[6];
        this.y = e[1] * x + e[4] * y + e[7];
        return this;
    }

    public Vector2 fromArray(float[] array, int offset) {
        // Reads two consecutive floats, so offset + 1 must be within the array.
        return set(array[offset], array[offset + 1]);
    }

    public float[] toArray(float[] array, int offset) {
        array[offset] = x;
        array[offset + 1] = y;
        return array;
    }

    /**
     * Missing or non-numeric entries read as 0.
     */
    public Vector2 fromJSONArray(JSONArray json) {
        return set((float) json.optDouble(0, 0), (float) json.optDouble(1, 0));
    }

    /**
     * Reads the item at index (x, y) of buffer.
     */
    public Vector2 fromArrayBuffer(FloatArrayBuffer buffer, int index) {
        return set(buffer.getX(index), buffer.getY(index));
    }

    /**
     * Equal when both components are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Vector2)) return false;
        Vector2 v = (Vector2) o;
        // Exact float comparison: vectors that differ only by rounding are not equal.
        return x == v.x && y == v.y;
    }

    @Override
    public int hashCode() {
        // Mixes the bit patterns of both components, with x weighted by 31.
        return 31 * Float.floatToIntBits(x) + Float.floatToIntBits(y);
    }
}
