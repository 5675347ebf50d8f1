package com.ibm.rtc.common.statistic;

/**
 * A <code>StringStatistic</code> emits {@link String} values.
 */
public interface StringStatistic
{
	/**
	 * Gets the current {@link String} value of the statistic.
	 * 
	 * @return Returns the current {@link String} value of the statistic.
	 */
	String getValue();
}
