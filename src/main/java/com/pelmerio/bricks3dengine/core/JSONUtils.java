/*
 * Converts between org.json containers and plain Java arrays or the engine's ContentValues,
 * recursing into nested arrays both ways. Reading turns JSONArrays into Object[], or into typed
 * arrays with defaults. Writing uses reflection to turn any Java array, primitive or not, back
 * into JSONArrays, so nesting survives a round trip.
 */
package com.pelmerio.bricks3dengine.core;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.util.Iterator;

/**
 * Conversions between org.json values and Java arrays and ContentValues. Missing or mistyped
 * entries read as 0 (numbers) or "" (strings).
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    public static float[] jsonArrayToFloatArray(JSONArray json) {
        float[] array = new float[json.length()];
        for (int i = 0; i < array.length; i++) {
            // optDouble gives the default 0 for missing entries and for ones that can't be read as
            // numbers; the cast narrows to float precision.
            array[i] = (float) json.optDouble(i, 0);
        }
        return array;
    }

    public static int[] jsonArrayToIntArray(JSONArray json) {
        int[] array = new int[json.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = json.optInt(i, 0);
        }
        return array;
    }

    public static String[] jsonArrayToStringArray(JSONArray json) {
        String[] array = new String[json.length()];
        for (int i = 0; i < array.length; i++) {
            array[i] = json.optString(i, "");
        }
        return array;
    }

    /**
     * The entries as they are (Integer, Double, String, Boolean, JSONObject, ...); nested arrays
     * become Object[] too.
     */
    public static Object[] jsonArrayToObjectArray(JSONArray json) {
        Object[] array = new Object[json.length()];
        for (int i = 0; i < array.length; i++) {
            Object value = json.opt(i);
            // Recursing keeps nested JSONArrays out of the result; JSONObject.NULL entries are
            // kept as they are here.
            array[i] = value instanceof JSONArray ? jsonArrayToObjectArray((JSONArray) value) : value;
        }
        return array;
    }

    /**
     * Arrays are stored as Object[], which the ContentValues getters convert.
     */
    public static ContentValues jsonObjectToContentValues(JSONObject json) {
        ContentValues values = new ContentValues();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            // JSONObject.NULL becomes a real null, so a key holding JSON null is stored with a
            // null value.
            if (value == JSONObject.NULL) value = null;
            // Only arrays are converted; nested JSONObjects are stored unchanged.
            values.put(key, value instanceof JSONArray ? jsonArrayToObjectArray((JSONArray) value) : value);
        }
        return values;
    }

    /**
     * Arrays become JSONArrays; a value that JSON can't hold (NaN, infinity) is left out.
     */
    public static JSONObject contentValuesToJSONObject(ContentValues values) {
        JSONObject json = new JSONObject();
        for (String key : values) {
            Object value = values.get(key);
            try {
                // ArrayUtils.isArray is false for null, so a null value reaches put unchanged, and
                // JSONObject.put with null removes the key, leaving it out.
                json.put(key, ArrayUtils.isArray(value) ? objectArrayToJSONArray(value) : value);
            } catch (JSONException ignored) {
                // Skipped.
            }
        }
        return json;
    }

    /**
     * A JSONArray of the elements of any array (primitive or object); nested arrays become
     * nested JSONArrays.
     */
    public static JSONArray objectArrayToJSONArray(Object array) {
        JSONArray json = new JSONArray();
        for (int i = 0, length = Array.getLength(array); i < length; i++) {
            // Array.get boxes primitives, e.g. a float[] element comes out as a Float, so one loop
            // serves every array type.
            Object element = Array.get(array, i);
            json.put(ArrayUtils.isArray(element) ? objectArrayToJSONArray(element) : element);
        }
        return json;
    }
}
