/*
 * Mutable RTCServer bean that holds a server's name, host, port, transport, SSL repertoire and
 * auth alias. Values come from the three-argument constructor or from the setters. The connection
 * type is fixed, and no unique id is kept.
 */
package com.ibm.rtc.gateway.dto.interfaces.impl;

import com.ibm.rtc.gateway.dto.interfaces.ConnectionType;
import com.ibm.rtc.gateway.dto.interfaces.RTCServer;

import java.util.Collection;

public class RTCServerImpl implements RTCServer {
	
	private static final long serialVersionUID = -1L;
	private String _name;
	private int _port;
	private int _transport;
	private String _hostName;
	private String _sslRepertoire;
	private String _authAlias;
	private Collection _customProperties;
	/**
	 * Final and set when the object is built, so every instance reports DIRECT_CONNECTION and no
	 * setter can change it.
	 */
	private final ConnectionType _connType = ConnectionType.DIRECT_CONNECTION;
	
	public RTCServerImpl() {
	}
	
	public RTCServerImpl(String name, String hostName, int port) {
		_name = name;
		_hostName = hostName;
		_port = port;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public int getPort() {
		return _port;
	}

	public void setPort(int port) {
		_port = port;
	}

	public int getTransport() {
		return _transport;
	}

	public void setTransport(int transport) {
		_transport = transport;
	}

	/**
	 * The host address lives in _hostName, and both the constructor's hostName argument and
	 * setHostAddress write that same field.
	 */
	public String getHostAddress() {
		return _hostName;
	}

	public void setHostAddress(String hostAddress) {
		_hostName = hostAddress;
	}

	public String getSslRepertoire() {
		return _sslRepertoire;
	}

	public void setSslRepertoire(String sslRepertoire) {
		_sslRepertoire = sslRepertoire;
	}

	public String getAuthAlias() {
		return _authAlias;
	}

	public void setAuthAlias(String authAlias) {
		_authAlias = authAlias;
	}

	/**
	 * Both branches return the field as it stands, and no empty collection is created, so callers
	 * get null when no collection has been assigned.
	 */
	public Collection getCustomProperties() {
		if (_customProperties == null)
			return _customProperties;
		else
			return _customProperties;
	}
	
	

	/* (non-Javadoc)
	 * @see com.ibm.rtc.gateway.dto.interfaces.RTCServer#getUId()
	 */
	public String getUId() {
		return null;
	}

	/**
	 * @return connection type
	 */
	public ConnectionType getConnectionType() {
		return _connType;
	}

}
