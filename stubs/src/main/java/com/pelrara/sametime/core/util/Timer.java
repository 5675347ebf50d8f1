// Stand-in for the community server toolkit: a one-shot timer, armed again while its listener returns true.
package com.pelrara.sametime.core.util;

import java.util.TimerTask;

public class Timer {
    private static final java.util.Timer s_timer = new java.util.Timer("toolkit timer", true);
    private final long _delay;
    private final TimerListener _listener;

    public Timer(long delayMs, TimerListener listener) {
        _delay = Math.max(0, delayMs);
        _listener = listener;
    }

    public void start() {
        s_timer.schedule(new TimerTask() {
            public void run() {
                if (_listener.timerTick()) {
                    start();
                }
            }
        }, _delay);
    }
}
