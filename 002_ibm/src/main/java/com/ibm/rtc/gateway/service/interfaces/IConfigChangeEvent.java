/*
 * Describes one configuration change: id, value, numeric reason and type.
 */
package com.ibm.rtc.gateway.service.interfaces;

public interface IConfigChangeEvent {

	public abstract String getId();

	public abstract Object getValue();

	public abstract int getReason();

	public abstract String getType();

}
