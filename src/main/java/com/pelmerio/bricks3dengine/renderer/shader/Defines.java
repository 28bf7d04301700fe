/*
 * Collects preprocessor defines and renders them as shader source lines. put and addAll return
 * this, so calls can be chained.
 */
package com.pelmerio.bricks3dengine.renderer.shader;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The preprocessor defines of a shader compilation, kept in insertion order.
 */
public class Defines {

    /**
     * Insertion order decides the order of the lines. Putting an existing name again replaces its
     * value but keeps the name's first position.
     */
    private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

    public Defines put(String name) {
        // An empty value marks a flag define, which toString writes with no value.
        values.put(name, "");
        return this;
    }

    public Defines put(String name, int value) {
        values.put(name, String.valueOf(value));
        return this;
    }

    public Defines put(String name, float value) {
        values.put(name, String.valueOf(value));
        return this;
    }

    public Defines addAll(Defines defines) {
        // When names clash, the values from the other set win.
        values.putAll(defines.values);
        return this;
    }

    /**
     * Returns one "#define NAME VALUE" line per define.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            builder.append("#define ").append(entry.getKey());
            // For example, put("X", 2) yields "#define X 2" and put("Y") yields "#define Y".
            if (!entry.getValue().isEmpty()) {
                builder.append(' ').append(entry.getValue());
            }
            builder.append('\n');
        }
        return builder.toString();
    }
}
