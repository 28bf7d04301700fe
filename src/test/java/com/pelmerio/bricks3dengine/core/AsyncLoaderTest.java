package com.pelmerio.bricks3dengine.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AsyncLoaderTest {
    private final List<String> steps = new CopyOnWriteArrayList<>();

    private void step(String name) {
        steps.add(name + (Looper.getMainLooper().isCurrentThread() ? "@ui" : "@worker"));
    }

    /**
     * Runs the UI thread's queue until steps has count entries (the worker posts the finish).
     */
    private void idleUntil(int count) throws InterruptedException {
        for (int i = 0; i < 500 && steps.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsOffTheUiThreadAndFinishesOnIt() throws Exception {
        AsyncLoader.OnLoadListener listener = new AsyncLoader.OnLoadListener() {
            public void onPreLoad() {
                step("pre");
            }

            public void onLoad() {
                step("load");
            }

            public void onPostLoad() {
                step("post");
            }
        };
        AsyncLoader.load(listener);
        idleUntil(3);
        assertEquals("[pre@ui, load@worker, post@ui]", steps.toString());

        // Started from another thread, it still prepares on the UI thread.
        steps.clear();
        Thread thread = new Thread(() -> AsyncLoader.load(listener));
        thread.start();
        thread.join();
        idleUntil(3);
        assertEquals("[pre@ui, load@worker, post@ui]", steps.toString());

        // The result of onLoad reaches onPostLoad.
        steps.clear();
        new AsyncLoader<Integer, String>() {
            @Override
            public String onLoad(Integer... params) {
                return "sum " + (params[0] + params[1]);
            }

            @Override
            public void onPostLoad(String result) {
                step(result);
            }
        }.load(2, 3);
        idleUntil(1);
        assertEquals("[sum 5@ui]", steps.toString());
    }
}
