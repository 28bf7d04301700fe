/*
 * Works on plain float[16] arrays through static methods that write into a caller-supplied array.
 * compose builds a world matrix from position, rotation and scale, decompose splits one back into
 * those parts, and multiplyMatrices and inverse combine and undo them.
 * Quaternion.setFromRotationMatrix links a matrix back to a rotation and is used by decompose.
 */
package com.pelmerio.bricks3dengine.math;

/**
 * Static operations on 4x4 matrices stored column-major in float[16], like Matrix3: entry (row r,
 * column c), both from 0, is at index c * 4 + r, and the translation sits at 12-14.
 * The result is always the first argument.
 */
public abstract class Matrix4 {

    /**
     * A fresh identity matrix; the caller owns the new array.
     */
    public static float[] getInstance() {
        return identity(new float[16]);
    }

    public static float[] identity(float[] instance) {
        for (int i = 0; i < 16; i++) {
            // Indices 0, 5, 10 and 15 are the diagonal in this layout, the only ones below 16 with
            // i % 5 == 0.
            instance[i] = i % 5 == 0 ? 1 : 0;
        }
        return instance;
    }

    public static void copy(float[] source, float[] target) {
        System.arraycopy(source, 0, target, 0, 16);
    }

    /**
     * Copies the 16 entries into array starting at offset.
     */
    public static float[] toArray(float[] instance, float[] array, int offset) {
        // array must have room for offset + 16 entries, or System.arraycopy throws.
        System.arraycopy(instance, 0, array, offset, 16);
        return array;
    }

    /**
     * instance = a * b, so b applies first. instance may be the same array as a or b.
     */
    public static float[] multiplyMatrices(float[] instance, float[] a, float[] b) {
        // All 32 inputs are read into locals before any write, which is what lets instance alias a
        // or b.
        float a11 = a[0], a12 = a[4], a13 = a[8], a14 = a[12];
        float a21 = a[1], a22 = a[5], a23 = a[9], a24 = a[13];
        float a31 = a[2], a32 = a[6], a33 = a[10], a34 = a[14];
        float a41 = a[3], a42 = a[7], a43 = a[11], a44 = a[15];

        float b11 = b[0], b12 = b[4], b13 = b[8], b14 = b[12];
        float b21 = b[1], b22 = b[5], b23 = b[9], b24 = b[13];
        float b31 = b[2], b32 = b[6], b33 = b[10], b34 = b[14];
        float b41 = b[3], b42 = b[7], b43 = b[11], b44 = b[15];

        // Each entry is a row of a dotted with a column of b; instance[12], the a14 slot in this
        // naming, is a's first row dotted with b's last column, its translation.
        instance[0] = a11 * b11 + a12 * b21 + a13 * b31 + a14 * b41;
        instance[4] = a11 * b12 + a12 * b22 + a13 * b32 + a14 * b42;
        instance[8] = a11 * b13 + a12 * b23 + a13 * b33 + a14 * b43;
        instance[12] = a11 * b14 + a12 * b24 + a13 * b34 + a14 * b44;

        instance[1] = a21 * b11 + a22 * b21 + a23 * b31 + a24 * b41;
        instance[5] = a21 * b12 + a22 * b22 + a23 * b32 + a24 * b42;
        instance[9] = a21 * b13 + a22 * b23 + a23 * b33 + a24 * b43;
        instance[13] = a21 * b14 + a22 * b24 + a23 * b34 + a24 * b44;

        instance[2] = a31 * b11 + a32 * b21 + a33 * b31 + a34 * b41;
        instance[6] = a31 * b12 + a32 * b22 + a33 * b32 + a34 * b42;
        instance[10] = a31 * b13 + a32 * b23 + a33 * b33 + a34 * b43;
        instance[14] = a31 * b14 + a32 * b24 + a33 * b34 + a34 * b44;

        instance[3] = a41 * b11 + a42 * b21 + a43 * b31 + a44 * b41;
        instance[7] = a41 * b12 + a42 * b22 + a43 * b32 + a44 * b42;
        instance[11] = a41 * b13 + a42 * b23 + a43 * b33 + a44 * b43;
        instance[15] = a41 * b14 + a42 * b24 + a43 * b34 + a44 * b44;

        return instance;
    }

    /**
     * instance = inverse of m; a singular m gives the identity, as in Matrix3. instance may be m.
     */
    public static float[] inverse(float[] instance, float[] m) {
        // All of m is read into n11..n44 before any write, which is what allows instance to be m.
        float n11 = m[0], n21 = m[1], n31 = m[2], n41 = m[3];
        float n12 = m[4], n22 = m[5], n32 = m[6], n42 = m[7];
        float n13 = m[8], n23 = m[9], n33 = m[10], n43 = m[11];
        float n14 = m[12], n24 = m[13], n34 = m[14], n44 = m[15];

        // t11 to t14 are the cofactors of m's first column; they form the first row of the
        // adjugate and also give the determinant by expansion along that column.
        float t11 = n23 * n34 * n42 - n24 * n33 * n42 + n24 * n32 * n43 - n22 * n34 * n43 - n23 * n32 * n44 + n22 * n33 * n44;
        float t12 = n14 * n33 * n42 - n13 * n34 * n42 - n14 * n32 * n43 + n12 * n34 * n43 + n13 * n32 * n44 - n12 * n33 * n44;
        float t13 = n13 * n24 * n42 - n14 * n23 * n42 + n14 * n22 * n43 - n12 * n24 * n43 - n13 * n22 * n44 + n12 * n23 * n44;
        float t14 = n14 * n23 * n32 - n13 * n24 * n32 - n14 * n22 * n33 + n12 * n24 * n33 + n13 * n22 * n34 - n12 * n23 * n34;

        float det = n11 * t11 + n21 * t12 + n31 * t13 + n41 * t14;

        // Only an exact zero takes this branch; any other determinant, however small, is divided
        // by below.
        if (det == 0) {
            return identity(instance);
        }

        float detInv = 1 / det;

        instance[0] = t11 * detInv;
        instance[1] = (n24 * n33 * n41 - n23 * n34 * n41 - n24 * n31 * n43 + n21 * n34 * n43 + n23 * n31 * n44 - n21 * n33 * n44) * detInv;
        instance[2] = (n22 * n34 * n41 - n24 * n32 * n41 + n24 * n31 * n42 - n21 * n34 * n42 - n22 * n31 * n44 + n21 * n32 * n44) * detInv;
        instance[3] = (n23 * n32 * n41 - n22 * n33 * n41 - n23 * n31 * n42 + n21 * n33 * n42 + n22 * n31 * n43 - n21 * n32 * n43) * detInv;

        instance[4] = t12 * detInv;
        instance[5] = (n13 * n34 * n41 - n14 * n33 * n41 + n14 * n31 * n43 - n11 * n34 * n43 - n13 * n31 * n44 + n11 * n33 * n44) * detInv;
        instance[6] = (n14 * n32 * n41 - n12 * n34 * n41 - n14 * n31 * n42 + n11 * n34 * n42 + n12 * n31 * n44 - n11 * n32 * n44) * detInv;
        instance[7] = (n12 * n33 * n41 - n13 * n32 * n41 + n13 * n31 * n42 - n11 * n33 * n42 - n12 * n31 * n43 + n11 * n32 * n43) * detInv;

        instance[8] = t13 * detInv;
        instance[9] = (n14 * n23 * n41 - n13 * n24 * n41 - n14 * n21 * n43 + n11 * n24 * n43 + n13 * n21 * n44 - n11 * n23 * n44) * detInv;
        instance[10] = (n12 * n24 * n41 - n14 * n22 * n41 + n14 * n21 * n42 - n11 * n24 * n42 - n12 * n21 * n44 + n11 * n22 * n44) * detInv;
        instance[11] = (n13 * n22 * n41 - n12 * n23 * n41 - n13 * n21 * n42 + n11 * n23 * n42 + n12 * n21 * n43 - n11 * n22 * n43) * detInv;

        instance[12] = t14 * detInv;
        instance[13] = (n13 * n24 * n31 - n14 * n23 * n31 + n14 * n21 * n33 - n11 * n24 * n33 - n13 * n21 * n34 + n11 * n23 * n34) * detInv;
        instance[14] = (n14 * n22 * n31 - n12 * n24 * n31 - n14 * n21 * n32 + n11 * n24 * n32 + n12 * n21 * n34 - n11 * n22 * n34) * detInv;
        instance[15] = (n12 * n23 * n31 - n13 * n22 * n31 + n13 * n21 * n32 - n11 * n23 * n32 - n12 * n21 * n33 + n11 * n22 * n33) * detInv;

        return instance;
    }

    public static float[] makeScale(float[] instance, float x, float y, float z) {
        // Starting from the identity clears any previous rotation or translation in instance.
        identity(instance);
        instance[0] = x;
        instance[5] = y;
        instance[10] = z;
        return instance;
    }

    /**
     * Translation * rotation * scale.
     */
    public static float[] compose(float[] instance, Vector3 position, Quaternion quaternion, Vector3 scale) {
        // quaternion should have unit length for the upper 3x3 to be a pure rotation before
        // scaling.
        float x = quaternion.x, y = quaternion.y, z = quaternion.z, w = quaternion.w;
        float x2 = x + x, y2 = y + y, z2 = z + z;
        float xx = x * x2, xy = x * y2, xz = x * z2;
        float yy = y * y2, yz = y * z2, zz = z * z2;
        float wx = w * x2, wy = w * y2, wz = w * z2;
        float sx = scale.x, sy = scale.y, sz = scale.z;

        // Column c holds rotated axis c times its scale, so identity rotation, scale (2, 3, 4) and
        // position (1, 2, 3) give a diagonal of 2, 3, 4 and entries 12 to 14 of 1, 2, 3.
        instance[0] = (1 - (yy + zz)) * sx;
        instance[1] = (xy + wz) * sx;
        instance[2] = (xz - wy) * sx;
        instance[3] = 0;

        instance[4] = (xy - wz) * sy;
        instance[5] = (1 - (xx + zz)) * sy;
        instance[6] = (yz + wx) * sy;
        instance[7] = 0;

        instance[8] = (xz + wy) * sz;
        instance[9] = (yz - wx) * sz;
        instance[10] = (1 - (xx + yy)) * sz;
        instance[11] = 0;

        instance[12] = position.x;
        instance[13] = position.y;
        instance[14] = position.z;
        instance[15] = 1;

        return instance;
    }

    /**
     * Splits an affine matrix into the parts compose takes. A negative determinant is given to
     * scale.x.
     */
    public static void decompose(float[] instance, Vector3 position, Quaternion quaternion, Vector3 scale) {
        // Each scale is the length of its basis column, which loses the sign; with the example
        // from compose these come out as 2, 3 and 4.
        float sx = length(instance[0], instance[1], instance[2]);
        float sy = length(instance[4], instance[5], instance[6]);
        float sz = length(instance[8], instance[9], instance[10]);

        // A negative determinant means a mirror that lengths cannot show; flipping sx puts it
        // back, so scale (-1, 1, 1) returns as -1 and the rotation as the identity.
        if (determinant(instance) < 0) sx = -sx;

        position.set(instance[12], instance[13], instance[14]);

        // Working on a copy leaves instance unchanged for the caller.
        float[] rotation = new float[16];
        copy(instance, rotation);
        // A zero-length column gets a factor of 0 instead of a division by zero, so that column of
        // rotation stays zero.
        float invSX = sx != 0 ? 1 / sx : 0, invSY = sy != 0 ? 1 / sy : 0, invSZ = sz != 0 ? 1 / sz : 0;
        rotation[0] *= invSX;
        rotation[1] *= invSX;
        rotation[2] *= invSX;
        rotation[4] *= invSY;
        rotation[5] *= invSY;
        rotation[6] *= invSY;
        rotation[8] *= invSZ;
        rotation[9] *= invSZ;
        rotation[10] *= invSZ;
        quaternion.setFromRotationMatrix(rotation);

        scale.set(sx, sy, sz);
    }

    private static float length(float x, float y, float z) {
        return (float) Math.sqrt(x * x + y * y + z * z);
    }

    private static float determinant(float[] m) {
        // Only the upper 3x3 matters for an affine matrix.
        return m[0] * (m[5] * m[10] - m[9] * m[6])
                - m[4] * (m[1] * m[10] - m[9] * m[2])
                + m[8] * (m[1] * m[6] - m[5] * m[2]);
    }

    /**
     * Transforms the xyz triples in array[offset, offset + length) as points.
     */
    public static float[] applyToVector3Array(float[] instance, float[] array, int offset, int length) {
        // The i + 2 < end bound skips a trailing partial triple: offset 0 with length 7 transforms
        // indices 0 to 5 and leaves 6.
        for (int i = offset, end = offset + length; i + 2 < end; i += 3) {
            float x = array[i], y = array[i + 1], z = array[i + 2];
            // The homogeneous w divides the result; for an affine matrix the bottom row is (0, 0,
            // 0, 1) and w is 1, while a projection matrix gives a perspective divide.
            float w = 1f / (instance[3] * x + instance[7] * y + instance[11] * z + instance[15]);
            array[i] = (instance[0] * x + instance[4] * y + instance[8] * z + instance[12]) * w;
            array[i + 1] = (instance[1] * x + instance[5] * y + instance[9] * z + instance[13]) * w;
            array[i + 2] = (instance[2] * x + instance[6] * y + instance[10] * z + instance[14]) * w;
        }
        return array;
    }
}
