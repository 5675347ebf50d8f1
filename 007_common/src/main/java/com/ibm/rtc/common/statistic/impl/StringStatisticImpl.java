package com.ibm.rtc.common.statistic.impl;

import com.ibm.rtc.common.statistic.StringStatistic;

/**
 * A concrete implementation of {@link StringStatistic}.
 */
public class StringStatisticImpl extends StatisticImpl implements StringStatistic
{
	/**
	 * The serialized form includes the inherited StatisticImpl fields, so changing either class's
	 * fields calls for a new value here.
	 */
	private static final long serialVersionUID = -968034535861503572L;

	// The current value of the statistic.
	private String value = null;
	
	/**
	 * {@link StringStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 */
	public StringStatisticImpl(final String name)
	{
		// The value starts as null, so getValue returns null until a value is set.
		this(name, null, null, System.currentTimeMillis(), null);
	}
	
	/**
	 * {@link StringStatisticImpl} constructor.
	 * 
	 * @param name
	 *            The name of the statistic.
	 * @param value
	 *            The current {@link String} value of the statistic.
	 */
	public StringStatisticImpl(final String name, final String value)
	{
		this(name, null, null, System.currentTimeMillis(), value);
	}
	
	/**
	 * {@link StringStatisticImpl} constructor.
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
	 *            The current {@link String} value of the statistic.
	 */
	public StringStatisticImpl(String name, String description, String unit, long sampleTime, String value)
	{
		super(StringStatistic.class.getName(), name, description, unit, sampleTime);
		// setValue stamps the current clock, so the sampleTime argument passed to super is always
		// overwritten.
		this.setValue(value);
	}

	/**
	 * Sets the current {@link String} value of the statistic.
	 * 
	 * @param value
	 *            The current {@link String} value of the statistic.
	 */
	public void setValue(String value)
	{
		this.setSampleTime(System.currentTimeMillis());
		this.value = value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getValue()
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
