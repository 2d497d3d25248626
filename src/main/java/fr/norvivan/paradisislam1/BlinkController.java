/*
 * Runs a task repeatedly on the main thread at a fixed interval until stopped. Each tick runs the
 * task and then schedules the next tick, so start() and stop() only have to add or remove the one
 * pending post.
 */
package fr.norvivan.paradisislam1;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second between start() and stop(); the screens
 * blink the current time with it while the player is paused.
 */
public class BlinkController {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task has run keeps one tick pending at a time, every 500 ms,
            // until stop() removes it.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts the ticks; a second start restarts them rather than doubling them. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
