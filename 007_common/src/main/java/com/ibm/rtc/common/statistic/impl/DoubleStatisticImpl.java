package com.ibm.rtc.common.statistic.impl;

import com.ibm.rtc.common.statistic.DoubleStatistic;

/**
 * A concrete implementation of {@link DoubleStatistic}.
 */
public class DoubleStatisticImpl extends StatisticImpl implements DoubleStatistic
{
	/**
	 * The serialized form includes the inherited StatisticImpl fields, so changing either class's
	 * fields calls for a new value here.
	 */
	private static final long serialVersionUID = -796824490497233368L;
	
	// The current value of the statistic.
	private double value = 0;
	
	/**
	 * {@link DoubleStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 */
	public DoubleStatisticImpl(final String name)
	{
		// The int literal 0 widens to the double 0.0 and so picks the five-argument constructor.
		this(name, null, null, System.currentTimeMillis(), 0);
	}
	
	/**
	 * {@link DoubleStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 * @param value
	 *            The current {@link double} value of the statistic.
	 */
	public DoubleStatisticImpl(final String name, final double value)
	{
		this(name, null, null, System.currentTimeMillis(), value);
	}
	
	/**
	 * {@link DoubleStatisticImpl} constructor.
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
	 * @param value
	 *            The current {@link double} value of the statistic.
	 */
	public DoubleStatisticImpl(String name, String description, String unit, long sampleTime, double value)
	{
		super(DoubleStatistic.class.getName(), name, description, unit, sampleTime);
		// setValue stamps the current clock, so the sampleTime argument passed to super is always
		// overwritten.
		this.setValue(value);
	}

	/**
	 * Sets the current {@link double} value of the statistic.
	 * 
	 * @param value
	 *            The current {@link double} value of the statistic.
	 */
	public synchronized void setValue(double value)
	{
		// Time and value change together under the instance lock; NaN and infinities are stored as
		// given.
		this.setSampleTime(System.currentTimeMillis());
		this.value = value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized double getValue()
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
