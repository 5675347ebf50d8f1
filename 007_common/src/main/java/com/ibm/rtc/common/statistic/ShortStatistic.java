package com.ibm.rtc.common.statistic;

/**
 * A <code>ShortStatistic</code> emits {@link short} values.
 */
public interface ShortStatistic
{
	/**
	 * Gets the current {@link short} value of the statistic.
	 * 
	 * @return Returns the current {@link short} value of the statistic.
	 */
	short getValue();
}
