package com.ibm.rtc.common.statistic;

import java.io.Serializable;

/**
 * A <code>Statistic</code> represents information collected at runtime. For
 * instance, a count of the number of invoked methods or a measurement of average
 * response time for those methods.
 */
public interface Statistic extends Serializable
{
	/**
	 * Gets the type of the statistic.
	 * 
	 * @return Returns the type of the statistic.
	 */
	String getType();
	
	/**
	 * Gets the name of the statistic.
	 * 
	 * @return Returns the name of the statistic.
	 */
	String getName();
	
	/**
	 * Gets the description of the statistic.
	 * 
	 * @return Returns the description of the statistic.
	 */
	String getDescription();
	
	/**
	 * Gets the unit of the statistic.
	 * 
	 * @return Returns the unit of the statistic.
	 */
	String getUnit();
	
	/**
	 * Gets the sample time of the statistic when its state was last changed.
	 * 
	 * @return Returns the sample time of the statistic when its state was last
	 *         changed.
	 */
	long getSampleTime();
}
