package com.pelmerio.drawbricks;

import android.media.AudioManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;

/**
 * Base for the engine-backed screens. Subclasses assign renderer and glView, and both getters
 * return null until they do.
 */
public class BaseActivity extends AppCompatActivity {
    protected GLRenderer renderer;
    protected GLView glView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust the media stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AppUtils.hideNavigationBar(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The navigation bar can return after a pause or after a dialog takes focus, so it is
        // hidden again here and on regaining focus.
        AppUtils.hideNavigationBar(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            AppUtils.hideNavigationBar(this);
        }
    }

    public GLRenderer getRenderer() {
        return renderer;
    }

    public GLView getGLView() {
        return glView;
    }
}
