/*
 * Lets the user pick a seed, hill count, height scale, water and trees, and previews the resulting
 * height map as coloured pixels. Any seed edit, hills change or water toggle regenerates the map
 * into the heightMap and seed fields; create sends the last generated map, so what is returned
 * matches the preview. The height bar is read only on create, since it sets maxHeight and leaves
 * the map unchanged.
 */
package com.pelmerio.drawbricks;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.drawbricks.terrain.TerrainManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

/**
 * Generates a terrain and returns it to MainActivity: int arrays "heightMap" and "colors", ints
 * "elementSize" and "maxHeight", boolean "showWater" and, optionally, the scattered meshes as a
 * JSON array string "scatterMeshes". The heights are value noise from a seed, with a flat
 * building area in the middle; a preview shows them as a map.
 */
public class TerrainGeneratorActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener, TextWatcher {
    /**
     * 129 samples per side, so 128 cells across.
     */
    static final int SIZE = 129;
    static final int ELEMENT_SIZE = 512;
    /**
     * The colours of the height bands, from the lowest.
     */
    static final int[] COLORS = {0xD8C890, 0x6AA84F, 0x38761D, 0x8A7F70, 0xF4F4F4};
    private static final int WATER_COLOR = 0x3C8DD8;

    private EditText seedText;
    private SeekBar hillsBar;
    private SeekBar heightBar;
    private CheckBox waterBox;
    private CheckBox treesBox;
    private ImageView preview;
    /**
     * Written by updatePreview and read by create, so create sends the last previewed map.
     */
    private int[] heightMap;
    private int seed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terrain_generator_activity);
        seedText = findViewById(R.id.ETSeed);
        hillsBar = findViewById(R.id.SBHills);
        heightBar = findViewById(R.id.SBHeight);
        waterBox = findViewById(R.id.CBWater);
        treesBox = findViewById(R.id.CBTrees);
        preview = findViewById(R.id.IVPreview);

        // The text is set before the listener is added, so only the explicit updatePreview below
        // builds the first map.
        seedText.setText(String.valueOf(new Random().nextInt(100000)));
        seedText.addTextChangedListener(this);
        hillsBar.setOnSeekBarChangeListener(this);
        waterBox.setOnCheckedChangeListener((view, checked) -> updatePreview());
        // Setting the text fires afterTextChanged, which redraws the preview with the new seed.
        findViewById(R.id.BTNewSeed).setOnClickListener(view -> seedText.setText(String.valueOf(new Random().nextInt(100000))));
        findViewById(R.id.BTCreate).setOnClickListener(view -> create());
        updatePreview();
    }

    private void updatePreview() {
        try {
            // An empty or non-numeric seed falls back to 0.
            seed = Integer.parseInt(seedText.getText().toString());
        } catch (NumberFormatException e) {
            seed = 0;
        }
        // The hills bar adds to a base of 2 features across the map.
        heightMap = generate(seed, SIZE, 2 + hillsBar.getProgress());
        int[] pixels = new int[heightMap.length];
        for (int i = 0; i < heightMap.length; i++) {
            int height = heightMap[i];
            // The band is height × 5 / 256, e.g. 200 gives band 3 and 255 gives 4; 0xFF000000
            // makes each pixel opaque.
            pixels[i] = 0xFF000000 | (waterBox.isChecked() && height < TerrainManager.WATER_LEVEL ? WATER_COLOR
                    : COLORS[Math.min(COLORS.length - 1, height * COLORS.length / 256)]);
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, SIZE, SIZE, Bitmap.Config.ARGB_8888);
        preview.setImageBitmap(bitmap);
    }

    private void create() {
        Intent data = new Intent();
        data.putExtra("heightMap", heightMap);
        data.putExtra("colors", COLORS.clone());
        data.putExtra("elementSize", ELEMENT_SIZE);
        // Progress 3 gives a maximum height of 5000.
        data.putExtra("maxHeight", 2000 + 1000 * heightBar.getProgress());
        data.putExtra("showWater", waterBox.isChecked());
        if (treesBox.isChecked()) {
            // The octaves use seed, seed + 1 and seed + 2, so seed + 3 keeps the scatter hash
            // apart from them.
            data.putExtra("scatterMeshes", scatter(heightMap, SIZE, seed + 3).toString());
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Heights 0..255 of a size x size map: three octaves of value noise with features cells
     * across, flattened towards the middle to just above the water.
     */
    static int[] generate(int seed, int size, int features) {
        int[] map = new int[size * size];
        float half = (size - 1) / 2f;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                // frequency makes the first octave span features cells across the map; each later
                // octave doubles it at half the amplitude.
                float n = 0, amplitude = 1, total = 0, frequency = features / (float) (size - 1);
                for (int octave = 0; octave < 3; octave++) {
                    n += amplitude * noise(x * frequency, z * frequency, seed + octave);
                    total += amplitude;
                    amplitude *= 0.5f;
                    frequency *= 2;
                }
                // Dividing by total brings n into 0..1, then the range 0.2..0.8 is stretched to
                // 0..1.
                n = Mathf.clamp01((n / total - 0.2f) / 0.6f);
                // t is 0 within 0.1 of half from the centre and 1 beyond 0.4 of it; for size 129 a
                // sample 16 samples out gives 0.25, then 0.5, and the smoothstep keeps 0.5, so its
                // height is halfway between the flat level and the noise.
                float t = Mathf.clamp01(((float) Math.hypot(x - half, z - half) / half - 0.1f) / 0.3f);
                t = t * t * (3 - 2 * t);
                // The flat middle sits 2 above the water level, so it is never shown as water.
                map[z * size + x] = Math.round(Mathf.lerp(TerrainManager.WATER_LEVEL + 2, n * 255, t));
            }
        }
        return map;
    }

    /**
     * Trees on a few grass and forest samples, rocks on a few rock samples, none in the middle.
     */
    static JSONArray scatter(int[] map, int size, int seed) {
        JSONArray trees = new JSONArray(), rocks = new JSONArray();
        float half = (size - 1) / 2f;
        for (int z = 0; z < size; z++) {
            for (int x = 0; x < size; x++) {
                int band = map[z * size + x] * COLORS.length / 256;
                // Samples within 0.4 of half from the centre are skipped, and only those whose
                // hash is at most 0.04 are kept.
                if (Math.hypot(x - half, z - half) < half * 0.4f || hash(x, z, seed) > 0.04f) continue;
                JSONArray points = band == 1 || band == 2 ? trees : band == 3 ? rocks : null;
                // Points are stored as flat pairs of sample x and z indices.
                if (points != null) points.put(x).put(z);
            }
        }
        try {
            return new JSONArray().put(new JSONObject().put("type", "tree").put("points", trees))
                    .put(new JSONObject().put("type", "rock").put("points", rocks));
        } catch (JSONException e) {
            // A JSONException here is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Interpolates the hashes of the four surrounding lattice points, with smoothstepped weights
     * so the slope is zero at each lattice point.
     */
    private static float noise(float x, float y, int seed) {
        int ix = Mathf.floor(x), iy = Mathf.floor(y);
        float fx = x - ix, fy = y - iy;
        fx = fx * fx * (3 - 2 * fx);
        fy = fy * fy * (3 - 2 * fy);
        return Mathf.lerp(Mathf.lerp(hash(ix, iy, seed), hash(ix + 1, iy, seed), fx),
                Mathf.lerp(hash(ix, iy + 1, seed), hash(ix + 1, iy + 1, seed), fx), fy);
    }

    private static float hash(int x, int y, int seed) {
        // Int arithmetic wraps on overflow, which the mixing relies on; the low 16 bits of the
        // result are scaled to 0..1.
        int h = x * 374761393 + y * 668265263 + seed * 1442695041;
        h = (h ^ (h >>> 13)) * 1274126177;
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65535f;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the hills bar has this listener, so only it redraws the preview.
        updatePreview();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        updatePreview();
    }
}
