package com.pelmerio.bricks3dengine.texture;

import android.content.Context;

import com.pelmerio.bricks3dengine.core.StreamUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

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
        width = (pkm[8] & 0xFF) << 8 | (pkm[9] & 0xFF);
        height = (pkm[10] & 0xFF) << 8 | (pkm[11] & 0xFF);
        needsUpdate = true;
    }

    /**
     * Reads the six faces from one deflated asset.
     */
    public static CompressedCubeTexture createFromDeflatedFile(Context context, String assetPath) {
        throw new UnsupportedOperationException("not written yet");
    }
}
