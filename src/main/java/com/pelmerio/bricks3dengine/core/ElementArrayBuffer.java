/*
 * Stores triangle indices in a ShortBuffer that wraps a short[], so array(), get and put all see
 * the same storage. Whole-array changes (remove, fromJSONArray) build a new array and go through
 * ArrayBuffer.put, which flags the upload. In-place changes such as flip must set needsUpdate
 * themselves.
 */
package com.pelmerio.bricks3dengine.core;

import org.json.JSONArray;

import java.nio.Buffer;
import java.nio.ShortBuffer;

/**
 * Buffer of element (vertex) indices, as unsigned shorts, three per triangle.
 */
public class ElementArrayBuffer extends ArrayBuffer {

    @Override
    protected Buffer allocateBuffer(Object array, int offset, int count) {
        // Wrapping shares the array, so later edits through the buffer change it too.
        return ShortBuffer.wrap((short[]) array, offset, count);
    }

    @Override
    protected void fillBuffer(Object array, int offset, int count) {
        ((ShortBuffer) buffer).put((short[]) array, offset, count);
    }

    @Override
    public synchronized short[] array() {
        return buffer != null ? ((ShortBuffer) buffer).array() : null;
    }

    public synchronized short get(int index) {
        // Uses an absolute index, so the buffer position used for upload does not move; throws
        // when the buffer is empty.
        return ((ShortBuffer) buffer).get(index);
    }

    public synchronized void put(int index, short value) {
        ((ShortBuffer) buffer).put(index, value);
    }

    /**
     * Removes count indices from index.
     */
    public synchronized void remove(int index, int count) {
        short[] array = array();
        if (array == null) return;
        // e.g. 9 indices and remove(3, 3): a 6-index array with the first 3, then indices 6 to 8.
        short[] result = new short[length() - count];
        System.arraycopy(array, 0, result, 0, index);
        System.arraycopy(array, index + count, result, index, result.length - index);
        put(result);
    }

    /**
     * Reverses the index order, which turns every triangle's winding around.
     */
    @Override
    public synchronized void flip() {
        // Triangle (a, b, c) ends up as (c, b, a), and the order of the triangles is reversed too.
        for (int i = 0, j = length() - 1; i < j; i++, j--) {
            short tmp = get(i);
            put(i, get(j));
            put(j, tmp);
        }
        // Writes through put(int, short) don't set the flag, so it is set here.
        setNeedsUpdate(true);
    }

    /**
     * Reads an array of numbers; on bad data the previous contents remain.
     */
    public void fromJSONArray(JSONArray json) {
        short[] array = new short[json.length()];
        for (int i = 0; i < array.length; i++) {
            Object value = json.opt(i);
            if (!(value instanceof Number)) return;
            // The cast keeps the low 16 bits, so 40000 is stored as -25536, whose bits read as
            // unsigned give 40000 again.
            array[i] = (short) ((Number) value).intValue();
        }
        put(array);
    }
}
