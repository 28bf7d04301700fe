/*
 * Keeps a nanosecond reference time and the last frame delta in seconds. start and stop switch the
 * running flag, and update moves the reference forward while the clock runs.
 */
package com.pelmerio.bricks3dengine.core;

/**
 * Frame clock. update() is called once per frame and measures the time since the previous one;
 * getDeltaTime() then reads it as often as needed. A stopped clock gives a delta of 0, and with
 * autoStart it starts again on the next update.
 */
public class Clock {
    private boolean autoStart = true;
    private boolean running;
    private long oldTime;
    private float deltaTime;

    public Clock setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
        return this;
    }

    public Clock start() {
        oldTime = System.nanoTime();
        deltaTime = 0;
        running = true;
        return this;
    }

    public Clock stop() {
        deltaTime = 0;
        running = false;
        return this;
    }

    /**
     * Advances the clock and returns the new delta in seconds.
     */
    public float update() {
        if (!running) {
            if (autoStart) start();
            // The first update after a start or auto-start reports 0, because start() has just set
            // the reference to now.
            return deltaTime = 0;
        }
        long now = System.nanoTime();
        // e.g. 16,666,667 ns since the last update gives about 0.0167 s.
        deltaTime = (now - oldTime) / 1e9f;
        oldTime = now;
        return deltaTime;
    }

    /**
     * Seconds between the last two updates.
     */
    public float getDeltaTime() {
        return deltaTime;
    }
}
