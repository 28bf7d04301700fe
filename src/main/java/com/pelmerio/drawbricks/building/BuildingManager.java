package com.pelmerio.drawbricks.building;

import android.view.MotionEvent;

import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.drawbricks.MainActivity;

/**
 * Guides the user through building a catalogue building piece by piece in the main scene. It
 * loads through AsyncLoader and takes every touch while active.
 */
public class BuildingManager implements AsyncLoader.OnLoadListener {
    private final MainActivity activity;
    private final Building building;

    public BuildingManager(MainActivity activity, Building building) {
        this.activity = activity;
        this.building = building;
    }

    @Override
    public void onPreLoad() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onLoad() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public void onPostLoad() {
        throw new UnsupportedOperationException("not written yet");
    }

    public void onTouchEvent(MotionEvent event) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void update(float delta) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void onBackPressed() {
        throw new UnsupportedOperationException("not written yet");
    }
}
