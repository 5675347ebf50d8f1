package com.ibm.rtc.client.rtc4web;

/**
 * The Operation enum defines the operations on Containers.
 * 
 */
public enum Operation {
	/* An item has been added. */
	ITEM_ADDED,
	/* An item has been removed. */
	ITEM_REMOVED,
	/* An item has been changed. */
	ITEM_CHANGED,
	/* The container has been removed.  */
	CONTAINER_REMOVED

}
