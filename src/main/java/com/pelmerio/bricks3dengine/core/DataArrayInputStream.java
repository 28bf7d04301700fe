/*
 * Decodes big-endian integers, 2.14 fixed-point numbers and strings from a byte array by advancing
 * one position. Every multi-byte read is built from single-byte reads. Readers made with the
 * second constructor share the bytes but keep their own positions, so a table can be read at an
 * offset without moving the main reader.
 */
package com.pelmerio.bricks3dengine.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Big-endian reader over a byte array with a movable read position, for binary formats such as
 * TrueType. Reading past the end throws ArrayIndexOutOfBoundsException.
 */
public class DataArrayInputStream {
    private final byte[] data;
    private int position;

    public DataArrayInputStream(byte[] data) {
        this.data = data;
    }

    /**
     * A second reader over the same bytes, starting at position.
     */
    public DataArrayInputStream(DataArrayInputStream source, int position) {
        this.data = source.data;
        this.position = position;
    }

    public int position() {
        return position;
    }

    public DataArrayInputStream position(int position) {
        this.position = position;
        return this;
    }

    public DataArrayInputStream skip(int count) {
        position += count;
        return this;
    }

    public int readUnsignedByte() {
        // Masking turns the signed byte into 0-255.
        return data[position++] & 0xFF;
    }

    public int readUnsignedShort() {
        // Java evaluates the left read first, so the first byte is the high one; e.g. 0x12, 0x34
        // give 0x1234.
        return (readUnsignedByte() << 8) | readUnsignedByte();
    }

    public short readShort() {
        // e.g. 0xFFFF becomes -1.
        return (short) readUnsignedShort();
    }

    public long readUnsignedInt() {
        // Built in a long so that 0xFFFFFFFF stays 4294967295 instead of turning negative.
        return ((long) readUnsignedShort() << 16) | readUnsignedShort();
    }

    /**
     * A signed 2.14 fixed-point number.
     */
    public float readF2Dot14() {
        // e.g. 0x4000 gives 1.0 and 0xC000 gives -1.0.
        return readShort() / 16384f;
    }

    /**
     * length bytes read as ISO-8859-1.
     */
    public String readString(int length) {
        return readString(length, StandardCharsets.ISO_8859_1);
    }

    public String readString(int length, Charset charset) {
        // A range past the end throws before the position moves.
        String string = new String(data, position, length, charset);
        position += length;
        return string;
    }
}
