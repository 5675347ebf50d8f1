package com.ibm.rtc.client.rtc4web;

/**
 * The ContainerType enum defines the types of containers.
 * 
 */
public enum ContainerType {
	/** The 'map' container. */
	MAP,
	/** The 'list' container. */
	LIST,
	/** The 'channel' container. */
	CHANNEL,
	/** Type of container is not known. */
	UNKNOWN

}
