package com.ibm.rtc.meetings.recording.utils;

/**
 * class to represent the StreamingEngineClock
 * timing is perfored on the 
 * base of this clock.  all frames and audio are timestamped
 * accordingly.
 * <p>
 */
public class StreamingEngineClock
{
    
    /**
     * Method getClock
     * 
     * @return
     */
    public static StreamingEngineClock getClock()
    {
        // Lazy creation is not synchronized, so two threads calling at once can each build a clock
        // with a different origin.
        if (clock == null)
        {
            clock = new StreamingEngineClock();
        }
        return clock;
    }

    /**
     * Method getTime
     * 
     * @return long
     */
    public long getTime()
    {
        // Milliseconds since the clock was first requested, not wall-clock time.
        return (System.currentTimeMillis() - firstTimestamp);
    }

    private StreamingEngineClock()
    {
        firstTimestamp = System.currentTimeMillis();
    }
    
    private long firstTimestamp;

    private static StreamingEngineClock clock;
}
