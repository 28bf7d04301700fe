/*
 * Checks SoundHandler against a Robolectric SoundPool shadow that records every native load, play
 * and stop in the shared calls list and completes each load asynchronously on the main looper. The
 * one test registers three sounds, including one whose asset does not exist. It then drives a play
 * that waits for its load, a replay of a looping sound, the minimum replay interval of a one-shot
 * sound and a fade-out. Finally it compares the whole call log in order. Because calls is static
 * and outlives a test, the test clears it first.
 */
package com.pelmerio.bricks3dengine.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SoundHandlerTest.ShadowAssetSoundPool.class)
public class SoundHandlerTest {
    /**
     * Static because Robolectric creates the shadow, not the test. Each entry is one native call,
     * in the order the handler made it.
     */
    static final List<String> calls = new ArrayList<>();

    /**
     * Plays the sound engine: Robolectric's SoundPool loads no file descriptor. A load completes
     * on the main looper, like the real one's callback.
     */
    @Implements(SoundPool.class)
    public static class ShadowAssetSoundPool extends ShadowSoundPool {
        @RealObject
        private SoundPool pool;
        private SoundPool.OnLoadCompleteListener listener;
        /**
         * Both counters start at 0 and are pre-incremented, so the first sample and the first
         * stream each get id 1. The expected log depends on this numbering.
         */
        private int sampleIds, streamIds;

        @Implementation
        protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
            this.listener = listener;
        }

        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) {
            int sampleId = ++sampleIds;
            // Records whether a valid descriptor with data arrived. Only two "load" entries appear
            // in the expected log for three addSound calls, so the missing asset never reaches
            // this method.
            calls.add("load " + (fd.valid() && length > 0));
            // Posting instead of calling the listener directly means the id is returned before the
            // load is reported, as with the real callback. The test must idle the main looper for
            // any load to complete.
            new Handler(Looper.getMainLooper()).post(() -> listener.onLoadComplete(pool, sampleId, 0));
            return sampleId;
        }

        @Override
        @Implementation
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
            calls.add("play " + soundId + " loop " + loop);
            // Each play gets a new stream id, which stop later receives.
            return ++streamIds;
        }

        @Implementation
        protected void stop(int streamId) {
            calls.add("stop " + streamId);
        }
    }

    @Test
    public void playsAssetSoundsAndStopsThem() {
        calls.clear();
        SoundHandler handler = new SoundHandler(RuntimeEnvironment.getApplication());
        handler.init();
        handler.addSound("rotator_piece", "sounds/rotator_piece.ogg", true);
        handler.addSound("piece_impact", "sounds/piece_impact.ogg", false);
        handler.addSound("missing", "sounds/missing.ogg", false);
        handler.setMinMillisToPlay("piece_impact", 500);
        List<String> stopped = new ArrayList<>();
        handler.setOnStopListener(stopped::add);

        // A play before the sample is loaded starts once it is.
        handler.play("rotator_piece", 1);
        // The play is still pending on the load, yet it already counts as playing.
        assertTrue(handler.isAnyPlaying());
        // Running the posted load completions is what issues "play 1 loop -1"; the loop value -1
        // marks the looping sound.
        shadowOf(Looper.getMainLooper()).idle();
        // Playing a looping sound again only changes its volume and pitch.
        handler.play("rotator_piece", 0.5f, 1.2f);
        // Stopping logs "stop 1" for stream 1 and hands the sound's name to the stop listener.
        handler.stop("rotator_piece");
        assertFalse(handler.isAnyPlaying());
        assertEquals("[rotator_piece]", stopped.toString());

        // A one-shot sound doesn't restart within its minimum time; a missing one never plays.
        handler.play("piece_impact", 1);
        handler.play("piece_impact", 1);
        handler.play("missing", 1);
        // Advancing the clock by the full 500 ms minimum lets the next play of piece_impact
        // through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        handler.play("piece_impact", 1);

        // A fade-out ends by stopping the sound.
        handler.play("rotator_piece", 1, 1, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("[rotator_piece, rotator_piece]", stopped.toString());
        // Trace of the streams: rotator_piece gets 1. The first piece_impact gets 2. The second
        // piece_impact, inside 500 ms, makes no call. The third gets 3. The fade-out play of
        // rotator_piece gets 4, which the fade ends with "stop 4". Only the sample ids (1 and 2)
        // appear in the play entries.
        assertEquals("[load true, load true, play 1 loop -1, stop 1, play 2 loop 0, play 2 loop 0, play 1 loop -1, stop 4]",
                calls.toString());
    }
}
