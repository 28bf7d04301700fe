/*
 * Each page is an ImageView built when the pager asks for it; destroyItem removes it again. It
 * shows PhotoFramePiece.createBitmap for that frame's JSON and the photo set through
 * setPhotoBitmap. The page view itself is the pager's key, so isViewFromObject compares identity.
 * getItemId and getItemPosition translate between pager positions and frame ids.
 */
package com.pelmerio.drawbricks.widget;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.piece.PhotoFramePiece;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page per photo frame (entries of photo_frames, each with an "id"), showing the chosen photo
 * in that frame.
 */
public class PhotoFrameAdapter extends PagerAdapter {
    private final MainActivity activity;
    private final JSONArray frames;
    private Bitmap photoBitmap;

    public PhotoFrameAdapter(MainActivity activity, JSONArray frames) {
        this.activity = activity;
        this.frames = frames;
    }

    public void setPhotoBitmap(Bitmap photoBitmap) {
        // Affects only pages created afterwards; pages already built keep their bitmap.
        this.photoBitmap = photoBitmap;
    }

    /**
     * The frame id at position.
     */
    public int getItemId(int position) {
        // optInt gives 0 when the entry has no id.
        return frames.optJSONObject(position).optInt("id");
    }

    /**
     * The position of the frame with that id, or 0 when there is none.
     */
    public int getItemPosition(int id) {
        // Linear search by id; for example, frames with ids 7, 9 and 12 give position 2 for id 12.
        for (int i = 0; i < frames.length(); i++) {
            if (getItemId(i) == id) return i;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return frames.length();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        JSONObject frame = frames.optJSONObject(position);
        ImageView imageView = new ImageView(activity);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A new bitmap is built each time the page is created, from this frame and the current
        // photo.
        imageView.setImageBitmap(PhotoFramePiece.createBitmap(activity, frame, photoBitmap));
        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // object is the ImageView that instantiateItem returned.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the view itself as the key, so identity is enough.
        return view == object;
    }
}
