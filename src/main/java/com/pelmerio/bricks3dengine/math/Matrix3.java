/*
 * Static helpers that treat a float[9] as a 3x3 matrix stored column by column: set takes entries
 * row by row but writes m21 to index 1 and m12 to index 3, and the other methods read and write
 * that layout. Most methods write into their first array argument and return it, so calls can be
 * chained. getNormalMatrix chains setFromMatrix4, inverse and transpose to build the matrix that
 * Plane uses to carry normals. scale, rotate and translate left-multiply by 2D transforms and
 * treat the third row as the homogeneous row.
 */
package com.pelmerio.bricks3dengine.math;

public abstract class Matrix3 {
    /**
     * A single shared array of nine zeros, made by zeroing a fresh identity; it is handed out by
     * reference, so writing into it changes what every user of it sees.
     */
    public static final float[] zero = Matrix3.setZero(getInstance());

    /**
     * Returns a new nine-element array that already holds the identity, not zeros.
     */
    public static float[] getInstance() {
        float[] instance = new float[9];
        Matrix3.identity(instance);
        return instance;
    }

    /**
     * Arguments come row by row, mNM meaning row N and column M, and are stored column by column
     * at index 3 * (M - 1) + (N - 1), so m12 lands at index 3.
     */
    public static float[] set(float[] instance,
                              float m11, float m12, float m13,
                              float m21, float m22, float m23,
                              float m31, float m32, float m33) {
        instance[0] = m11;
        instance[1] = m21;
        instance[2] = m31;

        instance[3] = m12;
        instance[4] = m22;
        instance[5] = m32;

        instance[6] = m13;
        instance[7] = m23;
        instance[8] = m33;
        return instance;
    }

    /**
     * Copies the rotation-scale block of the 4x4 m, inverts it in place and transposes it, giving
     * the inverse transpose that carries normals through m. Inverting in place works because
     * inverse reads all of its input before writing. A singular block makes inverse return the
     * identity, and then the result is the identity too.
     */
    public static float[] getNormalMatrix(float[] instance, float[] m) {
        Matrix3.setFromMatrix4(instance, m);

        Matrix3.inverse(instance, instance);
        Matrix3.transpose(instance);

        return instance;
    }

    /**
     * Copies source.length entries, so target must be at least as long as source.
     */
    public static void copy(float[] source, float[] target) {
        System.arraycopy(source, 0, target, 0, source.length);
    }

    public static float[] identity(float[] instance) {
        return set(instance,
                1, 0, 0,
                0, 1, 0,
                0, 0, 1);
    }

    /**
     * Uses exact float equality, so a matrix that is the identity only up to rounding returns
     * false.
     */
    public static boolean isIdentity(float[] instance) {
        return instance[0] == 1 && instance[1] == 0 && instance[2] == 0
                && instance[3] == 0 && instance[4] == 1 && instance[5] == 0
                && instance[6] == 0 && instance[7] == 0 && instance[8] == 1;
    }

    public static float[] setZero(float[] instance) {
        return set(instance,
                0, 0, 0,
                0, 0, 0,
                0, 0, 0);
    }

    /**
     * Doubling x, y and z first puts the factor 2 of the rotation formula into every product. q is
     * not normalized here, so the result is a pure rotation only for a unit quaternion; (0, 0, 0,
     * 1) gives the identity.
     */
    public static float[] setRotationFromQuaternion(float[] instance, Quaternion q) {
        float x = q.x, y = q.y, z = q.z, w = q.w;
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2;
        float yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;

        instance[0] = 1.0f - (yy + zz);
        instance[1] = xy - wz;
        instance[2] = xz + wy;

        instance[3] = xy + wz;
        instance[4] = 1.0f - (xx + zz);
        instance[5] = yz - wx;

        instance[6] = xz - wy;
        instance[7] = yz + wx;
        instance[8] = 1.0f - (xx + yy);

        return instance;
    }

    /**
     * Builds the adjugate from cofactors and scales it by 1/det. All nine entries of m are read
     * into locals first, so instance may be the same array as m. Example: m = diag(2, 2, 2) gives
     * t11 = 4 and det = 2 * 4 = 8; the diagonal cofactors are each 4, and scaling leaves 0.5.
     */
    public static float[] inverse(float[] instance, float[] m) {

        float n11 = m[0], n21 = m[1], n31 = m[2], n12 = m[3], n22 = m[4], n32 = m[5], n13 = m[6], n23 = m[7], n33 = m[8];
        float t11 = n33 * n22 - n32 * n23;
        float t12 = n32 * n13 - n33 * n12;
        float t13 = n23 * n12 - n22 * n13;
        float det = n11 * t11 + n21 * t12 + n31 * t13;

        // Only an exactly zero determinant is caught and answered with the identity; a tiny
        // nonzero determinant still divides and yields very large entries.
        if (det == 0) {
            return identity(instance);
        }
        float detInv = 1 / det;

        instance[0] = t11;
        instance[1] = n31 * n23 - n33 * n21;
        instance[2] = n32 * n21 - n31 * n22;

        instance[3] = t12;
        instance[4] = n33 * n11 - n31 * n13;
        instance[5] = n31 * n12 - n32 * n11;

        instance[6] = t13;
        instance[7] = n21 * n13 - n23 * n11;
        instance[8] = n22 * n11 - n21 * n12;

        multiply(instance, detInv);

        return instance;
    }

    public static float[] multiply(float[] instance, float s) {
        instance[0] *= s;
        instance[3] *= s;
        instance[6] *= s;

        instance[1] *= s;
        instance[4] *= s;
        instance[7] *= s;

        instance[2] *= s;
        instance[5] *= s;
        instance[8] *= s;
        return instance;
    }

    /**
     * Swaps the three pairs of mirrored off-diagonal entries; the diagonal at indices 0, 4 and 8
     * stays put.
     */
    public static float[] transpose(float[] instance) {
        float tmp;

        tmp = instance[1];
        instance[1] = instance[3];
        instance[3] = tmp;
        tmp = instance[2];
        instance[2] = instance[6];
        instance[6] = tmp;
        tmp = instance[5];
        instance[5] = instance[7];
        instance[7] = tmp;

        return instance;
    }

    /**
     * Here the source comes first and the target second. The two must be different arrays: writing
     * index 1 before m[1] is read for index 3 would lose the original value.
     */
    public static float[] transpose(float[] m, float[] instance) {
        instance[0] = m[0];
        instance[1] = m[3];
        instance[2] = m[6];
        instance[3] = m[1];
        instance[4] = m[4];
        instance[5] = m[7];
        instance[6] = m[2];
        instance[7] = m[5];
        instance[8] = m[8];
        return instance;
    }

    /**
     * m is a 4x4 matrix stored column by column with four entries per column, so its first three
     * columns start at indices 0, 4 and 8, and this copies the top three entries of each.
     */
    public static float[] setFromMatrix4(float[] instance, float[] m) {
        Matrix3.set(instance,
                m[0], m[4], m[8],
                m[1], m[5], m[9],
                m[2], m[6], m[10]);
        return instance;
    }

    /**
     * Treats array as packed xyz triples: from index on, it transforms each triple by this matrix,
     * normalizes it and writes it back. length counts floats, not vectors, so length 6 from index
     * 3 rewrites the triples at 3..5 and 6..8. One Vector3 is reused for every triple.
     */
    public static void applyNormalMatrix(float[] instance, float[] array, int index, int length) {
        Vector3 vector = new Vector3();
        for (int i = 0; i < length; i += 3, index += 3) {
            vector.fromArray(array, index);
            vector.applyMatrix3(instance).normalize();
            vector.toArray(array, index);
        }
    }

    // Stores the product b * a in instance
    public static float[] multiplyMatrices(float[] instance, float[] a, float[] b) {
        // All eighteen inputs are copied to locals before any write, so instance may be the same
        // array as a or b.
        float a11 = a[0], a12 = a[3], a13 = a[6];
        float a21 = a[1], a22 = a[4], a23 = a[7];
        float a31 = a[2], a32 = a[5], a33 = a[8];

        float b11 = b[0], b12 = b[3], b13 = b[6];
        float b21 = b[1], b22 = b[4], b23 = b[7];
        float b31 = b[2], b32 = b[5], b33 = b[8];

        instance[0] = a11 * b11 + a21 * b12 + a31 * b13;
        instance[3] = a12 * b11 + a22 * b12 + a32 * b13;
        instance[6] = a13 * b11 + a23 * b12 + a33 * b13;

        instance[1] = a11 * b21 + a21 * b22 + a31 * b23;
        instance[4] = a12 * b21 + a22 * b22 + a32 * b23;
        instance[7] = a13 * b21 + a23 * b22 + a33 * b23;

        instance[2] = a11 * b31 + a21 * b32 + a31 * b33;
        instance[5] = a12 * b31 + a22 * b32 + a32 * b33;
        instance[8] = a13 * b31 + a23 * b32 + a33 * b33;

        return instance;
    }

    /**
     * Entries 0, 3 and 6 are scaled by v.x, entries 1, 4 and 7 by v.y, and entries 2, 5 and 8 by
     * v.z. In the column layout that multiplies rows 1, 2 and 3 by x, y and z, which is the same
     * as left-multiplying by diag(x, y, z).
     */
    public static float[] multiply(float[] instance, Vector3 v) {
        instance[0] *= v.x;
        instance[1] *= v.y;
        instance[2] *= v.z;

        instance[3] *= v.x;
        instance[4] *= v.y;
        instance[5] *= v.z;

        instance[6] *= v.x;
        instance[7] *= v.y;
        instance[8] *= v.z;

        return instance;
    }

    /**
     * Each output component dots v with three consecutive stored entries: 0 to 2, 3 to 5 and 6 to
     * 8. v is copied to locals first, so out may be the same object as v.
     */
    public static void multiplyVector(float[] instance, Vector3 v, Vector3 out) {
        float x = v.x, y = v.y, z = v.z;

        out.x = instance[0] * x + instance[1] * y + instance[2] * z;
        out.y = instance[3] * x + instance[4] * y + instance[5] * z;
        out.z = instance[6] * x + instance[7] * y + instance[8] * z;
    }

    /**
     * Builds a 2D affine matrix that scales and rotates about the pivot and then shifts by (x, y).
     * matrix31 and matrix32 fill the third column so that the pivot maps to (pivotX + x, pivotY +
     * y). Example: rotation 0, both scales 2, pivot (1, 1) and x = y = 0 give a third-column entry
     * of -2 + 1 = -1, and 2 * 1 - 1 = 1 keeps the pivot in place.
     */
    public static float[] makeTransform(float[] instance, float x, float y, float scaleX, float scaleY, float rotation, float pivotX, float pivotY) {
        float c = (float) Math.cos(rotation);
        float s = (float) Math.sin(rotation);
        float matrix31 = -scaleX * (c * pivotX + s * pivotY) + pivotX + x;
        float matrix32 = -scaleY * (-s * pivotX + c * pivotY) + pivotY + y;
        return set(instance,
                scaleX * c, scaleX * s, matrix31,
                -scaleY * s, scaleY * c, matrix32,
                0, 0, 1);
    }

    /**
     * Multiplies row 1 by sx and row 2 by sy, which left-multiplies by diag(sx, sy, 1); row 3 is
     * left untouched.
     */
    public static float[] scale(float[] instance, float sx, float sy) {
        instance[0] *= sx;
        instance[3] *= sx;
        instance[6] *= sx;
        instance[1] *= sy;
        instance[4] *= sy;
        instance[7] *= sy;
        return instance;
    }

    /**
     * Sets row 1 to c * row1 + s * row2 and row 2 to -s * row1 + c * row2, which left-multiplies
     * by a 2D rotation. The old rows are saved first so the new row 2 is built from the unchanged
     * row 1; angle 0 leaves the matrix as it was.
     */
    public static float[] rotate(float[] instance, float angle) {
        float c = (float) Math.cos(angle);
        float s = (float) Math.sin(angle);
        float a11 = instance[0];
        float a21 = instance[3];
        float a31 = instance[6];
        float a12 = instance[1];
        float a22 = instance[4];
        float a32 = instance[7];
        instance[0] = c * a11 + s * a12;
        instance[3] = c * a21 + s * a22;
        instance[6] = c * a31 + s * a32;
        instance[1] = -s * a11 + c * a12;
        instance[4] = -s * a21 + c * a22;
        instance[7] = -s * a31 + c * a32;
        return instance;
    }

    /**
     * Adds tx times row 3 to row 1 and ty times row 3 to row 2, which left-multiplies by a 2D
     * translation. When row 3 is (0, 0, 1), only indices 6 and 7 change, so translate(3, 4) on the
     * identity sets them to 3 and 4.
     */
    public static float[] translate(float[] instance, float tx, float ty) {
        instance[0] += instance[2] * tx;
        instance[3] += instance[5] * tx;
        instance[6] += instance[8] * tx;
        instance[1] += instance[2] * ty;
        instance[4] += instance[5] * ty;
        instance[7] += instance[8] * ty;
        return instance;
    }

    /**
     * Adds dt times the same sums that multiplyVector forms from linear onto angular. linear is
     * read into locals first, so the two vectors may be the same object. Example: identity, dt 0.5
     * and linear (2, 0, 0) add 1 to angular.x.
     */
    public static void integrate(float[] instance, float dt, Vector3 linear, Vector3 angular) {
        float x = linear.x, y = linear.y, z = linear.z;
        angular.x += (instance[0] * x + instance[1] * y + instance[2] * z) * dt;
        angular.y += (instance[3] * x + instance[4] * y + instance[5] * z) * dt;
        angular.z += (instance[6] * x + instance[7] * y + instance[8] * z) * dt;
    }

    public static float[] add(float[] instance, float[] m) {
        instance[0] += m[0];
        instance[1] += m[1];
        instance[2] += m[2];
        instance[3] += m[3];
        instance[4] += m[4];
        instance[5] += m[5];
        instance[6] += m[6];
        instance[7] += m[7];
        instance[8] += m[8];
        return instance;
    }

    /**
     * Works in place and returns the same array, so it overwrites the signs of the caller's
     * matrix.
     */
    public static float[] abs(float[] instance) {
        instance[0] = Math.abs(instance[0]);
        instance[1] = Math.abs(instance[1]);
        instance[2] = Math.abs(instance[2]);
        instance[3] = Math.abs(instance[3]);
        instance[4] = Math.abs(instance[4]);
        instance[5] = Math.abs(instance[5]);
        instance[6] = Math.abs(instance[6]);
        instance[7] = Math.abs(instance[7]);
        instance[8] = Math.abs(instance[8]);
        return instance;
    }
}
