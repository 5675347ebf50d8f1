// Stand-in for the community server toolkit: the listener of a Timer.
package com.pelrara.sametime.core.util;

public interface TimerListener {
    /** @return true to have the timer tick again after the same delay */
    boolean timerTick();
}
