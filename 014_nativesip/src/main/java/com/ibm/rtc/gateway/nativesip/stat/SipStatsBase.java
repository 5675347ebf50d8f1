/*
 * Keeps latency and load counters for one labelled message stream and logs them at INFO from time
 * to time. A caller adds a finished round-trip time with addEntry, which raises the total and one
 * of five histogram buckets, and then calls printStatistics, which reports only on every 1000th
 * entry. Pending and error counts are adjusted through their own methods and never trigger a
 * report.
 */
package com.ibm.rtc.gateway.nativesip.stat;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SipStatsBase
{
    protected static final String s_className = SipStatsBase.class.getName();
    protected Logger _logger = Logger.getLogger(s_className,LoggerMultiLangUtil.getRsrcBundleName(SipStatsBase.class));

    protected long s_counter = 0;
    protected long s_previousCounter = 0;
    protected long s_errors = 0;
    protected long s_lastStatsReportTime = System.currentTimeMillis();
    // response counts per time bucket: <1s, 1-5s, 5-10s, 10-30s, 30s+
    protected int[] s_ReposnseTimeTbl = new int[5];
    protected int s_waitingToBeProcessedQSize = 0;
    protected int s_printInterval = 1000;

    /**
     * The label replaces the class-named logger set in the field initializer, and it is printed as
     * the stream name in each report.
     */
    public SipStatsBase(String name)
    {
        _logger = Logger.getLogger(name,LoggerMultiLangUtil.getRsrcBundleName(SipStatsBase.class));
    }

    protected void printStatistics()
    {

        // Reports fire only when the total is a positive multiple of s_printInterval, for example
        // at entries 1000, 2000 and 3000.
        if (s_counter > 0 && (s_counter % s_printInterval) == 0)
        {
            long currTime = System.currentTimeMillis();
            // Truncated to whole seconds: 1000 entries over 7.8 s give 7, and the rate line then
            // shows 1000 / 7 = 142.
            int sinceStartTimes = (int) ((currTime - s_lastStatsReportTime) / 1000);

            // Under one second nothing is logged and s_previousCounter is kept, but the report
            // time is still reset below, so the next delta spans both intervals.
            if (sinceStartTimes > 0)
            {
                long numberOfMsgSent = s_counter - s_previousCounter;
                StringBuffer sb = new StringBuffer(300);
                
                sb.append("\n").append(_logger.getName()).append(" delta: ").append(numberOfMsgSent);
                sb.append(printResponseTimeTbl());
                sb.append("\ntotal incoming messages: ").append(s_counter);
                sb.append("\nsum of error responses : ").append(s_errors);
                sb.append("\nmessages / sec: ").append(numberOfMsgSent / sinceStartTimes);
                sb.append("\nwaiting msgs Q size: ").append(s_waitingToBeProcessedQSize);
                sb.append("\ntime passed (sec): ").append(sinceStartTimes);

                s_previousCounter = s_counter;
                if (_logger.isLoggable(Level.INFO))
                {
                    _logger.log(Level.INFO, sb.toString());
                }
                
            }
            s_lastStatsReportTime = currTime;
        }
    }

    protected StringBuffer printResponseTimeTbl()
    {
        StringBuffer sb = new StringBuffer(100);
        
        sb.append("\nresponse times:");
        sb.append("[1s<]:").append(s_ReposnseTimeTbl[0]).append("  ");
        sb.append("[1-5s]:").append(s_ReposnseTimeTbl[1]).append("  ");
        sb.append("[5-10s]:").append(s_ReposnseTimeTbl[2]).append("  ");
        sb.append("[10-30s]:").append(s_ReposnseTimeTbl[3]).append("  ");
        sb.append("[30s+]:").append(s_ReposnseTimeTbl[4]);
        return sb;
    }

    protected void updateResponseTimes(long timeInMils)
    {
        // Truncated to whole seconds before bucketing. 999 ms and any negative value land in
        // bucket 0, 4999 ms in 1-5s, 5000 ms in 5-10s, and 30000 ms in 30s+.
        int duration = (int) (timeInMils / 1000);
        if (duration < 1)
        {
            s_ReposnseTimeTbl[0]++;
        }
        else if (duration < 5)
        {
            s_ReposnseTimeTbl[1]++;
        }
        else if (duration < 10)
        {
            s_ReposnseTimeTbl[2]++;
        }
        else if (duration < 30)
        {
            s_ReposnseTimeTbl[3]++;
        }
        else
        {
            s_ReposnseTimeTbl[4]++;
        }
    }

    
    public void addEntry(long timeInMilliseconds)
    {
        // Only timed completions raise this total. Errors are kept apart in s_errors and never
        // advance the report cadence.
        s_counter++;
        updateResponseTimes(timeInMilliseconds);
    }

    // this call must match with decToBeProcessed calls to maintain balance

    public void incToBeProcessed()
    {
        s_waitingToBeProcessedQSize++;
    }

    // this call must match with incToBeProcessed calls to maintain balance
    public void decToBeProcessed()
    {
        s_waitingToBeProcessedQSize--;
    }

    public void incErrorsCounter()
    {
        s_errors++;
    }

}
