/*
 * Walks a geometry's triangles and yields the start offset of each full triangle, in steps of 3.
 * It counts index entries, or vertices when getIndices() returns null.
 */
package com.pelmerio.bricks3dengine.geometries;

import com.pelmerio.bricks3dengine.core.ElementArrayBuffer;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the faces of a geometry, yielding the offset of each face's first index (or vertex when
 * not indexed): 0, 3, 6, ...
 */
public class GeometryIterator implements Iterator<Integer> {

    private final int length;
    private int offset;

    public GeometryIterator(Geometry geometry) {
        ElementArrayBuffer indices = geometry.getIndices();
        // The count is rounded down to a multiple of 3, so a trailing partial triangle is never
        // yielded. With 8 entries, length is 6 and the offsets are 0 and 3 only.
        int count = indices != null ? indices.length() : geometry.vertices.count();
        length = count - count % 3;
    }

    @Override
    public boolean hasNext() {
        return offset < length;
    }

    @Override
    public Integer next() {
        if (offset >= length) throw new NoSuchElementException();
        int face = offset;
        offset += 3;
        return face;
    }
}
