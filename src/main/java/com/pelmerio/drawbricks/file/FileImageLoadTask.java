/*
 * onLoad reads the scene JSON off the UI thread and decodes its image, and onPostLoad puts the
 * bitmap into the view.
 */
package com.pelmerio.drawbricks.file;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.FileUtils;

import org.json.JSONObject;

import java.io.File;

/**
 * Shows the preview image stored in a scene file (its Base64 "image") in an image view. The path
 * is an asset path, or an absolute path for a file of the user's; the file is read off the UI
 * thread. Without an image the view is left as is.
 */
public class FileImageLoadTask extends AsyncLoader<String, Bitmap> {
    private final ImageView imageView;

    public FileImageLoadTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    public Bitmap onLoad(String... paths) {
        try {
            // A leading slash marks an absolute file path; any other path is opened as an asset
            // through the view's context.
            JSONObject json = paths[0].startsWith("/") ? FileUtils.readJSONObjectFile(new File(paths[0]))
                    : FileUtils.readJSONObjectFile(imageView.getContext(), paths[0]);
            if (json == null || !json.has("image")) return null;
            byte[] bytes = Base64.decode(json.getString("image"), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void onPostLoad(Bitmap bitmap) {
        if (bitmap != null) imageView.setImageBitmap(bitmap);
    }
}
