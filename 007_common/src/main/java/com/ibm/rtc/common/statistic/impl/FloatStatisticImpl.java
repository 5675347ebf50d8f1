package com.ibm.rtc.common.statistic.impl;

import com.ibm.rtc.common.statistic.FloatStatistic;

/**
 * A concrete implementation of {@link FloatStatistic}.
 */
public class FloatStatisticImpl extends StatisticImpl implements FloatStatistic
{
	/**
	 * The serialized form includes the inherited StatisticImpl fields, so changing either class's
	 * fields calls for a new value here.
	 */
	private static final long serialVersionUID = 4578572032819710111L;
	
	// The current value of the statistic.
	private float value = 0;
	
	/**
	 * {@link FloatStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 */
	public FloatStatisticImpl(final String name)
	{
		this(name, null, null, System.currentTimeMillis(), 0);
	}
	
	/**
	 * {@link FloatStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 * @param value
	 *            The current {@link float} value of the statistic.
	 */
	public FloatStatisticImpl(final String name, final float value)
	{
		this(name, null, null, System.currentTimeMillis(), value);
	}
	
	/**
	 * {@link FloatStatisticImpl} constructor.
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
	 *            The current {@link float} value of the statistic.
	 */
	public FloatStatisticImpl(String name, String description, String unit, long sampleTime, float value)
	{
		super(FloatStatistic.class.getName(), name, description, unit, sampleTime);
		// setValue stamps the current clock, so the sampleTime argument passed to super is always
		// overwritten.
		this.setValue(value);
	}

	/**
	 * Sets the current {@link float} value of the statistic.
	 * 
	 * @param value
	 *            The current {@link float} value of the statistic.
	 */
	public void setValue(float value)
	{
		this.setSampleTime(System.currentTimeMillis());
		this.value = value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getValue()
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
