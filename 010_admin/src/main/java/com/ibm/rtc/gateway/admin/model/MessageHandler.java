package com.ibm.rtc.gateway.admin.model;

import com.ibm.rtc.gateway.admin.exception.InvalidCustomPropertyNameException;
import com.ibm.rtc.gateway.admin.exception.InvalidMessageHandlerTypeException;
import com.ibm.rtc.gateway.admin.exception.SaveException;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;

/**
 * MessageHandlers allow the administrator of a gateway server to configure any
 * preprocessors or postprocessors for the gateway server.  Multiple handlers
 * may be configured.
 */
public interface MessageHandler extends Serializable {
	
	/**
	 * Sets the ID of the MessageHandler configuration.
	 * 
     * @param uid unique ID to be assigned to the message handler
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public void setUid ( String uid ) throws RemoteException;
	
	/**
	 * Gets the uid of the message handler configuration.
	 * 
	 * @return handler ID 
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public String getUid ( ) throws RemoteException;
	
	/**
	 * Sets the name of the MessageHandler configuration.
	 * 
	 * @param handlerName the name of the handler
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public void setName ( String handlerName ) throws RemoteException;
	
	/**
	 * Returns the name associated with this MessageHandler configuration.
	 * 
	 * @return String the name of the MessageHandler configuration
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public String getName ( ) throws RemoteException;
	
    /**
     * Sets the mandatory flag on the message handler.
     * If a mandatory flag is enabled then 
     * this message handler cannot be edited or removed
     * @param mandatory the mandatory flag of the handler
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     */
    public void setMandatory ( boolean mandatory ) throws RemoteException;
    
    /**
     * Returns the mandatory flag associated with this MessageHandler configuration.
     * If a mandatory flag is enabled then 
     * this message handler cannot be edited or removed.
     * 
     *  
     * @return boolean the mandatory flag of the MessageHandler configuration
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     */
    public boolean isMandatory( ) throws RemoteException;
    
	/** 
	 * Assign a MessageHandler to be used which corresponds to this 
	 * configuration to a class
	 * 
	 * @param j2EEName a String that represents the class location
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public void setJ2EEName( String j2EEName ) throws RemoteException;

	/**
	 * Retrieves what is assigned to this configuration as the MessageHandler 
	 * to be used
	 * 
	 * @return String the j2EE string name that this MessageHandler configuration
	 * instance points at for its MessageHandler
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public String getJ2EEName( ) throws RemoteException;
	
	
	/** 
	 * Assign a description to describe the MessageHandler in the UI
	 * 
	 * @param description the description of the MessageHandler instance
	 * for the UI
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public void setDescription( String description ) throws RemoteException;

	/**
	 * Retrieves what is assigned the description for this configuration's 
	 * MessageHandler role for the UI
	 * 
	 * @return String the description that this MessageHandler configuration
	 * assigns for the UI
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public String getDescription( ) throws RemoteException;

	  /**
     * Set the order (priority) of the message handler.
     * Priority is used since multiple message-handlers can be configured for a 
     * particular message-handler type e.g. (EventLogger, AccessControlList).
     * The lower the number, the higher the priority of the handler.
     * 
     * @param order The relative ordering for the message handler
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     */
    public void setOrder ( int order ) throws RemoteException;
    
    /**
     * Get the order (priority) of the message handler.
     * Priority is used since multiple message-handlers can be configured for a 
     * particular message-handler type e.g. (EventLogger, AccessControlList).
     * The lower the number, the higher the priority of the handler.
     * 
     * @return int The relative ordering for the message handler
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     */
    public int getOrder ( ) throws RemoteException;

	/**
	 * Sets the type of MessageHandler. (UserLocator, AccessControlList, etc)
	 * @param handlerType The MessageHandlerType
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     * @throws InvalidMessageHandlerTypeException if the type cannot be
     * assigned to the configuration
	 */
	public void setType ( MessageHandlerType handlerType ) 
		throws RemoteException, InvalidMessageHandlerTypeException;
	
	/**
	 * Returns the message handler type
	 * 
	 * @return MessageHandlerType the message handler type for this configuration
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public MessageHandlerType getType ( ) throws RemoteException;
    
	/**
     * Sets the enabled flag on the message handler.
     * If disabled, this message handler cannot be used.
     * @param enabled the state of the handler
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     */
    public void setEnabled ( boolean enabled ) throws RemoteException;
    
    /**
     * Returns the enabled flag associated with this MessageHandler configuration.
     * 
     * @return boolean the enabled state of the MessageHandler configuration
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     */
    public boolean isEnabled( ) throws RemoteException;
    
	
	/**
	 * Set a custom property for this configuration.  Once added, 
	 * <code>save()</code> must be invoked to persist the changes
	 * @param cp - A CustomProperty to store
	 * @throws RemoteException
	 */
	public void addCustomProperty ( CustomProperty cp ) 
		throws RemoteException;
	
	/**
	 * Get all custom properties defined for this configuration
	 * 
	 * @return the CustomProperty list
	 * 
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public List getCustomProperties( ) 
		throws RemoteException;

	/**
	 * Get a custom property attached this configuration with the specified name
	 * @throws InvalidCustomPropertyNameException if the name is not present in 
	 *         the defined properties
	 * @param name the name of the property to retrieve
	 * @return the CustomProperty retrieved to the caller
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
	 */
	public CustomProperty getCustomProperty ( String name ) 
		throws RemoteException, InvalidCustomPropertyNameException;
	
	/**
	 * Remove a custom property attached this configuration with the specified name.
	 * Once removed, <code>save()</code> must 
	 * be invoked to persist the changes.
	 * 
	 * @throws InvalidCustomPropertyNameException if the name is not present in 
	 *         the defined properties
	 * @param name of the custom property to remove
	 * @throws RemoteException tracks if there is a failure found in calling
	 * this method that is not application-related
	 */
	public void removeCustomProperty ( String name ) 
        throws RemoteException, InvalidCustomPropertyNameException;
	
	/**
	 * Save this configuration.
	 * 
     * @throws RemoteException tracks if there is a failure found in calling
     * this method that is not application-related
     * @throws SaveException tracks if a server-side problem has occurred
     * during the save
	 */
	public void save( ) throws RemoteException, SaveException;
}
