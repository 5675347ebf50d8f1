package com.ibm.rtc.common.statistic;

/**
 * A <code>IntStatistic</code> emits {@link int} values.
 */
public interface IntStatistic
{
	/**
	 * Gets the current {@link int} value of the statistic.
	 * 
	 * @return Returns the current {@link int} value of the statistic.
	 */
	int getValue();
}
