package net.calsazo.nabilalawadhyqisasMp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed period between start() and stop(). start() on a
 * running timer and stop() on a stopped one do nothing, so callers may repeat them freely.
 */
public class RepeatingTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final long periodMillis;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, periodMillis);
            }
        }
    };

    public RepeatingTimer(Runnable task) {
        this(task, 1000L);
    }

    protected RepeatingTimer(Runnable task, long periodMillis) {
        this.task = task;
        this.periodMillis = periodMillis;
    }

    /**
     * The first tick comes one period after the start.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, periodMillis);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
