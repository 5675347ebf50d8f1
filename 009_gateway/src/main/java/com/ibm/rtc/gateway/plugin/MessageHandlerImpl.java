package com.ibm.rtc.gateway.plugin;

import com.ibm.collaboration.realtime.gateway.plugin.PluginImHandler;
import com.ibm.collaboration.realtime.gateway.plugin.PluginRegistration;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandlerType;

import java.util.Collection;

/**
 * Holds one registered plugin with its name, priority, mandatory and enabled flags; every field
 * can be changed after construction except priority and mandatory.
 */
public class MessageHandlerImpl implements MessageHandler  {
	private static final long serialVersionUID = 1L;
	/** The plugin object instance */
	private PluginRegistration _pluginImpl;
	/** The name of the plugin */
	private String _name;
	/** Determines if the plugin is mandatory or not */
	private boolean _isMandatory;
	/** Determines the priority the plugin has within a list */
	private int _priority;
	/** Determines if the plugin should be enabled or not */
	private boolean _isEnabled;	
	/** Contains a group of properties on the plugin */
	private Collection _customProperties;
	
	/**
	 * 
	 * @param registration -the plugin
	 * @param name - the name of the plugin
	 * @param isMandatory - true if the plugin is mandatory
	 * @param priority - a int representing the priority of the plugin
	 * @param customProperties the custom properties
	 * @param isEnabled - true if the plugin is enabled
	 */
	public MessageHandlerImpl(PluginRegistration registration,
			String name, boolean isMandatory, int priority,
			Collection customProperties,boolean isEnabled) {
		_pluginImpl = registration;
		_name = name;
		_isMandatory = isMandatory;
		_priority = priority;
		_isEnabled = isEnabled;
		// The collection is stored by reference as passed, so later changes by the caller show
		// through getCustomProperties.
		_customProperties = customProperties;	
	}
	/**
	 * Set if the plugin should be enabled or not
	 * @param isEnabled - true if it should be enabled
	 */
	public void setIsEnabled(boolean isEnabled){
		_isEnabled = isEnabled;
	}
	/**
	 * Get the plugin object instance
	 */
	public PluginRegistration getImpl() {
		return _pluginImpl;
	}
	/**
	 * Get the plugin name
	 */
	public String getName() {
		return _name;
	}
	/**
	 * Sets the plugin name
	 * @param name - the plugin name
	 */
	public void setName(String name){
		_name = name;
	}
	/**
	 * Sets the plugin instance
	 * @param handler - the plugin instance
	 */
	public void setImpl(PluginImHandler handler){
		// Only a PluginImHandler can be set here, though the constructor accepts any
		// PluginRegistration; a presence or session handler set this way would fail the casts in
		// PluginsManager.
		_pluginImpl = handler;
	}
	/**
	 * Get the priority of the plugin
	 */
	public int getPriority() {
		return _priority;
	}
	/** 
	 *  @return true if the plugin is mandatory 
	 */
	public boolean isMandatory() {
		return _isMandatory;
	}
	/**
	 * Get a set of additional custom properties for a plugin
	 */
	public Collection getCustomProperties() {
		return _customProperties;
	}
	public String getUId() {
		
		// Always returns null, so callers must not rely on a unique id from this class.
		return null;
	}
	/**
	 *  Get the handler type of the plugin
	 */
	public MessageHandlerType getMessageHandlerType() {
		
		// Always returns null; the handler type is instead decided by which list of
		// PluginsListsContainer holds the object.
		return null;
	}
	/**
	 * Get plugin Name
	 */
	public String getPluginID() {
		
		// Returns the same value as getName, so renaming through setName also changes the plugin
		// id.
		return _name;
	}
	/** 
	 * @return true if the plugin is enabled 
	 */
	public boolean isEnabled() {
		
		return _isEnabled;
	}
	/**
	 * Get a specific class
	 */
	public String getImplClass() {
		
		// Always returns null.
		return null;
	}
	
	/** Returns a full representation of the object as a string.
	 * 
	 * @return a string with the object's data 
	 */ 
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		// Custom properties are left out of this text; pluginImpl prints through its own toString.
		sb.append("name: ").append( _name).append(" mandatory: ").append(Boolean.toString(_isMandatory)).append(" priority: ").append( Integer.toString(_priority) ).append(" enabled: ").append( Boolean.toString(_isEnabled) ).append(" pluginImpl: ").append(_pluginImpl);
		return sb.toString(); 
	}
	
}
