/*
 * Holds the vertex data of a buffer object as a java.nio Buffer and flags when the renderer must
 * upload it again. Subclasses supply the typed wrapping (allocateBuffer), copying (fillBuffer),
 * reversal and backing array. put() chooses between reusing the current buffer and wrapping a new
 * one, and every put or clear sets needsUpdate. put, clear and length synchronize on the instance.
 */
package com.pelmerio.bricks3dengine.core;

import java.lang.reflect.Array;
import java.nio.Buffer;

/**
 * A java.nio buffer of vertex data to be uploaded to an OpenGL buffer object. put(array) wraps
 * the given primitive array without copying (or copies it into the current buffer when that has
 * the same capacity); needsUpdate tells the renderer to upload again.
 */
public abstract class ArrayBuffer {
    /**
     * Null while empty; length() and isEmpty() treat null as zero values.
     */
    protected Buffer buffer;
    protected boolean needsUpdate;
    protected boolean dynamic;

    /**
     * Returns a buffer over count values of array from offset. put() always passes the whole
     * array, so the new buffer's capacity equals the array length.
     */
    protected abstract Buffer allocateBuffer(Object array, int offset, int count);

    /**
     * Copies into the current buffer at its position. put() calls it only right after
     * buffer.clear(), so writing starts at 0.
     */
    protected abstract void fillBuffer(Object array, int offset, int count);

    /**
     * The backing array, or null when empty.
     */
    public abstract Object array();

    /**
     * Reverses the order of the items.
     */
    public abstract void flip();

    /**
     * Replaces the contents with array (a primitive array of the buffer's type); null empties the
     * buffer.
     */
    public synchronized void put(Object array) {
        if (array == null) {
            buffer = null;
        } else {
            int length = Array.getLength(array);
            // Reuse needs equal capacity so the copied values fill the buffer exactly; e.g. a
            // 12-value buffer refilled from another 12-value array keeps its object. When array is
            // already the backing array, it takes the else branch and is wrapped afresh instead of
            // being copied onto itself.
            if (buffer != null && buffer.capacity() == length && array() != array) {
                buffer.clear();
                fillBuffer(array, 0, length);
                // fillBuffer leaves the position at the end; resetting it lets the upload read
                // from the first value.
                buffer.position(0);
            } else {
                buffer = allocateBuffer(array, 0, length);
            }
        }
        // Set on every path, including the null one, so the renderer also notices an emptied
        // buffer.
        needsUpdate = true;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    /**
     * Number of values (not items).
     */
    public synchronized int length() {
        return buffer != null ? buffer.limit() : 0;
    }

    public synchronized boolean isEmpty() {
        return length() == 0;
    }

    /**
     * Drops the data.
     */
    public void clear() {
        clear(true);
    }

    /**
     * Drops the data; with needsUpdate false the renderer is not asked to upload the empty
     * buffer, e.g. when new data follows before the next draw.
     */
    public synchronized void clear(boolean needsUpdate) {
        buffer = null;
        this.needsUpdate = needsUpdate;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    /**
     * Dynamic buffers are changed often (GL_DYNAMIC_DRAW rather than GL_STATIC_DRAW).
     */
    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }
}
