package com.ibm.rtc.gateway.dto.interfaces;

/**
 * How a server is reached: directly or through a SIP proxy.
 */
public final class ConnectionType implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Codes 0 and 1 are those getByType maps back.
	 */
	public static final ConnectionType DIRECT_CONNECTION = new ConnectionType(0);

	public static final ConnectionType SIP_PROXY = new ConnectionType(1);

	private final int _type;

	private ConnectionType(int type) {
		_type = type;
	}

	public int getType() {
		return _type;
	}

	/**
	 * The type of that code, or null for an unknown code.
	 */
	public static ConnectionType getByType(int type) {
		// Returns the shared constant for a stored code; callers must check for null.
		if (type == DIRECT_CONNECTION._type)
			return DIRECT_CONNECTION;
		if (type == SIP_PROXY._type)
			return SIP_PROXY;
		return null;
	}

	/**
	 * Equality by code, since deserialized values are new objects, not the constants.
	 */
	public boolean equals(Object o) {
		return o instanceof ConnectionType && ((ConnectionType) o)._type == _type;
	}

	public int hashCode() {
		return _type;
	}
}
