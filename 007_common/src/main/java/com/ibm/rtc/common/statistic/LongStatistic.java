package com.ibm.rtc.common.statistic;

/**
 * A <code>LongStatistic</code> emits {@link long} values.
 */
public interface LongStatistic
{
	/**
	 * Gets the current {@link long} value of the statistic.
	 * 
	 * @return Returns the current {@link long} value of the statistic.
	 */
	long getValue();
}
