/*
 * Builds a photo-frame piece whose texture shows a user photo inside a chosen frame image. The
 * piece's values hold "photo" (a base64 string, or "default" for the bundled picture) and "id"
 * (the frame id). The content dialog lets the user pick a photo with an image-pick intent and a
 * frame from a ViewPager. Both the dialog and the frame lookup read their frame list from the
 * photo_frames raw JSON resource. createMaterial later reads both values, finds the frame
 * definition, composites the photo with createBitmap and uploads the result as a texture.
 */
package com.pelmerio.drawbricks.piece;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import androidx.viewpager.widget.ViewPager;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.loaders.OBJLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.texture.Filter;
import com.pelmerio.bricks3dengine.texture.Texture;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.widget.ImageGalleryLayout;
import com.pelmerio.drawbricks.widget.PhotoFrameAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoFramePiece extends ConfigurablePiece {

    public PhotoFramePiece(PieceHelper helper) {
        super(helper);
    }

    /**
     * Returns the stored photo decoded from base64, or the bundled default drawable when the value
     * is null or "default", so a photo bitmap is available even before the user has chosen one.
     */
    private Bitmap getPhotoBitmap() {
        String photo = values.getString("photo");
        if (photo != null && !photo.equals("default")) {
            return ImageUtils.base64Decode(photo);
        }
        return BitmapFactory.decodeResource(helper.context.getResources(), R.drawable.default_photo);
    }

    @Override
    public Geometry getGeometry() {
        // The OBJ model is loaded into cachedGeometry before delegating, so the superclass finds
        // it set and returns it without calling createGeometry; it stays cached for the life of
        // this instance.
        if (cachedGeometry == null) {
            cachedGeometry = OBJLoader.load(helper.context, "models/model/photo_frame.obj").getGeometry();
        }
        return super.getGeometry();
    }

    @Override
    public ContentDialog createContentDialog(final MainActivity activity, final Runnable callback) {
        final ContentDialog dialog = new ContentDialog(activity, R.layout.photo_frame_piece_dialog);

        final ImageGalleryLayout imageGalleryLayout = dialog.findViewById(R.id.ImageGalleryLayout);
        final ViewPager viewPager = dialog.findViewById(R.id.ViewPager);

        final JSONArray frames = FileUtils.readJSONArrayFile(helper.context, R.raw.photo_frames);

        // Each entry's id names a PNG under photo_frames/, and its 128-sized thumbnail is added to
        // the gallery in array order; an entry whose id cannot be read is skipped with a stack
        // trace.
        for (int i = 0; i < frames.length(); i++) {
            try {
                JSONObject frame = frames.getJSONObject(i);
                String assetFileName = "photo_frames/" + frame.getString("id") + ".png";
                imageGalleryLayout.addImage(ImageUtils.getBitmapFromAsset(activity, assetFileName, 128));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final PhotoFrameAdapter photoFrameAdapter = new PhotoFrameAdapter(activity, frames);

        // The picked image is loaded at size 320, stored in values as base64 WEBP at quality 75
        // and handed to the adapter. Setting the adapter again rebuilds the pages with the new
        // photo, and the saved position is restored so the selected frame does not change.
        // Returning false when no bitmap could be decoded leaves values untouched.
        dialog.findViewById(R.id.BTSelectPhoto).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");

            // Result handling
            AppUtils.startActivityForResult("SELECT_PHOTO", intent, result -> {
                Uri uri = result.getData();
                Bitmap bitmap = ImageUtils.getBitmapFromUri(helper.context, uri, 320);
                if (bitmap == null) return false;

                values.put("photo", ImageUtils.base64Encode(bitmap, Bitmap.CompressFormat.WEBP, 75));
                photoFrameAdapter.setPhotoBitmap(bitmap);

                int position = viewPager.getCurrentItem();

                viewPager.setAdapter(photoFrameAdapter);
                viewPager.setCurrentItem(position);

                return true;
            });
        });

        photoFrameAdapter.setPhotoBitmap(getPhotoBitmap());

        imageGalleryLayout.setViewPager(viewPager);
        viewPager.setAdapter(photoFrameAdapter);

        // Opens on the page of the frame id currently stored in values.
        viewPager.setCurrentItem(photoFrameAdapter.getItemPosition(values.getInt("id")));

        // Only confirming writes the frame id back; the photo was already written when it was
        // picked, so dismissing the dialog still keeps a newly picked photo.
        dialog.setOnConfirmListener(data -> {
            values.put("id", photoFrameAdapter.getItemId(viewPager.getCurrentItem()));

            if (callback != null) callback.run();

            return true;
        });

        return dialog;
    }

    /**
     * The frame definition supplies the padding and the frame id; if either cannot be read it
     * stays 0. The photo is scaled to the inner area's width, or to its height when that would
     * leave it too short, so it covers the whole area. For example, with a 320x320 frame and
     * padding 40 the inner area is 240x240, so a 400x300 photo is scaled to height 240 (320x240)
     * and drawn at offset (0, 40). The frame is drawn over the photo to hide any overflow, both
     * source bitmaps are recycled, and the caller owns the returned RGB_565 bitmap.
     */
    public static Bitmap createBitmap(Context context, JSONObject def, Bitmap photoBitmap) {
        if (photoBitmap == null) return null;

        int margin = 0;
        int frameId = 0;

        try {
            margin = def.getInt("padding");
            frameId = def.getInt("id");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bitmap frameBitmap = ImageUtils.getBitmapFromAsset(context, "photo_frames/" + frameId + ".png");
        int frameWidth = frameBitmap.getWidth();
        int frameHeight = frameBitmap.getHeight();

        int photoWidth = frameWidth - (margin * 2);
        int photoHeight = frameHeight - (margin * 2);

        Bitmap newBitmap;
        if (ImageUtils.getScaledSize(photoBitmap.getWidth(), photoBitmap.getHeight(), photoWidth, 0f)[1] < photoHeight) {
            newBitmap = ImageUtils.createScaledBitmap(photoBitmap, 0, photoHeight);
        } else {
            newBitmap = ImageUtils.createScaledBitmap(photoBitmap, photoWidth, 0);
        }

        Bitmap result = Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.RGB_565);
        if (result == null) return null;

        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(newBitmap, (frameWidth - newBitmap.getWidth()) / 2f, (frameHeight - newBitmap.getHeight()) / 2f, null);
        canvas.drawBitmap(frameBitmap, 0, 0, null);

        frameBitmap.recycle();
        newBitmap.recycle();

        return result;
    }

    /**
     * Rereads the raw JSON on every call and scans it linearly, returning null when no entry has
     * the given id.
     */
    private JSONObject getPhotoFrameById(int id) {
        JSONArray frames = FileUtils.readJSONArrayFile(helper.context, R.raw.photo_frames);
        for (int i = 0; i < frames.length(); i++) {
            try {
                JSONObject frame = frames.getJSONObject(i);
                if (frame.getInt("id") == id) return frame;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public Material createMaterial(int... colors) {
        MeshMaterial material = (MeshMaterial) super.createMaterial();

        Bitmap photoBitmap = getPhotoBitmap();
        JSONObject photoFrame = getPhotoFrameById(values.getInt("id"));

        Bitmap frameBitmap = createBitmap(helper.context, photoFrame, photoBitmap);

        Bitmap textureBitmap = Bitmap.createBitmap(320, 320, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(textureBitmap);

        canvas.drawBitmap(frameBitmap, 0f, 0f, null);

        frameBitmap.recycle();

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        try {
            colors[0] = Color.parseColor(photoFrame.getString("color"));
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        paint.setColor(colors[0]);

        int height = textureBitmap.getHeight();
        canvas.drawRect(0, height - 64, 128, height, paint);

        Texture texture = new Texture(textureBitmap);
        texture.setFilter(Filter.NEAREST);

        material.setTexture(texture);

        return material;
    }

    @Override
    public void onDestroy(PieceView pieceView) {
        GLView glView = helper.getGLView();
        if (glView == null) return;

        glView.queueEvent(pieceView.viewMesh.getMaterial()::onDestroy);
    }

    @Override
    public void reset() {
        super.reset();

        // Restores the bundled photo and frame id 1.
        values.put("photo", "default");
        values.put("id", 1);
    }
}
