package com.ibm.rtc.common.statistic;

/**
 * A <code>DoubleStatistic</code> emits {@link double} values.
 */
public interface DoubleStatistic
{
	/**
	 * Gets the current {@link double} value of the statistic.
	 * 
	 * @return Returns the current {@link double} value of the statistic.
	 */
	double getValue();
}
