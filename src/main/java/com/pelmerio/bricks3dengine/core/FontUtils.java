/*
 * Caches parsed fonts by name in a static map. The first request for a name parses the asset, and
 * later requests reuse that font.
 */
package com.pelmerio.bricks3dengine.core;

import android.content.Context;

import com.pelmerio.bricks3dengine.extras.font.Font;
import com.pelmerio.bricks3dengine.extras.font.FontParser;

import java.util.HashMap;

/**
 * Loads TrueType fonts from the assets' fonts folder, once per name.
 */
public abstract class FontUtils {

    private static final HashMap<String, Font> fonts = new HashMap<>();

    /**
     * Returns null when the font can't be read.
     */
    public static synchronized Font getFont(Context context, String name) {
        // The method is synchronized, so two threads can't both parse the same font.
        Font font = fonts.get(name);
        if (font == null) {
            font = FontParser.parse(context, "fonts/" + name);
            // A failed parse is not cached, so the next call tries again.
            if (font != null) fonts.put(name, font);
        }
        return font;
    }
}
