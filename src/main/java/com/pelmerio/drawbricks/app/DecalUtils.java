package com.pelmerio.drawbricks.app;

import android.content.Context;

import com.pelmerio.drawbricks.piece.PieceView;

import org.json.JSONArray;

import java.io.IOException;

/**
 * Stickers stuck on pieces. A piece's decals are kept in its "decals" attribute as a list of
 * Object3D, each tagged with its sticker id.
 */
public final class DecalUtils {
    private static final String STICKER_DIR = "textures/sticker";

    private DecalUtils() {
    }

    public static void addTo(PieceView pieceView) {
        if (!pieceView.hasAttribute("decals")) return;
        throw new UnsupportedOperationException("not written yet");
    }

    public static void removeFrom(PieceView pieceView) {
        if (!pieceView.hasAttribute("decals")) return;
        throw new UnsupportedOperationException("not written yet");
    }

    public static void updateTransform(PieceView pieceView) {
        if (!pieceView.hasAttribute("decals")) return;
        throw new UnsupportedOperationException("not written yet");
    }

    public static JSONArray toJSONArray(PieceView pieceView) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void fromJSONArray(PieceView pieceView, JSONArray decals) {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * The sticker ids: the PNG names in the sticker asset folder, without extension.
     */
    public static String[] getStickers(Context context) {
        try {
            String[] files = context.getAssets().list(STICKER_DIR);
            if (files == null) return new String[0];
            String[] ids = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                ids[i] = files[i].replace(".png", "");
            }
            return ids;
        } catch (IOException e) {
            e.printStackTrace();
            return new String[0];
        }
    }
}
