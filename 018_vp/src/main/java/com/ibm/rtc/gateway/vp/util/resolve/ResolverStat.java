/*
 * Times email resolves and writes those that took long enough to the FINEST log. The resolver.stat
 * community property, read once at construction, turns timing on: "all" logs every resolve, a
 * number logs those taking at least that many seconds, and anything else or no property leaves it
 * off. takeTimeStamp records a start time per email, and calculateResponseTime removes it and
 * measures the elapsed time.
 */
package com.ibm.rtc.gateway.vp.util.resolve;

import com.ibm.rtc.gateway.common.LoggerMultiLangUtil;
import com.ibm.rtc.gateway.vp.login.VPServerLoginManager;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Calculate resolvers statistics
 */
public class ResolverStat
{
    private static String s_className = ResolverStat.class.getName();

    private static final Logger s_logger = Logger.getLogger(s_className,
            LoggerMultiLangUtil.getRsrcBundleName(ResolverStat.class));

    // keep all timestamps until their response arrives
    private Hashtable<String, Long> _resolveTimes = new Hashtable<String, Long>();

    // for Resolver statistics
    private int _trashHold = -1; // time:sec
    /**
     * When false, both takeTimeStamp and calculateResponseTime do nothing, so no start times are
     * stored.
     */
    private boolean _isPrintable = false;
    private static final String RESOLVER_STATISTICS = "resolver.stat";

    public ResolverStat()
    {
        String attribute = VPServerLoginManager.getInstance().getCommunity().getCustomPropertyValue(
            RESOLVER_STATISTICS);

        if (attribute != null)
        {
            _isPrintable = true;

            if (attribute.equalsIgnoreCase("all"))
            {
                _trashHold = 0; // print statistics for all resolves;
            }
            else
            {
                try
                {
                    // A value that does not parse, such as "slow", goes to the catch below and
                    // turns timing off.
                    _trashHold = Integer.parseInt(attribute);
                }
                catch (Exception ex)
                {
                    // don't print
                    _isPrintable = false;
                    if (s_logger.isLoggable(Level.FINEST))
                    {
                        s_logger.logp(Level.FINEST, s_className, "ResolverStat",
                            "!!! The resolver.stat property must be set to \"all\" or to  number");
                    }
                }
            }
        }
    }

    public void takeTimeStamp(String name)
    {
        if (_isPrintable)
        {
            // Keyed by email, so a second stamp for the same email before its response replaces
            // the first.
            _resolveTimes.put(name, new Long(System.currentTimeMillis()));
        }
    }

    /**
     * calculate response time, save in log mode
     * 
     * @param email
     */
    public void calculateResponseTime(String email)
    {
        if (!_isPrintable)
        {
            return;
        }

        Long date = _resolveTimes.remove(email);
        int seconds = -1;
        // When there is no stored start time, such as a result for an email that was never
        // stamped, nothing is printed.
        if (date == null)
        {
            return;
        }
        long diff = (System.currentTimeMillis() - date.longValue());
        // Example: a stamp taken 2500 ms ago gives 2 seconds, and with a threshold of 3 nothing is
        // logged.
        seconds = (int) diff / 1000;
        // For collecting resolve statistics
        if (_trashHold == 0)
        {
            printToTrace(email, seconds);
        }
        else
        {
            // collect only resolve time >= _trashHold
            if (seconds >= _trashHold)
            {
                printToTrace(email, seconds);
            }
        }
    }

    private void printToTrace(String email, int seconds)
    {
        // Output appears only at the FINEST level, so setting the property alone does not show the
        // times.
        if (s_logger.isLoggable(Level.FINEST))
        {
            StringBuilder builder = new StringBuilder(60);
            builder.append("Resolve time for: ").append(email);
            builder.append(" is ").append(seconds).append(" sec");

            s_logger.logp(Level.FINEST, s_className, "printToTrace", builder.toString());
        }
    }

}
