/*
 * Cube map that keeps each face as compressed ETC1 bytes in a direct buffer instead of a bitmap,
 * so the parent's images array stays null. Faces arrive either one by one through the parent's
 * per-face setters, which reach the overridden setImage, or all at once from a single deflated
 * asset. Both paths meet in setData, which stores the whole PKM file, reads the size from its
 * header and flags the texture for upload; getData later hands out the part after the header.
 */
package com.pelmerio.bricks3dengine.texture;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.StreamUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.InflaterInputStream;

/**
 * A cube map whose faces are ETC1 images in PKM files. Each face keeps its whole PKM file: a
 * 16-byte header (the padded width and height are big-endian shorts at bytes 8 and 10) followed
 * by the compressed data.
 */
public class CompressedCubeTexture extends CubeTexture {

    private static final int HEADER_SIZE = 16;

    protected final ByteBuffer[] data = new ByteBuffer[6];

    /**
     * The compressed data of a face, without its header.
     */
    public ByteBuffer getData(int face) {
        // duplicate shares the bytes but has its own position, so moving it to the header end
        // leaves the stored buffer at 0 for the next call; slice then starts at index 0 on the
        // first data byte.
        ByteBuffer buffer = data[face].duplicate();
        buffer.position(HEADER_SIZE);
        return buffer.slice();
    }

    /**
     * Loads the face from a PKM asset; a missing asset leaves the face empty.
     */
    @Override
    protected void setImage(int face, Context context, String assetPath) {
        try {
            setData(face, StreamUtils.copyToByteArray(context.getAssets().open(assetPath)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void setData(int face, byte[] pkm) {
        data[face] = ByteBuffer.allocateDirect(pkm.length).put(pkm);
        data[face].rewind();
        // This is a big-endian short: bytes 0x01 0x00 give 256.
        width = (pkm[8] & 0xFF) << 8 | (pkm[9] & 0xFF);
        height = (pkm[10] & 0xFF) << 8 | (pkm[11] & 0xFF);
        needsUpdate = true;
    }

    /**
     * Reads the six faces from one zlib-deflated asset: their six PKM files one after the other,
     * in face order. A missing asset leaves the faces empty.
     */
    public static CompressedCubeTexture createFromDeflatedFile(Context context, String assetPath) {
        CompressedCubeTexture texture = new CompressedCubeTexture();
        try {
            byte[] bytes = StreamUtils.copyToByteArray(new InflaterInputStream(context.getAssets().open(assetPath)));
            // Stops early when fewer than a header's 16 bytes are left; with a 256 x 256 face, a
            // face takes 16 + 64 * 64 * 8 = 32784 bytes before offset moves on.
            for (int face = 0, offset = 0; face < 6 && offset + HEADER_SIZE <= bytes.length; face++) {
                int width = (bytes[offset + 8] & 0xFF) << 8 | (bytes[offset + 9] & 0xFF);
                int height = (bytes[offset + 10] & 0xFF) << 8 | (bytes[offset + 11] & 0xFF);
                // ETC1 stores each 4x4 block of the padded image in 8 bytes.
                int end = Math.min(bytes.length, offset + HEADER_SIZE + width / 4 * (height / 4) * 8);
                texture.setData(face, Arrays.copyOfRange(bytes, offset, end));
                offset = end;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return texture;
    }
}
