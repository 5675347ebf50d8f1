package com.ibm.rtc.common.statistic.impl;

import com.ibm.rtc.common.statistic.ShortStatistic;

/**
 * A concrete implementation of {@link ShortStatistic}.
 */
public class ShortStatisticImpl extends StatisticImpl implements ShortStatistic
{
	/**
	 * The serialized form includes the inherited StatisticImpl fields, so changing either class's
	 * fields calls for a new value here.
	 */
	private static final long serialVersionUID = -7270447821697637577L;
	
	// The current value of the statistic.
	private short value = 0;
	
	/**
	 * {@link ShortStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 */
	public ShortStatisticImpl(final String name)
	{
		// The cast is needed because a plain 0 is an int and matches no constructor taking a
		// short.
		this(name, null, null, System.currentTimeMillis(), (short)0);
	}
	
	/**
	 * {@link ShortStatisticImpl} constructor.
	 * 
	 * @param name The name of the statistic.
	 * @param value The current {@link short} value of the statistic.
	 */
	public ShortStatisticImpl(final String name, final short value)
	{
		this(name, null, null, System.currentTimeMillis(), value);
	}
	
	/**
	 * {@link ShortStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 * @param description
	 *            The description of the statistic.
	 * @param unit
	 *            The units of the statistic.
	 * @param sampleTime
	 *            The sample time of the statistic when its state was last
	 *            changed.
	 * @param value The current {@link short} value of the statistic.
	 */
	public ShortStatisticImpl(final String name, final String description, final String unit, final long sampleTime, final short value)
	{
		super(ShortStatistic.class.getName(), name, description, unit, sampleTime);
		// setValue stamps the current clock, so the sampleTime argument passed to super is always
		// overwritten.
		this.setValue(value);
	}

	/**
	 * Sets the current {@link short} value of the statistic.
	 * 
	 * @param value
	 *            The current {@link short} value of the statistic.
	 */
	public synchronized void setValue(final short value)
	{
		// Time and value change together under the instance lock.
		this.setSampleTime(System.currentTimeMillis());
		this.value = value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized short getValue()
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
}
