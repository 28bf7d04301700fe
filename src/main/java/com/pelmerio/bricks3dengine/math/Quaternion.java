/*
 * Represents rotations as four mutable floats, builds them from axis-angle, Euler angles, rotation
 * matrices or a look direction, combines them by multiplication, and eases one towards another
 * with slerp and rotateTo. Every mutator writes into this and returns it for chaining, so a caller
 * who needs the old value must clone or copy first. setFromBasis is the shared path from a matrix,
 * used by both setFromRotationMatrix and lookAt; JSON arrays carry the components in x, y, z, w
 * order.
 */
package com.pelmerio.bricks3dengine.math;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.core.Cloneable;

import org.json.JSONArray;

/**
 * Rotation quaternion (x, y, z, w), identity by default. multiply(q) gives this * q, i.e. q is
 * applied first, in local space; premultiply(q) gives q * this.
 */
public class Quaternion implements Cloneable<Quaternion> {
    public float x;
    public float y;
    public float z;
    public float w;

    public Quaternion() {
        this(0, 0, 0, 1);
    }

    public Quaternion(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Quaternion set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quaternion identity() {
        return set(0, 0, 0, 1);
    }

    @Override
    public Quaternion copy(Quaternion q) {
        return set(q.x, q.y, q.z, q.w);
    }

    @NonNull
    @Override
    public Quaternion clone() {
        return new Quaternion(x, y, z, w);
    }

    /**
     * axis must have unit length; angle in radians.
     */
    public Quaternion setFromAxisAngle(Vector3 axis, float angle) {
        // Half angles because a quaternion rotates by twice its own angle: 90 degrees about z
        // gives (0, 0, 0.7071, 0.7071).
        float halfAngle = angle / 2f;
        float s = (float) Math.sin(halfAngle);
        return set(axis.x * s, axis.y * s, axis.z * s, (float) Math.cos(halfAngle));
    }

    /**
     * Angles in radians about x (pitch), y (yaw) and z (roll), applied roll first, then pitch,
     * then yaw (q = qy * qx * qz). toEulerAngles reads them back.
     */
    public Quaternion setFromEulerAngles(float pitch, float yaw, float roll) {
        float c1 = (float) Math.cos(pitch / 2), s1 = (float) Math.sin(pitch / 2);
        float c2 = (float) Math.cos(yaw / 2), s2 = (float) Math.sin(yaw / 2);
        float c3 = (float) Math.cos(roll / 2), s3 = (float) Math.sin(roll / 2);
        return set(s1 * c2 * c3 + c1 * s2 * s3,
                c1 * s2 * c3 - s1 * c2 * s3,
                c1 * c2 * s3 - s1 * s2 * c3,
                c1 * c2 * c3 + s1 * s2 * s3);
    }

    /**
     * The (pitch, yaw, roll) angles in radians of setFromEulerAngles, for a unit quaternion.
     */
    public Vector3 toEulerAngles() {
        // Entries of the rotation matrix needed by the YXZ decomposition.
        float m13 = 2 * (x * z + w * y);
        float m23 = 2 * (y * z - w * x);
        float m33 = 1 - 2 * (x * x + y * y);
        float m21 = 2 * (x * y + w * z);
        float m22 = 1 - 2 * (x * x + z * z);
        float m11 = 1 - 2 * (y * y + z * z);
        float m31 = 2 * (x * z - w * y);
        Vector3 angles = new Vector3();
        // asin of the clamped -m23 gives pitch in [-PI/2, PI/2]; the clamp keeps rounding just
        // past 1 from making asin return NaN.
        angles.x = (float) Math.asin(-Mathf.clamp(m23, -1, 1));
        // Away from a pitch of plus or minus 90 degrees, yaw and roll come from the third column
        // and second row; at the limit they share one axis, so roll is set to 0 and the whole turn
        // goes to yaw from m31 and m11.
        if (Math.abs(m23) < 0.9999999f) {
            angles.y = (float) Math.atan2(m13, m33);
            angles.z = (float) Math.atan2(m21, m22);
        } else {
            angles.y = (float) Math.atan2(-m31, m11);
            angles.z = 0;
        }
        return angles;
    }

    /**
     * Sets this from a pure rotation given as the columns of its matrix.
     */
    private Quaternion setFromBasis(float m11, float m21, float m31,
                                    float m12, float m22, float m32,
                                    float m13, float m23, float m33) {
        // The branch is chosen around the largest of trace, m11, m22 and m33 so s never gets close
        // to zero; the identity has trace 3, giving s = 0.25, w = 1 and x = y = z = 0.
        float trace = m11 + m22 + m33;
        if (trace > 0) {
            float s = 0.5f / (float) Math.sqrt(trace + 1.0f);
            return set((m32 - m23) * s, (m13 - m31) * s, (m21 - m12) * s, 0.25f / s);
        } else if (m11 > m22 && m11 > m33) {
            float s = 2.0f * (float) Math.sqrt(1.0f + m11 - m22 - m33);
            return set(0.25f * s, (m12 + m21) / s, (m13 + m31) / s, (m32 - m23) / s);
        } else if (m22 > m33) {
            float s = 2.0f * (float) Math.sqrt(1.0f + m22 - m11 - m33);
            return set((m12 + m21) / s, 0.25f * s, (m23 + m32) / s, (m13 - m31) / s);
        } else {
            float s = 2.0f * (float) Math.sqrt(1.0f + m33 - m11 - m22);
            return set((m13 + m31) / s, (m23 + m32) / s, 0.25f * s, (m21 - m12) / s);
        }
    }

    /**
     * Sets the rotation from the upper 3x3 of a column-major 4x4 matrix without scale.
     */
    public Quaternion setFromRotationMatrix(float[] m) {
        return setFromBasis(m[0], m[1], m[2], m[4], m[5], m[6], m[8], m[9], m[10]);
    }

    /**
     * Rotation that turns the local forward axis (+z) to direction, keeping local up towards
     * world up.
     */
    public Quaternion lookAt(Vector3 direction) {
        return lookAt(direction, Vector3.up);
    }

    /**
     * Rotation that turns +z to direction and +y as close to up as possible. A zero direction
     * gives the identity.
     */
    public Quaternion lookAt(Vector3 direction, Vector3 up) {
        float lengthSq = direction.lengthSq();
        if (lengthSq == 0) return identity();
        float inv = 1f / (float) Math.sqrt(lengthSq);
        // z is the unit forward axis; direction (0, 0, 5) becomes (0, 0, 1).
        float zx = direction.x * inv, zy = direction.y * inv, zz = direction.z * inv;
        // x = up × z
        float xx = up.y * zz - up.z * zy;
        float xy = up.z * zx - up.x * zz;
        float xz = up.x * zy - up.y * zx;
        float xLengthSq = xx * xx + xy * xy + xz * xz;
        // The 1e-12 threshold is on the squared length, so it catches x lengths below 1e-6.
        if (xLengthSq < 1e-12f) {
            // up and direction are parallel: nudge the direction as three.js does.
            if (Math.abs(up.z) > 0.9999f) zx += 0.0001f;
            else zz += 0.0001f;
            inv = 1f / (float) Math.sqrt(zx * zx + zy * zy + zz * zz);
            zx *= inv;
            zy *= inv;
            zz *= inv;
            xx = up.y * zz - up.z * zy;
            xy = up.z * zx - up.x * zz;
            xz = up.x * zy - up.y * zx;
            xLengthSq = xx * xx + xy * xy + xz * xz;
            // If the nudge still leaves x zero, the identity is the fallback.
            if (xLengthSq == 0) return identity();
        }
        // With direction (0, 0, 5) and up (0, 1, 0), x is (1, 0, 0) and y below is (0, 1, 0), so
        // the basis is the identity and so is the result.
        inv = 1f / (float) Math.sqrt(xLengthSq);
        xx *= inv;
        xy *= inv;
        xz *= inv;
        // y = z × x
        float yx = zy * xz - zz * xy;
        float yy = zz * xx - zx * xz;
        float yz = zx * xy - zy * xx;
        // Arguments go in column order x, y, z, matching setFromBasis.
        return setFromBasis(xx, xy, xz, yx, yy, yz, zx, zy, zz);
    }

    public Quaternion multiply(Quaternion q) {
        return multiplyQuaternions(this, q);
    }

    /**
     * Writes this * q into target, leaving this unchanged.
     */
    public Quaternion multiply(Quaternion q, Quaternion target) {
        // target may be this or q, since multiplyQuaternions reads both into locals first.
        return target.multiplyQuaternions(this, q);
    }

    public Quaternion premultiply(Quaternion q) {
        return multiplyQuaternions(q, this);
    }

    public Quaternion multiplyQuaternions(Quaternion a, Quaternion b) {
        // Reading a and b into locals before set lets this be either operand, as multiply and
        // premultiply need.
        float qax = a.x, qay = a.y, qaz = a.z, qaw = a.w;
        float qbx = b.x, qby = b.y, qbz = b.z, qbw = b.w;
        return set(qax * qbw + qaw * qbx + qay * qbz - qaz * qby,
                qay * qbw + qaw * qby + qaz * qbx - qax * qbz,
                qaz * qbw + qaw * qbz + qax * qby - qay * qbx,
                qaw * qbw - qax * qbx - qay * qby - qaz * qbz);
    }

    /**
     * Rotates this about its local x axis.
     */
    public Quaternion rotateX(float angle) {
        float halfAngle = angle / 2f;
        float s = (float) Math.sin(halfAngle), c = (float) Math.cos(halfAngle);
        // This equals this * (sin(a/2), 0, 0, cos(a/2)) expanded with the zero terms dropped;
        // multiplying on the right is what makes the turn local.
        return set(x * c + w * s, y * c + z * s, z * c - y * s, w * c - x * s);
    }

    /**
     * The inverse of a unit quaternion (its conjugate).
     */
    public Quaternion inverse() {
        return set(-x, -y, -z, w);
    }

    public float dot(Quaternion q) {
        return x * q.x + y * q.y + z * q.z + w * q.w;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y + z * z + w * w);
    }

    /**
     * A zero quaternion becomes the identity.
     */
    public Quaternion normalize() {
        float length = length();
        if (length == 0) return identity();
        float inv = 1f / length;
        return set(x * inv, y * inv, z * inv, w * inv);
    }

    /**
     * Angle in radians of the rotation from this to q.
     */
    public float angleTo(Quaternion q) {
        // The absolute dot picks the shorter of the two arcs, since q and -q are the same
        // rotation; identity against 90 degrees about z gives dot 0.7071, acos PI/4, angle PI/2.
        return 2f * (float) Math.acos(Math.abs(Mathf.clamp(dot(q), -1, 1)));
    }

    /**
     * The signed angle in radians of the twist of this rotation about axis (unit length), in
     * [-PI, PI]; setFromAxisAngle(axis, angle) gives that twist back.
     */
    public float getAngle(Vector3 axis) {
        float projection = x * axis.x + y * axis.y + z * axis.z;
        // 2 * atan2 can land in (-2 PI, 2 PI], so it is wrapped: the negated form of a 1 radian
        // twist gives atan2 = -(PI - 0.5), doubled to -2 PI + 1, wrapped back to 1.
        return Mathf.normalizeAngle(2f * (float) Math.atan2(projection, w));
    }

    /**
     * Turns this towards target by at most maxStep radians; within tolerance it becomes target.
     */
    public Quaternion rotateTo(Quaternion target, float maxStep, float tolerance) {
        float angle = angleTo(target);
        // Within maxStep the full remaining turn is taken, avoiding a slerp factor above 1;
        // otherwise t = maxStep / angle makes the turn exactly maxStep, so angle 1.0 and maxStep
        // 0.25 give t = 0.25.
        if (angle <= tolerance || angle <= maxStep) return copy(target);
        return slerp(target, maxStep / angle);
    }

    /**
     * Spherical interpolation from this towards q by t, along the shorter arc.
     */
    public Quaternion slerp(Quaternion q, float t) {
        // t outside 0..1 is clamped to the end points rather than extrapolated.
        if (t <= 0) return this;
        if (t >= 1) return copy(q);
        float x = this.x, y = this.y, z = this.z, w = this.w;
        float cosHalfTheta = w * q.w + x * q.x + y * q.y + z * q.z;
        float bx = q.x, by = q.y, bz = q.z, bw = q.w;
        // A negative dot means q lies on the far side; negating it, which is the same rotation,
        // keeps the path on the shorter arc.
        if (cosHalfTheta < 0) {
            bx = -bx;
            by = -by;
            bz = -bz;
            bw = -bw;
            cosHalfTheta = -cosHalfTheta;
        }
        // The rotations are equal, so there is nothing to interpolate.
        if (cosHalfTheta >= 1.0f) return this;
        float sqrSinHalfTheta = 1.0f - cosHalfTheta * cosHalfTheta;
        // For very close rotations sinHalfTheta is near zero and the ratios below would divide by
        // it, so a normalised linear blend is used instead.
        if (sqrSinHalfTheta <= 1e-6f) {
            float s = 1 - t;
            return set(s * x + t * bx, s * y + t * by, s * z + t * bz, s * w + t * bw).normalize();
        }
        float sinHalfTheta = (float) Math.sqrt(sqrSinHalfTheta);
        float halfTheta = (float) Math.atan2(sinHalfTheta, cosHalfTheta);
        // At t = 0.5 both ratios equal sin(halfTheta / 2) / sinHalfTheta, giving the midpoint of
        // the arc.
        float ratioA = (float) Math.sin((1 - t) * halfTheta) / sinHalfTheta;
        float ratioB = (float) Math.sin(t * halfTheta) / sinHalfTheta;
        return set(x * ratioA + bx * ratioB, y * ratioA + by * ratioB, z * ratioA + bz * ratioB,
                w * ratioA + bw * ratioB);
    }

    /**
     * Reads [x, y, z, w]; missing entries read as the identity's.
     */
    public Quaternion fromJSONArray(JSONArray json) {
        return set((float) json.optDouble(0, 0), (float) json.optDouble(1, 0),
                (float) json.optDouble(2, 0), (float) json.optDouble(3, 1));
    }

    /**
     * Writes the components in the order fromJSONArray reads them back.
     */
    public JSONArray toJSONArray() {
        JSONArray json = new JSONArray();
        json.put(Float.valueOf(x));
        json.put(Float.valueOf(y));
        json.put(Float.valueOf(z));
        json.put(Float.valueOf(w));
        return json;
    }
}
