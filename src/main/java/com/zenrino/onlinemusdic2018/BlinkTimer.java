/*
 * Repeats a task on the main looper: tick runs the task and then reposts itself, start drops any
 * pending tick before posting the first one, and stop removes the pending tick.
 */
package com.zenrino.onlinemusdic2018;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        this.tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    public void start() {
        // Without this, a second start would run two chains of ticks at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
