/*
 * Reads images from assets, content URIs or Base64 text into Bitmaps, resizes them while keeping
 * their aspect ratio, and draws clipped or tinted copies. Size logic lives in getScaledSize, which
 * createScaledBitmap and the sized loaders use. Decoding failures come back as null after the
 * stack trace is printed, so callers check for null rather than catch.
 */
package com.pelmerio.bricks3dengine.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.util.Base64;

import com.pelmerio.bricks3dengine.texture.DataTexture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers. Loaders return null when the image can't be read.
 */
public final class ImageUtils {

    private ImageUtils() {
    }

    public static Bitmap getBitmapFromAsset(Context context, String path) {
        return getBitmapFromAsset(context, path, (BitmapFactory.Options) null);
    }

    public static Bitmap getBitmapFromAsset(Context context, String path, BitmapFactory.Options options) {
        // try-with-resources closes the asset stream even when decoding fails; decodeStream itself
        // returns null for data it can't decode.
        try (InputStream stream = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(stream, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads the image scaled to width, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromAsset(Context context, String path, int width) {
        Bitmap bitmap = getBitmapFromAsset(context, path);
        // A height of 0 makes getScaledSize derive the height from the width.
        return bitmap != null ? createScaledBitmap(bitmap, width, 0) : null;
    }

    /**
     * Loads the image scaled so its larger side is size, keeping its aspect ratio.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri, int size) {
        Bitmap bitmap;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
        if (bitmap == null) return null;
        // Landscape or square images fit size by width, and portrait ones by height; e.g. 4000 x
        // 3000 with size 1000 gives 1000 x 750.
        return bitmap.getWidth() >= bitmap.getHeight() ? createScaledBitmap(bitmap, size, 0)
                : createScaledBitmap(bitmap, 0, size);
    }

    /**
     * Size of a width x height image scaled to targetWidth by targetHeight; a 0 target side
     * follows the aspect ratio. Returns {width, height}.
     */
    public static int[] getScaledSize(int width, int height, int targetWidth, float targetHeight) {
        if (targetWidth <= 0 && targetHeight <= 0) return new int[]{width, height};
        // The float target keeps the division in float; e.g. 200 x 100 scaled to height 50 gives
        // width 100.
        if (targetWidth <= 0) return new int[]{Math.round(width * targetHeight / height), Math.round(targetHeight)};
        // e.g. 200 x 100 scaled to width 50 gives height 25.
        if (targetHeight <= 0) return new int[]{targetWidth, Math.round(height * targetWidth / (float) width)};
        return new int[]{targetWidth, Math.round(targetHeight)};
    }

    /**
     * Scales to width x height; a 0 side follows the aspect ratio. Returns the bitmap itself when
     * the size does not change.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int width, int height) {
        int[] size = getScaledSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
        // Callers must not assume a new bitmap, since recycling the result can recycle the source.
        if (size[0] == bitmap.getWidth() && size[1] == bitmap.getHeight()) return bitmap;
        // Clamps to 1 because a thin image can round to 0; e.g. 1000 x 1 scaled to width 10 gives
        // height 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, size[0]), Math.max(1, size[1]), true);
    }

    /**
     * An ARGB bitmap of the texture's pixels.
     */
    public static Bitmap createBitmap(DataTexture texture) {
        int width = texture.getWidth(), height = texture.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major order, the layout that Bitmap.createBitmap(int[], ...) expects;
                // getPixel values are taken as ARGB.
                pixels[y * width + x] = texture.getPixel(x, y);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * A copy of the bitmap keeping only the pixels inside path; the rest is transparent.
     */
    public static Bitmap clip(Bitmap bitmap, Path path) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The path is drawn first so that its alpha becomes the mask; the paint's anti-aliasing
        // softens its edge.
        canvas.drawPath(path, paint);
        // SRC_IN keeps bitmap pixels only where the path left alpha, so the order of the two draws
        // matters.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * A copy of the bitmap tinted with color (0xAARRGGBB): multiplied when multiply is true,
     * otherwise the color replaces the pixels' color and keeps their alpha.
     */
    public static Bitmap tint(Bitmap bitmap, int color, boolean multiply) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // SRC_IN gives every pixel the colour's RGB, with the pixel's alpha times the colour's;
        // MULTIPLY scales each channel by the colour's.
        paint.setColorFilter(new PorterDuffColorFilter(color,
                multiply ? PorterDuff.Mode.MULTIPLY : PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    public static String base64Encode(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, stream);
        // NO_WRAP gives a single line with no line breaks.
        return Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap base64Decode(String base64) {
        // DEFAULT also accepts wrapped input. Malformed Base64 throws IllegalArgumentException,
        // while valid Base64 of unreadable image bytes gives null.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Writes the bitmap as a PNG file; returns whether it succeeded.
     */
    public static boolean savePNG(Bitmap bitmap, File file) {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect; compress reports failure
            // through its return value.
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
