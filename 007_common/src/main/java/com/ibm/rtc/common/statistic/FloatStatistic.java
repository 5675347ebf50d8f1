package com.ibm.rtc.common.statistic;

/**
 * A <code>FloatStatistic</code> emits {@link float} values.
 */
public interface FloatStatistic
{
	/**
	 * Gets the current {@link float} value of the statistic.
	 * 
	 * @return Returns the current {@link float} value of the statistic.
	 */
	float getValue();
}
