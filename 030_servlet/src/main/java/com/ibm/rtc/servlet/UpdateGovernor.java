package com.ibm.rtc.servlet;

/**
 * This class helps throttle the flow of update requests from a client
 * to be an optimal rate given the current load on the system.
 */
public class UpdateGovernor {
	
	public static final int DEFAULT_ARRAY_SIZE = 4;
    protected final int ARRAY_SIZE;

    protected long[] times = null;

    public UpdateGovernor(int arraySize) {
    	this.ARRAY_SIZE = arraySize;
    }
    
    public UpdateGovernor() {
    	this(DEFAULT_ARRAY_SIZE);
    }

    /**
     * Add call time of a client processing an update request to
     * the UpdateGovernor so we can determine the rate of incoming
     * client requests.
     * @param timeInMs
     */
    public void addTime(long timeInMs) {
        if(times == null) {
            // Allocated on first use; a size of zero or less fails here rather than in the
            // constructor.
            times = new long[ARRAY_SIZE];
        }

        // Shifts the history right so index 0 is always the newest time and the oldest falls off
        // the end.
        for(int i=times.length - 1; i>0; i--) {
            times[i] = times[i-1];
        }
        times[0] = timeInMs;
    }

    /**
     * Returns the average time between successive client requests.
     * If there are no stored times in the UpdateGovernor, we return -1.
     * @return average time between successive client requests
     */
    public long getAvgPeriod() {
        long result = -1;
        if(times != null) {
            // find average gap between successive calls
            long sum = 0;
            int diffCount = 0; // how many differences are in our sum
            for(int i=0; i<times.length-1; i++) {
                // Zero marks a slot not yet filled, so pairs touching it are skipped; a real time
                // of zero would also be skipped. Times are expected newest first and increasing,
                // making each gap positive.
                if(times[i] != 0 && times[i+1] != 0) {
                    sum += times[i] - times[i+1];
                    diffCount++;
                }
            }
            if(diffCount > 0) {
                // Example: times 400, 300, 250, 100 give gaps 100, 50, 150, sum 300 over 3,
                // average 100.
                result = sum/diffCount;
            }
        }
        return result;
    }

    /**
     * Returns the number of ms we would need to delay until we would expect
     * the next update request to come in (at the given target times).
     * Returns -1 if we are already over the target time.
     * If there have been no history yet, we return -1 since no delay is necessary.
     * @param targetTime Target delay in milliseconds
     * @return Number of milliseconds we would have to wait to reach the target rate
     */
    public long getDelayForTarget(long targetTime) {
        long result = -1;
        // If average time is still over the target, then result can still be -1. Otherwise
        // calculate how much we expect the next packet to take at the target rate
        long avgPeriod = this.getAvgPeriod();
        if(avgPeriod != -1 && avgPeriod < targetTime) {
            // Calculate expected time of next packet
            // Expect: n*target  (where n is the number of msgs + 1)
            // Actual: sum (where sum is sum of differences)
            long sum = 0;
            int diffCount = 0; // how many differences are in our sum
            for(int i=0; i<times.length-1; i++) {
                if(times[i] != 0 && times[i+1] != 0) {
                    sum += times[i] - times[i+1];
                    diffCount++;
                }
            }
            // With the example above and a target of 150, the three gaps should have taken 450 and
            // the next one 150 more, giving 4 times 150 minus 300, a delay of 300.
            result = (targetTime*(diffCount+1)) - sum;
        }
        // Clamps any negative result to -1, the value that means no delay.
        return Math.max(-1, result);
    }
}
