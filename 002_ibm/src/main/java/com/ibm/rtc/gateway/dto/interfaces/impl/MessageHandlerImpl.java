package com.ibm.rtc.gateway.dto.interfaces.impl;

import com.ibm.rtc.gateway.dto.interfaces.MessageHandler;
import com.ibm.rtc.gateway.dto.interfaces.MessageHandlerType;

import java.util.ArrayList;
import java.util.Collection;

public class MessageHandlerImpl implements MessageHandler {
	private static final long serialVersionUID = -1L;
	private String _name;
	private boolean _mandatory;
	private int _order;
	/**
	 * Handlers start enabled unless setEnabled(false) is called.
	 */
	private boolean _isEnabled = true;
	private String _implClass;
	private Collection _customProperties;

	/**
	 * @see com.ibm.rtc.gateway.dto.interfaces.MessageHandler#getName()
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @see com.ibm.rtc.gateway.dto.interfaces.MessageHandler#setName(java.lang.String)
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * @see com.ibm.rtc.gateway.dto.interfaces.MessageHandler#isMandatory()
	 */
	public boolean isMandatory() {
		return _mandatory;
	}

	/**
	 * @see com.ibm.rtc.gateway.dto.interfaces.MessageHandler#setMandatory(boolean)
	 */
	public void setMandatory(boolean mandatory) {
		_mandatory = mandatory;
	}

	/**
	 * @see com.ibm.rtc.gateway.dto.interfaces.MessageHandler#getPriority()
	 */
	public int getPriority() {
		// Priority and order are one field; toString prints it as "order".
		return _order;
	}

	/**
	 * @see com.ibm.rtc.gateway.dto.interfaces.MessageHandler#setPriority(int)
	 */
	public void setPriority(int priority) {
		_order = priority;

	}

	/**
	 * @see com.ibm.rtc.gateway.dto.interfaces.MessageHandler#getCustomProperties()
	 */
	public Collection getCustomProperties() {
		// Lazily creates an empty list, so callers never get null and can add to the returned
		// collection directly.
		if (_customProperties == null) {
			_customProperties = new ArrayList();
		}
		return _customProperties;
	}

	/**
	 * @see com.ibm.rtc.gateway.dto.interfaces.MessageHandler#setCustomProperties(java.util.Collection)
	 */
	public void setCustomProperties(Collection customProperties) {
		// Stores the caller's collection itself, and null resets it to the lazy empty list on the
		// next get.
		_customProperties = customProperties;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("name: ").append(_name).append(" mandatory: ").append(Boolean.toString(_mandatory)).append(" order: ")
				.append(Integer.toString(_order));
		return sb.toString();
	}

	/**
	 * The UId and handler type are not kept by this class and always return null; the plugin ID is
	 * the name, the only identifier the configuration file gives a plug-in.
	 */
	public String getUId() {
		return null;
	}

	public MessageHandlerType getMessageHandlerType() {
		return null;
	}

	public String getPluginID() {
		return _name;
	}

	/**
	 * @return isEnabled - true is enabled, false otherwise
	 */
	public boolean isEnabled() {
		return _isEnabled;
	}

	public String getImplClass() {
		return _implClass;
	}

	public void setEnabled(boolean enabled) {
		_isEnabled = enabled;
	}

	public void setImplClass(String string) {
		_implClass = string;
	}

}
