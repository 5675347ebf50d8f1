package com.ibm.rtc.common.statistic.impl;

import com.ibm.rtc.common.statistic.BooleanStatistic;

/**
 * A concrete implementation of {@link BooleanStatistic}.
 */
public class BooleanStatisticImpl extends StatisticImpl implements BooleanStatistic
{
	/**
	 * The serialized form includes the inherited StatisticImpl fields, so changing either class's
	 * fields calls for a new value here.
	 */
	private static final long serialVersionUID = 1018681833433347922L;
	
	// The current value of the statistic.
	private boolean value = false;
	
	/**
	 * {@link BooleanStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 */
	public BooleanStatisticImpl(final String name)
	{
		// Starts at false with a null description and unit; the sample time is set again by
		// setValue during construction.
		this(name, null, null, System.currentTimeMillis(), false);
	}
	
	/**
	 * {@link BooleanStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 * @param value
	 *            The current {@link boolean} value of the statistic.
	 */
	public BooleanStatisticImpl(final String name, final boolean value)
	{
		this(name, null, null, System.currentTimeMillis(), value);
	}
	
	/**
	 * {@link BooleanStatisticImpl} constructor.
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
	 *            The current {@link boolean} value of the statistic.
	 */
	public BooleanStatisticImpl(String name, String description, String unit, long sampleTime, boolean value)
	{
		super(BooleanStatistic.class.getName(), name, description, unit, sampleTime);
		// setValue stamps the sample time with the current clock, so the sampleTime argument
		// passed to super is always overwritten.
		this.setValue(value);
	}

	/**
	 * Sets the current {@link boolean} value of the statistic.
	 * 
	 * @param value
	 *            The current {@link boolean} value of the statistic.
	 */
	public synchronized void setValue(boolean value)
	{
		// The time is stamped before the value is stored; both happen under the same lock, so
		// readers of getValue never see them split.
		this.setSampleTime(System.currentTimeMillis());
		this.value = value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized boolean getValue()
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
