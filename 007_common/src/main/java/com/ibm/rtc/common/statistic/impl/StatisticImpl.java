package com.ibm.rtc.common.statistic.impl;

import com.ibm.rtc.common.statistic.Statistic;

/**
 * A skeletal implementation of {@link Statistic}.
 */
abstract class StatisticImpl implements Statistic
{
	/**
	 * Subclasses serialize these fields as part of their own form, so changes here affect every
	 * subclass.
	 */
	private static final long serialVersionUID = 7517422804899505348L;
	
	// The type of the statistic.
	private String type = null;
	
	// The name of the statistic.
	private String name = null;
	
	// The description of the statistic.
	private String description = null;
	
	// The unit of the statistic.
	private String unit = null;
	
	// The sample time of the statistic.
	private long sampleTime = 0;
	
	/**
	 * {@link StatisticImpl} protected constructor.
	 * 
	 * @param type
	 *            The type of the statistic.
	 * @param name
	 *            The name of the statistic.
	 */
	protected StatisticImpl(final String type, final String name)
	{
		this(type, name, null, null, System.currentTimeMillis());
	}
	
	/**
	 * {@link StatisticImpl} protected constructor.
	 * 
	 * @param type
	 *            The type of the statistic.
	 * @param name
	 *            The name of the statistic.
	 * @param description
	 *            A short description of the statistic.
	 */
	protected StatisticImpl(final String type, final String name, final String description)
	{
		this(type, name, description, null, System.currentTimeMillis());
	}

	/**
	 * {@link StatisticImpl} protected constructor.
	 * 
	 * @param type
	 *            The type of the statistic.
	 * @param name
	 *            The name of the statistic.
	 * @param description
	 *            A short description of the statistic.
	 * @param unit
	 *            The measurement unit of the statistic.
	 */
	protected StatisticImpl(final String type, final String name, final String description, final String unit)
	{
		this(type, name, description, unit, System.currentTimeMillis());
	}
	
	/**
	 * {@link StatisticImpl} protected constructor.
	 * 
	 * @param type
	 *            The type of the statistic.
	 * @param name
	 *            The name of the statistic.
	 * @param description
	 *            A short description of the statistic.
	 * @param unit
	 *            The measurement unit of the statistic.
	 * @param sampleTime The sample time of the statistic when its state was last
	 *            changed.
	 */	
	protected StatisticImpl(final String type, final String name, final String description, final String unit, final long sampleTime)
	{
		// Check and prepare parameters...
		if (type == null) throw new IllegalArgumentException("type is null");
		String trimmedType = type.trim();
		if (trimmedType.length() == 0) throw new IllegalArgumentException("type is empty");
		if (name == null) throw new IllegalArgumentException("name is null");
		String trimmedName = name.trim();
		if (trimmedName.length() == 0) throw new IllegalArgumentException("name is empty");
		
		// Set the statistic's instance variables.
		this.setType(trimmedType);
		this.setName(trimmedName);
		this.setDescription(description);
		this.setUnit(unit);
		// Every concrete subclass calls setValue after this constructor returns, which replaces
		// this time with the current clock.
		this.setSampleTime(sampleTime);
	}
	
	/**
	 * Sets the name of the statistic.
	 * 
	 * @param name
	 *            The name of the statistic.
	 */
	private void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return this.name;
	}
	
	/**
	 * Sets the type of the statistic.
	 * 
	 * @param type
	 *            The type of the statistic.
	 */
	private void setType(String type)
	{
		this.type = type;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getType()
	{
		return this.type;
	}
	
	/**
	 * Sets the description of the statistic.
	 * 
	 * @param description
	 *            The description of the statistic.
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDescription()
	{
		return this.description;
	}
	
	/**
	 * Sets the measurement unit of the statistic.
	 * 
	 * @param unit
	 *            The measurement unit of the statistic.
	 */
	public void setUnit(String unit)
	{
		this.unit = unit;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUnit()
	{
		return this.unit;
	}
	
	/**
	 * Sets the sample time of the statistic when its state was last changed.
	 * 
	 * @param sampleTime
	 *            The sample time of the statistic when its state was last
	 *            changed.
	 */
	public void setSampleTime(long sampleTime)
	{
		this.sampleTime = sampleTime;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getSampleTime()
	{
		return this.sampleTime;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "type=[" + this.type + "] name=[" + this.name + "] description=[" + this.description + "] unit=[" + this.unit + "] sampleTime=[" + this.sampleTime + "]";
	}
}
