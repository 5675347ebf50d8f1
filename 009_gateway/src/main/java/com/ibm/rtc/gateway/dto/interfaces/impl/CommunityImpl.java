/*
 * Holds a community's settings in memory: its name, which also serves as its id, one connector, an
 * ordered list of servers, its domains, its custom properties and two role flags. Servers and
 * domains are appended one at a time or replaced wholesale from a given collection. Custom
 * properties are reached through the live collection and looked up by name, ignoring case.
 */
package com.ibm.rtc.gateway.dto.interfaces.impl;

import com.ibm.collaboration.realtime.gateway.dto.Community;
import com.ibm.collaboration.realtime.gateway.dto.Connection;
import com.ibm.collaboration.realtime.gateway.dto.ProtocolConnector;
import com.ibm.rtc.gateway.dto.interfaces.CustomProperty;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A community built from the gateway's configuration file or copied from the configuration store.
 * Its connection is its first server.
 */
public class CommunityImpl implements Community {

	private static final long serialVersionUID = 1L;

	private final String _name;
	/**
	 * Only one connector is kept, so a second call to addConnector replaces the first.
	 */
	private ProtocolConnector _connector;
	private List _connections = new ArrayList();
	private Collection _domains = new ArrayList();
	private final Collection _customProperties = new ArrayList();
	private boolean _isInternalCommunity;
	private boolean _isClearingHouse;

	public CommunityImpl(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	public String getUId() {
		return _name;
	}

	public void addConnector(ProtocolConnector connector) {
		_connector = connector;
	}

	public ProtocolConnector getProtocolConnector() {
		return _connector;
	}

	public void addDomain(String domain) {
		_domains.add(domain);
	}

	public Collection getDomains() {
		return _domains;
	}

	public void setDomains(Collection domains) {
		_domains = new ArrayList(domains);
	}

	public void addRTCServer(RTCServerImpl server) {
		_connections.add(server);
	}

	/**
	 * The given list is copied into a new ArrayList, so later changes to the caller's list do not
	 * reach this community.
	 */
	public void setConnections(List connections) {
		_connections = new ArrayList(connections);
	}

	/**
	 * Null until a server has been added; otherwise it is the first one added, or the first of the
	 * list given to setConnections.
	 */
	public Connection getConnection() {
		return _connections.isEmpty() ? null : (Connection) _connections.get(0);
	}

	/**
	 * The live list of {@link CustomProperty} values.
	 */
	public Collection getCustomProperties() {
		return _customProperties;
	}

	/**
	 * A linear search that ignores case. When names repeat, the first match wins, and null means
	 * no property matches. Each element must be a CustomProperty, or the cast fails.
	 */
	public String getCustomPropertyValue(String name) {
		for (Iterator iter = _customProperties.iterator(); iter.hasNext();) {
			CustomProperty cp = (CustomProperty) iter.next();
			if (cp.getName().equalsIgnoreCase(name))
				return cp.getValue();
		}
		return null;
	}

	public String[] getCustomPropertyNames() {
		// The array is sized from the collection and then filled in iteration order, so names keep
		// the order in which the properties were added.
		String[] names = new String[_customProperties.size()];
		int i = 0;
		for (Iterator iter = _customProperties.iterator(); iter.hasNext();)
			names[i++] = ((CustomProperty) iter.next()).getName();
		return names;
	}

	/**
	 * No service provider is named for such a community.
	 */
	public String getServiceProvider() {
		return "";
	}

	public boolean isClearingHouse() {
		return _isClearingHouse;
	}

	public void setClearingHouse(boolean isClearingHouse) {
		_isClearingHouse = isClearingHouse;
	}

	public boolean isInternalCommunity() {
		return _isInternalCommunity;
	}

	public void setInternalCommunity(boolean isInternalCommunity) {
		_isInternalCommunity = isInternalCommunity;
	}

	public String toString() {
		// Prints only how many custom properties there are, not their values.
		return "Community " + _name + " connector=" + (_connector == null ? null : _connector.getConnectorClass())
				+ " domains=" + _domains + " properties=" + getCustomPropertyNames().length + "\n";
	}
}
