/*
 * Static string helpers for comparing, joining, padding and short random ids; none of them keeps
 * state.
 */
package com.pelmerio.bricks3dengine.core;

import java.util.List;
import java.util.UUID;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when string equals one of candidates.
     */
    public static boolean equalsAny(String string, String... candidates) {
        for (String candidate : candidates) {
            // equals is called on each candidate, so a null string matches no candidate and the
            // method returns false.
            if (candidate.equals(string)) return true;
        }
        return false;
    }

    public static String join(List<String> items, char separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            // The separator goes before every item but the first, so an empty list gives an empty
            // string.
            if (i > 0) builder.append(separator);
            builder.append(items.get(i));
        }
        return builder.toString();
    }

    /**
     * Joins lines with '\n', e.g. shader sources.
     */
    public static String join(String... lines) {
        return String.join("\n", lines);
    }

    /**
     * value in decimal, left-padded with pad to at least length characters: padStart(8, 3, '0')
     * gives "008".
     */
    public static String padStart(int value, int length, char pad) {
        // A value already length characters or longer is returned as is, so padStart(1234, 3, '0')
        // gives "1234".
        StringBuilder builder = new StringBuilder(String.valueOf(value));
        while (builder.length() < length) {
            builder.insert(0, pad);
        }
        return builder.toString();
    }

    /**
     * The first 8 hex digits of a random UUID.
     */
    public static String randomShortUUID() {
        // A UUID string has 8 hex digits before its first hyphen, so the hyphen is never included.
        // 8 hex digits allow about 4.3 billion values, so two calls can repeat.
        return UUID.randomUUID().toString().substring(0, 8);
    }
}
