/*
 * Reads a whole input stream into memory as one byte array.
 */
package com.pelmerio.bricks3dengine.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] copyToByteArray(InputStream inputStream) throws IOException {
        // try-with-resources closes the stream even when read throws, and the IOException still
        // reaches the caller.
        try (InputStream in = inputStream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            // Copies up to 8192 bytes per read. The loop ends only when read returns -1 at the end
            // of the stream.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
