package com.ibm.rtc.gateway.service.dao;

import com.ibm.rtc.gateway.service.interfaces.IConfigChangeEvent;

/**
 * Basic implementation of IConfigChangeEvent
 */
public class ConfigChangeEvent implements IConfigChangeEvent {

	/**
	 * Reason codes
	 */
	public static final int ENTRY_MODIFIED = 1;
	/**
	 * Reason codes returned by getReason; setReason does not check the value against them.
	 */
	public static final int ENTRY_ADDED    = 2;
	public static final int ENTRY_REMOVED  = 3;
	
	/**
	 * Every field stays null or 0 until its setter is called.
	 */
	private int _reason;
	private String _name;
	private Object _value;
	private String _type;
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.service.interfaces.IConfigChangeEvent#getReason()
	 */
	public int getReason() {
		return _reason;
	}

	/**
	 * Sets the reason for this event 
	 * @param reason
	 */
	public void setReason(int reason) {
		_reason = reason;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.service.interfaces.IConfigChangeEvent#getId()
	 */
	public String getId() {
		// The id is stored in a field called _name; getId and setId read and write the same value.
		return _name;
	}

	/**
	 * Sets the name of this event
	 * @param name
	 */
	public void setId(String name) {
		_name = name;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.service.interfaces.IConfigChangeEvent#getValue()
	 */
	public Object getValue() {
		return _value;
	}

	/**
	 * Sets the value of this event
	 * @param value
	 */									
	public void setValue(Object value) {
		_value = value;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.service.interfaces.IConfigChangeEvent#getType()
	 */
	public String getType() {
		return _type;
	}

	public void setType(String type) {
		_type = type;
	}
}
