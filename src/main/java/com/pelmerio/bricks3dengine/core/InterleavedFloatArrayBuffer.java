/*
 * Fixes the byte stride of an interleaved float buffer from its attribute layout. Each attribute's
 * byte offset within one vertex is then derived from that stride.
 */
package com.pelmerio.bricks3dengine.core;

/**
 * Float buffer holding several attributes per vertex (or per instance) side by side, e.g.
 * position, quaternion and scale of each instance: attributeCount attributes of itemSize floats
 * each. The stride is in bytes.
 */
public class InterleavedFloatArrayBuffer extends FloatArrayBuffer {
    /**
     * Stored as a byte, so it holds counts up to 127.
     */
    private final byte attributeCount;

    /**
     * @param itemSize       floats per attribute
     * @param bytesPerFloat  size of one float in bytes (4)
     * @param attributeCount attributes per vertex
     */
    public InterleavedFloatArrayBuffer(int itemSize, int bytesPerFloat, int attributeCount) {
        super(itemSize);
        this.attributeCount = (byte) attributeCount;
        setStride(itemSize * bytesPerFloat * attributeCount);
    }

    /**
     * Byte offset of attribute index within a vertex.
     */
    public int getAttributeOffset(int index) {
        // e.g. itemSize 4, 4 bytes and 3 attributes: the stride is 48, and attribute 2 starts at 2
        // * 48 / 3 = 32. Multiplying first keeps the division exact, because the stride is a
        // multiple of attributeCount.
        return index * getStride() / attributeCount;
    }
}
