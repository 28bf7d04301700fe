package com.pelmerio.bricks3dengine.core;

/**
 * Android's SparseIntArray, int keys to int values (0 for a missing key).
 */
public class SparseIntArray extends android.util.SparseIntArray {
}
