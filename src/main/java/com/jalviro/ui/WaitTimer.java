/*
 * Counts down whole seconds on its own thread and reports each count to a weakly held listener on
 * the main looper. start(n) reports n, waits about a second, decrements, and repeats until the
 * count reaches 0 or stop is called. stop wakes the waiting thread and joins it for up to 3
 * seconds.
 */
package com.jalviro.ui;

import java.lang.ref.WeakReference;

public class WaitTimer implements Runnable {
    private WeakReference<WaitTimerListener> listener;
    private int nowSecond;
    private boolean stopped;
    private Thread thread;

    public WaitTimer(WaitTimerListener listener) {
        this.listener = new WeakReference<WaitTimerListener>(listener);
    }

    public void start(int seconds) {
        this.nowSecond = seconds;
        this.stopped = false;
        this.thread = new Thread(this);
        // A new thread is started on each call; any thread from an earlier start is not stopped
        // here.
        this.thread.start();
    }

    public void stop() {
        this.stopped = true;
        // Wakes the one-second wait early, so the thread ends without first sleeping out the rest
        // of the second.
        this.signal();
        if (this.thread != null) {
            try {
                this.thread.join(3000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.thread = null;
    }

    public void oneSecond() {
        if (this.listener != null) {
            WaitTimerListener l = this.listener.get();
            if (l != null) {
                // nowSecond is read when the main looper runs this, not when the call was posted.
                l.onSecond(nowSecond);
            }
        }
    }

    private boolean wait1s() {
        boolean ret = false;
        if (!stopped && nowSecond > 0) {
            try {
                synchronized (this) {
                    // A notify from signal ends the wait early, and the count is still decremented
                    // below.
                    this.wait(1000);
                }
                --nowSecond;
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    private void signal() {
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public void run() {
        boolean running;
        do {
            // Trace for start(3): reports 3, waits, count 2, reports, count 1, reports, count 0,
            // reports, then wait1s returns false. That is four reports in all.
            MainLooperHandler.sharedHandler().performOnMainLooper(this,
                    "oneSecond");
            running = wait1s();
        } while (running);
    }

    public interface WaitTimerListener {
        /**
         * each second process
         *
         * @param leftSeconds seconds left
         */
        public void onSecond(int leftSeconds);
    }

}
