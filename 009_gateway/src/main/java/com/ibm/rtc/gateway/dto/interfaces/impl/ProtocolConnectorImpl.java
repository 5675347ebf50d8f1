/*
 * Keeps a connector's name, implementation class and protocol type, all fixed at construction,
 * plus a changeable collection of custom properties. The name doubles as the id. Property values
 * are found by a case-insensitive search over that collection.
 */
package com.ibm.rtc.gateway.dto.interfaces.impl;

import com.ibm.collaboration.realtime.gateway.dto.ProtocolConnector;
import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * A connector defined in the gateway's configuration file: name, class and protocol type.
 */
public class ProtocolConnectorImpl implements ProtocolConnector {

	private static final long serialVersionUID = 1L;

	private final String _name;
	private final String _connectorClass;
	private final int _protocolType;
	private final Collection _customProperties = new ArrayList();

	public ProtocolConnectorImpl(String name, String connectorClass, int protocolType) {
		_name = name;
		_connectorClass = connectorClass;
		_protocolType = protocolType;
	}

	public String getName() {
		return _name;
	}

	public String getConnectorClass() {
		return _connectorClass;
	}

	public int getProtocolType() {
		return _protocolType;
	}

	public String getUId() {
		return _name;
	}

	public Collection getCustomProperties() {
		return _customProperties;
	}

	/**
	 * Returns the value of the first property whose name matches, ignoring case, or null when none
	 * matches. Properties get in only through the collection that getCustomProperties returns.
	 */
	public String getCustomPropertyValue(String name) {
		for (Iterator iter = _customProperties.iterator(); iter.hasNext();) {
			CustomProperty cp = (CustomProperty) iter.next();
			if (cp.getName().equalsIgnoreCase(name))
				return cp.getValue();
		}
		return null;
	}

	public String toString() {
		return "Connector " + _name + " class=" + _connectorClass + " protocolType=" + _protocolType;
	}
}
