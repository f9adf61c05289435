// Stand-in for the host platform's timer: runs a task after a delay, once or repeatedly; it can
// be started again after it stopped or fired.
package com.pelnono.platform.util;

import java.util.Timer;
import java.util.TimerTask;

public class PepperTimer {
    private final long delay;
    private final Runnable task;
    private final boolean repeating;
    private Timer timer;

    public PepperTimer(long delay, Runnable task, boolean repeating) {
        this.delay = delay;
        this.task = task;
        this.repeating = repeating;
    }
    public synchronized void start() {
        stop();
        timer = new Timer("PepperTimer", true);
        TimerTask t = new TimerTask() { public void run() { task.run(); } };
        if (repeating) timer.schedule(t, delay, delay); else timer.schedule(t, delay);
    }
    public synchronized void stop() {
        if (timer != null) timer.cancel();
        timer = null;
    }
    public synchronized boolean isRunning() { return timer != null; }
}
