/*
 * Keeps the ordered list of passes that GLRenderer runs on the screen after each frame, and frees
 * them on destroy. The copy-on-write list lets other threads add or remove passes while render
 * iterates over a snapshot.
 */
package com.pelmerio.bricks3dengine.postprocessing;

import com.pelmerio.bricks3dengine.renderer.GLRenderer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The passes the renderer runs after each frame, in the order they were added.
 */
public class PostProcessManager {

    private final List<Pass> passes = new CopyOnWriteArrayList<>();

    /**
     * A pass already in the list is not added twice.
     */
    public void addPass(Pass pass) {
        if (!passes.contains(pass)) {
            passes.add(pass);
        }
    }

    public boolean removePass(Pass pass) {
        return passes.remove(pass);
    }

    public boolean hasPasses() {
        return !passes.isEmpty();
    }

    /**
     * Runs the passes over the frame drawn so far on the screen; each draws over it in turn, so
     * the screen ends with their result.
     */
    public void render(GLRenderer renderer) {
        for (Pass pass : passes) {
            pass.render(renderer, null, null);
        }
        // Passes may bind offscreen targets while they draw, so the screen is bound again for
        // whatever runs after them.
        renderer.setRenderTarget(null);
    }

    public void onDestroy() {
        for (Pass pass : passes) {
            pass.onDestroy();
        }
    }
}
