package com.ibm.rtc.gateway.admin.model;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * CustomProperty is a generic interface that allows the definition
 * of an arbitrary configuration parameter. It contains a name and value 
 * pair.
 */
public interface CustomProperty extends Serializable {
	
	/**
	 * Set the unique ID. The uid is the string used to uniquely identify a
	 * property.			
	 * 
	 * @param uid  a string name used to uniquely identify a property
     * @throws RemoteException
	 */
	public void setUid ( String uid ) throws RemoteException;

	/**
	 * Get the unique ID associated with this property.
	 * @return the string name associated with this property
     * @throws RemoteException
	 */
	public String getUid ( ) throws RemoteException;
	
	/**
	 * Sets a name associated with the object.
	 * @param name	the name associated with this property
     * @throws RemoteException
	 */
	public void setName ( String name ) throws RemoteException;
			
	/**
	 * Returns a name associated with this property.
     * @throws RemoteException
	 * @return  the name associated with this property
	 */
	public String getName ( ) throws RemoteException;
	
	/**
	 * Sets a value associated with this property.
	 * @param  value    the value associated with this property
     * @throws RemoteException
	 */
	public void setValue(String value) throws RemoteException;
	
	/**
	 * Returns the value associated with this property.
	 * @return   the value associated with this property
     * @throws RemoteException
	 */
	public String getValue() throws RemoteException;

	/**
	 * Set the required value to be the value denoted by boolean
	 * 
	 * @param required The boolean value
	 */
	public void setRequired ( boolean required ) throws RemoteException;
	
	/** 
	 * If true, this is a required property and must include 
	 * a non-blank corresponding value;  Otherwise, this is an optional 
	 * property and must merely be defined, but may optionally contain a value.
     * @throws RemoteException
	 */
	public boolean getRequired ( ) throws RemoteException;
    
    /**
     * Returns a description associated with this property.
     * @return the description associated with this property
     * @throws RemoteException
     */
    public String getDescription ( ) throws RemoteException;
    
    /**
     * Set a description associated with this property.
     * @param description The description associated with this property
     * @throws RemoteException
     */
    public void setDescription ( String description ) throws RemoteException;
}
