/*
 * Moves a load off the main thread. preLoad runs on the main looper, the load runs on a shared
 * cached thread pool, and its result is posted back to the main looper for postLoad. The instance
 * form and the listener form both go through run().
 */
package com.pelmerio.bricks3dengine.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs onPreLoad on the UI thread, onLoad on a worker thread, then onPostLoad on the UI thread
 * with onLoad's result.
 */
public abstract class AsyncLoader<Params, Result> {
    /**
     * Shared by all loaders; idle threads are reused and several loads can run at once.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public void onPreLoad() {
    }

    public abstract Result onLoad(Params... params);

    public void onPostLoad(Result result) {
    }

    @SafeVarargs
    public final void load(Params... params) {
        run(this::onPreLoad, () -> onLoad(params), this::onPostLoad);
    }

    /**
     * Same three steps for a listener.
     */
    public static void load(OnLoadListener listener) {
        run(listener::onPreLoad, () -> {
            listener.onLoad();
            return null;
        }, result -> listener.onPostLoad());
    }

    private static <R> void run(Runnable preLoad, Step<R> load, Finish<R> postLoad) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable start = () -> {
            preLoad.run();
            executor.execute(() -> {
                R result = load.run();
                // If load throws, the worker task ends before this post and postLoad does not run.
                handler.post(() -> postLoad.run(result));
            });
        };
        // From the UI thread, preLoad runs before load() returns; from other threads it is posted
        // and runs later.
        if (AppUtils.isUiThread()) {
            start.run();
        } else {
            handler.post(start);
        }
    }

    private interface Step<R> {
        R run();
    }

    private interface Finish<R> {
        void run(R result);
    }

    public interface OnLoadListener {
        void onPreLoad();

        void onLoad();

        void onPostLoad();
    }
}
