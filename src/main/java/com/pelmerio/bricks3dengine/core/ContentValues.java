/*
 * Stores values of any type under string keys and converts them when read into int, float, String,
 * boolean or array form. Each typed getter fetches the raw object from the shared ArrayAssoc and
 * converts Numbers and CharSequences. The overloads with a default fall back only when the key is
 * absent, not when conversion fails. copy rebuilds the store from another instance and passes
 * array values through ArrayUtils.clone; the copy constructor and clone both go through it.
 * Iterating yields the keys.
 */
package com.pelmerio.bricks3dengine.core;

import androidx.annotation.NonNull;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContentValues implements Iterable<String>, Cloneable<ContentValues> {

    private final ArrayAssoc<Object> values;

    public ContentValues() {
        values = new ArrayAssoc<>();
    }

    public ContentValues(final ContentValues contentValues) {
        // Taking the clone's store means array values go through the ArrayUtils.clone step in
        // copy, not the source's own references.
        values = contentValues.clone().values;
    }

    // Gets

    public int[] getIntArray(final String key) {
        final Object value = values.get(key);
        // An exact int[] is returned as the stored instance itself, so edits by the caller change
        // the stored value.
        if (value instanceof int[]) {
            return (int[]) value;
        } else if (ArrayUtils.isArray(value)) {
            int length = Array.getLength(value);
            int[] result = new int[length];
            for (int i = 0; i < length; i++) {
                Object element = Array.get(value, i);
                if (element instanceof Number) {
                    result[i] = ((Number) element).intValue();
                } else if (element instanceof CharSequence) {
                    result[i] = Integer.parseInt(element.toString());
                }
            }
            return result;
        }
        // A missing key or a non-array value gives null.
        return null;
    }

    public int[] getIntArray(final String key, int[] defaultValue) {
        // A present key whose value is not an array still returns null here; the default is used
        // only when the key is absent.
        return containsKey(key) ? getIntArray(key) : defaultValue;
    }

    public float[] getFloatArray(final String key) {
        final Object value = values.get(key);
        if (value instanceof float[]) {
            return (float[]) value;
        } else if (ArrayUtils.isArray(value)) {
            int length = Array.getLength(value);
            float[] result = new float[length];
            for (int i = 0; i < length; i++) {
                Object element = Array.get(value, i);
                if (element instanceof Number) {
                    result[i] = ((Number) element).floatValue();
                } else if (element instanceof CharSequence) {
                    result[i] = Float.parseFloat(element.toString());
                }
            }
            return result;
        }
        return null;
    }

    public float[] getFloatArray(final String key, float[] defaultValue) {
        return containsKey(key) ? getFloatArray(key) : defaultValue;
    }

    public String[] getStringArray(final String key) {
        final Object value = values.get(key);
        if (value instanceof String[]) {
            return (String[]) value;
        } else if (ArrayUtils.isArray(value)) {
            int length = Array.getLength(value);
            String[] result = new String[length];
            for (int i = 0; i < length; i++) {
                // String.valueOf turns null elements into the text "null" rather than leaving them
                // null.
                result[i] = String.valueOf(Array.get(value, i));
            }
            return result;
        }
        return null;
    }

    public int getInt(final String key) {
        int value = 0;
        final Object object = values.get(key);
        if (object != null) {
            // The cast is tried first and a ClassCastException routes to parsing: 2.9f gives 2,
            // "12" gives 12, while "abc", a Boolean or an absent key all give 0.
            try {
                value = ((Number) object).intValue();
            } catch (ClassCastException e) {
                if (object instanceof CharSequence) {
                    try {
                        value = Integer.parseInt(object.toString());
                    } catch (NumberFormatException e2) {
                        // Nothing to do.
                    }
                }
            }
        }
        return value;
    }

    public int getInt(final String key, int defaultValue) {
        // A key that is present but unparsable yields 0, not defaultValue.
        return containsKey(key) ? getInt(key) : defaultValue;
    }

    public float getFloat(final String key) {
        // Follows getInt: Numbers via floatValue, CharSequences via Float.parseFloat, and anything
        // else or a parse failure leaves 0.
        float value = 0;
        final Object object = values.get(key);
        if (object != null) {
            try {
                value = ((Number) object).floatValue();
            } catch (ClassCastException e) {
                if (object instanceof CharSequence) {
                    try {
                        value = Float.parseFloat(object.toString());
                    } catch (NumberFormatException e2) {
                        // Nothing to do.
                    }
                }
            }
        }
        return value;
    }

    public float getFloat(final String key, float defaultValue) {
        return containsKey(key) ? getFloat(key) : defaultValue;
    }

    public String getString(final String key) {
        return getString(key, null);
    }

    public String getString(final String key, String defaultValue) {
        final Object value = values.get(key);
        // Any non-null value is converted with toString, so an array gives Java's default array
        // text, not its elements.
        return value != null ? value.toString() : defaultValue;
    }

    public boolean getBoolean(final String key) {
        final Object value = values.get(key);
        // The cast throws ClassCastException for non-Boolean values, including the string "true".
        return value != null && (Boolean) value;
    }

    public boolean getBoolean(final String key, boolean defaultValue) {
        return containsKey(key) ? getBoolean(key) : defaultValue;
    }

    public Object get(final String key) {
        return values.get(key);
    }


    // Puts

    public void put(final String key, final Object value) {
        values.put(key, value);
    }

    public void putAll(final ContentValues contentValues) {
        // Values are handed over without the ArrayUtils.clone step that copy applies.
        values.putAll(contentValues.values);
    }

    // Cleaning

    public void remove(final String key) {
        values.remove(key);
    }

    public boolean containsKey(final String key) {
        return values.containsKey(key);
    }

    public void clear() {
        values.clear();
    }

    @Override
    public Iterator<String> iterator() {
        return values.iterator();
    }

    @Override
    public ContentValues copy(final ContentValues source) {
        // A null source leaves the contents as they are. Because clear runs first, keys missing
        // from the source are dropped, and calling copy(this) empties the instance.
        if (source == null) return this;
        clear();
        for (int i = 0; i < source.values.size(); i++) {
            final String key = source.values.keyAt(i);
            final Object value = source.values.valueAt(i);
            // Arrays go through ArrayUtils.clone; other values, including mutable objects, are
            // stored as the same reference.
            if (ArrayUtils.isArray(value)) {
                values.put(key, ArrayUtils.clone(value));
            } else {
                values.put(key, value);
            }
        }
        return this;
    }

    @Override
    public ContentValues clone() {
        final ContentValues clone = new ContentValues();
        clone.copy(this);
        return clone;
    }

    @NonNull
    @Override
    public String toString() {
        // Output has the form key=value joined by '|', with array elements joined by ','. For
        // example, a=1 and b={1.0, 2.0} give "a=1|b=1.0,2.0".
        final List<String> items = new ArrayList<>();
        for (int i = 0; i < values.size(); i++) {
            final String key = values.keyAt(i);
            final Object value = values.valueAt(i);
            if (ArrayUtils.isArray(value)) {
                final List<String> list = new ArrayList<>();
                for (int j = 0, length = Array.getLength(value); j < length; j++) {
                    list.add(String.valueOf(Array.get(value, j)));
                }
                items.add(key + "=" + StringUtils.join(list, ','));
            } else {
                items.add(key + "=" + value);
            }
        }
        return StringUtils.join(items, '|');
    }
}
