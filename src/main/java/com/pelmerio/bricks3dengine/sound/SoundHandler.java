/*
 * Keeps one Sound record per name, holding the pool sample id, the current stream id and the play
 * state, and guards these records with the object's monitor. init builds the pool and must come
 * first. addSound then queues an asynchronous load, and play either starts a stream at once or
 * marks it pending until onLoadComplete starts it. stop or a finished fade clears the stream. Fade
 * steps run on the main thread through a Handler, and onDestroy releases the pool, after which
 * adds, plays and stops return early.
 */
package com.pelmerio.bricks3dengine.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashMap;

/**
 * Named sounds from the assets, played through a SoundPool. Calls may come from any thread. A
 * looping sound that is already playing only takes the new volume and pitch when played again.
 */
public class SoundHandler {
    /**
     * Time between fade steps; each step lowers the volume by fadeVolumeStep.
     */
    private static final int FADE_STEP_MILLIS = 50;

    private final Context context;
    private final HashMap<String, Sound> sounds = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SoundPool soundPool;
    private OnStopListener onStopListener;

    public SoundHandler(Context context) {
        this.context = context;
    }

    public synchronized void init() {
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        soundPool = new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(attributes).build();
        // SoundPool reports status 0 for a successful load.
        soundPool.setOnLoadCompleteListener((pool, sampleId, status) -> onLoadComplete(sampleId, status == 0));
    }

    private synchronized void onLoadComplete(int soundId, boolean success) {
        // The callback gives only the sample id, so the sound is found by scanning all of them.
        for (Sound sound : sounds.values()) {
            if (sound.soundId == soundId) {
                sound.loaded = success;
                // A play that came before the sample was ready starts now.
                if (success && sound.pending) {
                    sound.pending = false;
                    start(sound);
                }
            }
        }
    }

    /**
     * Loads the asset at path under name. A name that is already added is kept as it is.
     */
    public synchronized void addSound(String name, String path, boolean loop) {
        if (soundPool == null || sounds.containsKey(name)) return;
        Sound sound = new Sound(name, loop);
        try (AssetFileDescriptor descriptor = context.getAssets().openFd(path)) {
            // load returns at once, and the sample is ready only when onLoadComplete sees it. If
            // opening the asset fails, soundId stays 0 but the sound is still stored, so play
            // ignores it and the name cannot be added again.
            sound.soundId = soundPool.load(descriptor, 1);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        sounds.put(name, sound);
    }

    /**
     * A sound started less than millis ago is not started again.
     */
    public synchronized void setMinMillisToPlay(String name, int millis) {
        Sound sound = sounds.get(name);
        if (sound != null) sound.minMillisToPlay = millis;
    }

    public void play(String name, float volume) {
        play(name, volume, 1, 0);
    }

    public void play(String name, float volume, float pitch) {
        play(name, volume, pitch, 0);
    }

    /**
     * With fadeOutTime above 0, the volume falls to 0 over that many milliseconds and the sound
     * then stops.
     */
    public synchronized void play(String name, float volume, float pitch, int fadeOutTime) {
        Sound sound = sounds.get(name);
        // soundId 0 marks a sound whose load could not be started.
        if (soundPool == null || sound == null || sound.soundId == 0) return;
        sound.volume = volume;
        sound.pitch = pitch;
        // Any running fade is cancelled first, so the sound keeps the new volume unless a new fade
        // is asked for.
        handler.removeCallbacks(sound.fade);
        if (sound.loop && sound.streamId != 0) {
            soundPool.setVolume(sound.streamId, volume, volume);
            soundPool.setRate(sound.streamId, pitch);
        } else {
            long time = SystemClock.elapsedRealtime();
            // For example, with minMillisToPlay 100, a sound started at 1000 and played again at
            // 1060 gives 60 < 100, so nothing happens. The throttle counts from the last start
            // request, not from when the sound finished.
            if (time - sound.startTime < sound.minMillisToPlay) return;
            sound.startTime = time;
            if (sound.loaded) {
                start(sound);
            } else {
                // onLoadComplete starts a pending sound once its sample is ready.
                sound.pending = true;
            }
        }
        if (fadeOutTime > 0) {
            // For example, volume 0.8 over 1000 ms gives 0.8 * 50 / 1000 = 0.04 per step, so the
            // volume reaches 0 after 20 steps.
            sound.fadeVolumeStep = volume * FADE_STEP_MILLIS / fadeOutTime;
            handler.postDelayed(sound.fade, FADE_STEP_MILLIS);
        }
    }

    private void start(Sound sound) {
        // Called only with the lock held. A loop count of -1 repeats until stopped and 0 plays
        // once, at priority 1; SoundPool returns stream id 0 when it cannot play.
        sound.streamId = soundPool.play(sound.soundId, sound.volume, sound.volume, 1, sound.loop ? -1 : 0, sound.pitch);
    }

    private synchronized void fade(Sound sound) {
        if (soundPool == null) return;
        sound.volume -= sound.fadeVolumeStep;
        if (sound.volume <= 0) {
            // stop also clears streamId and tells the listener if the sound counted as playing.
            stop(sound.name);
        } else {
            if (sound.streamId != 0) soundPool.setVolume(sound.streamId, sound.volume, sound.volume);
            handler.postDelayed(sound.fade, FADE_STEP_MILLIS);
        }
    }

    public synchronized void stop(String name) {
        Sound sound = sounds.get(name);
        if (soundPool == null || sound == null) return;
        handler.removeCallbacks(sound.fade);
        // Read before pending and streamId are cleared, since isPlaying depends on both.
        boolean wasPlaying = sound.isPlaying();
        sound.pending = false;
        if (sound.streamId != 0) {
            soundPool.stop(sound.streamId);
            sound.streamId = 0;
        }
        if (wasPlaying && onStopListener != null) onStopListener.onStop(name);
    }

    public synchronized void stopAll() {
        for (String name : sounds.keySet()) stop(name);
    }

    /**
     * Only looping sounds are tracked; a one-shot sound counts as stopped once started.
     */
    public synchronized boolean isAnyPlaying() {
        for (Sound sound : sounds.values()) {
            if (sound.isPlaying()) return true;
        }
        return false;
    }

    public synchronized void pauseAll() {
        if (soundPool != null) soundPool.autoPause();
    }

    public synchronized void resumeAll() {
        if (soundPool != null) soundPool.autoResume();
    }

    /**
     * The listener is called on the thread that stops the sound.
     */
    public void setOnStopListener(OnStopListener listener) {
        this.onStopListener = listener;
    }

    public synchronized void onDestroy() {
        // Removes all pending fade steps at once.
        handler.removeCallbacksAndMessages(null);
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        sounds.clear();
    }

    public interface OnStopListener {
        void onStop(String name);
    }

    private class Sound {
        final String name;
        final boolean loop;
        /**
         * There is one Runnable per sound, so removeCallbacks can find and cancel exactly its fade
         * steps.
         */
        final Runnable fade = () -> fade(this);
        int soundId, streamId, minMillisToPlay;
        boolean loaded, pending;
        float volume, pitch, fadeVolumeStep;
        /**
         * Far in the past, so the first play passes the throttle; using half of MIN_VALUE keeps
         * time - startTime from overflowing.
         */
        long startTime = Long.MIN_VALUE / 2;

        Sound(String name, boolean loop) {
            this.name = name;
            this.loop = loop;
        }

        boolean isPlaying() {
            return pending || (loop && streamId != 0);
        }
    }
}
