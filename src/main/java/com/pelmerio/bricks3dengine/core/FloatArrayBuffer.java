/*
 * A float-typed ArrayBuffer that holds items of itemSize consecutive floats, such as 3 per vertex;
 * component c of item i sits at i * itemSize + c. Single values use absolute FloatBuffer get and
 * put, which leave the buffer position unchanged. Bulk loaders (list, space-separated string,
 * JSON) and merge build a new float[], pass it to put(float[]) and set needsUpdate. addAll and
 * remove also rebuild the array through put. stride and divisor are only stored and returned here.
 */
package com.pelmerio.bricks3dengine.core;

import androidx.annotation.NonNull;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.math.Vector4;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;

public class FloatArrayBuffer extends ArrayBuffer {

    // Number of values per item.
    protected byte itemSize;

    protected short stride;

    protected byte divisor;

    public FloatArrayBuffer(int size) {
        itemSize = (byte) size;
    }

    public int count() {
        // Floats left over after the last whole item are not counted: limit 10 with itemSize 3
        // gives 3.
        return !isEmpty() ? buffer.limit() / itemSize : 0;
    }

    public float getX(int index) {
        // Item indexes scale by itemSize: with itemSize 3, item 2 starts at float 6.
        return get(index * itemSize);
    }

    public float getY(int index) {
        return get(index * itemSize + 1);
    }

    public float getZ(int index) {
        return get(index * itemSize + 2);
    }

    public float getW(int index) {
        return get(index * itemSize + 3);
    }

    public synchronized float get(int index) {
        return ((FloatBuffer) buffer).get(index);
    }

    public void setX(int index, float x) {
        put(index * itemSize, x);
    }

    public void setY(int index, float y) {
        put(index * itemSize + 1, y);
    }

    public void setZ(int index, float z) {
        put(index * itemSize + 2, z);
    }

    public void setW(int index, float w) {
        put(index * itemSize + 3, w);
    }

    public void set(int index, float x, float y) {
        setX(index, x);
        setY(index, y);
    }

    public void set(int index, float x, float y, float z) {
        setX(index, x);
        setY(index, y);
        setZ(index, z);
    }

    public void set(int index, float x, float y, float z, float w) {
        setX(index, x);
        setY(index, y);
        setZ(index, z);
        setW(index, w);
    }

    public void fromList(List list) {
        // Each list entry takes itemSize slots. A Float fills only the first slot of its item, and
        // any other type leaves its item as zeros.
        float[] array = new float[list.size() * itemSize];
        for (int i = 0, index = 0; i < list.size(); i++, index += itemSize) {
            Object object = list.get(i);
            if (object instanceof Vector2) {
                ((Vector2) object).toArray(array, index);
            } else if (object instanceof Vector3) {
                ((Vector3) object).toArray(array, index);
            } else if (object instanceof Vector4) {
                ((Vector4) object).toArray(array, index);
            } else if (object instanceof Float) {
                array[index] = (Float) object;
            }
        }
        put(array);
        setNeedsUpdate(true);
    }

    public void fromString(String string) {
        // Runs of spaces collapse, but tabs and newlines are not delimiters, so "1\n2" throws
        // NumberFormatException.
        StringTokenizer tokenizer = new StringTokenizer(string, " ");
        FloatList list = new FloatList();
        while (tokenizer.hasMoreTokens()) {
            list.add(Float.parseFloat(tokenizer.nextToken()));
        }
        put(list.toArray());
        setNeedsUpdate(true);
    }

    public JSONArray toJSONArray() {
        JSONArray json = new JSONArray();
        // Writes a flat list of length() floats, not grouped by item.
        for (int i = 0, l = length(); i < l; i++) {
            json.put(Float.valueOf(get(i)));
        }
        return json;
    }

    public void fromJSONArray(final JSONArray json) {
        try {
            float[] array = new float[json.length()];
            for (int i = 0; i < array.length; i++) {
                // A non-numeric entry throws JSONException, which is caught before put, so the
                // buffer keeps its old contents.
                array[i] = (float) json.getDouble(i);
            }
            put(array);
            setNeedsUpdate(true);
        } catch (JSONException ignored) {

        }
    }

    @NonNull
    @Override
    public String toString() {
        // Uses the same space-separated form that fromString reads back.
        StringBuilder string = new StringBuilder();
        for (int i = 0, l = length(); i < l; i++) {
            if (i > 0) string.append(" ");
            string.append(get(i));
        }
        return string.toString();
    }

    @Override
    public synchronized void flip() {
        // Clones the data array.
        float[][] data = new float[count()][itemSize];
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < itemSize; j++) {
                data[i][j] = get(i * itemSize + j);
            }
        }
        // Flip rows.
        ArrayUtils.reverse(data);
        // Add to the original array the new flipped data.
        for (int i = 0; i < data.length; i++) {
            for (int j = 0; j < itemSize; j++) {
                put(i * itemSize + j, data[i][j]);
            }
        }
        setNeedsUpdate(true);
    }

    public synchronized void put(int index, float value) {
        ((FloatBuffer) buffer).put(index, value);
    }

    public synchronized void addAll(float... values) {
        // array() is the whole backing array, which gets the new values appended.
        put(ArrayUtils.addAll(array(), values));
    }

    public synchronized void remove(int index) {
        remove(index, 1);
    }

    // Removes elements on the position and count specified.
    public synchronized void remove(int index, int count) {
        // index and count are in items: remove(1, 2) with itemSize 3 drops floats 3 to 8.
        if (isEmpty()) return;
        float[] array = array();
        put(ArrayUtils.remove(array, index * itemSize, count * itemSize));
    }

    @Override
    protected Buffer allocateBuffer(Object array, int offset, int count) {
        // FloatBuffer.wrap uses the given array as backing storage without copying it.
        return FloatBuffer.wrap((float[]) array, offset, count);
    }

    @Override
    protected void fillBuffer(Object array, int offset, int count) {
        ((FloatBuffer) buffer).put((float[]) array, offset, count);
    }

    @Override
    public synchronized float[] array() {
        // Returns the backing array itself, so edits by the caller change the buffer without
        // setting needsUpdate.
        return buffer != null ? ((FloatBuffer) buffer).array() : null;
    }

    public synchronized float[] array(int begin, int end) {
        // Returns a copy of items begin to end (end exclusive): begin 1, end 3 with itemSize 3
        // gives floats 3 to 8.
        return buffer != null ? Arrays.copyOfRange(((FloatBuffer) buffer).array(), begin * itemSize, end * itemSize) : null;
    }

    public int getItemSize() {
        return itemSize;
    }

    public void setItemSize(int itemSize) {
        this.itemSize = (byte) itemSize;
    }

    public byte getDivisor() {
        return divisor;
    }

    public void setDivisor(int divisor) {
        this.divisor = (byte) divisor;
    }

    public int getStride() {
        return stride;
    }

    public void setStride(int stride) {
        this.stride = (short) stride;
    }

    // Merges the buffer array with the current buffer array.
    public void merge(FloatArrayBuffer array) {
        final float[] newArray = array.array();
        float[] oldArray = array();
        // An empty base is treated as a zero-length array, so this buffer becomes a copy of the
        // other one. If the other array is null, put receives null.
        if (newArray != null && oldArray == null) {
            // This condition is necessary to keep the values that exist in the new array.
            oldArray = new float[0];
        }
        float[] mergedArray = null;
        if (newArray != null) {
            mergedArray = Arrays.copyOf(oldArray, oldArray.length + newArray.length);
            System.arraycopy(newArray, 0, mergedArray, oldArray.length, newArray.length);
        }
        put(mergedArray);
        setNeedsUpdate(true);
    }

    public void toArray(int index, float[] array, int offset) {
        // Copies one item's itemSize floats into array starting at offset; a null array does
        // nothing.
        if (array == null) return;
        for (int i = 0; i < itemSize; i++) {
            array[offset + i] = get(index * itemSize + i);
        }
    }
}
