package com.ibm.rtc.common.statistic.impl;

import com.ibm.rtc.common.statistic.IntStatistic;

/**
 * A concrete implementation of {@link IntStatistic}.
 */
public class IntStatisticImpl extends StatisticImpl implements IntStatistic
{
	/**
	 * The serialized form includes the inherited StatisticImpl fields, so changing either class's
	 * fields calls for a new value here.
	 */
	private static final long serialVersionUID = -7270447821697637577L;
	
	// The current value of the statistic.
	private int value = 0;
	
	/**
	 * {@link IntStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 */
	public IntStatisticImpl(final String name)
	{
		this(name, null, null, System.currentTimeMillis(), 0);
	}
	
	/**
	 * {@link IntStatisticImpl} constructor.
	 * 
	 * @param name The name of the statistic.
	 * @param value The current {@link int} value of the statistic.
	 */
	public IntStatisticImpl(final String name, final int value)
	{
		this(name, null, null, System.currentTimeMillis(), value);
	}
	
	/**
	 * {@link IntStatisticImpl} constructor.
	 * 
	 * @param name The name of the statistic.
	 * @param description The description of the statistic.
	 * @param unit The measurement unit of the statistic.
	 * @param sampleTime The sample time of the statistic when its state was last
	 *            changed.	 
	 * @param value The current {@link int} value of the statistic.
	 */
	public IntStatisticImpl(final String name, final String description, final String unit, final long sampleTime, final int value)
	{
		super(IntStatistic.class.getName(), name, description, unit, sampleTime);
		// setValue stamps the current clock, so the sampleTime argument passed to super is always
		// overwritten.
		this.setValue(value);
	}

	/**
	 * Sets the current {@link int} value of the statistic.
	 * 
	 * @param value The current {@link int} value of the statistic.
	 */
	public void setValue(final int value)
	{
		this.setSampleTime(System.currentTimeMillis());
		this.value = value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return super.toString() + " value=[" + this.value + "]";
	}
}
