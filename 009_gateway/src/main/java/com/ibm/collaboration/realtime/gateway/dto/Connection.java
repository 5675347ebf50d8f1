package com.ibm.collaboration.realtime.gateway.dto;

import java.io.Serializable;

/**
 * The server address of a community. Transport: 0 TCP, 1 TLS, 2 UDP.
 */
public interface Connection extends Serializable {

	String getHostAddress();

	int getPort();

	/**
	 * One of the codes in the type comment; no constants exist here.
	 */
	int getTransport();
}
