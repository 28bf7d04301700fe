/*
 * Rasterises a polygon by scanlines. For each pixel row, fill intersects the edges with s
 * horizontal sample lines, pairs the sorted crossings into spans and counts the samples each pixel
 * gets in coverage. It then blends color into the covered pixels and marks the texture changed
 * once at the end.
 */
package com.pelmerio.bricks3dengine.extras.shape;

import com.pelmerio.bricks3dengine.math.Vector2;
import com.pelmerio.bricks3dengine.texture.DataTexture;

import java.util.Arrays;
import java.util.List;

/**
 * Fills a polygon into the pixels of a texture.
 */
public abstract class PolygonFill {

    /**
     * Fills the points' polygon (even-odd rule, pixel units, y = row) with color (0xAARRGGBB),
     * drawn over the pixels. A pixel is covered when its centre is inside; with antialias its
     * coverage is the share of 4 x 4 samples inside and scales the colour's alpha.
     */
    public static void fill(DataTexture texture, List<Vector2> points, int color, boolean antialias) {
        int width = texture.getWidth(), height = texture.getHeight(), n = points.size();
        // Without antialias s = 1, giving one sample at each pixel centre, so coverage is all or
        // nothing.
        int s = antialias ? 4 : 1;
        int[] coverage = new int[width];
        // A sample line crosses each edge at most once, so n slots are enough.
        float[] crossings = new float[n];
        for (int y = 0; y < height; y++) {
            Arrays.fill(coverage, 0);
            boolean covered = false;
            for (int sy = 0; sy < s; sy++) {
                float py = y + (sy + 0.5f) / s;
                int count = 0;
                // j trails i, so the closing edge from the last point back to the first is
                // included.
                for (int i = 0, j = n - 1; i < n; j = i++) {
                    Vector2 a = points.get(i), b = points.get(j);
                    // The half-open test skips horizontal edges, so the division never meets b.y
                    // == a.y, and a vertex lying on the line is counted once.
                    if ((a.y > py) != (b.y > py)) crossings[count++] = a.x + (py - a.y) * (b.x - a.x) / (b.y - a.y);
                }
                Arrays.sort(crossings, 0, count);
                for (int k = 0; k + 1 < count; k += 2) {
                    // Samples sit at x = (j + 0.5) / s; those with x0 <= x < x1 are inside.
                    int from = Math.max(0, (int) Math.ceil(crossings[k] * s - 0.5f));
                    int to = Math.min(width * s, (int) Math.ceil(crossings[k + 1] * s - 0.5f));
                    // j / s is the sample's pixel, so each pixel collects at most s * s samples
                    // per row.
                    for (int j = from; j < to; j++) coverage[j / s]++;
                    covered |= from < to;
                }
            }
            // Rows without any span skip the blend loop.
            for (int x = 0; covered && x < width; x++) {
                if (coverage[x] > 0) blend(texture, x, y, color, coverage[x] / (float) (s * s));
            }
        }
        texture.invalidate();
    }

    // Source-over blending of color, its alpha scaled by coverage, onto the pixel.
    private static void blend(DataTexture texture, int x, int y, int color, float coverage) {
        int dst = texture.getPixel(x, y);
        // With coverage 0.5, an opaque colour gets sa = 0.5. Over an opaque pixel, a = 1 and each
        // channel becomes the mean of source and destination.
        float sa = (color >>> 24) / 255f * coverage, da = (dst >>> 24) / 255f;
        float a = sa + da * (1 - sa);
        int result = Math.round(a * 255) << 24;
        for (int shift = 0; shift < 24; shift += 8) {
            // Shifts 0, 8 and 16 take blue, green and red. A fully transparent result gets zero
            // channels instead of dividing by zero.
            float c = a == 0 ? 0 : (((color >> shift) & 0xFF) * sa + ((dst >> shift) & 0xFF) * da * (1 - sa)) / a;
            result |= Math.round(c) << shift;
        }
        texture.setPixel(x, y, result);
    }
}
