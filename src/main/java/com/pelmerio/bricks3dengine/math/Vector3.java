/*
 * Mutable 3D vector whose methods change the receiver or a given target and return it, so most
 * calls chain without allocating. It carries the vector algebra and the column-major matrix and
 * quaternion transforms used by Ray, Transform and Triangle. It also converts to and from float
 * arrays, FloatArrayBuffer items and JSON arrays, and builds a string key for merging vertices.
 * The static direction constants are shared instances, so any in-place call on one changes it for
 * every user.
 */
package com.pelmerio.bricks3dengine.math;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.Cloneable;
import com.pelmerio.bricks3dengine.core.FloatArrayBuffer;

import org.json.JSONArray;

/**
 * Three-component vector (point, direction or scale). Operations change this vector and return it
 * for chaining; the forms taking a target write there instead and return the target.
 * The shared axis constants must not be changed: clone them first.
 */
public class Vector3 implements Cloneable<Vector3> {
    /**
     * Mutable despite final, since final fixes only the reference.
     */
    public static final Vector3 zero = new Vector3(0, 0, 0);
    public static final Vector3 one = new Vector3(1, 1, 1);
    public static final Vector3 up = new Vector3(0, 1, 0);
    public static final Vector3 down = new Vector3(0, -1, 0);
    public static final Vector3 left = new Vector3(-1, 0, 0);
    public static final Vector3 right = new Vector3(1, 0, 0);
    public static final Vector3 forward = new Vector3(0, 0, 1);
    public static final Vector3 back = new Vector3(0, 0, -1);

    public float x;
    public float y;
    public float z;

    public Vector3() {
    }

    /**
     * All three components set to scalar.
     */
    public Vector3(float scalar) {
        this(scalar, scalar, scalar);
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3 set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vector3 set(float scalar) {
        return set(scalar, scalar, scalar);
    }

    public Vector3 setZero() {
        return set(0, 0, 0);
    }

    /**
     * Component by index: 0 is x, 1 is y, 2 is z.
     */
    public float getValueAt(int index) {
        // Any index outside 0..2 throws rather than clamping.
        switch (index) {
            case 0: return x;
            case 1: return y;
            case 2: return z;
            default: throw new IndexOutOfBoundsException("index is out of range: " + index);
        }
    }

    public Vector3 setValueAt(int index, float value) {
        switch (index) {
            case 0: x = value; break;
            case 1: y = value; break;
            case 2: z = value; break;
            default: throw new IndexOutOfBoundsException("index is out of range: " + index);
        }
        return this;
    }

    @Override
    public Vector3 copy(Vector3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
        return this;
    }

    @NonNull
    @Override
    public Vector3 clone() {
        return new Vector3(x, y, z);
    }

    public Vector3 add(Vector3 v) {
        x += v.x;
        y += v.y;
        z += v.z;
        return this;
    }

    public Vector3 add(float scalar) {
        x += scalar;
        y += scalar;
        z += scalar;
        return this;
    }

    public Vector3 addVectors(Vector3 a, Vector3 b) {
        // The sums are computed before set writes, so a or b may be this.
        return set(a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public Vector3 sub(Vector3 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
        return this;
    }

    /**
     * Writes this - v into target, leaving this unchanged.
     */
    public Vector3 sub(Vector3 v, Vector3 target) {
        // This is only read, so target may be this or v.
        return target.set(x - v.x, y - v.y, z - v.z);
    }

    public Vector3 subVectors(Vector3 a, Vector3 b) {
        // As with addVectors, a or b may be this.
        return set(a.x - b.x, a.y - b.y, a.z - b.z);
    }

    public Vector3 multiply(float scalar) {
        x *= scalar;
        y *= scalar;
        z *= scalar;
        return this;
    }

    /**
     * Component-wise product.
     */
    public Vector3 multiply(Vector3 v) {
        x *= v.x;
        y *= v.y;
        z *= v.z;
        return this;
    }

    /**
     * Writes this times scalar into target, leaving this unchanged.
     */
    public Vector3 multiply(float scalar, Vector3 target) {
        return target.set(x * scalar, y * scalar, z * scalar);
    }

    /**
     * Adds v times scalar to this.
     */
    public Vector3 multiplyAdd(float scalar, Vector3 v) {
        // Ray uses this to step from a copied origin along a direction by the distance t.
        x += v.x * scalar;
        y += v.y * scalar;
        z += v.z * scalar;
        return this;
    }

    public Vector3 divide(float scalar) {
        return multiply(1f / scalar);
    }

    /**
     * Component-wise quotient.
     */
    public Vector3 divide(Vector3 v) {
        x /= v.x;
        y /= v.y;
        z /= v.z;
        return this;
    }

    /**
     * Clamps each component between the same component of min and max.
     */
    public Vector3 clamp(Vector3 min, Vector3 max) {
        // Where a min component exceeds the max one, min wins, because the outer max is applied
        // last.
        return set(Math.max(min.x, Math.min(max.x, x)),
                Math.max(min.y, Math.min(max.y, y)),
                Math.max(min.z, Math.min(max.z, z)));
    }

    public Vector3 negate() {
        return set(-x, -y, -z);
    }

    /**
     * Writes -this into target, leaving this unchanged.
     */
    public Vector3 negate(Vector3 target) {
        return target.set(-x, -y, -z);
    }

    public Vector3 abs() {
        return set(Math.abs(x), Math.abs(y), Math.abs(z));
    }

    /**
     * Math.round rounds halves up, so 2.5 gives 3 and -2.5 gives -2.
     */
    public Vector3 round() {
        return set(Math.round(x), Math.round(y), Math.round(z));
    }

    public float dot(Vector3 v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public Vector3 cross(Vector3 v) {
        // A vector crossed with itself or with a parallel one gives zero.
        return crossVectors(this, v);
    }

    /**
     * Writes this x v into target, leaving this unchanged.
     */
    public Vector3 cross(Vector3 v, Vector3 target) {
        return target.crossVectors(this, v);
    }

    public Vector3 crossVectors(Vector3 a, Vector3 b) {
        // Locals let a or b be this, as cross(v) passes this.
        float ax = a.x, ay = a.y, az = a.z;
        float bx = b.x, by = b.y, bz = b.z;
        return set(ay * bz - az * by, az * bx - ax * bz, ax * by - ay * bx);
    }

    public float lengthSq() {
        return x * x + y * y + z * z;
    }

    public float length() {
        return (float) Math.sqrt(lengthSq());
    }

    /**
     * A zero vector stays zero.
     */
    public Vector3 normalize() {
        float length = length();
        // Multiplies by the reciprocal once instead of dividing each component.
        return length > 0 ? multiply(1f / length) : this;
    }

    public Vector3 setLength(float length) {
        // A zero vector stays zero whatever length is asked for, since normalize leaves it
        // unchanged.
        return normalize().multiply(length);
    }

    public float distanceToSq(Vector3 v) {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public float distanceTo(Vector3 v) {
        return (float) Math.sqrt(distanceToSq(v));
    }

    /**
     * Angle in radians between the two directions; PI/2 when either is zero.
     */
    public float angleTo(Vector3 v) {
        // One square root of the product replaces two separate lengths; e.g. (1,0,0) and (0,2,0)
        // give a denominator of 2, a dot product of 0 and PI/2.
        float denominator = (float) Math.sqrt(lengthSq() * v.lengthSq());
        if (denominator == 0) return (float) (Math.PI / 2);
        // The clamp keeps acos defined when rounding pushes the cosine just past ±1.
        return (float) Math.acos(Mathf.clamp(dot(v) / denominator, -1, 1));
    }

    public Vector3 lerp(Vector3 v, float t) {
        x += (v.x - x) * t;
        y += (v.y - y) * t;
        z += (v.z - z) * t;
        return this;
    }

    /**
     * Writes the interpolation from this towards v into target, leaving this unchanged.
     */
    public Vector3 lerp(Vector3 v, float t, Vector3 target) {
        // t of 0 gives this and t of 1 gives v.
        return target.set(x + (v.x - x) * t, y + (v.y - y) * t, z + (v.z - z) * t);
    }

    /**
     * Multiplies by a column-major 3x3 matrix.
     */
    public Vector3 applyMatrix3(float[] e) {
        // The locals keep the original values, so each output row reads unchanged inputs.
        float x = this.x, y = this.y, z = this.z;
        this.x = e[0] * x + e[3] * y + e[6] * z;
        this.y = e[1] * x + e[4] * y + e[7] * z;
        this.z = e[2] * x + e[5] * y + e[8] * z;
        return this;
    }

    /**
     * Transforms this point by a column-major 4x4 matrix, dividing by w.
     */
    public Vector3 applyMatrix4(float[] e) {
        float x = this.x, y = this.y, z = this.z;
        // For affine matrices the bottom row is 0, 0, 0, 1 and w is 1; a projection matrix turns
        // this into a perspective divide.
        float w = 1f / (e[3] * x + e[7] * y + e[11] * z + e[15]);
        this.x = (e[0] * x + e[4] * y + e[8] * z + e[12]) * w;
        this.y = (e[1] * x + e[5] * y + e[9] * z + e[13]) * w;
        this.z = (e[2] * x + e[6] * y + e[10] * z + e[14]) * w;
        return this;
    }

    public Vector3 applyQuaternion(Quaternion q) {
        float x = this.x, y = this.y, z = this.z;
        float qx = q.x, qy = q.y, qz = q.z, qw = q.w;
        // First forms q * v, treating this as a pure quaternion with w 0, then multiplies by the
        // conjugate of q below; that equals the rotation only for a unit q.
        float ix = qw * x + qy * z - qz * y;
        float iy = qw * y + qz * x - qx * z;
        float iz = qw * z + qx * y - qy * x;
        float iw = -qx * x - qy * y - qz * z;
        this.x = ix * qw + iw * -qx + iy * -qz - iz * -qy;
        this.y = iy * qw + iw * -qy + iz * -qx - ix * -qz;
        this.z = iz * qw + iw * -qz + ix * -qy - iy * -qx;
        return this;
    }

    /**
     * Local to world: rotates this by quaternion, then adds position.
     */
    public Vector3 transform(Vector3 position, Quaternion quaternion) {
        // The reverse order of Transform.worldPointToLocal, which subtracts the position and then
        // rotates back.
        return applyQuaternion(quaternion).add(position);
    }

    /**
     * Like transform(position, quaternion), but into target, leaving this unchanged.
     */
    public Vector3 transform(Vector3 position, Quaternion quaternion, Vector3 target) {
        return target.copy(this).transform(position, quaternion);
    }

    /**
     * The translation part of a column-major 4x4 matrix.
     */
    public Vector3 setFromMatrixPosition(float[] m) {
        // Entries 12, 13 and 14 are the fourth column in column-major order.
        return set(m[12], m[13], m[14]);
    }

    public boolean isAlmostEquals(Vector3 v) {
        return Mathf.isAlmostEquals(x, v.x) && Mathf.isAlmostEquals(y, v.y) && Mathf.isAlmostEquals(z, v.z);
    }

    /**
     * A key equal for positions that match to 4 decimals, for merging vertices.
     */
    public String hashValue() {
        // Rounds each component to a multiple of 0.0001: 0.00001 and 0.00004 share 0, but 0.00004
        // and 0.00006 land on 0 and 1, so points that are very close can still get different keys.
        return Math.round(x * 10000f) + "_" + Math.round(y * 10000f) + "_" + Math.round(z * 10000f);
    }

    public Vector3 fromArray(float[] array, int offset) {
        return set(array[offset], array[offset + 1], array[offset + 2]);
    }

    public float[] toArray(float[] array, int offset) {
        array[offset] = x;
        array[offset + 1] = y;
        array[offset + 2] = z;
        return array;
    }

    /**
     * Reads the item at index (x, y, z) of buffer.
     */
    public Vector3 fromArrayBuffer(FloatArrayBuffer buffer, int index) {
        return set(buffer.getX(index), buffer.getY(index), buffer.getZ(index));
    }

    /**
     * Missing or non-numeric entries read as 0.
     */
    public Vector3 fromJSONArray(JSONArray json) {
        return set((float) json.optDouble(0, 0), (float) json.optDouble(1, 0), (float) json.optDouble(2, 0));
    }

    public JSONArray toJSONArray() {
        JSONArray json = new JSONArray();
        // Boxed as Float so that the Object overload of put is chosen instead of the double one.
        json.put(Float.valueOf(x));
        json.put(Float.valueOf(y));
        json.put(Float.valueOf(z));
        return json;
    }
}
