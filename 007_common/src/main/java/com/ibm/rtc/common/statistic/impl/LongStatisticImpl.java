package com.ibm.rtc.common.statistic.impl;

import com.ibm.rtc.common.statistic.LongStatistic;

/**
 * A concrete implementation of {@link LongStatistic}.
 */
public class LongStatisticImpl extends StatisticImpl implements LongStatistic
{
	/**
	 * The serialized form includes the inherited StatisticImpl fields, so changing either class's
	 * fields calls for a new value here.
	 */
	private static final long serialVersionUID = -557148101347275362L;
	
	// The current value of the statistic.
	private long value = 0;
	
	/**
	 * {@link LongStatisticImpl} constructor.
	 * 
	 * @param name The name of the statistic.
	 */
	public LongStatisticImpl(final String name)
	{
		this(name, null, null, System.currentTimeMillis(), 0);
	}
	
	/**
	 * {@link LongStatisticImpl} constructor.
	 * 
	 * @param name The name of the statistic.
	 * @param value The current {@link long} value of the statistic.
	 */
	public LongStatisticImpl(final String name, final long value)
	{
		this(name, null, null, System.currentTimeMillis(), value);
	}
	
	/**
	 * {@link LongStatisticImpl} constructor.
	 * 
	 * @param name The name of the statistic.
	 * @param description The description of the statistic.
	 * @param unit The measurement unit of the statistic.
	 * @param sampleTime The sample time of the statistic when its state was last
	 *            changed.
	 * @param value The current {@link long} value of the statistic.
	 */
	public LongStatisticImpl(final String name, final String description, final String unit, final long sampleTime, final long value)
	{
		super(LongStatistic.class.getName(), name, description, unit, sampleTime);
		// setValue stamps the current clock, so the sampleTime argument passed to super is always
		// overwritten.
		this.setValue(value);
	}

	/**
	 * Sets the current {@link long} value of the statistic.
	 * 
	 * @param value
	 *            The current {@link long} value of the statistic.
	 */
	public synchronized void setValue(long value)
	{
		this.setSampleTime(System.currentTimeMillis());
		this.value = value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized long getValue()
	{
		return this.value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized String toString()
	{
		return super.toString() + " value=[" + this.value + "]";
	}
	
	/**
	 * Increments the current {@link long} value of the statistic by one.
	 * 
	 * @return Returns the new current {@link long} value of the statistic.
	 */
	public synchronized long increment()
	{
		this.setSampleTime(System.currentTimeMillis());
		return ++this.value;
	}

	/**
	 * Decrements the current {@link long} value of the statistic by one.
	 * 
	 * @return Returns the new current {@link long} value of the statistic.
	 */
	public synchronized long decrement()
	{
		this.setSampleTime(System.currentTimeMillis());
		return --this.value;
	}
}
