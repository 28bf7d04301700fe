package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.drawbricks.piece.PieceHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CoreUtilsTest {

    private static List<String> keys(Iterable<String> values) {
        List<String> keys = new ArrayList<>();
        for (String key : values) keys.add(key);
        return keys;
    }

    @Test
    public void contentValuesKeepTheirOrderThroughCopiesAndJSON() throws Exception {
        ContentValues values = new ContentValues();
        values.put("b", 1);
        values.put("a", new int[]{1, 2});
        values.put("c", "x");
        values.put("b", 2);
        values.remove("a");
        values.put("a", 3.5f);
        values.put("v", new Vector3[]{new Vector3(1, 2, 3)});
        assertEquals(Arrays.asList("b", "c", "a", "v"), keys(values));

        ContentValues copy = values.clone();
        assertEquals(keys(values), keys(copy));
        Vector3 vector = ((Vector3[]) copy.get("v"))[0];
        assertNotSame(((Vector3[]) values.get("v"))[0], vector);
        assertEquals(3, vector.z, 0);

        values.remove("v");
        values.put("ids", new int[]{4, 5});
        values.put("nan", Float.NaN);
        JSONObject json = JSONUtils.contentValuesToJSONObject(values);
        assertFalse(json.has("nan"));
        ContentValues read = JSONUtils.jsonObjectToContentValues(new JSONObject(json.toString()));
        assertEquals(Arrays.asList("b", "c", "a", "ids"), keys(read));
        assertArrayEquals(new int[]{4, 5}, read.getIntArray("ids"));
        assertEquals(3.5f, read.getFloat("a"), 0);
        assertEquals(2, read.getInt("b"));
        assertArrayEquals(new int[]{7, 0, 0}, JSONUtils.jsonArrayToIntArray(new JSONArray("[7, \"x\", null]")));
    }

    @Test
    public void pieceColoursConvertFromJSONAndBetweenFormats() throws Exception {
        int red = Color.rgb(10, 20, 30), blue = Color.rgb(0, 0, 200);
        // PieceHelper.parseColors' own example, plus "invert" and "light".
        Object[] colors = JSONUtils.jsonArrayToObjectArray(new JSONArray("[1, \"dark\", \"#ff0000\", \"invert\"]"));
        int[] parsed = PieceHelper.parseColors(colors, new int[]{red, blue});
        assertEquals(blue, parsed[0]);
        assertEquals(Color.rgb(0, 0, 162), parsed[1], 1);
        assertEquals(Color.RED, parsed[2]);
        assertEquals(Color.rgb(245, 235, 225), parsed[3]);
        assertEquals(Color.WHITE, PieceHelper.parseColors(new Object[]{"light"}, new int[]{Color.WHITE})[0]);

        assertEquals(0xff123456, ColorUtils.toIntColor(ColorUtils.toFloatArray(0x80123456, new float[4], 1), 1));
        assertEquals(0xff00ff00, Color.parseColor("#" + ColorUtils.toHexString(0x8000ff00)));
        assertEquals(Color.argb(0x80, 255, 128, 255), ColorUtils.multiply(Color.argb(0x80, 200, 64, 255), 2));
    }

    @Test
    public void buffersListsAndSetsGrowAndKeepOrder() {
        StringBuilder text = new StringBuilder("0");
        for (int i = 1; i < 40; i++) text.append(' ').append(i);
        FloatArrayBuffer buffer = new FloatArrayBuffer(3);
        buffer.fromString(text.toString());
        assertEquals(13, buffer.count());
        buffer.remove(1);
        assertEquals(6, buffer.getX(1), 0);
        buffer.flip();
        assertEquals(36, buffer.getX(0), 0);
        assertEquals(39, buffer.get(36), 0);
        buffer.addAll(40, 41);
        assertEquals(39, buffer.length());

        ElementArrayBuffer indices = new ElementArrayBuffer();
        indices.put(new short[]{0, 1, 2, 3, 4, 5});
        indices.flip();
        indices.remove(0, 3);
        assertArrayEquals(new short[]{2, 1, 0}, indices.array());
        indices.fromJSONArray(new JSONArray(Arrays.asList(1, "x")));
        assertEquals(3, indices.length());

        IntList ints = new IntList();
        ArrayIntSet set = new ArrayIntSet();
        for (int i = 0; i < 30; i++) {
            ints.add(i * 2);
            assertTrue(set.put(30 - i));
        }
        assertFalse(set.put(7));
        assertTrue(set.contains(30) && set.contains(1) && !set.contains(0));
        assertEquals(58, ints.toArray()[29]);

        SparseArray<String> sparse = new SparseArray<>();
        sparse.put(500, "b");
        sparse.put(-3, "a");
        assertTrue(sparse.containsKey(-3) && !sparse.containsKey(0));
        assertEquals("a", sparse.valueAt(0));

        TupleDictionary<String> pairs = new TupleDictionary<>();
        pairs.put(3, 1, "a");
        pairs.put(1, 3, "b");
        pairs.put(2, 5, "c");
        assertTrue(pairs.has(5, 2));
        assertEquals(2, pairs.size());
        assertEquals("b", pairs.valueAt(0));
    }
}
