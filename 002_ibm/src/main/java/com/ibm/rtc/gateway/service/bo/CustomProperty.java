/*
 * Name-value custom property whose identity is its name alone: getUId, equals and hashCode use
 * only the name. The value is fixed at construction, while the description and required flag can
 * be changed later.
 */
package com.ibm.rtc.gateway.service.bo;

public class CustomProperty implements com.ibm.rtc.gateway.dto.interfaces.CustomProperty
{
	private static final long serialVersionUID = 1L;
	private final String _name;
	private final String _value;
	private String _description;
	private boolean _isRequired;
	
    public CustomProperty(String name, String value)
    {
        _name = name;
        _value = value;
    }

    /* (non-Javadoc)
     * @see com.ibm.rtc.gateway.dto.interfaces.CustomProperty#getName()
     */
    public String getName()
    {
        return _name;
    }

    /* (non-Javadoc)
     * @see com.ibm.rtc.gateway.dto.interfaces.CustomProperty#getValue()
     */
    public String getValue()
    {
        return _value;
    }
    
    public String getUId()
    {
        return _name;
    }
    
    /**
     * obj must implement the CustomProperty interface, and null throws NullPointerException. It is
     * equal when its name is non-null and equals this name, so ("a","1") equals ("a","2"), and a
     * null name never matches.
     */
    public boolean equals(Object obj)
    {
    	boolean isEqual = false;
    	com.ibm.rtc.gateway.dto.interfaces.CustomProperty prop = (com.ibm.rtc.gateway.dto.interfaces.CustomProperty)obj;
    	String name = prop.getName();
    	if (name != null)
    		isEqual = prop.getName().equals(_name);
    	return isEqual;
    }
    /**
     * Hashes the name alone, giving -1 for a null name, in line with equals.
     */
    public int hashCode()
    {
    	int hash = -1;
    	if (_name != null)
    		hash = _name.hashCode();
    	return hash;
    }

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.dto.interfaces.CustomProperty#getDescription()
	 */
	public String getDescription()
	{
		return _description;
	}
	
	/**
	 * Set the description.
	 * @param description
	 */
	public void setDescription(String description)
	{
		this._description = description;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.dto.interfaces.CustomProperty#isRequired()
	 */
	public boolean isRequired()
	{
		return _isRequired;
	}
	
	/**
	 * Set the isRequired.
	 * @param isRequired
	 */
	public void setRequired(boolean isRequired)
	{
		this._isRequired = isRequired;
	}

}
