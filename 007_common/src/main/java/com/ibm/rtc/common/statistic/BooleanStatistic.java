package com.ibm.rtc.common.statistic;

/**
 * A <code>BooleanStatistic</code> emits {@link boolean} values.
 */
public interface BooleanStatistic
{
	/**
	 * Gets the current {@link boolean} value of the statistic.
	 * 
	 * @return Returns the current {@link boolean} value of the statistic.
	 */
	boolean getValue();
}
